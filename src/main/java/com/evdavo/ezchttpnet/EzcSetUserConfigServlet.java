/*
 * Saves a user's configuration sent as an XML document in a POST body and answers with a small XML
 * status. The node id and ezc1 to ezc5 are read as attributes of the root element. The ezc1 to
 * ezc3 attributes are blanked on the element, and the caller is authenticated. For a caller who is
 * not anonymous, the element goes to ConfigCode.saveClientConfig. The reply has the form <info
 * ezc1="…"><status>code</status></info> whether or not an exception occurred.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.auth.Authenticator;
import com.evdavo.ezcnet.cache.UrlUtils;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Document;
import org.jdom2.Element;

/**
 * Servlet saving a user config
 */

public class EzcSetUserConfigServlet extends HttpServlet implements Servlet {

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String concernId = "";
        // Defaults -999 and "#" are what the client sees when the body cannot be parsed, has no
        // root, or fails before these are assigned.
        int errcode = -999;
        String resultText = "#";
        
		try {
		    // Get XML (POST/PUT)
			Document reqdoc = XmlParser.parse(request.getInputStream());
			if (reqdoc != null)
			{
				//Get Attributes for the user locator
				Element reqElem = reqdoc.getRootElement();
				if (reqElem != null)
				{
					concernId = reqElem.getAttributeValue("nodeid"); concernId = concernId == null ? "" : concernId;
			    	concernId = "".equals(concernId) ? "DEFAULT" : concernId;
			    	// Unlike the replication servlet, the suffix is appended after the DEFAULT
			    	// substitution, so a missing nodeid gives DEFAULT plus the suffix.
			    	concernId += UrlUtils.getTestClusterSuffix(request);
			    	concernId = EzcUtils.toUpperSafe(concernId);
					String ezcSession = reqElem.getAttributeValue("ezc1"); ezcSession = ezcSession == null ? "" : ezcSession;
					String ezcSecret = reqElem.getAttributeValue("ezc2"); ezcSecret = ezcSecret == null ? "" : ezcSecret;
					String ezcUuid = reqElem.getAttributeValue("ezc3"); ezcUuid = ezcUuid == null ? "" : ezcUuid;
					String ezcCustomUserId = reqElem.getAttributeValue("ezc4"); ezcCustomUserId = ezcCustomUserId == null ? "" : ezcCustomUserId;
					String ezcCustomValidation = reqElem.getAttributeValue("ezc5"); ezcCustomValidation = ezcCustomValidation == null ? "" : ezcCustomValidation;
					String unreadMode = reqElem.getAttributeValue("changebotconfig"); unreadMode = unreadMode == null ? "" : unreadMode;
					// Only the exact value "1" enables these flags.
					Boolean changeBotConfig = Boolean.valueOf("1".equals(unreadMode));
					Boolean updateUnreadMarks = Boolean.valueOf("1".equals(reqElem.getAttributeValue("updateunreadmarks")));

					//Then get the credentials of the user connecting from Authenticator class
					reqElem.setAttribute("ezc1", "");
					reqElem.setAttribute("ezc2", "");
					reqElem.setAttribute("ezc3", "");
					UserCredentials processWorkspace = Authenticator.authenticateWithElement(request, concernId, ezcSession, ezcSecret, ezcUuid, null, ezcCustomUserId, ezcCustomValidation).credentials;
					
			    	String sessionKey = processWorkspace.getSessionKey();
			    	// The session key is returned in the ezc1 attribute even when the user turns
			    	// out to be anonymous and nothing is saved.
			    	resultText = sessionKey;
			    	if (processWorkspace.isAnonymous()) //anonymous users may not save a config
			    	{
			    		// Anonymous callers get -501 and the config is not saved.
			    		errcode = -501;
			    	}
			    	else
			    	{
						XmlResponse concern = new XmlResponse(concernId);
						concern.setWorkspace(processWorkspace);
						
				    	// The status code reported to the client is whatever saveClientConfig
				    	// returns.
				    	errcode = ConfigCode.saveClientConfig(concern, concernId, reqElem, processWorkspace, changeBotConfig, updateUnreadMarks);
			    	}
				}
			}
        } catch (Throwable e) {
            // The exception is swallowed so the status reply below is still written with the last
            // values set.
            Log.logExceptionFor(e, concernId);
        }        
        response.setContentType("text/xml;charset=UTF-8");
        response.getOutputStream().print("<?xml version=\"1.0\" encoding=\"UTF-8\"?><info "
    			+ "ezc1=\"" + resultText + "\""
    			+ "><status>" + errcode + "</status></info>");
	}
}
