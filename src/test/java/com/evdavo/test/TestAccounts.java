package com.evdavo.test;

import com.evdavo.ezchttpnet.EzcDirectWorkflowServlet;
import com.evdavo.ezchttpnet.EzcReportLauncher;
import com.evdavo.ezchttpnet.EzcWorkflowServlet;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.storage.account.AccountManager;

import java.io.StringReader;

import javax.servlet.http.HttpServlet;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Accounts, sign-in and drives through the servlets, as a client does (all answers are the
 * parsed &lt;info&gt; element; status(info) reads its status):
 * - admin(node, xml): EzcDirectWorkflowServlet, the administrator's entry (loopback callers);
 * - preLogin(xml): EzcCommandLauncher?nodeid=SMARTFOLDERS&amp;resourcekey=.. running
 *   EzcDefaultSmartFoldersHttpProcessor, the way signed-out clients send requestchallenge,
 *   requesttoken, validateemail ... (the resource key code CODES.xml ships);
 * - session.post(node, xml): EzcWorkflowServlet with ezc3 = session token and ezc1 = the email, then
 *   the ezc1 of the last answer (it carries the safe cookie once a safe is open).
 * Passwords travel as their SHA-1 hex, the HMAC key of the sign-in challenge (extrabk2).
 */
public class TestAccounts {

	/** The concern holding the user accounts (#TEMPLATE#EZCUSER concerns). */
	public static final String USERS = "SMARTFOLDERS";
	/** The resource key of the signed-out entry that CODES.xml ships. */
	public static final String PRELOGIN_KEY = "SIGNEDOUT";

	private static boolean prepared;

	/** Storage, installation settings and templates (with the pre-login resource key). */
	public static synchronized void prepare() throws Exception {
		if (prepared)
			return;
		TestTemplates.load();
		prepared = true;
	}

	public static class Session {
		public final String email, token;
		/** ezc1 of the next request: the email, then the ezc1 of the last answer ("&lt;key&gt;@&lt;safe cookie&gt;" once a safe is open). */
		public String ezc1;

		public Session(String email, String token) {
			this.email = email;
			this.token = token;
			this.ezc1 = email;
		}

		/** Posts the command to EzcWorkflowServlet as this user (root attributes nodeid, ezc1, ezc3), keeping the answer's ezc1 as a client does. */
		public Element post(String node, String xml) throws Exception {
			Element info = TestAccounts.post(node, ezc1, token, xml);
			String answered = info.getAttributeValue("ezc1");
			if (answered != null && answered.length() > 1)
				ezc1 = answered;
			return info;
		}

		/** CREATE of a concern of #TEMPLATE#&lt;template&gt; titled title under the parent folder cid; answers its id. */
		public String create(String node, String template, String title, String parent, String data) throws Exception {
			Element info = post(node, "<concern template=\"#TEMPLATE#" + template + "\" immediatefeedback=\"1\"><tab id=\"info\"><refs id=\"main\">"
					+ "<ref id=\"title\">" + title + "</ref><ref id=\"reference\"><cid>" + parent + "</cid></ref></refs></tab>" + data
					+ "<action type=\"CREATE\" name=\"CREATE\"/></concern>");
			org.junit.Assert.assertEquals(toXml(info), 0, status(info));
			return info.getChild("concern").getAttributeValue("id");
		}
	}

	public static String hash(String password) {
		return EzcUtils.sha1Hex(password);
	}

	/** createuser as admin; answers the status (0, -100 existing, -700 bad address ...). */
	public static int createUser(String email, String password) throws Exception {
		prepare();
		return status(admin(USERS, "<createuser><email>" + email + "</email><password>" + hash(password)
				+ "</password><firstname>Test</firstname><lastname>User</lastname></createuser>"));
	}

	/** The e-mail check code the program generated (extrabk4 of the user's concern). */
	public static String checkCode(String email) {
		return AccountManager.findUser(email).extraBk4;
	}

	/** validateemail with the generated code. */
	public static int validate(String email) throws Exception {
		return status(preLogin("<validateemail><email>" + email + "</email><code>" + checkCode(email) + "</code></validateemail>"));
	}

	/** requestchallenge; the &lt;challenge&gt; element, or null when refused. */
	public static Element challenge(String email) throws Exception {
		Element info = preLogin("<requestchallenge><email>" + email + "</email></requestchallenge>");
		Element resp = info.getChild("commandresponse");
		return resp == null || resp.getChild("challengerequest") == null ? null : resp.getChild("challengerequest").getChild("challenge");
	}

	/** The requesttoken command answering the challenge with HMAC-SHA1(sha1(password), username + nonce). */
	public static Element tokenRequest(Element challenge, String password) {
		Element request = new Element("requesttoken");
		request.addContent(challenge.clone());
		request.addContent(new Element("challengeresponse").setText(
				EzcUtils.hmacSha1Hex(hash(password), challenge.getChildText("username") + challenge.getChildText("nonce"))));
		return request;
	}

	/** requestchallenge then requesttoken; the signed-in session, or null when refused. */
	public static Session signIn(String email, String password) throws Exception {
		prepare();
		Element challenge = challenge(email);
		if (challenge == null)
			return null;
		Element info = preLogin(toXml(tokenRequest(challenge, password)));
		Element resp = info.getChild("commandresponse");
		if (status(info) != 0 || resp == null || resp.getChild("token") == null)
			return null;
		return new Session(email, resp.getChildText("token"));
	}

	/** A new user (created, validated) signed in; fails loudly when a step fails. */
	public static Session newUser(String email, String password) throws Exception {
		check("createuser " + email, createUser(email, password));
		check("validateemail " + email, validate(email));
		Session session = signIn(email, password);
		if (session == null)
			throw new IllegalStateException("sign-in refused for " + email);
		return session;
	}

	/** A new administrator (created with the admin role, validated); fails loudly when a step fails. */
	public static void newAdmin(String email, String password) throws Exception {
		prepare();
		check("createuser " + email, status(admin(USERS, "<createuser><email>" + email + "</email><password>" + hash(password)
				+ "</password><firstname>Ad</firstname><lastname>Min</lastname><role>admin</role></createuser>")));
		check("validateemail " + email, validate(email));
	}

	/** createdrive by the signed-in user; answers the status. */
	public static int createDrive(Session session, String driveId) throws Exception {
		return status(session.post(USERS, "<createdrive><driveid>" + driveId + "</driveid></createdrive>"));
	}

	public static Element admin(String node, String xml) throws Exception {
		HttpFakes.Request request = new HttpFakes.Request("POST", null).param("nodeid", node).body(xml);
		return call(new EzcDirectWorkflowServlet(), request);
	}

	public static Element preLogin(String xml) throws Exception {
		prepare();
		HttpFakes.Request request = new HttpFakes.Request("POST", null).param("nodeid", USERS)
				.param("resourcekey", PRELOGIN_KEY).body(xml);
		return call(new EzcReportLauncher(), request);
	}

	public static Element post(String node, String ezc1, String ezc3, String xml) throws Exception {
		Element root = XmlParser.parse(new StringReader(xml)).getRootElement();
		root.setAttribute("nodeid", node);
		root.setAttribute("ezc1", ezc1);
		root.setAttribute("ezc3", ezc3);
		HttpFakes.Request request = new HttpFakes.Request("POST", null).body(toXml(root));
		return call(new EzcWorkflowServlet(), request);
	}

	public static int status(Element info) {
		return Integer.parseInt(info.getChildTextTrim("status"));
	}

	private static Element call(HttpServlet servlet, HttpFakes.Request request) throws Exception {
		HttpFakes.Response response = new HttpFakes.Response();
		servlet.service(request.build(), response.build());
		return XmlParser.parse(new StringReader(response.text())).getRootElement();
	}

	public static String toXml(Element element) {
		return new XMLOutputter().outputString(element);
	}

	private static void check(String what, int status) {
		if (status != 0)
			throw new IllegalStateException(what + ": " + status);
	}
}
