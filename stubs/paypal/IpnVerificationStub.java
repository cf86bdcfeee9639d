/*
 * Stand-in for PayPal's IPN verification service (the PayPal endpoint that a notification is posted
 * back to with cmd=_notify-validate), which is a billing service outside this machine. Served by this
 * web application (web.xml: /PaypalIpnVerificationStub), it is what the setting paypalipnverifyurl
 * of YobiFSProxy.cfg.xml points at. It answers every notification as an unpaid one is answered:
 * "INVALID" (never "VERIFIED"), so IPNHandler records nothing and takes its error path.
 */
package paypal;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class IpnVerificationStub extends HttpServlet {

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.setContentType("text/plain;charset=UTF-8");
		response.getOutputStream().write("INVALID".getBytes("UTF-8"));
	}
}
