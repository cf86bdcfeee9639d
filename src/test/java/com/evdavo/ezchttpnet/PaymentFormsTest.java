package com.evdavo.ezchttpnet;

import static org.junit.Assert.*;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.storage.StorageTestSupport;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.payment.Payment;
import com.evdavo.storage.payment.PaymentManager;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestAccounts;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Subscription and payment forms: paymentrequest builds the signed rid token, EzcCommandLauncher
 * with a resource key runs EzcDefaultHttpProcessor (requestform, checkform, thanksform,
 * pricingdetailform) on the desk's HTML templates.
 */
public class PaymentFormsTest {

	private static TestAccounts.Session user;
	private static String drive;

	@BeforeClass
	public static void setUp() throws Exception {
		TestAccounts.prepare();
		user = TestAccounts.newUser("pay-" + System.nanoTime() + "@example.org", "pw-pay");
		drive = DriveManager.toDriveId(user.email);
		String urls = "<targetbackendurl>http://localhost:8080/</targetbackendurl><targetfrontendurl>http://localhost:8080/</targetfrontendurl>"
				+ "<requestResourceKey>TESTPAYCHECK</requestResourceKey><pricingdetailresourcekey>TESTPAYPRICES</pricingdetailresourcekey>";
		StringBuilder keys = new StringBuilder("<commands>");
		for (String[] k : new String[][] { { "TESTPAYREQUEST", "requestform", "" },
				{ "TESTPAYCHECK", "checkform", "<requestwrapper>form.html</requestwrapper><oknovat>ok.html</oknovat><okincvat>okvat.html</okincvat>" },
				{ "TESTPAYTHANKS", "thanksform", "" }, { "TESTPAYPRICES", "pricingdetailform", "" } })
			keys.append("<configcode id=\"resourcekey\" key=\"" + k[0] + "\"><launchhttpcommand id=\"" + k[1] + "\">" + urls + k[2] + "</launchhttpcommand></configcode>");
		assertEquals(0, TestAccounts.status(TestAccounts.admin("SMARTFOLDERS", keys.append("</commands>").toString())));
		File resources = new File(StorageTestSupport.dataDir, "SMARTFOLDERS/RESOURCES");
		resources.mkdirs();
		template(resources, "requestform.template.html", "<form action='**REQUESTURL**'>**DRIVEID**|**USERID**|**SUBFIRSTNAME**</form>");
		template(resources, "form.html", "<form>**MESSAGE**</form>");
		template(resources, "ok.html", "PAY **TRANSACTIONID** NOVAT");
		template(resources, "okvat.html", "PAY **TRANSACTIONID** VAT");
		template(resources, "thanksform.template.html", "Thanks");
		template(resources, "pricingdetailform.template.html", "Prices");
	}

	private static void template(File dir, String name, String html) throws Exception {
		Files.write(new File(dir, name).toPath(), html.getBytes("UTF-8"));
	}

	private static HttpFakes.Response launch(String key, String... params) throws Exception {
		HttpFakes.Request request = new HttpFakes.Request("GET", null).param("nodeid", "SMARTFOLDERS").param("resourcekey", key);
		for (int i = 0; i < params.length; i += 2)
			request.param(params[i], params[i + 1]);
		HttpFakes.Response response = new HttpFakes.Response();
		new EzcReportLauncher().service(request.build(), response.build());
		return response;
	}

	private static String rid(String driveId, String userId, String date, String signedDrive) {
		return Base64Codec.encode(driveId + "@/@" + userId + "@/@" + date + "@/@" + EzcUtils.signWithServerKey(signedDrive + userId + date));
	}

	@Test
	public void paymentRequestOpensTheRequestForm() throws Exception {
		String rid = user.post(drive, "<paymentrequest/>").getChild("commandresponse").getChildText("paymentrequest");
		HttpFakes.Response page = launch("TESTPAYREQUEST", "rid", rid);
		assertEquals(200, page.status);
		assertTrue(page.text(), page.text().startsWith("<form action='http://localhost:8080/EzcCommandLauncher?nodeid=SMARTFOLDERS&resourcekey=TESTPAYCHECK'>"
				+ drive + "|" + user.email + "|"));
	}

	@Test
	public void ridMustBeSignedAndCurrent() throws Exception {
		String later = EzcUtils.addSeconds(EzcUtils.currentTimestamp(), 120);
		assertEquals(200, launch("TESTPAYREQUEST", "rid", rid(drive, user.email, later, drive)).status);
		// another drive under the signature of this one
		assertEquals(405, launch("TESTPAYREQUEST", "rid", rid("OTHERDRIVE", user.email, later, drive)).status);
		// signed, but its date has passed
		String past = EzcUtils.addSeconds(EzcUtils.currentTimestamp(), -60);
		assertEquals(405, launch("TESTPAYREQUEST", "rid", rid(drive, user.email, past, drive)).status);
		assertEquals(405, launch("TESTPAYREQUEST").status);
	}

	@Test
	public void checkFormCreatesThePayment() throws Exception {
		HttpFakes.Response page = launch("TESTPAYCHECK", "driveid", drive, "userid", user.email, "subfirstname", "Ann",
				"sublastname", "Payer", "subaddress", "1 Main St", "subzipcode", "1000", "subcity", "Town", "subcountry", "Canada",
				"subvattype", "private");
		String text = page.text();
		assertTrue(text, text.matches("PAY " + drive + "-\\d+ NOVAT"));
		Payment payment = PaymentManager.loadPayment(text.split(" ")[1]);
		assertEquals("R", payment.getStatus());
		assertEquals(drive, payment.getDrive());
		assertEquals("Ann", payment.getReqFirstName());
		// the profile keeps the details: the request form shows them again
		String rid = rid(drive, user.email, EzcUtils.addSeconds(EzcUtils.currentTimestamp(), 120), drive);
		assertTrue(launch("TESTPAYREQUEST", "rid", rid).text().endsWith("|Ann</form>"));
		// a private payer in the EU pays VAT
		text = launch("TESTPAYCHECK", "driveid", drive, "userid", user.email, "subfirstname", "Ann", "sublastname", "Payer",
				"subaddress", "1 rue", "subzipcode", "75000", "subcity", "Paris", "subcountry", "France", "subvattype", "private").text();
		assertTrue(text, text.endsWith(" VAT"));
		// missing fields: the form again, with the message
		assertEquals("<form>Please fill in all mandatory fields</form>", launch("TESTPAYCHECK", "driveid", drive, "userid", user.email).text());
	}

	@Test
	public void thanksAndPricingForms() throws Exception {
		assertEquals("Thanks", launch("TESTPAYTHANKS").text());
		assertEquals("Prices", launch("TESTPAYPRICES").text());
	}
}
