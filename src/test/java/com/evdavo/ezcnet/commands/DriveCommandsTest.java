package com.evdavo.ezcnet.commands;

import static org.junit.Assert.*;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.storage.billing.VoucherService;
import com.evdavo.test.TestAccounts;
import com.evdavo.test.TestAccounts.Session;
import com.evdavo.test.TestMail;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** Drives through the servlets: createdrive, getdriveslist, usevoucher, getnumbereddriveid, custom drives, setfriendlyname, requestsafechallenges, requestaccess. */
public class DriveCommandsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestAccounts.prepare();
	}

	private static Element answer(Element info) {
		assertEquals(TestAccounts.toXml(info), 0, TestAccounts.status(info));
		return info.getChild("commandresponse");
	}

	/** The node ids of the getdriveslist answer, with friendly names after '='. */
	private static List<String> drives(Session session) throws Exception {
		List<String> found = new ArrayList<String>();
		for (Element drive : answer(session.post(TestAccounts.USERS, "<getdriveslist><token>" + session.token + "</token></getdriveslist>")).getChild("drives").getChildren("drive"))
			found.add(drive.getAttributeValue("node") + "=" + drive.getChild("info").getChildText("friendlyname"));
		return found;
	}

	@Test
	public void createDriveMakesTheUserItsOwner() throws Exception {
		Session owner = TestAccounts.newUser("drv-create@example.org", "pw");
		assertEquals(0, TestAccounts.createDrive(owner, "DRVCREATE1"));
		assertEquals(0, TestAccounts.createDrive(owner, "drvcreate2"));
		assertEquals("drv-create@example.org", ConfigCode.getCodeValue("DRVCREATE1", "safe_owner", "drv-create@example.org"));
		assertTrue(drives(owner).contains("DRVCREATE2="));
		assertEquals(-100, TestAccounts.createDrive(owner, "DRVCREATE1"));
		assertEquals(-740, TestAccounts.createDrive(owner, "BAD DRIVE/NAME"));
	}

	@Test
	public void getDrivesListShowsOwnedDrivesWithFriendlyNames() throws Exception {
		Session owner = TestAccounts.newUser("drv-list@example.org", "pw");
		Session other = TestAccounts.newUser("drv-list2@example.org", "pw");
		TestAccounts.createDrive(owner, "DRVLIST1");
		TestAccounts.createDrive(other, "DRVLIST2");
		assertEquals(0, TestAccounts.status(owner.post("DRVLIST1", "<setfriendlyname>Team files</setfriendlyname>")));
		List<String> list = drives(owner);
		assertTrue(list.toString(), list.contains("DRVLIST1=Team files"));
		assertFalse(list.toString(), list.toString().contains("DRVLIST2"));
		assertEquals(-500, TestAccounts.status(owner.post(TestAccounts.USERS, "<getdriveslist><token>nosuchtoken</token></getdriveslist>")));
	}

	@Test
	public void customDrivesAreAddedAndRemovedFromTheUserList() throws Exception {
		Session user = TestAccounts.newUser("drv-custom@example.org", "pw");
		assertEquals(0, TestAccounts.status(user.post(TestAccounts.USERS, "<addcustomdrive>DRVCUSTOMA</addcustomdrive>")));
		assertEquals(0, TestAccounts.status(user.post(TestAccounts.USERS, "<addcustomdrive>DRVCUSTOMB</addcustomdrive>")));
		assertEquals(0, TestAccounts.status(user.post(TestAccounts.USERS, "<removecustomdrive>DRVCUSTOMA</removecustomdrive>")));
		Element custom = answer(user.post(TestAccounts.USERS, "<getcustomdrives/>")).getChild("drives");
		assertEquals(1, custom.getChildren("drive").size());
		assertEquals("DRVCUSTOMB", custom.getChildText("drive"));
		assertTrue(drives(user).contains("DRVCUSTOMB="));
	}

	@Test
	public void getNumberedDriveIdAnswersAnUnusedNumber() throws Exception {
		Session user = TestAccounts.newUser("drv-number@example.org", "pw");
		String id = answer(user.post(TestAccounts.USERS, "<getnumbereddriveid/>")).getChildText("numbereddriveid");
		assertTrue(id, id.matches("\\d{4}-\\d{4}-\\d{4}-\\d{4}"));
		assertEquals(0, TestAccounts.status(user.post(TestAccounts.USERS, "<createdrive><driveid>" + id + "</driveid><numbered>1</numbered><addtouserlist>1</addtouserlist></createdrive>")));
		assertEquals("1", ConfigCode.getCodeValue(id, "numbereddrive"));
		assertEquals(id, answer(user.post(TestAccounts.USERS, "<getcustomdrives/>")).getChild("drives").getChildText("drive"));
	}

	@Test
	public void useVoucherRedeemsItOnce() throws Exception {
		Session owner = TestAccounts.newUser("drv-voucher@example.org", "pw");
		TestAccounts.createDrive(owner, "DRVVOUCHER");
		String serial = VoucherService.createCreditVoucher(10.0, 0);
		assertEquals(0, TestAccounts.status(owner.post("DRVVOUCHER", "<usevoucher>" + serial + "</usevoucher>")));
		assertEquals("DRVVOUCHER", VoucherService.getVoucher(serial).redeemedBy);
		assertEquals(-510, TestAccounts.status(owner.post("DRVVOUCHER", "<usevoucher>" + serial + "</usevoucher>")));
		assertEquals(-110, TestAccounts.status(owner.post("DRVVOUCHER", "<usevoucher>nosuchvoucher</usevoucher>")));
	}

	@Test
	public void requestSafeChallengesListsTheUsersDrivesAndTheirSafes() throws Exception {
		Session owner = TestAccounts.newUser("drv-safes@example.org", "pw");
		TestAccounts.createDrive(owner, "DRVSAFES");
		Element drives = answer(owner.post(TestAccounts.USERS, "<requestsafechallenges><token>" + owner.token + "</token></requestsafechallenges>")).getChild("drives");
		Element drive = null;
		for (Element d : drives.getChildren("drive"))
			if ("DRVSAFES".equals(d.getAttributeValue("node")))
				drive = d;
		assertNotNull(TestAccounts.toXml(drives), drive);
		assertEquals("0", drive.getChild("safe").getChildText("issecured"));
		// A user who owns no drive yet gets an empty list
		Session newcomer = TestAccounts.newUser("drv-safes2@example.org", "pw");
		assertTrue(answer(newcomer.post(TestAccounts.USERS, "<requestsafechallenges><token>" + newcomer.token + "</token></requestsafechallenges>")).getChild("drives").getChildren().isEmpty());
	}

	@Test
	public void requestAccessAnswersForADriveWithOwners() throws Exception {
		Session owner = TestAccounts.newUser("drv-access@example.org", "pw");
		Session guest = TestAccounts.newUser("drv-access2@example.org", "pw");
		TestAccounts.createDrive(owner, "DRVACCESS");
		TestMail.start();
		assertEquals(0, TestAccounts.status(guest.post("DRVACCESS", "<requestaccess>Please let me in</requestaccess>")));
		TestMail.deliverQueued();
		assertEquals(1, TestMail.receivedBy("drv-access@example.org").size());
	}
}
