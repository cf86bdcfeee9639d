package com.evdavo.ezcnet.commands;

import static org.junit.Assert.*;

import com.evdavo.ezcnet.Concern;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.test.TestAccounts;
import com.evdavo.test.TestAccounts.Session;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** Account life through the servlets: createuser, validateemail, resendcheckemail, checkemailstatus, resetuserpassword, changepassword. */
public class AccountCommandsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestAccounts.prepare();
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
		assertEquals(-110, TestAccounts.status(TestAccounts.preLogin("<resendcheckemail><email>acc-nobody@example.org</email></resendcheckemail>")));
	}

	@Test
	public void resetUserPasswordRunsForKnownAccountsOnly() throws Exception {
		TestAccounts.createUser("acc-reset@example.org", "pw");
		assertEquals(0, TestAccounts.status(TestAccounts.preLogin("<resetuserpassword><email>acc-reset@example.org</email></resetuserpassword>")));
		assertEquals(-110, TestAccounts.status(TestAccounts.preLogin("<resetuserpassword><email>acc-nobody@example.org</email></resetuserpassword>")));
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
