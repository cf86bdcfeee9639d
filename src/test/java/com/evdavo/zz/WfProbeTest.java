package com.evdavo.zz;

import com.evdavo.test.TestAccounts;
import com.evdavo.ezcnet.*;
import org.jdom2.Element;
import org.junit.Test;

public class WfProbeTest {
	@Test
	public void probe() throws Exception {
		TestAccounts.prepare();
		TestAccounts.Session u = TestAccounts.newUser("wf.a@example.com", "pw1");
		System.out.println("PROBE drive " + TestAccounts.createDrive(u, "WFDRIVEA"));
		Element f = u.post("WFDRIVEA", "<concern template=\"#TEMPLATE#SMARTFOLDERS\" immediatefeedback=\"1\"><tab id=\"info\"><refs id=\"main\"><ref id=\"title\">docs</ref></refs></tab><action type=\"CREATE\" name=\"CREATE\"/></concern>");
		String id = f.getChild("concern").getAttributeValue("id");
		String tpl = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/templates/SMARTFOLDERS.xml")), "UTF-8").replace("version=\"SKIP\">\n        <custom id=\"copyfield\">info.main.title", "version=\"SKIP\" label=\"Renamed\">\n        <custom id=\"copyfield\">info.main.title");
		System.out.println("PROBE reimport " + TestAccounts.toXml(TestAccounts.admin("SMARTFOLDERS", tpl.substring(tpl.indexOf("<concern")))));
		java.lang.reflect.Method m = TemplateDateKeeper.class.getDeclaredMethod("refreshTemplates"); m.setAccessible(true); m.invoke(TemplateDateKeeper.getInstance());
		System.out.println("PROBE ts " + TemplateDateKeeper.lookupTimestamp("#TEMPLATE#SMARTFOLDERS"));
		Element r = u.post("WFDRIVEA", "<concern id=\"" + id + "\" immediatefeedback=\"1\"><tab id=\"workflow\"><refs id=\"access\"><ref id=\"to\">papers</ref></refs></tab><action type=\"CHANGE\" name=\"RENAME\"/></concern>");
		System.out.println("PROBE rename " + TestAccounts.toXml(r).replaceAll("(?s)<header>.*</header>", ""));
	}
}
