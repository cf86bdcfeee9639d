package com.evdavo.storage.billing;

import static org.junit.Assert.*;

import com.evdavo.admin.AdminTools;
import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EmailSendingEngine;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.LicenceManager;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.test.TestAccounts;
import com.evdavo.test.TestMail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Subscriptions of a user's drive through EzcWorkflowServlet: plan catalogue (SMARTFOLDERS code
 * "subscriptions"), current and queued plans, usage counters, credits and vouchers made by the
 * admin tool, renewal and expiry warnings run as admin, and the community-mode quota.
 */
public class SubscriptionsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestMail.start();
		TestAccounts.prepare();
		// The installed catalogue, plus a paid monthly plan counting requests and a plan allowing no extra drive
		String catalogue = ConfigCode.getCodeValue("SMARTFOLDERS", "subscriptions");
		if (!catalogue.contains("\"testpro\""))
			catalogue = catalogue.replace("</subscriptions>", "<subscription id=\"testpro\" validity=\"1;M\" cost=\"10\" maxsize=\"900\">"
					+ "<param key=\"REQUESTS\">100</param></subscription><subscription id=\"testtiny\" validity=\"INF\" cost=\"1\" maxextdrives=\"0\"/></subscriptions>");
		assertEquals(0, TestAccounts.status(TestAccounts.admin("SMARTFOLDERS", "<configcode id=\"subscriptions\">" + catalogue + "</configcode>")));
	}

	/** A new signed-in user whose master drive exists (the drive list creates it). */
	private static TestAccounts.Session newUser(String name) throws Exception {
		TestAccounts.Session user = TestAccounts.newUser(name + "-" + System.nanoTime() + "@example.org", "pw-" + name);
		assertEquals(0, TestAccounts.status(user.post("SMARTFOLDERS", "<getdriveslist><token>" + user.token + "</token></getdriveslist>")));
		return user;
	}

	private static String drive(TestAccounts.Session user) {
		return DriveManager.toDriveId(user.email);
	}

	private static Element info(TestAccounts.Session user, String attributes) throws Exception {
		return user.post(drive(user), "<getsubscriptioninfo " + attributes + "/>").getChild("commandresponse").getChild("getsubscriptioninfo");
	}

	private static String usage(Element subscription, String key) {
		for (Element usage : subscription.getChildren("usage"))
			if (key.equals(usage.getAttributeValue("key")))
				return usage.getText();
		return null;
	}

	/** A stored plan of the drive with the given dates, as time would have left it. */
	private static void storePlan(String drive, String start, String end) throws Exception {
		assertEquals(0, TestAccounts.status(TestAccounts.admin(drive, "<configcode id=\"currentsubscription\"><subscription id=\"testpro\" validity=\"1;M\" cost=\"10\">"
				+ "<date key=\"start\">" + start + "</date><date key=\"end\">" + end + "</date></subscription></configcode>")));
	}

	/** Runs the admin tool's voucher command and answers the id it prints. */
	private static String adminToolVoucher(Runnable command) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			command.run();
		} finally {
			System.setOut(out);
		}
		return printed.toString().replaceAll("(?s).*ID:\\s*(\\S+).*", "$1");
	}

	@Test
	public void subscriptionInfoShowsPlanUsageCatalogueAndCredits() throws Exception {
		TestAccounts.Session user = newUser("subinfo");
		Element info = info(user, "");
		Element current = info.getChild("subscription");
		assertEquals("default", current.getAttributeValue("id"));
		assertEquals("0;500000000;500000000", usage(current, "maxsize"));
		assertNotNull(info.getChild("subscriptions").getChild("subscription"));
		assertEquals("0.00", info.getChildText("credits"));
		assertNull(info(user, "basic=\"1\"").getChild("subscriptions"));
		// upgrade from the free plan: refund 0, buy 10
		Element cost = info(user, "costforupgrade=\"testpro\"").getChild("costforupgrade");
		assertEquals("total", cost.getChildren("detail").get(2).getAttributeValue("type"));
		assertEquals("10.00", cost.getChildren("detail").get(2).getText());
		// right after createdrive, before any drive list
		TestAccounts.Session fresh = TestAccounts.newUser("subnew-" + System.nanoTime() + "@example.org", "pw");
		assertEquals(0, TestAccounts.createDrive(fresh, "SUBNEW" + System.nanoTime()));
		assertEquals("0;500000000;500000000", usage(info(fresh, "").getChild("subscription"), "maxsize"));
	}

	@Test
	public void setSubscriptionStartsAPlanThenQueuesTheNext() throws Exception {
		TestAccounts.Session user = newUser("subset");
		String drive = drive(user);
		assertEquals(-740, TestAccounts.status(user.post(drive, "<setsubscription subscriptionid=\"nosuchplan\"/>")));
		assertEquals(0, TestAccounts.status(user.post(drive, "<setsubscription subscriptionid=\"testpro\"/>")));
		Subscription2 current = SubscriptionService.getCurrentSubscription(drive);
		assertEquals("testpro", current.getId());
		assertEquals(EzcUtils.addMonths(current.getStartDate(), 1), current.getEndDate());
		// the paid plan runs: the next one waits in the queue
		assertEquals(0, TestAccounts.status(user.post(drive, "<setsubscription subscriptionid=\"default\"/>")));
		assertEquals("testpro", SubscriptionService.getCurrentSubscription(drive).getId());
		assertEquals("default", info(user, "").getChildText("nextsubscription"));
		// requests counted on the drive are the plan's usage
		for (int i = 0; i < 3; i++)
			assertEquals(0, TestAccounts.status(user.post(drive, "<syncgetremotechanges parentid=\"" + drive + "\"/>")));
		assertEquals("3;97;100", usage(info(user, "").getChild("subscription"), "REQUESTS"));
	}

	@Test
	public void vouchersFromTheAdminTool() throws Exception {
		TestAccounts.Session user = newUser("voucher");
		String drive = drive(user);
		String credit = adminToolVoucher(() -> AdminTools.createValueVoucher("5.5", null));
		assertEquals(0, TestAccounts.status(user.post(drive, "<usevoucher>" + credit + "</usevoucher>")));
		assertEquals("5.50", info(user, "").getChildText("credits"));
		Element delta = user.post(drive, "<getusagedetails/>").getChild("commandresponse").getChild("getusagedetail").getChild("deltas").getChild("delta");
		assertEquals("IN", delta.getChildText("type"));
		assertEquals("5.5", delta.getChildText("value"));
		// used once only; unknown
		assertEquals(-510, TestAccounts.status(user.post(drive, "<usevoucher>" + credit + "</usevoucher>")));
		assertEquals(-110, TestAccounts.status(user.post(drive, "<usevoucher>0000abcdef01-2345-6789-abcd-ef0123456789</usevoucher>")));
		// one whose validity has passed
		Voucher expired = new Voucher("addcredit", "1.0", 1);
		expired.expiry = "20200101000000";
		String expiredId = ConcernProcessor.generateId();
		StoreEntry record = new StoreEntry();
		record.setKey("VCH:" + expiredId);
		record.setData(expired.serialize());
		StorageLocator.getStorage().write(Container.SYSTEM, record);
		assertEquals(-510, TestAccounts.status(user.post(drive, "<usevoucher>" + expiredId + "</usevoucher>")));
		// made for another drive
		String other = adminToolVoucher(() -> AdminTools.createDurationVoucher("default", "1", "OTHERDRIVE", null));
		assertEquals(-510, TestAccounts.status(user.post(drive, "<usevoucher>" + other + "</usevoucher>")));
		// a membership voucher for this drive (type "default": the code currentsubscription/default CODES.xml ships) gives it the plan, once
		String membership = adminToolVoucher(() -> AdminTools.createDurationVoucher("default", "1", drive, null));
		assertEquals(0, TestAccounts.status(user.post(drive, "<usevoucher>" + membership + "</usevoucher>")));
		assertEquals("default", SubscriptionService.getCurrentSubscription(drive).getId());
		assertEquals(-510, TestAccounts.status(user.post(drive, "<usevoucher>" + membership + "</usevoucher>")));
	}

	@Test
	public void renewSubscriptionsReplacesExpiredPlans() throws Exception {
		TestAccounts.Session queued = newUser("renewq"), plain = newUser("renew");
		storePlan(drive(queued), "20200101000000", "20200201000000");
		assertEquals(0, TestAccounts.status(TestAccounts.admin(drive(queued), "<configcode id=\"nextsubscription\">testpro</configcode>")));
		storePlan(drive(plain), "20200101000000", "20200201000000");
		assertFalse(SubscriptionService.getCurrentSubscription(drive(plain)).isCurrent());
		assertEquals(0, TestAccounts.status(TestAccounts.admin("SMARTFOLDERS", "<renewsubscriptions/>")));
		Subscription2 renewed = SubscriptionService.getCurrentSubscription(drive(queued));
		assertEquals("testpro", renewed.getId());
		assertTrue(renewed.isCurrent());
		assertEquals("", SubscriptionService.getNextSubscription(drive(queued)));
		assertEquals("default", SubscriptionService.getCurrentSubscription(drive(plain)).getId());
	}

	@Test
	public void warningMailsBeforeExpirySentOnce() throws Exception {
		TestAccounts.Session user = newUser("warn");
		storePlan(drive(user), "20200101000000", EzcUtils.daysOffsetTimestamp(10, false));
		Method pass = EmailSendingEngine.class.getDeclaredMethod("processQueue", boolean.class);
		pass.setAccessible(true);
		for (int run = 0; run < 2; run++) {
			assertEquals(0, TestAccounts.status(TestAccounts.admin("SMARTFOLDERS", "<sendallwarningemails/>")));
			pass.invoke(new EmailSendingEngine(), false);
		}
		assertEquals(1, TestMail.receivedBy(user.email).size());
		assertTrue(TestMail.receivedBy(user.email).get(0).getSubject().contains("your subscription ends in"));
	}

	@Test
	public void communityModeQuotaAllows() throws Exception {
		TestAccounts.Session user = newUser("quota");
		assertTrue(LicenceManager.getInstance().isCommunity());
		assertEquals(0, TestAccounts.status(TestAccounts.admin(drive(user), "<configcode id=\"currentsubscription\"><subscription id=\"testtiny\" validity=\"INF\" cost=\"1\" maxextdrives=\"0\"/></configcode>")));
		assertEquals(0, TestAccounts.createDrive(user, "QUOTA" + System.nanoTime()));
	}
}
