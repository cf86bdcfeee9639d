package com.evdavo.zz;

import com.evdavo.test.TestAccounts;
import org.jdom2.Element;
import org.junit.Test;

public class WfProbeTest {
	static void p(String s, Element e) { System.out.println("PROBE " + s + " " + TestAccounts.toXml(e)); }
	@Test
	public void probe() throws Exception {
		TestAccounts.prepare(); com.evdavo.ezcnet.Log.saveLogLevel(3);
		System.out.println("PROBE dir " + com.evdavo.storage.StorageTestSupport.dataDir);
		TestAccounts.Session u = TestAccounts.newUser("wf.a@example.com", "pw1");
		System.out.println("PROBE drive " + TestAccounts.createDrive(u, "WFDRIVEA"));
		Element f = u.post("WFDRIVEA", "<concern template=\"#TEMPLATE#SMARTFILES\" immediatefeedback=\"1\"><tab id=\"info\"><refs id=\"main\"><ref id=\"title\">a.txt</ref></refs></tab><tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"F1\" size=\"10\" name=\"a.txt\"/></ref></refs></tab><action type=\"CREATE\" name=\"CREATE\"/></concern>");
		p("create", f);
		String id = f.getChild("concern").getAttributeValue("id");
		p("update", u.post("WFDRIVEA", "<concern id=\"" + id + "\" immediatefeedback=\"1\"><tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"F2\" size=\"20\" name=\"a.txt\"/></ref></refs></tab><action type=\"CHANGE\" name=\"UPDATECONTENT\"/></concern>"));
		p("publish", u.post("WFDRIVEA", "<concern id=\"" + id + "\" immediatefeedback=\"1\"><action type=\"CHANGE\" name=\"PUBLISH\"/></concern>"));
		p("fileupload", u.post("WFDRIVEA", "<concern id=\"" + id + "\" immediatefeedback=\"1\"><tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"F3\" size=\"30\" name=\"a.txt\"/></ref></refs></tab><action type=\"CHANGE\" name=\"#FILEUPLOAD\"/></concern>"));
		p("overwrite-admin", TestAccounts.admin("WFDRIVEA", "<concern id=\"" + id + "\" template=\"#TEMPLATE#SMARTFILES\" immediatefeedback=\"1\"><header><state>OPEN</state><subject>over</subject></header><tab id=\"info\"><refs id=\"main\"><ref id=\"title\">over.txt</ref></refs></tab><action type=\"OVERWRITE\"/></concern>"));
		p("delete-admin", TestAccounts.admin("WFDRIVEA", "<concern id=\"" + id + "\"><action type=\"CHANGE\" name=\"#DELETE\"/></concern>"));
		p("after-delete", TestAccounts.admin("WFDRIVEA", "<concern id=\"" + id + "\" immediatefeedback=\"1\"><action type=\"CHANGE\" name=\"RENAME\"/></concern>"));
	}
}
