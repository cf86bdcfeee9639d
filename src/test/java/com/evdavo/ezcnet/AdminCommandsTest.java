package com.evdavo.ezcnet;

import static org.junit.Assert.*;

import com.evdavo.storage.config.ConfigCodeManager;
import com.evdavo.storage.session.SessionInfo;
import com.evdavo.storage.session.SessionTokens;
import com.evdavo.test.TestAccounts;

import java.io.File;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** Admin and configuration commands posted to EzcWorkflowServlet by an admin and by a signed-in user. */
public class AdminCommandsTest {

	private static TestAccounts.Session admin, user;

	@BeforeClass
	public static void setUp() throws Exception {
		TestAccounts.prepare();
		// A signed-in administrator: a session whose roles hold "admin", as EzcWorkflowServlet reads it.
		SessionInfo session = new SessionInfo();
		session.setUserId("admin");
		session.setEmail(Base64Codec.encode("admin"));
		session.setProvider("admin");
		session.setIssued(EzcUtils.currentTimestampWithMillis(true));
		session.setValidity("1800");
		session.setPayload("");
		admin = new TestAccounts.Session("admin", SessionTokens.createSessionToken(new XmlResponse("DEFAULT"), session));
		user = TestAccounts.newUser("cfg-" + System.nanoTime() + "@example.org", "pw-cfg");
	}

	private static int status(TestAccounts.Session who, String xml) throws Exception {
		return TestAccounts.status(who.post("DEFAULT", xml));
	}

	@Test
	public void codeCommandsStoreWhatTheAdminSends() throws Exception {
		String id = "admintest" + System.nanoTime();
		assertEquals(0, status(admin, "<configcode id=\"" + id + "\">v1</configcode>"));
		assertEquals("v1", ConfigCode.getCodeValue("DEFAULT", id));
		// license stores the code as given, under type license; the licence mode is unchanged
		assertEquals(0, status(admin, "<license id=\"" + id + "\">LICENCE-TEXT</license>"));
		assertEquals("LICENCE-TEXT", ConfigCodeManager.getInstance().loadSystemConfig(new XmlResponse("DEFAULT"), "license", id, "n/a", false).xmlText);
		assertTrue(LicenceManager.getInstance().isCommunity());
		assertEquals(0, status(admin, "<clearcaches/>"));

		String code = "AC" + System.nanoTime();
		assertEquals(0, status(admin, "<updatedeskconfiguration><accesscode>" + code + "</accesscode></updatedeskconfiguration>"));
		Element answer = admin.post("DEFAULT", "<getdeskaccesscode/>");
		assertEquals(code, answer.getChild("commandresponse").getChildText("configvalue"));
		// plugincommand runs the built-in command named by its id
		answer = admin.post("DEFAULT", "<plugincommand id=\"getdeskaccesscode\"/>");
		assertEquals(code, answer.getChild("commandresponse").getChildText("configvalue"));
		assertEquals(-730, status(admin, "<plugincommand id=\"nosuchcommand\"/>"));
	}

	@Test
	public void logCommands() throws Exception {
		assertEquals(0, status(admin, "<loglevel>2</loglevel>"));
		assertEquals("2", ConfigCode.getCodeValue("DEFAULT", "loglevel"));
		assertEquals(0, status(admin, "<loglevel>1</loglevel>"));
		assertEquals(0, status(admin, "<perflog>1</perflog>"));
		assertTrue(Log.isPerfEnabled());
		assertEquals(0, status(admin, "<perflog>0</perflog>"));
		assertFalse(Log.isPerfEnabled());
		assertEquals(-740, status(admin, "<perflog>yes</perflog>"));
		File mainLog = new File(ConfigCode.getEzcDir(), "_LOGS/log_ALLDESKS.log");
		Log.logWithWriter("DEFAULT", "before cleaning", 0, null);
		assertTrue(mainLog.exists());
		assertEquals(0, status(admin, "<cleanmainlog/>"));
		assertFalse(mainLog.exists());
	}

	@Test
	public void userConfigCommands() throws Exception {
		Element answer = user.post("DEFAULT", "<userconfig immediate=\"1\"><clientconfig><colour>blue</colour></clientconfig></userconfig>");
		assertEquals(0, TestAccounts.status(answer));
		assertEquals("blue", ConfigCode.getElementOrDefault("DEFAULT", "clientconfig", user.email, "web").getChildText("colour"));
		assertEquals(0, status(admin, "<firstusereset/>"));
		assertEquals("0", ConfigCode.getElementOrDefault("DEFAULT", "clientconfig", "admin", "web").getChildText("notfirstlogin"));
		answer = user.post("DEFAULT", "<credentials_list/>");
		assertEquals(user.email, answer.getChild("commandresponse").getChild("credentials").getChildText("userid"));
	}

	@Test
	public void othersAreRefused() throws Exception {
		String id = "refused" + System.nanoTime();
		assertEquals(-500, status(user, "<configcode id=\"" + id + "\">v</configcode>"));
		assertNull(ConfigCode.getCodeValue("DEFAULT", id));
		assertEquals(-500, status(user, "<license id=\"" + id + "\">v</license>"));
		assertEquals(-501, status(user, "<firstusereset/>"));
		assertEquals(-501, status(user, "<loglevel>3</loglevel>"));
		assertEquals(-501, status(user, "<perflog>1</perflog>"));
		assertEquals(-501, status(user, "<cleanmainlog/>"));
		assertEquals(-500, status(user, "<getdeskaccesscode/>"));
		assertEquals(-500, status(user, "<updatedeskconfiguration><accesscode>x</accesscode></updatedeskconfiguration>"));
		assertEquals(-500, status(user, "<plugincommand id=\"getdeskaccesscode\"/>"));
	}
}
