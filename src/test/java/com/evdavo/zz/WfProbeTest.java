package com.evdavo.zz;

import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestAccounts;
import org.jdom2.Element;
import org.junit.Test;

public class WfProbeTest {
	static void p(String s, Element e) { System.out.println("PROBE " + s + " " + TestAccounts.toXml(e)); }
	static String mk(TestAccounts.Session u, String tpl, String title, String parent, String extra) throws Exception {
		Element f = u.post("WFDRIVEA", "<concern template=\"#TEMPLATE#" + tpl + "\" immediatefeedback=\"1\"><tab id=\"info\"><refs id=\"main\"><ref id=\"title\">" + title + "</ref><ref id=\"reference\"><cid>" + parent + "</cid></ref></refs></tab>" + extra + "<action type=\"CREATE\" name=\"CREATE\"/></concern>");
		if (f.getChild("concern") == null) { p("mkfail", f); return null; }
		return f.getChild("concern").getAttributeValue("id");
	}
	static String rep(TestAccounts.Session u, String... kv) throws Exception {
		HttpFakes.Request r = new HttpFakes.Request("GET", null).param("nodeid", "WFDRIVEA").param("ezc1", u.email).param("ezc3", u.token);
		for (int i = 0; i < kv.length; i += 2) r.param(kv[i], kv[i + 1]);
		HttpFakes.Response resp = new HttpFakes.Response();
		new com.evdavo.ezchttpnet.EzcReplicationServlet().service(r.build(), resp.build());
		return resp.status + " " + resp.text();
	}
	@Test
	public void probe() throws Exception {
		TestAccounts.prepare(); 
		System.out.println("PROBE dir " + com.evdavo.storage.StorageTestSupport.dataDir);
		TestAccounts.Session u = TestAccounts.newUser("wf.a@example.com", "pw1");
		System.out.println("PROBE drive " + TestAccounts.createDrive(u, "WFDRIVEA"));
		String top = mk(u, "SMARTFOLDERS", "top", "", "");
		String sub = mk(u, "SMARTFOLDERS", "sub", top, "");
		String file = mk(u, "SMARTFILES", "a.txt", sub, "<tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"FID1\" size=\"10\" rawfilemd5=\"abc\">a.txt</file></ref></refs></tab>");
		System.out.println("PROBE ids " + top + " " + sub + " " + file);
		System.out.println("PROBE upd " + new com.evdavo.ezcnet.ConcernTimestampUpdater().updateSystemTimestamps());
		{ HttpFakes.Response resp = new HttpFakes.Response();
		  new com.evdavo.ezchttpnet.EzcReplicationServlet().service(new HttpFakes.Request("GET", null).param("nodeid", "WFDRIVEA").param("systemts", "19800101000000001").build(), resp.build());
		  System.out.println("PROBE anonrep " + resp.status + " [" + resp.text() + "]"); }
	}
}
