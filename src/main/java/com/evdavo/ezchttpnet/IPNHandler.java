/*
 * Receives payment notifications as a form body and parses them into an ordered map. It asks
 * PayPal to confirm each message by posting the same fields back with cmd=_notify-validate. Only a
 * confirmed message is passed to PaypalIpnProcessor, whose status decides between a payment-ok and
 * a payment-error email to the configured admin addresses. Unconfirmed messages and failures are
 * only logged, and the servlet writes nothing to the response.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.concern.EmailBuilder;
import com.evdavo.ezcnet.concern.TemplateLoader;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.admin.paypal.PaypalIpnProcessor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class IPNHandler extends HttpServlet implements Servlet {

	public void doPost(HttpServletRequest request, HttpServletResponse response) {

		// Stays empty; it is only passed to the exception log.
		String node = "";
		int processCommandsResult = 0;
		try {
			// Parse IPN parms (contained in body) into a map
			LinkedHashMap<String, String> paramMap = null;

			System.out.println(request.getCharacterEncoding());

			// Get stream
			BufferedReader reader = request.getReader();

			// Read the raw data from the request
			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine drops line breaks, so lines are joined with nothing between them.
			while ((line = reader.readLine()) != null) {
				sb = sb.append(line);
			}
			String body = sb.toString();

			// Decode URL chars
			if (request.getContentType().toLowerCase().startsWith("application/x-www-form-urlencoded"))
				body = URLDecoder.decode(body, "UTF-8");
				
			// Parse to map
			paramMap = new LinkedHashMap<String, String>();
			// Example: a=1&b=&c=x=y gives a to 1, b to empty (split drops the trailing empty
			// piece) and c to x. A repeated key keeps its first position and takes its last value.
			String[] keyValuePairs = body.split("&");
			String[] parms = null;
			String encodedVal = null;
			for (int i = 0; i < keyValuePairs.length; i++) {
				parms = keyValuePairs[i].split("=");
				if(parms == null || parms.length < 1)
					continue; // At least one key!
				encodedVal = parms.length >= 2? parms[1] : "";
				paramMap.put(parms[0], encodedVal);
			}

			// CHeck PayPal
			if (isVerifiedByPayPal(paramMap)) {
				System.out.println("Transaction validated by PayPal, checking payment");
				
				PaypalIpnProcessor paypalIpnProcessor = new PaypalIpnProcessor(paramMap);
				int paymentStatus = paypalIpnProcessor.processIpn();
				// 0 from processIpn counts as success; any other value is passed to the error
				// email as text.
				if (paymentStatus == 0)
					sendPaymentOkEmail(paypalIpnProcessor.lastTransactionPath);
				else
					sendPaymentErrorEmail(paymentStatus);
				
			} else {
				System.out.println("Transaction unvalidated by PayPal " + paramMap.get("txn_id"));
				Log.logWithWriter("**PAYPAL**", "Transaction unvalidated by PayPal " + paramMap.get("txn_id"), 0, null);
				
			}

		} catch (Throwable t) {
			Log.logExceptionFor(t, node);
		}
	}
	
	/**
	 * Returns true only when the verification endpoint replies with exactly VERIFIED. A missing
	 * charset field, any other reply, an empty entity or any exception gives false, and each of
	 * these cases is logged.
	 */
	private boolean isVerifiedByPayPal(Map<String,String> paramMap) {
		try {
			String charset = paramMap.get("charset");
			if (charset == null) {
				Log.logWithWriter("**PAYPAL**", "Missing charset in request " + paramMap, 0, null);
				return false;
			}
			
			String paypalUrl = ConfigCode.getPropertyOrEmpty("paypalipnverifyurl"); // PayPal's IPN verification URL (setting)
			
			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost(paypalUrl);
			// The notification's own charset is set as the content charset of the verification
			// request.
			post.getParams().setParameter("http.protocol.content-charset", charset);
			List<NameValuePair> nvps = new ArrayList<NameValuePair>(paramMap.size() + 1);
			// cmd=_notify-validate goes first, then every received field in arrival order, which
			// the LinkedHashMap preserves.
			nvps.add(new BasicNameValuePair("cmd", "_notify-validate"));
			for (Map.Entry<String, String> e : paramMap.entrySet()) {
				nvps.add(new BasicNameValuePair(e.getKey(), e.getValue()));
			}
			
		    post.setEntity(new UrlEncodedFormEntity(nvps));
			HttpResponse response = client.execute(post);
			HttpEntity entity = response.getEntity();
			String result = null;
			if (entity != null) {
				InputStream instream = entity.getContent();
				result = IOUtils.toString(instream);
			}
			if (entity != null && "VERIFIED".equals(result)) {
				return true;
			}
		} catch (Throwable t) {
			Log.logException(t);
			return false;
		}
		Log.logWithWriter("**PAYPAL", "Non verified payment message " + paramMap, 0, null);
		return false;		
	}
	
	/**
	 * Sends nothing when adminemails is unset or empty; otherwise each semicolon-separated address
	 * becomes a recipient and the transaction path fills the body template. Failures are logged,
	 * not thrown.
	 */
	private void sendPaymentOkEmail(String transactionPath) {
		try {
			XmlResponse xmlResponse = new XmlResponse("SMARTFOLDERS");
			EmailBuilder emailBuilder = new EmailBuilder(xmlResponse, TemplateLoader.loadTemplate("yobidrivetemplate"));
	
			String adminEmails = ConfigCode.getCodeValue2("SMARTFOLDERS", "adminemails");
			if (adminEmails == null || "".equals(adminEmails))
				return;
			for (String mail: Constants.SEMICOLON.split(adminEmails))
				emailBuilder.addRecipient(mail);
			
			emailBuilder.setSubjectTemplate("email-ipnhandler-paymentok-subject", (String[]) null);
			emailBuilder.setTemplateType("SYSTEM");
			emailBuilder.setBodyTemplate("email-ipnhandler-paymentok-body", transactionPath);
			emailBuilder.send();
		} catch (Exception exc) {
			Log.logException(exc);
		}
	}
	
	/**
	 * Same recipients and handling as sendPaymentOkEmail; the status number is passed to the body
	 * template as text.
	 */
	private void sendPaymentErrorEmail(int paymentStatus) {
		try {
			XmlResponse xmlResponse = new XmlResponse("SMARTFOLDERS");
			EmailBuilder emailBuilder = new EmailBuilder(xmlResponse, TemplateLoader.loadTemplate("yobidrivetemplate"));
	
			String adminEmails = ConfigCode.getCodeValue2("SMARTFOLDERS", "adminemails");
			if (adminEmails == null || "".equals(adminEmails))
				return;
			for (String mail: Constants.SEMICOLON.split(adminEmails))
				emailBuilder.addRecipient(mail);
			
			emailBuilder.setSubjectTemplate("email-ipnhandler-paymenterror-subject", (String[]) null);
			emailBuilder.setTemplateType("SYSTEM");
			emailBuilder.setBodyTemplate("email-ipnhandler-paymenterror-body", "" + paymentStatus);
			emailBuilder.send();
		} catch (Exception exc) {
			Log.logException(exc);
		}
	}

}
