/*
 * Keeps payment records in the SYSTEM container of the key-value storage under keys of the form
 * "PMT:" + id, and emails payment details to configured sales addresses. createPayment builds a
 * new Payment, writes it under drive + "-" + timestamp, and adds an index entry from the Payment's
 * own timestamp id to that storage id. updatePayment re-reads the record, applies the pay details
 * and writes it back with putIfNotObsolete, retrying under FastBackoff, and sends the notification
 * only after a successful write. loadPayment and fetchRecord read a record by storage id and give
 * null when it is absent or the read fails.
 */
package com.evdavo.storage.payment;

import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.concern.EmailBuilder;
import com.evdavo.ezcnet.concern.TemplateLoader;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StoreOptions;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.FastBackoff;
import com.evdavo.storage.kvstorage.StoreEntry;

public class PaymentManager {
	
	
	/**
	 * Returns the storage id, or null if either the record write or the index insert fails.
	 */
	public final static String createPayment(String reqFirstName, String reqLastName, String reqAddress, String reqZipCode, String reqCity, String reqCountry, String reqCompany, String reqVatNumber, String drive) {
		Payment payment = new Payment(reqFirstName, reqLastName, reqAddress, reqZipCode, reqCity, reqCountry, reqCompany, reqVatNumber, drive);
		// The storage id is built separately from the Payment's own paymentId: for drive "D1" it
		// is "D1-" followed by the timestamp, and a null drive gives "null-" followed by the
		// timestamp.
		String paymentId = new StringBuilder(String.valueOf(drive)).append("-").append(EzcUtils.currentTimestampWithMillis(true)).toString();
		if (savePayment(paymentId, payment, true))
			return paymentId;
		else
			return null;
	}
	
	/**
	 * Returns false at once if the record is not found, and false if the backoff runs out before a
	 * write succeeds.
	 */
	public final static boolean updatePayment(String paymentId, String provider, String transactionId, boolean withVat, String itemName, String payFirstName, String payLastName, String payAddress, String payZipCode, String payCountry, String payResidenceCountry) {
		
		Payment payment = null;
		
		boolean transactionOk = false;
		FastBackoff lbackoff = new FastBackoff();
		// re-read and re-store the record until the store succeeds or the backoff gives up
		while(lbackoff.advance() && !transactionOk) {

			// The record is fetched again on every pass, so each write attempt starts from the
			// entry as it is currently stored rather than from an earlier read.
			StoreEntry storeEntry = fetchRecord(paymentId);
			if (storeEntry == null)
				return false;
			payment = new Payment(storeEntry.getData());
			if (payment == null)
				return false;
			payment.setPayDetails(provider, transactionId, withVat, itemName, payFirstName, payLastName, payAddress, payZipCode, payCountry, payResidenceCountry);
			try {
				// A thrown exception leaves transactionOk false, so the loop tries again while the
				// backoff allows.
				transactionOk = storePayment(storeEntry, payment);
			} catch (Exception exception) {
				Log.logException(exception);
			}
		}
		// The notification uses the payment built on the last pass, which is the one that was
		// written.
		if (transactionOk) {
			sendPaymentNotification(paymentId, payment);
		}
		
		return transactionOk;
	}
	
	/**
	 * Sends nothing when the "salesemails" config value is null or empty; exceptions are logged
	 * and not rethrown, so a failed email does not change the result of updatePayment.
	 */
	private final static void sendPaymentNotification(String paymentId, Payment payment) {
		
		XmlResponse xmlResponse = new XmlResponse("SMARTFOLDERS");
		EmailBuilder emailBuilder = new EmailBuilder(xmlResponse, TemplateLoader.loadTemplate("yobidrivetemplate"));

		try {
			String salesEmails = ConfigCode.getCodeValue("SMARTFOLDERS", "salesemails");
			if (salesEmails != null && !"".equals(salesEmails)) {
				// Each entry separated by Constants.SEMICOLON becomes one recipient.
				String[] salesEmailsTab = Constants.SEMICOLON.split(salesEmails);
				for (String salesEmail : salesEmailsTab) 
					emailBuilder.addRecipient(salesEmail);
				emailBuilder.setSubject("[EVDAVO-PAYMENT-RECEIVED] Details of payment");
				emailBuilder.setTemplateType("SYSTEM");
				StringBuffer body = new StringBuffer();
				// Every string value goes through escapeHtml before it is placed in the table, so
				// null values appear as "null"; withVat is written directly as yes or no.
				body.append("[[HTML <table>")
					.append("<tr><td>PaymentId</td><td>").append(escapeHtml(paymentId)).append("</td></tr>")
					.append("<tr><td>Status</td><td>").append(escapeHtml(payment.getStatus())).append("</td></tr>")
					.append("<tr><td>Drive</td><td>").append(escapeHtml(payment.getDrive())).append("</td></tr>")
					.append("<tr><td>Req. First Name</td><td>").append(escapeHtml(payment.getReqFirstName())).append("</td></tr>")
					.append("<tr><td>Req. Last Name</td><td>").append(escapeHtml(payment.getReqLastName())).append("</td></tr>")
					.append("<tr><td>Req. Address</td><td>").append(escapeHtml(payment.getReqAddress())).append("</td></tr>")
					.append("<tr><td>Req. ZipCode</td><td>").append(escapeHtml(payment.getReqZipCode())).append("</td></tr>")
					.append("<tr><td>Req. City</td><td>").append(escapeHtml(payment.getReqCity())).append("</td></tr>")
					.append("<tr><td>Req. Country</td><td>").append(escapeHtml(payment.getReqCountry())).append("</td></tr>")
					.append("<tr><td>Req. Company</td><td>").append(escapeHtml(payment.getReqCompany())).append("</td></tr>")
					.append("<tr><td>Req. VatNumber</td><td>").append(escapeHtml(payment.getReqVatNumber())).append("</td></tr>")
					.append("<tr><td>Pay. Provider</td><td>").append(escapeHtml(payment.getProvider())).append("</td></tr>")
					.append("<tr><td>Pay. TransactionId</td><td>").append(escapeHtml(payment.getTransactionId())).append("</td></tr>")
					.append("<tr><td>Pay. WithVAT</td><td>").append(payment.withVat() ? "yes" : "no").append("</td></tr>")
					.append("<tr><td>Pay. Item Name</td><td>").append(escapeHtml(payment.getItemName())).append("</td></tr>")
					.append("<tr><td>Pay. First Name</td><td>").append(escapeHtml(payment.getPayFirstName())).append("</td></tr>")
					.append("<tr><td>Pay. Last Name</td><td>").append(escapeHtml(payment.getPayLastName())).append("</td></tr>")
					.append("<tr><td>Pay. Address</td><td>").append(escapeHtml(payment.getPayAddress())).append("</td></tr>")
					.append("<tr><td>Pay. ZipCode</td><td>").append(escapeHtml(payment.getPayZipCode())).append("</td></tr>")
					.append("<tr><td>Pay. Country</td><td>").append(escapeHtml(payment.getPayCountry())).append("</td></tr>")
					.append("<tr><td>Pay. Residence Country</td><td>").append(escapeHtml(payment.getPayResidenceCountry())).append("</td></tr>")
					.append("</table>/]]");
				emailBuilder.setBody(body.toString());
				emailBuilder.send();
			}
		} catch (Exception exception) {
			Log.logException(exception);
		}
	}
	
	/**
	 * Replaces the five HTML-special characters, for example "a<b" becomes "a&lt;b".
	 * String.valueOf turns null into the text "null".
	 */
	private static String escapeHtml(String value) {
		String text = String.valueOf(value);
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&#39;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	/**
	 * Succeeds only if the write succeeds and, when index is true, the B-tree insert also
	 * succeeds; if the insert fails, the record stays written but false is returned.
	 */
	private final static boolean savePayment(String paymentId, Payment payment, boolean index) {
		
		boolean success = false;
		XmlResponse xmlResponse = new XmlResponse("SMARTFOLDERS"); 
		StoreOptions storeOptions = StoreOptions.createFor(xmlResponse, false, true);
		StoreEntry storeEntry = new StoreEntry();
		storeEntry.setKey(buildKey(paymentId));
		storeEntry.setData(payment.serialize());
		try {
			success = StorageLocator.getStorage().putIfNotObsolete(Container.SYSTEM, storeEntry, storeOptions);
		} catch (Exception writeException) {
			Log.logException(writeException);
		}
		if (success && index) {
			try {
				// The index key is the Payment's timestamp id and its value is the storage id used
				// in the record key.
				BTreeFactory.open(storeOptions, Container.SYSTEM, getPaymentIndex()).insert(storeOptions, payment.getPaymentId(), paymentId);
			} catch (Exception btreeException) {
				Log.logException(btreeException);
				success = false;
			}
		}
		return success;
	}
	
	/**
	 * Writes back into the StoreEntry returned by fetchRecord, so the key and any other state from
	 * that read go along with the new data.
	 */
	private final static boolean storePayment(StoreEntry storeEntry, Payment payment) {
		
		boolean success = false;
		XmlResponse xmlResponse = new XmlResponse("SMARTFOLDERS"); 
		StoreOptions storeOptions = StoreOptions.createFor(xmlResponse);
		try {
			storeEntry.setData(payment.serialize());
			success = StorageLocator.getStorage().putIfNotObsolete(Container.SYSTEM, storeEntry, storeOptions);
		} catch (Exception writeException) {
			Log.logException(writeException);
			success = false;
		}
		return success;
	}	
	
	/**
	 * Returns null only when the record is missing; stored data that fails to parse still returns
	 * a Payment whose fields are null.
	 */
	public static Payment loadPayment(String paymentId) {
		Payment payment = null;
		StoreEntry storeEntry = fetchRecord(paymentId);
		if (storeEntry != null) 
			payment = new Payment(storeEntry.getData());
		return payment;
	}	
	
	/**
	 * The storage get fills the entry's data in place; the method returns null on a miss or on any
	 * exception.
	 */
	public static StoreEntry fetchRecord(String paymentId) {
		
		boolean found = false;
		StoreEntry storeEntry = new StoreEntry();
		storeEntry.setKey(buildKey(paymentId));
		try {
			found = StorageLocator.getStorage().get(Container.SYSTEM, storeEntry);
		} catch (Exception exception) {
			Log.logException(exception);
		}
		return found ? storeEntry : null;
	}
	
	/**
	 * For example, storage id "D1-x" becomes key "PMT:D1-x".
	 */
	private static String buildKey(String paymentId) {
		return new StringBuilder("PMT:").append(paymentId).toString();
	}
	
	/**
	 * Name of the B-tree that createPayment fills with timestamp-to-storage-id entries.
	 */
	public static String getPaymentIndex() {
		return KVStorage.buildKey("PMT", "DATE", "IDX");
	}	

}
