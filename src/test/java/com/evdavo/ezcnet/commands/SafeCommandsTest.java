package com.evdavo.ezcnet.commands;

import static org.junit.Assert.*;

import com.evdavo.admin.AdminTools;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.test.TestAccounts;
import com.evdavo.test.TestAccounts.Session;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** Safes and locks of a drive through EzcWorkflowServlet (EzcUtilityCommands to SafeManager). */
public class SafeCommandsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestAccounts.prepare();
	}

	/** A signed-in user with a master safe: public key on the account, private key PEM written by the admin tool (-setkeypem). */
	private static class KeyUser {
		final Session session;
		final KeyPair keys = EzcUtils.generateRsaKeyPair();

		KeyUser(String email) throws Exception {
			session = TestAccounts.newUser(email, "pw");
			String cid = AccountManager.findUser(email).getId();
			assertEquals(0, TestAccounts.status(TestAccounts.admin(TestAccounts.USERS, "<concern id=\"" + cid + "\" istemplate=\"0\"><tab id=\"user\"><refs id=\"user\"><ref id=\"publickey\">"
					+ EzcUtils.toPemPublicKey(keys.getPublic()) + "</ref></refs></tab><action type=\"CHANGE\" name=\"SAVE\"/></concern>")));
			File pem = File.createTempFile("key", ".pem");
			Files.write(pem.toPath(), EzcUtils.toPemPrivateKey(keys.getPrivate()).getBytes("UTF-8"));
			AdminTools.forceWritePem(email, pem.getPath());
		}

		/** A new session of the same user (no safe open yet). */
		Session signIn() throws Exception {
			return TestAccounts.signIn(session.email, "pw");
		}

		/** The user's lock secret: the key of requestsafechallenges for the drive, decrypted with the private key as the client does. */
		String secret(Session s, String drive) throws Exception {
			for (Element d : answer(s.post(TestAccounts.USERS, "<requestsafechallenges><token>" + s.token + "</token></requestsafechallenges>")).getChild("drives").getChildren("drive"))
				if (drive.equals(d.getAttributeValue("node")))
					return EzcUtils.decryptStringRsa(d.getChild("safe").getChildText("haskey"), keys.getPrivate());
			throw new AssertionError("drive not listed: " + drive);
		}
	}

	private static Element answer(Element info) {
		assertEquals(TestAccounts.toXml(info), 0, TestAccounts.status(info));
		return info.getChild("commandresponse");
	}

	private static int run(Session s, String drive, String xml) throws Exception {
		return TestAccounts.status(s.post(drive, xml));
	}

	/** Owner with a master safe and a drive whose safe is activated. */
	private static KeyUser lockedDrive(String email, String drive) throws Exception {
		KeyUser owner = new KeyUser(email);
		assertEquals(0, TestAccounts.createDrive(owner.session, drive));
		assertEquals(0, run(owner.session, drive, "<activateuserlock/>"));
		return owner;
	}

	@Test
	public void activateUserLockLocksTheDriveForOtherSessions() throws Exception {
		KeyUser owner = lockedDrive("safe-activate@example.org", "SAFEACTIVATE");
		assertEquals(0, run(owner.session, "SAFEACTIVATE", "<getuserlocks/>"));
		assertEquals(-700, run(owner.session, "SAFEACTIVATE", "<activateuserlock/>"));
		Session later = owner.signIn();
		assertEquals(-999, run(later, "SAFEACTIVATE", "<getuserlocks/>"));
		Element drives = answer(later.post(TestAccounts.USERS, "<requestsafechallenges><token>" + later.token + "</token></requestsafechallenges>")).getChild("drives");
		assertEquals("1", drives.getChildren("drive").stream().filter(d -> "SAFEACTIVATE".equals(d.getAttributeValue("node"))).findFirst().get().getChild("safe").getChildText("issecured"));
		// Only an owner activates a safe
		KeyUser other = new KeyUser("safe-activate2@example.org");
		TestAccounts.createDrive(owner.session, "SAFEACTIVATE2");
		assertEquals(-500, run(other.session, "SAFEACTIVATE2", "<activateuserlock/>"));
	}

	@Test
	public void openUserLockNeedsTheUsersLockSecret() throws Exception {
		KeyUser owner = lockedDrive("safe-open@example.org", "SAFEOPEN");
		Session later = owner.signIn();
		String secret = owner.secret(later, "SAFEOPEN");
		assertNotEquals(0, run(later, "SAFEOPEN", "<openuserlock>" + EzcUtils.generateRandomHex(null) + "</openuserlock>"));
		assertEquals(-999, run(later, "SAFEOPEN", "<getuserlocks/>"));
		assertEquals(0, run(later, "SAFEOPEN", "<openuserlock>" + secret + "</openuserlock>"));
		Element locks = answer(later.post("SAFEOPEN", "<getuserlocks/>")).getChild("grantedkeys");
		assertEquals("safe-open@example.org", locks.getChild("safe_lock").getChildText("useremail"));
	}

	@Test
	public void closeUserLockClosesTheSafeOfTheSession() throws Exception {
		KeyUser owner = lockedDrive("safe-close@example.org", "SAFECLOSE");
		Session later = owner.signIn();
		assertEquals(0, run(later, "SAFECLOSE", "<openuserlock>" + owner.secret(later, "SAFECLOSE") + "</openuserlock>"));
		assertEquals(0, run(later, "SAFECLOSE", "<closeuserlock/>"));
		assertEquals(-999, run(later, "SAFECLOSE", "<getuploadticket/>"));
	}

	@Test
	public void grantedUserOpensTheSafeUntilRevoked() throws Exception {
		KeyUser owner = lockedDrive("safe-grant@example.org", "SAFEGRANT");
		KeyUser guest = new KeyUser("safe-grant2@example.org");
		TestAccounts.createDrive(guest.session, "SAFEGRANTOWN");
		assertEquals(0, run(owner.session, "SAFEGRANT", "<grantuserlock><email>safe-grant2@example.org</email></grantuserlock>"));
		assertTrue(TestAccounts.toXml(owner.session.post("SAFEGRANT", "<getuserlocks/>")).contains("<useremail>safe-grant2@example.org</useremail>"));
		String guestSecret = guest.secret(guest.session, "SAFEGRANTOWN");
		assertEquals(0, run(guest.session, "SAFEGRANT", "<openuserlock>" + guestSecret + "</openuserlock>"));
		assertEquals(0, run(guest.session, "SAFEGRANT", "<getuploadticket/>"));
		// A user without a master safe cannot be given a lock
		TestAccounts.newUser("safe-grant3@example.org", "pw");
		assertEquals(-110, run(owner.session, "SAFEGRANT", "<grantuserlock><email>safe-grant3@example.org</email></grantuserlock>"));

		assertEquals(0, run(owner.session, "SAFEGRANT", "<revokeuserlock>safe-grant2@example.org</revokeuserlock>"));
		Session guestLater = guest.signIn();
		assertEquals(-501, run(guestLater, "SAFEGRANT", "<openuserlock>" + guestSecret + "</openuserlock>"));
		assertEquals(-700, run(owner.session, "SAFEGRANT", "<revokeuserlock>safe-grant@example.org</revokeuserlock>"));
	}

	@Test
	public void getLockPairingPinOpensTheGivenSafes() throws Exception {
		KeyUser owner = lockedDrive("safe-pin@example.org", "SAFEPIN");
		Session later = owner.signIn();
		String secret = owner.secret(later, "SAFEPIN");
		Element resp = answer(TestAccounts.preLogin("<getlockpairingpin><token>" + later.token + "</token><secrets>SAFEPIN/" + secret + "</secrets></getlockpairingpin>"));
		assertFalse(resp.getChildText("pairingpin").isEmpty());
		assertTrue(resp.getChildText("safekeepalive"), resp.getChildText("safekeepalive").matches("SAFEPIN/.+"));
		assertEquals(-500, TestAccounts.status(TestAccounts.preLogin("<getlockpairingpin><token>nosuchtoken</token><secrets>SAFEPIN/" + secret + "</secrets></getlockpairingpin>")));
	}

	@Test
	public void safeOwnersAreListedAddedAndRevoked() throws Exception {
		Session owner = TestAccounts.newUser("safe-owners@example.org", "pw");
		Session other = TestAccounts.newUser("safe-owners2@example.org", "pw");
		TestAccounts.createDrive(owner, "SAFEOWNERS");
		assertTrue(TestAccounts.toXml(answer(owner.post("SAFEOWNERS", "<getsafeownerslist/>"))).contains("safe-owners@example.org"));
		assertEquals(-500, run(other, "SAFEOWNERS", "<getsafeownerslist/>"));
		assertEquals(0, run(owner, "SAFEOWNERS", "<makesafeowner>safe-owners2@example.org</makesafeowner>"));
		assertTrue(TestAccounts.toXml(answer(other.post("SAFEOWNERS", "<getsafeownerslist/>"))).contains("safe-owners2@example.org"));
		assertEquals(0, run(owner, "SAFEOWNERS", "<revokesafeowner>safe-owners2@example.org</revokesafeowner>"));
		assertFalse(TestAccounts.toXml(answer(owner.post("SAFEOWNERS", "<getsafeownerslist/>"))).contains("safe-owners2@example.org"));
		assertEquals(-500, run(other, "SAFEOWNERS", "<getsafeownerslist/>"));
		assertEquals(-700, run(owner, "SAFEOWNERS", "<revokesafeowner>safe-owners@example.org</revokesafeowner>"));
	}

	@Test
	public void uploadTicketIsGivenWhileTheSafeIsOpen() throws Exception {
		KeyUser owner = lockedDrive("safe-upload@example.org", "SAFEUPLOAD");
		Element resp = answer(owner.session.post("SAFEUPLOAD", "<getuploadticket/>"));
		assertFalse(resp.getChildText("sticket").isEmpty());
		assertEquals("http://localhost:8080/", resp.getChildText("urls"));
		assertEquals(-999, run(owner.signIn(), "SAFEUPLOAD", "<getuploadticket/>"));
	}

	@Test
	public void downloadTicketNamesTheStoredFile() throws Exception {
		Session owner = TestAccounts.newUser("safe-download@example.org", "pw");
		TestAccounts.createDrive(owner, "SAFEDOWNLOAD");
		Element created = owner.post("SAFEDOWNLOAD", "<concern template=\"#TEMPLATE#SMARTFILES\" immediatefeedback=\"1\"><tab id=\"info\"><refs id=\"main\"><ref id=\"title\">a.txt</ref></refs></tab>"
				+ "<tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"F1\" physicalpath=\"SAFEDOWNLOAD/F1\" size=\"5\"/></ref></refs></tab><action type=\"CREATE\" name=\"CREATE\"/></concern>");
		assertEquals(0, TestAccounts.status(created));
		String cid = created.getChild("concern").getAttributeValue("id");
		Element resp = answer(owner.post("SAFEDOWNLOAD", "<getdownloadticket cid=\"" + cid + "\" id=\"F1\" path=\"data.main.files\"/>"));
		assertFalse(resp.getChildText("sticket").isEmpty());
		assertEquals("SAFEDOWNLOAD/F1", resp.getChildText("urls"));
		assertEquals(-110, run(owner, "SAFEDOWNLOAD", "<getdownloadticket cid=\"" + cid + "\" id=\"F9\" path=\"data.main.files\"/>"));
	}
}
