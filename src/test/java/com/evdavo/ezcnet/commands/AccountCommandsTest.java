package com.evdavo.ezcnet.commands;

import static org.junit.Assert.*;

import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.test.TestAccounts;
import com.evdavo.test.TestAccounts.Session;

import com.evdavo.test.TestMail;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** Account life through the servlets: createuser, validateemail, resendcheckemail, checkemailstatus, resetuserpassword, changepassword. */
public class AccountCommandsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestAccounts.prepare();
		TestMail.start();
	}

	/** The queued mails sent, then the text of those the address received (HTML entities decoded). */
	private static String mailTo(String address) throws Exception {
		TestMail.deliverQueued();
		StringBuilder text = new StringBuilder();
		for (MimeMessage m : TestMail.receivedBy(address))
			text.append(m.getSubject()).append('\n').append(GreenMailUtil.getBody(m)).append('\n');
		return text.toString().replace("&#045;", "-").replace("&#058;", ":");
	}

	private static Element mailStatus(String email) throws Exception {
		Element info = TestAccounts.preLogin("<checkemailstatus><email>" + email + "</email></checkemailstatus>");
		assertEquals(0, TestAccounts.status(info));
		return info.getChild("commandresponse").getChild("mailstatus");
	}

	@Test
	public void createUserStoresOneAccountPerAddress() throws Exception {
		assertEquals(0, TestAccounts.createUser("acc-create@example.org", "pw"));
		Concern user = AccountManager.findUser("acc-create@example.org");
		assertEquals("acc-create@example.org", user.extraBk3);
		assertEquals(TestAccounts.hash("pw"), user.extraBk2);
		assertEquals(8, user.extraBk4.length());
		assertEquals(-100, TestAccounts.createUser("acc-create@example.org", "other"));
		assertEquals(-700, TestAccounts.createUser("not-an-address", "pw"));
	}

	@Test
	public void createUserWithoutPasswordMailsAGeneratedAccessKey() throws Exception {
		assertEquals(0, TestAccounts.status(TestAccounts.admin(TestAccounts.USERS, "<createuser><email>acc-key@example.org</email></createuser>")));
		String mail = mailTo("acc-key@example.org");
		Matcher key = Pattern.compile("Your access key &#040;your password&#041; is ([A-Z0-9]{8})").matcher(mail);
		assertTrue(mail, key.find());
		assertNotNull(TestAccounts.signIn("acc-key@example.org", key.group(1)));
	}

	@Test
	public void checkEmailStatusTellsUsedAndValidatedAddresses() throws Exception {
		TestAccounts.createUser("acc-status@example.org", "pw");
		Element known = mailStatus("acc-status@example.org");
		assertEquals("1", known.getAttributeValue("used"));
		assertEquals("1", known.getAttributeValue("valid"));
		assertEquals("0", mailStatus("acc-nobody@example.org").getAttributeValue("used"));
	}

	@Test
	public void validateEmailNeedsTheGeneratedCode() throws Exception {
		TestAccounts.createUser("acc-validate@example.org", "pw");
		assertEquals(-110, TestAccounts.status(TestAccounts.preLogin(
				"<validateemail><email>acc-validate@example.org</email><code>wrong</code></validateemail>")));
		assertEquals(0, TestAccounts.validate("acc-validate@example.org"));
		assertEquals("VALIDATED", AccountManager.findUser("acc-validate@example.org").state);
	}

	@Test
	public void resendCheckEmailRunsForKnownAccountsOnly() throws Exception {
		TestAccounts.createUser("acc-resend@example.org", "pw");
		assertEquals(0, TestAccounts.status(TestAccounts.preLogin("<resendcheckemail><email>acc-resend@example.org</email></resendcheckemail>")));
		assertTrue(mailTo("acc-resend@example.org").contains("Your e-mail validation code is " + TestAccounts.checkCode("acc-resend@example.org")));
		assertEquals(-110, TestAccounts.status(TestAccounts.preLogin("<resendcheckemail><email>acc-nobody@example.org</email></resendcheckemail>")));
	}

	@Test
	public void resetUserPasswordRunsForKnownAccountsOnly() throws Exception {
		TestAccounts.createUser("acc-reset@example.org", "pw");
		assertEquals(0, TestAccounts.status(TestAccounts.preLogin("<resetuserpassword><email>acc-reset@example.org</email></resetuserpassword>")));
		String mail = mailTo("acc-reset@example.org");
		Matcher link = Pattern.compile("http://localhost:8080/changepassword/([0-9a-f-]+)").matcher(mail);
		assertTrue(mail, link.find());
		assertEquals("acc-reset@example.org", AccountManager.consumePasswordResetToken(null, link.group(1)));
		assertNull("a reset link works once", AccountManager.consumePasswordResetToken(null, link.group(1)));
		assertEquals(-110, TestAccounts.status(TestAccounts.preLogin("<resetuserpassword><email>acc-nobody@example.org</email></resetuserpassword>")));
	}

	@Test
	public void aPlainUserSavingItsProfileGetsNoRole() throws Exception {
		Session session = TestAccounts.newUser("acc-profile@example.org", "pw");
		Element root = new Element("saveuserprofile");
		root.addContent(new Element("token").setText(session.token));
		root.addContent(new Element("firstname").setText("Renamed"));
		root.addContent(new Element("role").setText("admin"));
		assertEquals(0, ApiCommands.saveUserProfile(root, new XmlResponse("SMARTFOLDERS")));
		XmlResponse context = new XmlResponse("SMARTFOLDERS");
		Concern account = AccountManager.loadUser(context, "acc-profile@example.org");
		assertEquals("Renamed", account.getFieldTextSafe(context, "user.user.firstname"));
		assertEquals("", account.getFieldTextSafe(context, "user.user.roles"));
	}

	@Test
	public void changePasswordReplacesTheSignInSecret() throws Exception {
		Session session = TestAccounts.newUser("acc-change@example.org", "old");
		Element info = session.post(TestAccounts.USERS, "<changepassword><token>" + session.token + "</token><newpass>"
				+ TestAccounts.hash("new") + "</newpass></changepassword>");
		assertEquals(0, TestAccounts.status(info));
		assertNull(TestAccounts.signIn("acc-change@example.org", "old"));
		assertNotNull(TestAccounts.signIn("acc-change@example.org", "new"));
		assertEquals(-500, TestAccounts.status(TestAccounts.preLogin("<changepassword><token>nosuchtoken</token><newpass>x</newpass></changepassword>")));
	}
}
