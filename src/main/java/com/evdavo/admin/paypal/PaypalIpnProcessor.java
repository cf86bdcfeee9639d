package com.evdavo.admin.paypal;

import com.evdavo.ezcnet.Log;
import com.evdavo.storage.payment.Payment;
import com.evdavo.storage.payment.PaymentManager;

import java.util.Map;

/**
 * Records a PayPal IPN, already verified by PayPal (IPNHandler), on the payment it settles.
 * The payment id built by PaymentManager.createPayment is the form's transaction id, sent to PayPal
 * in the "custom" field (or "invoice"). processIpn returns 0 when the payment was updated.
 */
public class PaypalIpnProcessor {
	
	private final Map<String, String> ipnParams;
	
	/** Payment id and PayPal transaction id of the last recorded payment ("paymentId/txn_id"). */
	public String lastTransactionPath = null;
	
	public PaypalIpnProcessor(Map<String, String> ipnParams) {
		this.ipnParams = ipnParams;
	}
	
	/**
	 * -510 when the payment is not completed, -740 without a payment id, -110 when no such payment
	 * request exists, -200 when the update cannot be stored, -999 on an exception.
	 */
	public int processIpn() {
		try {
			String txnId = param("txn_id");
			String paymentStatus = param("payment_status");
			if (!"Completed".equals(paymentStatus)) {
				Log.logWithWriter("**PAYPAL**", "Payment " + txnId + " not completed: " + paymentStatus, 0, null);
				return -510;
			}
			
			String paymentId = param("custom");
			if ("".equals(paymentId))
				paymentId = param("invoice");
			if ("".equals(paymentId)) {
				Log.logWithWriter("**PAYPAL**", "Payment " + txnId + " without payment id", 0, null);
				return -740;
			}
			
			Payment payment = PaymentManager.loadPayment(paymentId);
			if (payment == null || payment.getStatus() == null) {
				Log.logWithWriter("**PAYPAL**", "Payment " + txnId + " for unknown payment id " + paymentId, 0, null);
				return -110;
			}
			
			boolean withVat = false;
			String tax = param("tax");
			if (!"".equals(tax))
				withVat = Double.parseDouble(tax) > 0;
			
			if (!PaymentManager.updatePayment(paymentId, "PAYPAL", txnId, withVat, param("item_name"),
					param("first_name"), param("last_name"), param("address_street"), param("address_zip"),
					param("address_country"), param("residence_country"))) {
				Log.logWithWriter("**PAYPAL**", "Payment " + txnId + " could not be stored on " + paymentId, 0, null);
				return -200;
			}
			
			lastTransactionPath = paymentId + "/" + txnId;
			Log.logWithWriter("**PAYPAL**", "Payment recorded " + lastTransactionPath, 0, null);
			return 0;
		} catch (Throwable t) {
			Log.logException(t);
			return -999;
		}
	}
	
	private String param(String name) {
		String value = ipnParams.get(name);
		return value == null ? "" : value.trim();
	}
}
