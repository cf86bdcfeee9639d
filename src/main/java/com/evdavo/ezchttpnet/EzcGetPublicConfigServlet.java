/*
 * Answers GET with a public configuration XML document for a node, built with administrator
 * credentials rather than the caller's: a stored "publicconfig" element, or an empty one, wraps
 * the config element loaded for the requested key. POST is accepted but does nothing.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.cache.UrlUtils;

import java.io.PrintWriter;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class EzcGetPublicConfigServlet extends HttpServlet implements Servlet {
	
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) {
	}
	
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {

		String nodeid = "";
		Boolean anonymous = false;

		try {
			nodeid = request.getParameter("nodeid");
			nodeid = (nodeid == null ? "" : nodeid);
			// The test cluster suffix is added before the empty check, so DEFAULT applies only
			// when both the parameter and the suffix are empty.
			nodeid += UrlUtils.getTestClusterSuffix(request);
			nodeid = ("".equals(nodeid) ? "DEFAULT" : nodeid);
			nodeid = EzcUtils.toUpperSafe(nodeid);	

			String rawvalue = request.getParameter("key");
			String key = (rawvalue == null ? "" : rawvalue);
			rawvalue = request.getParameter("isr3");
			// Only the exact value "1" turns R3 mode on; absent or any other value leaves it off.
			Boolean isR3OnRequest = "1".equals(rawvalue);
			// An absent or empty key selects the "web" configuration.
			key = ("".equals(key) ? "web" : key);
	
			UserCredentials userCredentials = UserCredentials.createAdmin();
			
			response.setContentType("text/xml;charset=UTF-8");
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma",
					"no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
			// to make sure this gets immediately expired
			response.setDateHeader("Expires", 0);

			PrintWriter writer = response.getWriter();
			
			try {
				UserCredentials adminCredentials = UserCredentials.createAdmin();
	
				XmlResponse xmlResponse = new XmlResponse(nodeid);
				xmlResponse.setWorkspace(adminCredentials);
									
				// A missing stored element is replaced by an empty one, so the loaded config
				// always has a root to attach to.
				Element externalPreConfigElement = ConfigCode.getElementForUser(xmlResponse, "publicconfig", true);
				if(externalPreConfigElement == null) {
					externalPreConfigElement = new Element("publicconfig");
				}
				Element externalConfigElement = ConcernProcessor.loadConfigElement(nodeid, xmlResponse, adminCredentials, key, true, isR3OnRequest);
				externalPreConfigElement.addContent(externalConfigElement);
				
				Document externalConfigDoc = new Document();
				externalConfigDoc.setRootElement(externalPreConfigElement);
	
				// Sends document
				XMLOutputter outputter = new XMLOutputter();
				outputter.output(externalConfigDoc, writer);

			}
			catch (Throwable t) {
				Log.logExceptionFor(t, nodeid);
				throw new ServletException("Get Public Config Exception", t);
			}
			writer.flush();
			writer.close();
		}
		catch (Throwable t) {
    		Log.logExceptionFor(t, nodeid);
			throw new ServletException("Get Public Config Exception");
		}
	}

}
