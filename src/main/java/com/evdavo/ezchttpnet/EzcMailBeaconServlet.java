/*
 * Serves a tracking image for sent mails: a GET naming a node and a mail id marks that mail as
 * read. Every request that does not fail gets the same fixed image bytes back, with caching
 * disabled.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.concern.MailSender;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EzcMailBeaconServlet  extends HttpServlet implements Servlet {
	/**
	 * Each entry is below 0x100, so ISO-8859-1 turns each char back into one byte of the same
	 * value.
	 */
	static final char [] beaconImage = { 
	0x89,0x50,0x4E,0x47,0x0D,0x0A,0x1A,0x0A,0x00,0x00,0x00,0x0D,0x49,0x48,0x44,0x52,0x00,0x00,0x00,0x01,0x00,0x00,0x00,0x01,0x08,0x06,0x00,0x00,
	0x00,0x1F,0x15,0xC4,0x89,0x00,0x00,0x00,0x0B,0x49,0x44,0x41,0x54,0x78,0xDA,0x63,0x60,0x00,0x02,0x00,0x00,0x05,0x00,0x01,0xE9,0xFA,0xDC,0xD8,0x00,
	0x00,0x00,0x00,0x49,0x45,0x4E,0x44,0xAE,0x42,0x60,0x82 }; 

	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {

		try {
			String rawvalue = request.getParameter("n");
			String node = (rawvalue == null ? "" : rawvalue);
			rawvalue = request.getParameter("m");
			String mail = (rawvalue == null ? "" : rawvalue);

			// Marks the mail as read
			if (!"".equals(node) && !"".equals(mail)) {
				// Both parameters must be non-empty; otherwise nothing is marked, but the image is
				// still sent.
				XmlResponse xmlResponse = new XmlResponse(node);
				MailSender.markRead(xmlResponse, mail);
			}

			// Answers with beacon
			response.setContentType("image/png;");
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma",
					"no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
			// to make sure this gets immediately expired
			response.setDateHeader("Expires", 0);

			// Written as bytes: a character writer would encode the chars above 0x7F in its charset
			response.getOutputStream().write(new String(beaconImage).getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
		}
		catch (Throwable t) {
			// Failures are logged and reach the container as a ServletException that carries the
			// cause's text.
			Log.logException(t);
			throw new ServletException("EzcMailBeaconServlet Exception" + t.toString());
		}
	}

}
