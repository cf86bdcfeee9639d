package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.ezcnet.XmlResponse;

import java.io.IOException;
import java.net.InetAddress;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Element;

/* Direct workflow servlet: runs the XML command that the admin command line (Y3AdminClient -c and
 * -inline) posts, as the administrator, through ConcernProcessor.processCommands like
 * EzcWorkflowServlet. The request carries no credentials, so only local callers are served.
 */
public class EzcDirectWorkflowServlet extends HttpServlet implements Servlet
{

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		if (!InetAddress.getByName(request.getRemoteAddr()).isLoopbackAddress()) {
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return;
		}
		int status = -999;
		XmlResponse xmlResponse = null;
		String nodeId = null;
		try {
			// The body is read first: the tool posts it as a form, whose parameters would consume it
			Element rootEl = XmlParser.parse(request.getInputStream()).getRootElement();
			// The node comes from ?nodeid= (-inline) or from the command's nodeid attribute (-c -d)
			nodeId = request.getParameter("nodeid");
			if (nodeId == null || "".equals(nodeId))
				nodeId = rootEl.getAttributeValue("nodeid");
			if (nodeId == null || "".equals(nodeId))
				nodeId = "DEFAULT";
			nodeId = EzcUtils.toUpperSafe(nodeId);

			xmlResponse = new XmlResponse(nodeId);
			xmlResponse.setWorkspace(UserCredentials.createAdmin());
			xmlResponse.setSessionKey(request.getRemoteAddr());
			xmlResponse.setUserId(request.getRemoteHost());
			status = ConcernProcessor.processCommands(nodeId, rootEl, xmlResponse);
		} catch (Throwable t) {
			Log.logExceptionFor(t, nodeId);
		}

		response.setContentType("text/xml;charset=UTF-8");
		if (xmlResponse == null)
			response.getOutputStream().print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><info><status>" + status + "</status></info>");
		else
			xmlResponse.writeTo(response.getOutputStream(), status, null, null, null);
		response.getOutputStream().flush();
	}
}
