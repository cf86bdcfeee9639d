/*
 * Maps a desk-prefixed URL onto the resource download servlet. The first path segment names the
 * desk, and the rest becomes the id parameter of a forward to /YobiFSProxy/EzcResourceDownload. A
 * bot or nodeid request parameter, read by getNodeId, overrides the desk taken from the path. The
 * chosen desk is stored as the nodeid and bot request attributes, which the file server reads when
 * no nodeid parameter arrives. GET and POST route the same way but report failures differently.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.EzcUtils;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class EzcDispatcher extends HttpServlet implements Servlet {
	
	@Override
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		String concernId = "";
		String targetNodeId="";
		try {
			
			//Retrieve desk
			String pathInfo = request.getPathInfo().substring(1);
			
			//Extract desk name
			int firstSlashPosition = pathInfo.indexOf("/");
			// Path info /sales/img/logo.png loses its leading slash and splits at the first slash
			// into desk sales and id img/logo.png. Without any slash there is no desk, so a 404 is
			// sent. A null path info throws in getPathInfo().substring and ends in the catch.
			if (firstSlashPosition<0) {  //Bad dispatcher call at root level
				response.sendError(HttpServletResponse.SC_NOT_FOUND,"Wrong desk "+request.getRequestURI());
				return;
			}
			
			//Forward to download servlet
			String newLocation = "/YobiFSProxy/EzcResourceDownload?id="+pathInfo.substring(firstSlashPosition+1);
			
			// The remainder is appended to the forward URL as it is, without URL encoding, so the
			// target reads its id parameter from the forwarded query string.
			String nodeIdFromParam = getNodeId(request);
			
			if("".equals(nodeIdFromParam)){
				concernId = pathInfo.substring(0, firstSlashPosition);
				if(concernId == null) {
					concernId = "";
				}
			} else {
				concernId = nodeIdFromParam;
			}

			// GET normalises the desk through EzcUtils.toUpperSafe before storing it; doPost skips
			// this step and passes the desk as written.
			concernId = EzcUtils.toUpperSafe(concernId);

			// Attributes are set only for a non-empty desk; they survive the forward, letting the
			// file server pick the desk when the request has no nodeid parameter.
			if(!"".equals(concernId)) {
				request.setAttribute("nodeid", concernId);
				request.setAttribute("bot", concernId);
			}

			ServletContext servletContext = this.getServletConfig().getServletContext();
			RequestDispatcher dispatcher = 
				servletContext.getRequestDispatcher(newLocation);
			
			//Forward request to downloader
			dispatcher.forward(request, response);
			
			
		} 
		catch (Throwable t) {
			// Any failure, including a failed forward, is logged against the desk resolved so far
			// and rethrown as a ServletException carrying only the message.
			Log.logExceptionFor(t, concernId);
			throw new ServletException(t.getMessage());
		}
			
		
	}
	
	/**
	 * Same routing as doGet, except that a missing desk segment raises an IOException and every
	 * failure becomes a 404 with the exception message, without logging or rethrowing.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		
		String concernId = "";
		String targetNodeId="";
		try {
		
		//Retrieve desk
			String servletPath = request.getServletPath();
			String pathInfo = request.getPathInfo().substring(1);
			//Extract desk name
			int firstSlashPosition = pathInfo.indexOf("/");
			if (firstSlashPosition<0) {  //Bad dispatcher call at root level
				throw new IOException("Wrong desk "+request.getRequestURI());
			}
			concernId = pathInfo.substring(0, firstSlashPosition);
			if (concernId==null) concernId="";
			if ("".equals(concernId)) concernId = "DEFAULT";
			
			//Forward to download servlet
			String newLocation = "/YobiFSProxy/EzcResourceDownload?id="+pathInfo.substring(firstSlashPosition+1);
			// Example: path info /DEFAULT/EzcDirectWorkflowServlet/run puts that name into the id,
			// so the POST gets a 404 and is not forwarded.
			if (newLocation!=null && newLocation.indexOf("EzcDirectWorkflowServlet")>=0) { //Don't intercept workflow calls
				response.sendError(HttpServletResponse.SC_NOT_FOUND,"Wrong desk "+request.getRequestURI());
				return;
			}
			
			String nodeIdFromParam = getNodeId(request);
			
			if("".equals(nodeIdFromParam)){
				String concernIdd = pathInfo.substring(0, firstSlashPosition);
				if(concernIdd == null) {
					concernIdd = "";
				} 
				concernId = concernIdd;

			} else {
				concernId = nodeIdFromParam;
			}
			
			if(!"".equals(concernId)) {
				request.setAttribute("nodeid", concernId);
				request.setAttribute("bot", concernId);
			}

			
			ServletContext servletContext = this.getServletConfig().getServletContext();
			RequestDispatcher dispatcher = 
				servletContext.getRequestDispatcher(newLocation);

			//Forward request to downloader
			dispatcher.forward(request, response);			
			
			
		} 
		catch (Throwable t) {
			response.sendError(HttpServletResponse.SC_NOT_FOUND,t.getMessage());
		}
	}


	/**
	 * Prefers the bot parameter, falls back to nodeid when bot is missing or empty, and never
	 * returns null: with only nodeid=HR it returns HR, with neither it returns an empty string.
	 */
	private String getNodeId(HttpServletRequest request) {
		String nodeIdFromParam = request.getParameter("bot");
		if(nodeIdFromParam == null || "".equals(nodeIdFromParam)) {
			nodeIdFromParam = request.getParameter("nodeid");
		}

		if(nodeIdFromParam == null) {
			nodeIdFromParam = "";
		}

		return nodeIdFromParam;
	}

}
