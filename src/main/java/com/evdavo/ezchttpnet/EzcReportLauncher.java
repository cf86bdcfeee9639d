/*
 * Runs a report command for a node and redirects the client to a URL the command leaves in the
 * XmlResponse. The request is authorised either by a stored resource key or by a target cid plus
 * its key. With resourcekey, the command name, expiry and credentials come from the config element
 * stored under that key. Without it, a "reporting" element is built from print, printidfield and
 * target, with admin credentials. Only launchhttpcommand is dispatched, to a plugin named by the
 * element; every other command name ends with error -730. Failures are logged and rethrown as
 * ServletException.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.PluginLoader;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;

import java.util.Locale;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Element;

/**
 * Servlet processing EzcReport commands
 */

public class EzcReportLauncher extends HttpServlet implements Servlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		String concernId = "";
		try {
        	// Starts false and becomes true only through an unexpired resource key or a verified
        	// target key; it is checked once both branches have run.
        	Boolean authenticated = false;
        	request.getCookies();
        	String language = request.getParameter("language"); language = language == null ? "" : language;
        	String country = request.getParameter("country"); country = country == null ? "" : country;
        	Locale clientLocale = request.getLocale();
        	// Locale("fr") when only language is given, Locale("fr", "CA") with a country too;
        	// otherwise the request's own locale is kept.
        	if (!"".equals(language)) clientLocale = "".equals(country) ? new Locale(language) : new Locale(language, country);
        	String timezone = request.getParameter("timezone"); timezone = timezone == null ? "" : timezone;		
			concernId = request.getParameter("nodeid"); concernId = concernId == null ? "" : concernId;
			// Falls back to a request attribute when the nodeid parameter is missing or empty.
			if ("".equals(concernId))
			{
				concernId = (String)request.getAttribute("nodeid"); concernId = concernId == null ? "" : concernId;
			}
	    	concernId = "".equals(concernId) ? "DEFAULT" : concernId;
	    	concernId = EzcUtils.toUpperSafe(concernId);
        	String resourceKeyId = request.getParameter("resourcekey"); resourceKeyId = resourceKeyId == null ? "" : resourceKeyId;
        	
        	String command = "";
        	Element commandParams = null;
        	XmlResponse concern = new XmlResponse(concernId);
        	concern.setLocale(clientLocale);
        	concern.setTimeZone(timezone);
        	// The concern's user id is the remote host and its session key the remote address, not
        	// values from any login.
        	String user = request.getRemoteHost(); user = user == null ? "" : user;
        	String sessionKey = request.getRemoteAddr(); sessionKey = sessionKey == null ? "" : sessionKey;
        	concern.setSessionKey(sessionKey);
        	concern.setUserId(user);
        	
        	// Starts at -999 so a plugin that throws still reports failure; it is otherwise
        	// overwritten by the plugin's code or by -730.
        	int error = -999;
        	if (!"".equals(resourceKeyId))
        	{
        		commandParams = ConfigCode.getCodeElement(concern.getConcernId(), "resourcekey", resourceKeyId);
        		if (commandParams != null)
        		{
        			command = commandParams.getName(); 
        			String validityTimestamp = commandParams.getAttributeValue("validityts"); validityTimestamp = validityTimestamp == null ? "" : validityTimestamp;
        			// A missing validityts is replaced by a far-future value. An 8-character value
        			// gets six zeros appended to reach 14 characters, so the lexical comparison
        			// below lines up digit for digit.
        			validityTimestamp = "".equals(validityTimestamp) ? "30000101000000" : validityTimestamp;
        			validityTimestamp = validityTimestamp.length() == 8 ? (validityTimestamp + "000000") : validityTimestamp;
        			// Access holds while the current timestamp is less than or equal to the
        			// validity value, so the expiry instant itself still passes.
        			if (EzcUtils.currentTimestamp().compareTo(validityTimestamp) <= 0) authenticated = true;
        			// A reporting command runs with admin credentials; other commands take userid
        			// (anonymous when missing or empty) and roles from the key element.
        			if ("reporting".equalsIgnoreCase(command))
        			{
        				concern.setWorkspace(UserCredentials.createAdmin());
        			}
        			else //Other commands get user credentials from the resource key attributes
        			{
        				String cidUser = commandParams.getAttributeValue("userid"); 
        				cidUser = (cidUser == null) || "".equals(cidUser) ? "anonymous" : cidUser;
        				UserCredentials uCred = new UserCredentials();
        				uCred.setUserId(cidUser);
        				String roleSet = commandParams.getAttributeValue("roles"); roleSet = roleSet == null ? "" : roleSet;
        				// Roles are set only when non-empty; otherwise the UserCredentials
        				// defaults stay.
        				if (!"".equals(roleSet)) uCred.setRoles(roleSet);
        				concern.setWorkspace(uCred);        				
        			}
        		}
        	}
        	else //Transient reporting mode
        	{
        		// Admin credentials are attached before the checks, but the access check further
        		// down still decides whether anything runs.
        		concern.setWorkspace(UserCredentials.createAdmin());
        		String target = request.getParameter("target"); target = target == null ? "" : target;
            	String print = request.getParameter("print"); print = print == null ? "" : print;
            	String printidField = request.getParameter("printidfield"); printidField = printidField == null ? "" : printidField;
            	String validKey = request.getParameter("key"); validKey = validKey == null ? "" : validKey;
            	// Both print and target are required before the key is even examined, so a missing
            	// one fails with its own message.
            	if ("".equals(print)) throw new Exception("No report defined, missing [print] parameter");
            	if ("".equals(target)) throw new Exception("No target defined, missing [target] parameter");
            	// Authentication here needs a non-empty key that verifyCid accepts for this exact
            	// target.
            	if (!"".equals(validKey) && EzcUtils.verifyCid(target, validKey)) authenticated = true; //Authenticate based on the target and its key
            	commandParams = new Element("reporting");
            	command = "reporting";
            	commandParams.setAttribute("id", print); 
            	commandParams.setAttribute("printidfield", printidField);
            	// target was already required above, so the query child carrying the target cid is
            	// added on every transient request.
            	if (!"".equals(target)) //General mode specifying [target] as the target cid
            	{
            		Element query = new Element("query");
                	query.setAttribute("cid", target);
                	commandParams.addContent(query);
            	}
        	}
        	// Both branches converge here, after command and credentials are set, so a rejected
        	// request never reaches the plugin.
        	if (!authenticated) throw new Exception("Security Violation: Access denied");
    		if ("launchhttpcommand".equalsIgnoreCase(command))
    		{
    			//Load custom server processor
    			Log.logWithWriter(concern.getConcernId(), "loading custom http command ", 3, null);
    			try {
    				// The processor class comes from the element's class attribute, its name from
    				// id, with EzcDefaultHttpProcessor as the fallback name.
    				PluginLoader plugin = new PluginLoader(concern, commandParams, "class", "id", "EzcDefaultHttpProcessor");
    				error = plugin.getErrorCode();
    				// handleRequest runs only when the loader reports 0, and it gets the raw
    				// request and response so it may write directly.
    				if (error == 0) plugin.getProcessor().handleRequest(concern, commandParams, plugin.resolveName(), request, response);
    			} 
    			catch (Throwable e) { concern.logError(e); error = -999; }
    		} 
    		else error = -730;
    		// The thrown message joins the code with the concern's text for it, e.g. -730 for an
    		// unsupported command name.
    		if (error != 0) throw new Exception("Command failed with errcode " + error + concern.describeError(error));
    		
        	//Find target url in XmlResponse and redirect HTTP response with it
			String gotoUrl = "";
			// A redirect happens only when the response has a non-blank gotourl child.
			if (concern.beginResponse() != null) gotoUrl = concern.beginResponse().getChildTextNormalize("gotourl");
			gotoUrl = gotoUrl == null ? "" : gotoUrl;
			if (!"".equals(gotoUrl)) //Redirect into html page
			{
				Boolean absolute = "1".equals(concern.beginResponse().getChild("gotourl").getAttributeValue("absolute"));
				// Relative targets get "../" in front, e.g. "view.html" becomes "../view.html";
				// absolute="1" leaves the URL as given. The status is 301.
				response.setHeader("Location", (absolute.booleanValue() ? "" : "../") + gotoUrl);
				response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
			}
		} catch (Throwable e) {
			Log.logExceptionFor(e, concernId);
			// Only the message is carried into the ServletException; the cause is not attached.
			throw new ServletException(e.getMessage());
		}
	}
	
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException
	{
		// POST behaves exactly like GET.
		doGet(request, response);
		
	}

}
