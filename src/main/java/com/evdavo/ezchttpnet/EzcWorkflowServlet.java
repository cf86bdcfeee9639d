/*
 * Handles an XML command request: it parses the body, reads routing and session attributes from
 * the root element and clears them, and authenticates the caller. For a signed-in caller it runs
 * an access check and then the commands through ConcernProcessor. An integer status and the
 * session key are written back as XML, either through the XmlResponse when one was built or as a
 * minimal info document. A failure is logged and the reply still goes out with whatever values
 * were set before it.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.CookieElements;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.cache.UrlUtils;
import com.evdavo.ezcnet.auth.Authenticator;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Document;
import org.jdom2.Element;

/* Workflow servlet
 * 
 */
public class EzcWorkflowServlet extends HttpServlet implements Servlet
{

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		long processingTimer = 0;
		// Timing starts only when performance logging is on; the same check gates the perf log at
		// the end.
		if (Log.isPerfEnabled())
			processingTimer = System.currentTimeMillis();
		
		// Status sent back to the client: -1 unless a later step sets it, -501 for an anonymous
		// caller, otherwise the access check or command result.
		int customerId = -1;
		XmlResponse xmlResponse = null;
		// Session key echoed in the reply; stays # when authentication never ran.
		String ezc1 = "#";
		String userPlaceholder = "";
		String userVersion = "";
		String popupStatus = "";
		String chainedCommand = "";
		String corelation="";
		String nodeId = "";
		String rootName="";

		try {
			// Load Xml
			final Document requestDoc = XmlParser.parse(request.getInputStream());
			final Element rootEl = requestDoc.getRootElement();

			String host = request.getRemoteHost();
			if (host == null)
				host = "";
			
			String userId = request.getRemoteAddr();
			if (userId == null)
				userId = "";

			if (rootEl != null) {
				nodeId = rootEl.getAttributeValue("nodeid");
				if (nodeId == null)
					nodeId = "";

				// Process test clustering
				if (nodeId == null)
					nodeId = "";
				// The test cluster suffix is appended before the DEFAULT fallback, so DEFAULT is
				// used only when both the attribute and the suffix are empty.
				nodeId += UrlUtils.getTestClusterSuffix(request);
				if ("".equals(nodeId))
					nodeId = "DEFAULT";
				nodeId = EzcUtils.toUpperSafe(nodeId);
			
				rootName = rootEl.getName();
				String rootEzc1 = rootEl.getAttributeValue("ezc1");
				if (rootEzc1 == null)
					rootEzc1 = "";
				String rootEzc2 = rootEl.getAttributeValue("ezc2");
				if (rootEzc2 == null)
					rootEzc2 = "";
				String rootEzc3 = rootEl.getAttributeValue("ezc3");
				if (rootEzc3 == null)
					rootEzc3 = "";
				String rootEzc4 = rootEl.getAttributeValue("ezc4");
				if (rootEzc4 == null)
					rootEzc4 = "";
				String rootEzc5 = rootEl.getAttributeValue("ezc5");
				if (rootEzc5 == null)
					rootEzc5 = "";
				
				// Reset cookies
				rootEl.setAttribute("ezc1", "");
				rootEl.setAttribute("ezc2", "");
				rootEl.setAttribute("ezc3", "");
				rootEl.setAttribute("ezc4", "");
				rootEl.setAttribute("ezc5", "");

				
				// Chained command
				chainedCommand = rootEl.getAttributeValue("chained");
				if (chainedCommand == null)
					chainedCommand = "";
				// chained and corelation are removed from the element and only reach the client
				// again through writeToWithAttributes.
				rootEl.removeAttribute("chained");
				corelation = rootEl.getAttributeValue("corelation");
				if (corelation == null)
					corelation = "";
				rootEl.removeAttribute("corelation");
				
				
				// Authentication cookie
				Element cookieEl = CookieElements.extractCookie(rootEl);

				// Popup status ?
				popupStatus = rootEl.getAttributeValue("popupstatus");
				if (popupStatus == null)
					popupStatus = "";
				rootEl.setAttribute("popupstatus", "");

				UserCredentials userCredentials = Authenticator.authenticateWithElement(request,
						nodeId, rootEzc1, rootEzc2, rootEzc3, cookieEl, rootEzc4, rootEzc5).credentials;
				
				ezc1 = userCredentials.getSessionKey();
				userPlaceholder = userCredentials.getPlaceholder();
				userVersion = userCredentials.getVersion();

				// An anonymous caller gets status -501 and no XmlResponse, so the minimal info
				// document is sent.
				if (userCredentials.isAnonymous()) {
					customerId = -501;
				} else {
					xmlResponse = new XmlResponse(nodeId);
					xmlResponse.setWorkspace(userCredentials);
					xmlResponse.setSessionKey(userId);
					xmlResponse.setUserId(host);

					// These two commands skip the access check; for any other command a nonzero
					// checkSafeAccess result becomes the status and no command runs.
					if ("openuserlock".equals(rootEl.getName()) || "requestaccess".equals(rootEl.getName()))
						customerId = 0;
					else {
						// Access control check
						customerId = xmlResponse.getSafeManager().checkSafeAccess();
					}

					if (customerId == 0) {
						customerId = ConcernProcessor.processCommands(nodeId, rootEl, xmlResponse);
						if (customerId == 0)
							ezc1 = userCredentials.getSessionKey(); // Update key
					}
				}
			}
		} catch (Throwable t) {
			// Throwable is caught so that a failure still yields a reply below, carrying the
			// status and key set so far.
			Log.logExceptionFor(t, nodeId);
		}
		
		response.setContentType("text/xml;charset=UTF-8");
        // Used when parsing failed, the root was missing, the caller was anonymous or an error
        // came before the XmlResponse was built; popupStatus is escaped before insertion.
        if (xmlResponse == null){
        	response.getOutputStream().print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><info popupstatus=\"" + EzcUtils.escapeHtmlQuotes(popupStatus)
        			+ "\" ezc1=\"" + ezc1 +  "\"><status>"
        			+ customerId + "</status></info>");
        }
		else
			xmlResponse.writeToWithAttributes(response.getOutputStream(), customerId, ezc1, popupStatus, chainedCommand, corelation, userPlaceholder, userVersion);
		response.getOutputStream().flush();
		response.getOutputStream().close();
		
		if (Log.isPerfEnabled()) {
			String perfTags = "xml_" + rootName;
			Log.logPerf(perfTags, nodeId, System.currentTimeMillis() - processingTimer);
		}
	}
}
