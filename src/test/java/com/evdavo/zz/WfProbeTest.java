package com.evdavo.zz;

import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestAccounts;
import com.evdavo.ezcnet.*;
import com.evdavo.storage.concern.ConcernStore;
import org.jdom2.Element;
import org.junit.Test;

public class WfProbeTest {
	static void p(String s, Element e) { System.out.println("PROBE " + s + " " + TestAccounts.toXml(e)); }
	static String mk(TestAccounts.Session u, String tpl, String title, String parent, String extra) throws Exception {
		Element f = u.post("WFDRIVEA", "<concern template=\"#TEMPLATE#" + tpl + "\" immediatefeedback=\"1\"><tab id=\"info\"><refs id=\"main\"><ref id=\"title\">" + title + "</ref><ref id=\"reference\"><cid>" + parent + "</cid></ref></refs></tab>" + extra + "<action type=\"CREATE\" name=\"CREATE\"/></concern>");
		if (f.getChild("concern") == null) { p("mkfail", f); return null; }
		return f.getChild("concern").getAttributeValue("id");
	}
	static String st(String id) { Concern c = ConcernStore.loadConcernPlain(new XmlResponse("WFDRIVEA"), id); return c == null ? "null" : c.state + "/" + c.dbState + "/ireaders=" + c.getFieldTextSafe(new XmlResponse("WFDRIVEA"), "workflow.access.ireaders"); }
	@Test
	public void probe() throws Exception {
		TestAccounts.prepare(); Log.saveLogLevel(3);
		System.out.println("PROBE dir " + com.evdavo.storage.StorageTestSupport.dataDir);
		TestAccounts.Session u = TestAccounts.newUser("wf.a@example.com", "pw1");
		System.out.println("PROBE drive " + TestAccounts.createDrive(u, "WFDRIVEA"));
		String top = mk(u, "SMARTFOLDERS", "top", "", "");
		String sub = mk(u, "SMARTFOLDERS", "sub", top, "");
		String file = mk(u, "SMARTFILES", "a.txt", sub, "<tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"FID1\" size=\"10\">a.txt</file></ref></refs></tab>");
		AsyncConcernProcessor a = new AsyncConcernProcessor();
		System.out.println("PROBE drain " + a.processUpdateConcern() + " " + a.processUpdateDeletedConcern());
		p("share", u.post("WFDRIVEA", "<concern id=\"" + top + "\"><tab id=\"workflow\"><refs id=\"access\"><ref id=\"to\">friend@example.com</ref></refs></tab><action type=\"CHANGE\" name=\"ADD_READERS\"/></concern>"));
		System.out.println("PROBE before " + st(top) + " | " + st(sub) + " | " + st(file));
		System.out.println("PROBE pass " + a.processUpdateConcern() + " " + a.processUpdateDeletedConcern());
		System.out.println("PROBE after " + st(top) + " | " + st(sub) + " | " + st(file));
		System.out.println("PROBE pass2 " + a.processUpdateConcern() + " " + a.processUpdateDeletedConcern());
		System.out.println("PROBE after2 " + st(top) + " | " + st(sub) + " | " + st(file));
		p("delfinal", TestAccounts.admin("WFDRIVEA", "<concern id=\"" + top + "\"><action type=\"CHANGE\" name=\"DELETE_FINAL\"/></concern>"));
		for (int i = 0; i < 4; i++) {
			System.out.println("PROBE dpass " + a.processUpdateConcern() + " " + a.processUpdateDeletedConcern());
			System.out.println("PROBE dafter " + st(top) + " | " + st(sub) + " | " + st(file));
		}
	}
}
