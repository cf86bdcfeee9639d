package com.evdavo.ezcnet.commands;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.evdavo.ezchttpnet.EzcDirectWorkflowServlet;
import com.evdavo.ezchttpnet.EzcInitServlet;
import com.evdavo.storage.StorageTestSupport;
import com.evdavo.test.HttpFakes;

import org.junit.Test;

public class ScratchAccountsTest {

	static String direct(String node, String xml) throws Exception {
		HttpFakes.Response r = new HttpFakes.Response();
		new EzcDirectWorkflowServlet().service(new HttpFakes.Request("POST", null).param("nodeid", node).body(xml).build(), r.build());
		return r.text();
	}

	@Test
	public void scratch() throws Exception {
		StorageTestSupport.start();
		new EzcInitServlet();
		for (String t : new String[] { "EZCUSER", "EZCDRIVE", "SMARTFOLDERS", "SMARTFILES", "CODES" }) {
			String xml = new String(Files.readAllBytes(Paths.get("src/main/resources/templates/" + t + ".xml")), "UTF-8");
			System.out.println("TPL " + t + ": " + direct("SMARTFOLDERS", xml));
		}
		System.out.println("CREATE: " + direct("SMARTFOLDERS", "<createuser><email>alice@example.org</email><password>" + com.evdavo.ezcnet.EzcUtils.sha1Hex("pw") + "</password><firstname>A</firstname></createuser>"));
		System.out.println("STATUS: " + direct("SMARTFOLDERS", "<checkemailstatus><email>alice@example.org</email></checkemailstatus>"));
		System.out.println("CHALL: " + direct("SMARTFOLDERS", "<requestchallenge><email>alice@example.org</email></requestchallenge>"));
		System.out.println("LOG:\n" + new String(Files.readAllBytes(new java.io.File(StorageTestSupport.dataDir, "_LOGS/log_ALLDESKS.log").toPath()), "UTF-8"));
		if (false) System.out.println("CHALL: " + direct("SMARTFOLDERS", "<requestchallenge><email>alice@example.org</email></requestchallenge>"));
	}
}
