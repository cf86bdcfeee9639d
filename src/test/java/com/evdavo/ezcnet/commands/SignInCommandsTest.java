package com.evdavo.ezcnet.commands;

import static org.junit.Assert.*;

import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.oath.OathToken;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.session.SessionInfo;
import com.evdavo.storage.session.SessionTokens;
import com.evdavo.test.TestAccounts;
import com.evdavo.test.TestAccounts.Session;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sign-in through the servlets: requestchallenge, requesttoken (lock-out, OATH code), renewtoken, getuserpublickey, ping, anonymous refusal. */
public class SignInCommandsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestAccounts.prepare();
	}

	/** Sets a ref of the user's account as admin does (SAVE on the #TEMPLATE#EZCUSER concern). */
	private static void saveUserRef(String email, String ref, String value) throws Exception {
		String cid = AccountManager.findUser(email).getId();
		assertEquals(0, TestAccounts.status(TestAccounts.admin(TestAccounts.USERS, "<concern id=\"" + cid + "\" istemplate=\"0\"><tab id=\"user\"><refs id=\"user\"><ref id=\""
				+ ref + "\">" + value + "</ref></refs></tab><action type=\"CHANGE\" name=\"SAVE\"/></concern>")));
	}

	private static int requestToken(Element request) throws Exception {
		return TestAccounts.status(TestAccounts.preLogin(TestAccounts.toXml(request)));
	}

	private static SessionInfo session(String token) {
		SessionInfo info = new SessionInfo();
		assertEquals(0, SessionTokens.readSession(new XmlResponse("DEFAULT", true), token, info));
		return info;
	}

	/** Moves the issue time of the stored session back by the given seconds. */
	private static void age(String token, int seconds) {
		SessionInfo info = session(token);
		info.setIssued(com.evdavo.ezcnet.EzcUtils.addSeconds(com.evdavo.ezcnet.EzcUtils.currentTimestampWithMillis(true), -seconds));
		assertEquals(0, SessionTokens.writeSession(new XmlResponse("DEFAULT", true), token, info));
	}

	private static int listDrives(Session session) throws Exception {
		return TestAccounts.status(session.post(TestAccounts.USERS, "<getdriveslist><token>" + session.token + "</token></getdriveslist>"));
	}

	@Test
	public void requestChallengeIsSignedForValidatedAccountsOnly() throws Exception {
		TestAccounts.createUser("sig-challenge@example.org", "pw");
		Element challenge = TestAccounts.challenge("sig-challenge@example.org");
		assertEquals("sig-challenge@example.org", challenge.getChildText("username"));
		assertEquals(32, challenge.getChildText("nonce").length());
		assertFalse(challenge.getChildText("signature").isEmpty());
		assertEquals(-700, TestAccounts.status(TestAccounts.preLogin("<requestchallenge><email>sig-nobody@example.org</email></requestchallenge>")));
	}

	@Test
	public void requestTokenOpensASessionForTheRightAnswerOnly() throws Exception {
		TestAccounts.createUser("sig-token@example.org", "pw");
		Session session = TestAccounts.signIn("sig-token@example.org", "pw");
		assertEquals("sig-token@example.org", session(session.token).getUserId());
		assertEquals(0, listDrives(session));
		assertEquals(-501, requestToken(TestAccounts.tokenRequest(TestAccounts.challenge("sig-token@example.org"), "wrong")));
		// A challenge whose fields were changed no longer matches its server signature
		Element forged = TestAccounts.challenge("sig-token@example.org");
		forged.getChild("validity").setText("29991231235959000");
		assertEquals(-501, requestToken(TestAccounts.tokenRequest(forged, "pw")));
	}

	@Test
	public void moreThanFiveWrongAnswersBlockTheAccount() throws Exception {
		TestAccounts.createUser("sig-block@example.org", "pw");
		for (int i = 0; i < 5; i++)
			assertEquals(-501, requestToken(TestAccounts.tokenRequest(TestAccounts.challenge("sig-block@example.org"), "wrong" + i)));
		assertEquals(-507, requestToken(TestAccounts.tokenRequest(TestAccounts.challenge("sig-block@example.org"), "wrong")));
		assertFalse(AccountManager.findUser("sig-block@example.org").getFieldTextSafe(new XmlResponse("SMARTFOLDERS", true), "user.user.blockeddate").isEmpty());
		// The right password is refused while the account is blocked
		assertEquals(-507, requestToken(TestAccounts.tokenRequest(TestAccounts.challenge("sig-block@example.org"), "pw")));
	}

	@Test
	public void rightAnswerResetsTheErrorCounter() throws Exception {
		TestAccounts.createUser("sig-reset@example.org", "pw");
		for (int round = 0; round < 2; round++) {
			for (int i = 0; i < 4; i++)
				assertEquals(-501, requestToken(TestAccounts.tokenRequest(TestAccounts.challenge("sig-reset@example.org"), "wrong")));
			assertNotNull(TestAccounts.signIn("sig-reset@example.org", "pw"));
		}
	}

	@Test
	public void accountWithAnOathTokenNeedsTheOneTimeCode() throws Exception {
		TestAccounts.createUser("sig-oath@example.org", "pw");
		String secret = "3132333435363738393031323334353637383930";
		assertEquals(0, TestAccounts.status(TestAccounts.admin(TestAccounts.USERS, "<configcode id=\"oathtoken\" key=\"sig-oath-token\">" + secret + ";0</configcode>")));
		saveUserRef("sig-oath@example.org", "oathtoken", "sig-oath-token");
		assertNull(TestAccounts.signIn("sig-oath@example.org", "pw"));
		Element request = TestAccounts.tokenRequest(TestAccounts.challenge("sig-oath@example.org"), "pw");
		request.addContent(new Element("challengetoken").setText(OathToken.generateOtp(secret, 1)));
		assertEquals(0, requestToken(request));
		// A code once accepted is not accepted again
		request = TestAccounts.tokenRequest(TestAccounts.challenge("sig-oath@example.org"), "pw");
		request.addContent(new Element("challengetoken").setText(OathToken.generateOtp(secret, 1)));
		assertEquals(-501, requestToken(request));
	}

	@Test
	public void sessionTokenIsValidForHalfAnHour() throws Exception {
		Session session = TestAccounts.newUser("sig-expiry@example.org", "pw");
		age(session.token, 29 * 60);
		assertEquals(0, listDrives(session));
		age(session.token, 31 * 60);
		assertEquals(-501, listDrives(session));
	}

	@Test
	public void renewTokenRestartsTheSessionValidity() throws Exception {
		Session session = TestAccounts.newUser("sig-renew@example.org", "pw");
		age(session.token, 29 * 60);
		Element info = TestAccounts.preLogin("<renewtoken><token>" + session.token + "</token></renewtoken>");
		assertEquals(0, TestAccounts.status(info));
		assertEquals(session.token, info.getChild("commandresponse").getChildText("token"));
		String issued = session(session.token).serialize().split("@/@")[4];
		assertTrue(issued, System.currentTimeMillis() - com.evdavo.ezcnet.EzcUtils.parseDate(issued).getTime() < 60000L);
		assertEquals(-500, TestAccounts.status(TestAccounts.preLogin("<renewtoken><token>nosuchtoken</token></renewtoken>")));
	}

	@Test
	public void getUserPublicKeyAnswersTheStoredKey() throws Exception {
		TestAccounts.createUser("sig-pubkey@example.org", "pw");
		saveUserRef("sig-pubkey@example.org", "publickey", "PUBLICKEYPEM");
		Element info = TestAccounts.preLogin("<getuserpublickey userid=\"sig-pubkey@example.org\"/>");
		assertEquals(0, TestAccounts.status(info));
		assertEquals("PUBLICKEYPEM", info.getChild("commandresponse").getChildText("publickey"));
		assertEquals(-110, TestAccounts.status(TestAccounts.preLogin("<getuserpublickey userid=\"sig-nobody@example.org\"/>")));
	}

	@Test
	public void pingAnswersPong() throws Exception {
		Element info = TestAccounts.preLogin("<ping/>");
		assertEquals(0, TestAccounts.status(info));
		assertNotNull(TestAccounts.toXml(info), info.getChild("commandresponse").getChild("pong"));
	}

	@Test
	public void requestWithoutAValidSessionIsRefused() throws Exception {
		assertEquals(-501, TestAccounts.status(TestAccounts.post(TestAccounts.USERS, "", "", "<getdriveslist/>")));
		assertEquals(-501, TestAccounts.status(TestAccounts.post(TestAccounts.USERS, "sig-nobody@example.org", "nosuchtoken", "<getdriveslist/>")));
	}
}
