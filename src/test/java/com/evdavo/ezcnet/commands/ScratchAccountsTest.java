package com.evdavo.ezcnet.commands;

import java.nio.file.Files;
import java.security.KeyPair;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.admin.AdminTools;
import com.evdavo.storage.StorageTestSupport;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.test.TestAccounts;

import org.junit.Test;

public class ScratchAccountsTest {

	static void log() throws Exception {
		System.out.println("LOG:\n" + new String(Files.readAllBytes(new java.io.File(StorageTestSupport.dataDir, "_LOGS/log_ALLDESKS.log").toPath()), "UTF-8"));
	}
	static String x(org.jdom2.Element e) { return TestAccounts.toXml(e); }
	static KeyPair masterSafe(String email) throws Exception {
		KeyPair kp = EzcUtils.generateRsaKeyPair();
		String cid = AccountManager.findUser(email).getId();
		System.out.println("SAVEPUB " + x(TestAccounts.admin("SMARTFOLDERS", "<concern id=\"" + cid + "\" istemplate=\"0\"><tab id=\"user\"><refs id=\"user\"><ref id=\"publickey\">"
				+ EzcUtils.toPemPublicKey(kp.getPublic()) + "</ref></refs></tab><action type=\"CHANGE\" name=\"SAVE\"/></concern>")));
		java.io.File pem = java.io.File.createTempFile("key", ".pem");
		Files.write(pem.toPath(), EzcUtils.toPemPrivateKey(kp.getPrivate()).getBytes("UTF-8"));
		AdminTools.forceWritePem(email, pem.getPath());
		return kp;
	}
	@Test
	public void scratch() throws Exception {
		TestAccounts.Session owner = TestAccounts.newUser("safe-owner@example.org", "pw");
		KeyPair kp = masterSafe("safe-owner@example.org");
		System.out.println("DRIVE " + TestAccounts.createDrive(owner, "SAFEDRV"));
		System.out.println("=====ACTIVATE");
		System.out.println("ACTIVATE " + x(owner.post("SAFEDRV", "<activateuserlock/>")));
		System.out.println("LOCKS " + x(owner.post("SAFEDRV", "<getuserlocks/>")));
		TestAccounts.Session owner2 = TestAccounts.signIn("safe-owner@example.org", "pw");
		System.out.println("LOCKS2 " + x(owner2.post("SAFEDRV", "<getuserlocks/>")));
		org.jdom2.Element ch = owner2.post("SMARTFOLDERS", "<requestsafechallenges><token>" + owner2.token + "</token></requestsafechallenges>");
		System.out.println("CHALL " + x(ch));
		String enc = null;
		for (org.jdom2.Element d : ch.getChild("commandresponse").getChild("drives").getChildren("drive"))
			if ("SAFEDRV".equals(d.getAttributeValue("node"))) enc = d.getChild("safe").getChildText("haskey");
		String secret = EzcUtils.decryptStringRsa(enc, kp.getPrivate());
		System.out.println("SECRET " + secret);
		System.out.println("OPEN " + x(owner2.post("SAFEDRV", "<openuserlock>" + secret + "</openuserlock>")));
		System.out.println("LOCKS3 " + x(owner2.post("SAFEDRV", "<getuserlocks/>")));
		System.out.println("TICKET " + x(owner2.post("SAFEDRV", "<getuploadticket/>")));
		log();
	}
}
