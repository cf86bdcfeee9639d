/*
 * Shows a stored mail in the browser or opts its recipient out of automatic mails. With node and
 * mail parameters it loads the message. With optout=1 it unregisters the recipient address;
 * otherwise it returns the HTML body with its subject placeholder filled in. A missing or
 * unloadable mail yields "Email not found.".
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.EmailAddress;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.RegisteredUsers;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.concern.MailMessage;
import com.evdavo.ezcnet.concern.MailSender;

import java.io.PrintWriter;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EzcMailViewerServlet  extends HttpServlet implements Servlet {

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {

		try {
			String rawvalue = request.getParameter("node");
			String node = (rawvalue == null ? "" : rawvalue);
			rawvalue = request.getParameter("mail");
			String mail = (rawvalue == null ? "" : rawvalue);
			rawvalue = request.getParameter("optout");
			String optout = (rawvalue == null ? "" : rawvalue);

			MailMessage message = null;
			XmlResponse xmlResponse = null;
			
			// Loads the mail
			if (!"".equals(node) && !"".equals(mail)) {
				xmlResponse = new XmlResponse(node);
				
				try {
					// A load failure is logged and leaves message null, which leads to the
					// not-found text rather than an error.
					message = MailSender.loadMail(xmlResponse, node, mail);
				}
				catch(Exception e) {
					Log.logException(e);
				}
			}

			response.setHeader("Content-Disposition", "inline");
			response.setContentType("text/html;charset=UTF-8");
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma",
					"no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
			// to make sure this gets immediately expired
			response.setDateHeader("Expires", 0);

			// Answers with email body
			PrintWriter writer = response.getWriter();

			// The placeholder is replaced only when both body and subject are present; the body is
			// then printed with the subject in place.
			if (message != null && message.htmlBody != null && message.subject != null)
				message.htmlBody = message.htmlBody.replace("[[!SUBJECT!]]", message.subject);
			
			if (message != null) {
				if ("1".equals(optout)) {
					EmailAddress emailAddress = new EmailAddress(message.recipient);
					String recipient = emailAddress.getAngleAddress();
					// Falls back to the bare address only when it has an "@" after its first char,
					// so "@x" or "bob" leave recipient empty.
					if ("".equals(recipient) && emailAddress.getAddress().indexOf("@") > 0)
						recipient = emailAddress.getAddress();
					if ("".equals(recipient)) {
						writer.print("Optout error: no email address found");
					}
					else if (new RegisteredUsers(xmlResponse).optOut(recipient)) {
						writer.print("Optout success: no more automatic emails will be sent to " + recipient);
					}
					else {
						writer.print("Optout error: unable to unregister address");
					}
				}
				else
					writer.print(message.htmlBody);
			}
			else
				writer.print("Email not found.");
		}
		catch (Throwable t) {
			Log.logException(t);
			throw new ServletException("EzcMailBeaconServlet Exception" + t.toString());
		}
	}
}
