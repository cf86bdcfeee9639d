/*
 * Answers GET with the configuration of an authenticated user for a node. It authenticates from
 * the ezc1 to ezc5 parameters, sets a session cookie, writes the config for the requested key
 * straight into the response and then registers non-anonymous users by email. Any failure is
 * logged against the node and surfaces as a ServletException.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.RegisteredUsers;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.auth.Authenticator;
import com.evdavo.ezcnet.cache.UrlUtils;

import java.io.PrintWriter;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EzcGetUserConfigServlet extends HttpServlet implements Servlet {
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {

		String nodeid = "";
		Boolean anonymous = false;

		try {
			nodeid = request.getParameter("nodeid");
			nodeid = (nodeid == null ? "" : nodeid);
			// The suffix is appended before the empty check, so DEFAULT is used only when both the
			// parameter and the suffix are empty.
			nodeid += UrlUtils.getTestClusterSuffix(request);
			nodeid = ("".equals(nodeid) ? "DEFAULT" : nodeid);
			nodeid = EzcUtils.toUpperSafe(nodeid);	

			String sessionId = request.getParameter("cmsessid");
			sessionId = (sessionId == null) ? "" : sessionId;

			String rawvalue = request.getParameter("isr3");
			Boolean isR3OnRequest = "1".equals(rawvalue);

			String ezc1 = request.getParameter("ezc1");
			ezc1 = (ezc1 == null ? "" : ezc1);

			String ezc2 = request.getParameter("ezc2");
			ezc2 = (ezc2 == null ? "" : ezc2);

			String ezc3 = request.getParameter("ezc3");
			ezc3 = (ezc3 == null ? "" : ezc3);

			String ezc4 = request.getParameter("ezc4");
			ezc4 = (ezc4 == null ? "" : ezc4);

			String ezc5 = request.getParameter("ezc5");
			ezc5 = (ezc5 == null ? "" : ezc5);

			String key = request.getParameter("key");
			key = (key == null ? "" : key);
			// A missing and an empty key both fall back to "web".
			key = ("".equals(key) ? "web" : key);

			UserCredentials userCredentials = null;
			// Authentication runs before any header or body is written, so a failure here sends no
			// partial XML.
			userCredentials = Authenticator.authenticateWithElement(request, nodeid, ezc1, ezc2, ezc3, null, ezc4, ezc5).credentials;
			
			response.setContentType("text/xml;charset=UTF-8");
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma",
					"no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
			// to make sure this gets immediately expired
			response.setDateHeader("Expires", 0);

			PrintWriter writer = response.getWriter();
			
			// The remote host and address become the response's user id and session key, each
			// empty when unavailable.
			String userId = request.getRemoteHost();
			userId = (userId == null ? "" : userId);
			String sessionKey = request.getRemoteAddr();
			sessionKey = (sessionKey == null ? "" : sessionKey);

			XmlResponse xmlResponse = new XmlResponse(nodeid);
			xmlResponse.setWorkspace(userCredentials);
			xmlResponse.setUserId(userId);
			xmlResponse.setSessionKey(sessionKey);

			// Sets up session cookie, before the config commits the response
			String sessId = userCredentials.getSessionKey();
			// The cookie carries the credentials' session key, not the cmsessid parameter read
			// above.
			Cookie newCookie = new Cookie("ezcsession", sessId);
			response.addCookie(newCookie);

			ConcernProcessor.writeConfig(nodeid, xmlResponse, key, userCredentials, writer, false, isR3OnRequest);

			// Registers the user when not anonymous
			if (!userCredentials.isAnonymous()) {
				(new RegisteredUsers(xmlResponse)).register(userCredentials.getEmail());
			}

			// Finalize
			writer.flush();
			writer.close();
		}
		catch (Throwable t) {
    		Log.logExceptionFor(t, nodeid);
			throw new ServletException("Get User Config Exception");
		}
	}

}
