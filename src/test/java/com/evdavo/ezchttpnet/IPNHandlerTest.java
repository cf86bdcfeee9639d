package com.evdavo.ezchttpnet;

import static org.junit.Assert.*;

import com.evdavo.ezcnet.EmailSendingEngine;
import com.evdavo.storage.payment.Payment;
import com.evdavo.storage.payment.PaymentManager;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.ServletHttpServer;
import com.evdavo.test.TestAccounts;
import com.evdavo.test.TestMail;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * PayPal notifications: IPNHandler posts each one back to the verification URL (setting
 * paypalipnverifyurl). The installation's stand-in answers INVALID, so nothing is recorded; only
 * here, a verifier among the tests answers VERIFIED so that the payment gets recorded and the
 * admins mailed.
 */
public class IPNHandlerTest {

	private static ServletHttpServer stub, verifier;
	private static final List<String> verifiedRequests = new ArrayList<>();
	private static String adminMail;

	@BeforeClass
	public static void setUp() throws Exception {
		TestMail.start();
		TestAccounts.prepare();
		stub = ServletHttpServer.start("/PaypalIpnVerificationStub", new paypal.IpnVerificationStub());
		verifier = ServletHttpServer.start("/verified", new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
				verifiedRequests.add(new String(request.getInputStream().readAllBytes(), "UTF-8"));
				response.getOutputStream().write("VERIFIED".getBytes("UTF-8"));
			}
		});
		adminMail = "ipn-admin-" + System.nanoTime() + "@example.org";
		assertEquals(0, TestAccounts.status(TestAccounts.admin("SMARTFOLDERS", "<configcode id=\"adminemails\">" + adminMail + "</configcode>")));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		TestMail.setting("paypalipnverifyurl", null);
		stub.stop();
		verifier.stop();
	}

	private static String newPayment() {
		return PaymentManager.createPayment("Ann", "Payer", "1 Main St", "1000", "Town", "Canada", "", "", "IPNDRIVE");
	}

	private static void notify(String paymentId, String txnId) throws Exception {
		String body = "txn_id=" + txnId + "&payment_status=Completed&custom=" + paymentId
				+ "&item_name=pro&first_name=Ann&last_name=Payer&tax=0.00&charset=UTF-8";
		new IPNHandler().doPost(new HttpFakes.Request("POST", null).body(body.getBytes("UTF-8"), "application/x-www-form-urlencoded").build(),
				new HttpFakes.Response().build());
	}

	private static List<String> adminSubjects() throws Exception {
		Method pass = EmailSendingEngine.class.getDeclaredMethod("processQueue", boolean.class);
		pass.setAccessible(true);
		pass.invoke(new EmailSendingEngine(), false);
		List<String> subjects = new ArrayList<>();
		for (MimeMessage m : TestMail.receivedBy(adminMail))
			subjects.add(m.getSubject());
		return subjects;
	}

	@Test
	public void notificationNotVerifiedIsNotRecorded() throws Exception {
		TestMail.setting("paypalipnverifyurl", stub.url() + "PaypalIpnVerificationStub");
		String paymentId = newPayment();
		notify(paymentId, "TXN-INVALID");
		Payment payment = PaymentManager.loadPayment(paymentId);
		assertEquals("R", payment.getStatus());
		assertEquals("", payment.getTransactionId());
	}

	@Test
	public void verifiedNotificationIsRecordedAndAdminsMailed() throws Exception {
		TestMail.setting("paypalipnverifyurl", verifier.url() + "verified");
		String paymentId = newPayment();
		notify(paymentId, "TXN-" + System.nanoTime());
		assertTrue(verifiedRequests.get(verifiedRequests.size() - 1).startsWith("cmd=_notify-validate&txn_id="));
		Payment payment = PaymentManager.loadPayment(paymentId);
		assertEquals("P", payment.getStatus());
		assertEquals("PAYPAL", payment.getProvider());
		assertTrue(payment.getTransactionId().startsWith("TXN-"));
		// a verified notification for no known payment: the admins get the error
		notify("NOSUCHPAYMENT-1", "TXN-UNKNOWN");
		List<String> subjects = adminSubjects();
		assertTrue(subjects.toString(), subjects.contains("Payment received"));
		assertTrue(subjects.toString(), subjects.contains("Payment error"));
	}
}
