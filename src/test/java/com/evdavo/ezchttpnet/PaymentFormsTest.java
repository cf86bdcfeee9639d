package com.evdavo.ezchttpnet;

import static org.junit.Assert.*;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.payment.Payment;
import com.evdavo.storage.payment.PaymentManager;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestAccounts;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Subscription and payment forms: paymentrequest builds the signed rid token, EzcCommandLauncher
 * with a resource key runs EzcDefaultHttpProcessor (requestform, checkform, thanksform,
 * pricingdetailform) on the desk's HTML templates: the keys PAYREQUEST, PAYCHECK, PAYTHANKS,
 * PAYPRICES (CODES.xml) and the views of templates/RESOURCES, as the set-up step ships them.
 */
public class PaymentFormsTest {

	private static TestAccounts.Session user;
	private static String drive;

	@BeforeClass
	public static void setUp() throws Exception {
		TestAccounts.prepare();
		user = TestAccounts.newUser("pay-" + System.nanoTime() + "@example.org", "pw-pay");
		drive = DriveManager.toDriveId(user.email);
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
		HttpFakes.Response page = launch("PAYREQUEST", "rid", rid);
		assertEquals(200, page.status);
		String text = page.text();
		assertTrue(text, text.contains("<form method=\"post\" action=\"/EzcCommandLauncher?nodeid=SMARTFOLDERS&resourcekey=PAYCHECK\">")
				&& text.contains("value=\"" + drive + "\"") && text.contains("value=\"" + user.email + "\"")
				&& text.contains("href=\"/EzcCommandLauncher?nodeid=SMARTFOLDERS&resourcekey=PAYPRICES\""));
	}

	@Test
	public void ridMustBeSignedAndCurrent() throws Exception {
		String later = EzcUtils.addSeconds(EzcUtils.currentTimestamp(), 120);
		assertEquals(200, launch("PAYREQUEST", "rid", rid(drive, user.email, later, drive)).status);
		// another drive under the signature of this one
		assertEquals(405, launch("PAYREQUEST", "rid", rid("OTHERDRIVE", user.email, later, drive)).status);
		// signed, but its date has passed
		String past = EzcUtils.addSeconds(EzcUtils.currentTimestamp(), -60);
		assertEquals(405, launch("PAYREQUEST", "rid", rid(drive, user.email, past, drive)).status);
		assertEquals(405, launch("PAYREQUEST").status);
	}

	@Test
	public void checkFormCreatesThePayment() throws Exception {
		HttpFakes.Response page = launch("PAYCHECK", "driveid", drive, "userid", user.email, "subfirstname", "Ann",
				"sublastname", "Payer", "subaddress", "1 Main St", "subzipcode", "1000", "subcity", "Town", "subcountry", "Canada",
				"subvattype", "private");
		String text = page.text();
		assertTrue(text, text.matches("(?s).*Payment reference: <strong>" + drive + "-\\d+</strong>.*Prices exclude VAT.*"));
		Payment payment = PaymentManager.loadPayment(text.replaceAll("(?s).*<strong>(.*?)</strong>.*", "$1"));
		assertEquals("R", payment.getStatus());
		assertEquals(drive, payment.getDrive());
		assertEquals("Ann", payment.getReqFirstName());
		// the profile keeps the details: the request form shows them again
		String rid = rid(drive, user.email, EzcUtils.addSeconds(EzcUtils.currentTimestamp(), 120), drive);
		assertTrue(launch("PAYREQUEST", "rid", rid).text().contains("name=\"subfirstname\" value=\"Ann\""));
		// a private payer in the EU pays VAT
		text = launch("PAYCHECK", "driveid", drive, "userid", user.email, "subfirstname", "Ann", "sublastname", "Payer",
				"subaddress", "1 rue", "subzipcode", "75000", "subcity", "Paris", "subcountry", "France", "subvattype", "private").text();
		assertTrue(text, text.contains("Prices include VAT."));
		// missing fields: the form again, with the message
		text = launch("PAYCHECK", "driveid", drive, "userid", user.email, "subfirstname", "Bob").text();
		assertTrue(text, text.contains("<strong>Please fill in all mandatory fields</strong>") && text.contains("name=\"subfirstname\" value=\"Bob\""));
	}

	@Test
	public void thanksAndPricingForms() throws Exception {
		assertTrue(launch("PAYTHANKS").text().contains("<h1>Thank you</h1>"));
		assertTrue(launch("PAYPRICES").text().contains("<h1>Prices</h1>"));
	}
}
