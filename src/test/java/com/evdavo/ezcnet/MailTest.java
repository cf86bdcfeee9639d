package com.evdavo.ezcnet;

import static org.junit.Assert.*;

import com.evdavo.ezchttpnet.EzcDirectWorkflowServlet;
import com.evdavo.ezchttpnet.EzcMailBeaconServlet;
import com.evdavo.ezchttpnet.EzcMailViewerServlet;
import com.evdavo.ezcnet.concern.EmailBuilder;
import com.evdavo.ezcnet.concern.MailMessage;
import com.evdavo.ezcnet.concern.MailSender;
import com.evdavo.ezcnet.concern.TemplateLoader;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestAccounts;
import com.evdavo.test.TestMail;
import com.evdavo.y3.smartfolders.SmartFoldersClient;
import com.evdavo.y3.v1.model.GetItemLinkDetailsResult;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** Mail through a GreenMail SMTP server: queued HTML mail, direct mail, read beacon, viewer and opt-out. */
public class MailTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestMail.start();
	}

	private static int n;

	private static String address(String name) {
		return name + "-" + System.nanoTime() + "-" + (n++) + "@example.org";
	}

	/** One pass of the sending engine over the "sendmail" queue, or (retrying) over "mailinerror". */
	private static void enginePass(boolean retrying) throws Exception {
		Method pass = EmailSendingEngine.class.getDeclaredMethod("processQueue", boolean.class);
		pass.setAccessible(true);
		pass.invoke(new EmailSendingEngine(), retrying);
	}

	private static MimeMessage only(String address) throws Exception {
		List<MimeMessage> got = TestMail.receivedBy(address);
		assertEquals("messages to " + address, 1, got.size());
		return got.get(0);
	}

	private static String mailId(String body) {
		Matcher m = Pattern.compile("footer\\.png\\?n=[A-Z0-9]+&m=([0-9a-f-]+)").matcher(body);
		assertTrue(body, m.find());
		return m.group(1);
	}

	private static EmailBuilder builder(XmlResponse session, String subject, String body, String type, String... to) {
		EmailBuilder mail = new EmailBuilder(session, TemplateLoader.loadTemplate("yobidrivetemplate"));
		mail.setSubject(subject);
		mail.setBody(body);
		mail.setTemplateType(type);
		mail.setBeacon(true);
		mail.setOptOut(true);
		mail.addRecipients(Arrays.asList(to));
		return mail;
	}

	private static XmlResponse admin(String node) {
		XmlResponse session = new XmlResponse(node);
		session.setWorkspace(UserCredentials.createAdmin());
		return session;
	}

	@Test
	public void queuedMailReachesTheServerWithItsLinksAndIsMarkedSent() throws Exception {
		String a = address("queued"), b = address("queued");
		builder(admin("SMARTFOLDERS"), "Quarterly report", "See the report", "TEMPLATE", a, b).send();
		enginePass(false);
		for (String to : new String[] { a, b }) {
			MimeMessage m = only(to);
			assertEquals("Quarterly report", m.getSubject());
			String body = GreenMailUtil.getBody(m);
			assertTrue(body, body.contains("Content-Type: text/html; charset=UTF-8"));
			assertTrue(body, body.contains("<title>Quarterly report</title>") && body.contains("<div>See the report</div>"));
			String id = mailId(body);
			assertTrue(body, body.contains("http://localhost:8080/email-optout/?node=SMARTFOLDERS&mail=" + id + "&optout=1"));
			assertTrue(body, body.contains("<img src=\"http://localhost:8080/email-image/footer.png?n=SMARTFOLDERS&m=" + id + "\"/>"));
			MailMessage stored = MailSender.loadMail(admin("SMARTFOLDERS"), "SMARTFOLDERS", id);
			assertEquals("SENT", stored.status);
			assertEquals(to, stored.recipient);
		}
	}

	@Test
	public void refusedAddressEndsInErrorAndIsDroppedAtTheRetry() throws Exception {
		XmlResponse session = admin("SMARTFOLDERS");
		String id = ConcernProcessor.generateId();
		// A quoted local part with '>' is valid for javax.mail but refused by the server (501 on RCPT TO)
		MailSender.sendMail(session, null, id, id, "Refused", "<p>x</p>", "\"no>one\"@example.org", null, null, "SYSTEM", false, null, null);
		enginePass(false);
		MailMessage first = MailSender.loadMail(session, "SMARTFOLDERS", id);
		assertEquals("ERROR", first.status);
		enginePass(true);
		MailMessage retried = MailSender.loadMail(session, "SMARTFOLDERS", id);
		assertEquals("ERROR", retried.status);
		assertTrue(retried.sentTs.compareTo(first.sentTs) > 0);
		enginePass(true);
		assertEquals("a refused address is not retried twice", retried.sentTs, MailSender.loadMail(session, "SMARTFOLDERS", id).sentTs);
	}

	@Test
	public void mailFailingWhileTheServerIsDownIsSentAtTheRetry() throws Exception {
		String to = address("retry");
		String port = ConfigCode.getProperty("mail-port");
		try (ServerSocket s = new ServerSocket(0)) {
			TestMail.setting("mail-port", String.valueOf(s.getLocalPort()));
		}
		XmlResponse session = admin("SMARTFOLDERS");
		String id = ConcernProcessor.generateId();
		try {
			MailSender.sendMail(session, null, id, id, "Retried", "<p>later</p>", to, null, null, "SYSTEM", false, null, null);
			enginePass(false);
			assertEquals("ERROR", MailSender.loadMail(session, "SMARTFOLDERS", id).status);
		} finally {
			TestMail.setting("mail-port", port);
		}
		assertTrue(TestMail.receivedBy(to).isEmpty());
		enginePass(true);
		assertEquals("Retried", only(to).getSubject());
		assertEquals("SENT", MailSender.loadMail(session, "SMARTFOLDERS", id).status);
	}

	@Test
	public void directMailGoesToEveryValidRecipientAndSkipsAnInvalidOne() throws Exception {
		String a = address("direct"), b = address("direct");
		int rc = new Mailer(admin("SMARTFOLDERS")).sendMail(new ArrayList<>(Arrays.asList(a, "Bob (bob) <" + b + ">", "not an@@address")),
				null, null, "Direct subject", "<p>direct body</p>");
		assertEquals(0, rc);
		for (String to : new String[] { a, b }) {
			MimeMessage m = only(to);
			assertEquals("Direct subject", m.getSubject());
			assertTrue(GreenMailUtil.getBody(m).contains("<p>direct body</p>"));
			assertTrue(m.getFrom()[0].toString(), m.getFrom()[0].toString().matches("Notifications <mailer_[a-z]+@mail\\.example>"));
		}
	}

	@Test
	public void contactMessageCommandMailsTheContactAddress() throws Exception {
		String contact = address("contact");
		HttpFakes.Response response = new HttpFakes.Response();
		new EzcDirectWorkflowServlet().service(new HttpFakes.Request("POST", null).body("<commands nodeid=\"MAILDESK\">"
				+ "<configcode id=\"contact\" key=\"contactaddress\">" + contact + "</configcode>"
				+ "<contactmessage><subject>Help</subject><body>My drive is full &amp; slow</body></contactmessage></commands>").build(), response.build());
		assertTrue(response.text(), response.text().contains("<status>0</status>"));
		enginePass(false);
		MimeMessage m = only(contact);
		assertTrue(m.getSubject(), m.getSubject().startsWith("[Help][MAILDESK] from "));
		String body = GreenMailUtil.getBody(m);
		assertTrue(body, body.contains("Requesting node&#058;MAILDESK") && body.contains("My drive is full &amp; slow"));
	}

	@Test
	public void beaconMarksTheMailReadAndAnswersThePng() throws Exception {
		String to = address("beacon");
		builder(admin("SMARTFOLDERS"), "Beacon", "b", "TEMPLATE", to).send();
		enginePass(false);
		String id = mailId(GreenMailUtil.getBody(only(to)));
		assertEquals("", MailSender.loadMail(admin("SMARTFOLDERS"), "SMARTFOLDERS", id).readDate);
		HttpFakes.Response response = new HttpFakes.Response();
		new EzcMailBeaconServlet().service(new HttpFakes.Request("GET", "/footer.png").param("n", "SMARTFOLDERS").param("m", id).build(), response.build());
		assertEquals(1, ImageIO.read(new ByteArrayInputStream(response.bytes())).getWidth());
		assertNotEquals("", MailSender.loadMail(admin("SMARTFOLDERS"), "SMARTFOLDERS", id).readDate);
	}

	@Test
	public void viewerShowsTheMailAndOptOutStopsLaterNotifications() throws Exception {
		String to = address("optout");
		new RegisteredUsers(new XmlResponse("SMARTFOLDERS")).register(to);
		builder(admin("SMARTFOLDERS"), "Wall post", "Hello members", "WALL", to).send();
		enginePass(false);
		String id = mailId(GreenMailUtil.getBody(only(to)));

		HttpFakes.Response view = new HttpFakes.Response();
		new EzcMailViewerServlet().service(new HttpFakes.Request("GET", "/").param("node", "SMARTFOLDERS").param("mail", id).build(), view.build());
		assertTrue(view.text(), view.text().contains("<title>Wall post</title>") && view.text().contains("Hello members"));

		HttpFakes.Response optout = new HttpFakes.Response();
		new EzcMailViewerServlet().service(new HttpFakes.Request("GET", "/").param("node", "SMARTFOLDERS").param("mail", id).param("optout", "1").build(), optout.build());
		assertEquals("Optout success: no more automatic emails will be sent to " + to, optout.text());

		builder(admin("SMARTFOLDERS"), "Second wall post", "x", "WALL", to).send();
		builder(admin("SMARTFOLDERS"), "Account notice", "x", "SYSTEM", to).send();
		enginePass(false);
		List<MimeMessage> got = TestMail.receivedBy(to);
		assertEquals(2, got.size());
		assertEquals("Account notice", got.get(1).getSubject());
	}

	@Test
	public void createUserWithoutPasswordMailsTheAccessKeyThatSignsIn() throws Exception {
		TestAccounts.prepare();
		String user = address("user");
		assertEquals(0, TestAccounts.status(TestAccounts.admin(TestAccounts.USERS, "<createuser><email>" + user + "</email></createuser>")));
		enginePass(false);
		MimeMessage mail = only(user);
		assertEquals("Your access key", mail.getSubject());
		Matcher key = Pattern.compile("Your access key &#040;your password&#041; is ([0-9A-Za-z]{8})").matcher(GreenMailUtil.getBody(mail));
		assertTrue(GreenMailUtil.getBody(mail), key.find());
		assertNotNull(TestAccounts.signIn(user, key.group(1)));
	}

	@Test
	public void passwordResetMailsTheChangePasswordLink() throws Exception {
		String user = address("reset");
		assertEquals(0, TestAccounts.createUser(user, "secret-1"));
		assertEquals(0, TestAccounts.status(TestAccounts.preLogin("<resetuserpassword><email>" + user + "</email></resetuserpassword>")));
		enginePass(false);
		MimeMessage mail = only(user);
		assertEquals("Reset your password", mail.getSubject());
		Matcher link = Pattern.compile("http&#058;//localhost&#058;8080/changepassword/([0-9a-f&#;]+)<BR/>").matcher(GreenMailUtil.getBody(mail));
		assertTrue(GreenMailUtil.getBody(mail), link.find());
		assertEquals(user, AccountManager.consumePasswordResetToken(admin("SMARTFOLDERS"), link.group(1).replace("&#045;", "-")));
	}

	private static boolean noteTemplate;

	/** Creates, on the desk MAILDESK, a concern of a small template whose creation actions send mail. */
	private static void createNote(String action, String refs) throws Exception {
		if (!noteTemplate) {
			assertEquals(0, TestAccounts.status(TestAccounts.admin("MAILDESK", "<concern id=\"#TEMPLATE#MAILNOTE\" istemplate=\"1\"><header><state/>"
					+ "<subject get=\"#ref:note.note.title\"/><actions>"
					+ "<action name=\"CREATE\" target=\"OPEN\" enabled=\"admin\"><custom id=\"sendmail\">'Note: '+note.note.title,note.note.text,note,"
					+ "to=note.note.to,cc=note.note.cc,bcc=note.note.bcc</custom></action>"
					+ "<action name=\"NOTIFY\" target=\"OPEN\" enabled=\"admin\"><custom id=\"sendformattedmail\">"
					+ "'i18n:email-safemanager-makeowner-subject:'+note.note.title,note.note.text,,to=note.note.to,smartfolders,type=SYSTEM</custom></action>"
					+ "</actions></header><tab id=\"note\"><refs id=\"note\"><ref id=\"title\"/><ref id=\"text\"/><ref id=\"to\"/><ref id=\"cc\"/><ref id=\"bcc\"/><ref id=\"files\" type=\"files\" command=\"OVERWRITE\"/>"
					+ "</refs></tab></concern>")));
			noteTemplate = true;
		}
		assertEquals(0, TestAccounts.status(TestAccounts.admin("MAILDESK", "<concern template=\"#TEMPLATE#MAILNOTE\" istemplate=\"0\">"
				+ "<tab id=\"note\"><refs id=\"note\">" + refs + "</refs></tab><action type=\"CREATE\" name=\"" + action + "\"/></concern>")));
	}

	@Test
	public void sendmailProcessorMailsToAndCcWithTheViewLinkAndSkipsAWrongAddress() throws Exception {
		String to = address("note"), cc = address("note");
		createNote("CREATE", "<ref id=\"title\">Budget</ref><ref id=\"text\">Figures &lt;draft&gt; [[v2]]</ref><ref id=\"to\">" + to
				+ "</ref><ref id=\"cc\">" + cc + "</ref><ref id=\"bcc\">not an address</ref>");
		for (String address : new String[] { to, cc }) {
			MimeMessage m = only(address);
			assertEquals("Note: Budget", m.getSubject());
			String body = GreenMailUtil.getBody(m);
			assertTrue(body, body.contains("Figures &lt;draft&gt; [[v2]]<br/><br/><a href=\"http://localhost:8080/desks/MAILDESK/ezcviewer.html?bot=MAILDESK&amp;url=http://localhost:8080/&amp;refresh="));
			assertTrue(body, body.contains(".note\">Click here to open Easy Concerns</a>"));
		}
	}

	@Test
	public void wallPostMailsTheConcernMembers() throws Exception {
		String a = address("member"), b = address("member");
		for (String m : new String[] { a, b })
			new RegisteredUsers(new XmlResponse("MAILDESK")).register(m);
		assertEquals(0, TestAccounts.status(TestAccounts.admin("MAILDESK", "<concern id=\"#TEMPLATE#MAILWALL\" istemplate=\"1\"><header><state/><actions>"
				+ "<action name=\"CREATE\" target=\"OPEN\" enabled=\"admin\"/></actions></header><tab id=\"team\"><refs id=\"people\">"
				+ "<ref id=\"m1\" type=\"member\"/><ref id=\"m2\" type=\"member\"/></refs></tab>"
				+ "<tab id=\"teamwork\"><refs id=\"wall\"><ref id=\"entries\" type=\"wall\"/></refs></tab></concern>")));
		Element created = TestAccounts.admin("MAILDESK", "<concern template=\"#TEMPLATE#MAILWALL\" istemplate=\"0\" immediatefeedback=\"1\"><tab id=\"team\"><refs id=\"people\">"
				+ "<ref id=\"m1\">" + a + "</ref><ref id=\"m2\">" + b + "</ref></refs></tab><action type=\"CREATE\" name=\"CREATE\"/></concern>");
		String id = created.getChild("concern").getAttributeValue("id");
		assertEquals(0, TestAccounts.status(TestAccounts.admin("MAILDESK", "<concern id=\"" + id + "\" immediatefeedback=\"1\"><tab id=\"teamwork\"><refs id=\"wall\">"
				+ "<ref id=\"entries\"><wallentry>Meeting moved to Friday</wallentry></ref></refs></tab><action type=\"CHANGE\" name=\"#WALL\"/></concern>")));
		enginePass(false);
		for (String to : new String[] { a, b }) {
			MimeMessage m = only(to);
			assertEquals("Booklet wall updated", m.getSubject());
			String body = GreenMailUtil.getBody(m);
			assertTrue(body, body.contains("posted on the wall of this booklet&#046;<br/><br/>")
					&& body.contains("&amp;target=" + id + "\">Click here to open Easy Concerns</a>"));
		}
	}

	@Test
	public void formattedMailExpandsTheI18nKeyAndTheMacros() throws Exception {
		String to = address("macro");
		createNote("NOTIFY", "<ref id=\"title\">Budget</ref><ref id=\"to\">" + to + "</ref><ref id=\"text\">"
				+ "Price &lt; 5[[COMMA/]] see [[CONCERNLINK label=\"the note\"/]] on [[DRIVE/]] [[URL href=\"http://x.example/p?a=1&amp;b=2\" label=\"offer\"/]] [[HTML&lt;i&gt;now&lt;/i&gt;/]]</ref>");
		enginePass(false);
		MimeMessage m = only(to);
		assertEquals("Budget: you are now an owner", m.getSubject());
		String body = GreenMailUtil.getBody(m);
		assertTrue(body, body.matches("(?s).*<div>Price &lt; 5&#044; see <a href=\"http://localhost:8080/desks/MAILDESK/ezcviewer\\.html\\?bot=MAILDESK&amp;url="
				+ "http://localhost:8080/&amp;refresh=[0-9a-f-]+&amp;target=[0-9a-f-]+\">the note</a> on MAILDESK "
				+ "<a href=\"http://x\\.example/p\\?a=1&amp;b=2\">offer</a> <i>now</i></div>.*"));
		// the files of a file group: a link of the recipient each
		String reader = address("files");
		createNote("NOTIFY", "<ref id=\"to\">" + reader + "</ref><ref id=\"text\">[[ATTACHMENTLINK/]]</ref><ref id=\"files\"><file id=\"F1\">plan.txt</file></ref>");
		enginePass(false);
		Matcher link = Pattern.compile("<li><a href=\"http://localhost:8080/desks/MAILDESK/EzcFileDownloadServlet\\?id=(AL-[0-9a-f-]+)&amp;nodeid=MAILDESK\">plan\\.txt</a></li>")
				.matcher(GreenMailUtil.getBody(only(reader)));
		assertTrue(link.find());
		assertEquals("F1", FileAlias.findFileAlias(admin("MAILDESK"), "MAILDESK", link.group(1)).getAlias());
	}

	@Test
	public void addReadersMailsTheMessageWithALinkThatY3Opens() throws Exception {
		TestAccounts.Session owner = TestAccounts.newUser(address("sharer"), "share-secret");
		assertEquals(0, TestAccounts.createDrive(owner, "MAILSHARE"));
		String file = owner.create("MAILSHARE", "SMARTFILES", "minutes.txt", "",
				"<tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"MSF1\" size=\"7\" name=\"minutes.txt\"/></ref></refs></tab>");
		String to = address("reader");
		assertEquals(0, TestAccounts.status(owner.post("MAILSHARE", "<concern id=\"" + file + "\"><tab id=\"workflow\"><refs id=\"access\"><ref id=\"to\">"
				+ to + "</ref><ref id=\"tobody\">See the minutes</ref></refs></tab><action type=\"CHANGE\" name=\"ADD_READERS\"/></concern>")));
		enginePass(false);
		MimeMessage m = only(to);
		assertEquals("minutes.txt is shared with you", m.getSubject());
		Matcher link = Pattern.compile("See the minutes<br/><a href=\"http://[^\"]+/link/([^?\"]+)\\?email=").matcher(GreenMailUtil.getBody(m));
		assertTrue(GreenMailUtil.getBody(m), link.find());
		GetItemLinkDetailsResult details = new SmartFoldersClient().getItemLinkDetails(link.group(1), to);
		assertEquals("MAILSHARE", details.drive);
		assertEquals(file, details.uid);
		assertEquals("minutes.txt", details.itemName);
	}

	@Test
	public void forcedDestinationTakesEveryMailAndNoneDropsThem() throws Exception {
		String to = address("forced"), sink = address("sink");
		try {
			TestMail.setting("mail-forceddestination", sink);
			assertEquals(0, new Mailer(admin("SMARTFOLDERS")).sendMail(new ArrayList<>(Arrays.asList(to)), null, null, "Forced", "<p>f</p>"));
			TestMail.setting("mail-forceddestination", "none");
			assertEquals(0, new Mailer(admin("SMARTFOLDERS")).sendMail(new ArrayList<>(Arrays.asList(to)), null, null, "Dropped", "<p>d</p>"));
		} finally {
			TestMail.setting("mail-forceddestination", null);
		}
		assertTrue(TestMail.receivedBy(to).isEmpty());
		assertEquals("Forced", only(sink).getSubject());
	}

	@Test
	public void otherThanSystemMailGoesOnlyToOptedInAddressesUnlessTheDeskAllowsItsType() throws Exception {
		String stranger = address("stranger");
		builder(admin("SMARTFOLDERS"), "Wall", "x", "WALL", stranger).send();
		builder(admin("SMARTFOLDERS"), "Notification", "x", "NOTIFICATION", stranger).send();
		assertEquals(0, TestAccounts.status(TestAccounts.admin("MAILOPEN", "<configcode id=\"formattedemail\" key=\"sendtounregistereduser\">WALL</configcode>")));
		builder(admin("MAILOPEN"), "Open wall", "x", "WALL", stranger).send();
		enginePass(false);
		List<MimeMessage> got = TestMail.receivedBy(stranger);
		assertEquals(1, got.size());
		assertEquals("Open wall", got.get(0).getSubject());
	}
}
