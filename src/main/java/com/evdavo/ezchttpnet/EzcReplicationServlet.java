/*
 * Reads replication parameters from a GET or POST request, authenticates the caller for the
 * resolved node id, and streams an XML replication result through the response writer. Both entry
 * points share one handler. It gives each parameter a default and builds an XmlResponse that holds
 * the dirty flag and the credentials. It then sets up a FilterChain2 from the filter prefix, or
 * from the full parameter map when no prefix matches. Paging settings go on the chain only when
 * pagemode is 1. The chain, writer and response then go to ConcernProcessor for either
 * hierarchical or regular replication.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.FilterChain2;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.auth.Authenticator;
import com.evdavo.ezcnet.cache.UrlUtils;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Replication servlet (entry point)
 */
public class EzcReplicationServlet extends HttpServlet implements Servlet {
	
	/**
	 * Replication request processing
	 */
	private void processRequest(HttpServletRequest request, HttpServletResponse response) {
		// Declared outside the try so the catch can log against whatever id was resolved before a
		// failure; it stays empty if reading nodeid itself fails.
		String concernId = "";
		try {

			concernId = request.getParameter("nodeid"); concernId = concernId == null ? "" : concernId;
	    	// The test-cluster suffix is appended before the empty check, so a missing nodeid with
	    	// a non-empty suffix yields the suffix alone rather than DEFAULT.
	    	concernId += UrlUtils.getTestClusterSuffix(request);
	    	concernId = "".equals(concernId) ? "DEFAULT" : concernId;
	    	// Uppercasing last makes node ids case-insensitive: "abc" and "ABC" resolve to the
	    	// same concern.
	    	concernId = EzcUtils.toUpperSafe(concernId);
			String ezc1 = request.getParameter("ezc1"); ezc1 = ezc1 == null ? "" : ezc1;
			String ezc2 = request.getParameter("ezc2"); ezc2 = ezc2 == null ? "" : ezc2;
			String ezc3 = request.getParameter("ezc3"); ezc3 = ezc3 == null ? "" : ezc3;
			String ezc4 = request.getParameter("ezc4"); ezc4 = ezc4 == null ? "" : ezc4;
			String ezc5 = request.getParameter("ezc5"); ezc5 = ezc5 == null ? "" : ezc5;
			// Flags here are true only for the exact string "1"; "true", "yes" or an absent
			// parameter all give false.
			Boolean immediateReplication = "1".equals(request.getParameter("immediate"));
			Boolean dirty = "1".equals(request.getParameter("isr3"));
			String filter = request.getParameter("filter"); filter = filter == null ? "" : filter;
			String maxRows = request.getParameter("maxrows"); maxRows = maxRows == null ? "" : maxRows;
			// An empty maxrows maps to -1. A non-numeric value throws NumberFormatException. The
			// outer catch only logs it, so the client gets no body.
			int nMaxRows = "".equals(maxRows) ? -1 : Integer.parseInt(maxRows);
			String local = request.getParameter("history"); local = local == null ? "" : local;
			// Without systemts, a past-dated default is used. In page mode it is replaced below by
			// a far-future default.
			String initialTimestamp = request.getParameter("systemts"); initialTimestamp = initialTimestamp == null ? "19800101000000000" : initialTimestamp;
			String synchronize = request.getParameter("sync"); synchronize = synchronize == null ? "0" : synchronize;
			String actionCids = request.getParameter("actioncids"); actionCids = actionCids == null ? "" : actionCids;
			String openCids = request.getParameter("opencids"); openCids = openCids == null ? "" : openCids;
			String compactActionCids = request.getParameter("actionsync"); compactActionCids = compactActionCids == null ? "" : compactActionCids;
			String compactActionSequence = request.getParameter("actionversion"); compactActionSequence = compactActionSequence == null ? "" : compactActionSequence;
			String pageMode = request.getParameter("pagemode"); pageMode = pageMode == null ? "" : pageMode;	
			String level = request.getParameter("pageindex"); level = level == null ? "0" : level;
			String limit = request.getParameter("pagesize"); limit = limit == null ? "" : limit;
			Boolean atomReplica = "1".equals(request.getParameter("atomreplica"));
			// Always equal to atomReplica, and it is only passed on the hierarchical path, which
			// runs only when atomReplica is true.
			Boolean dependees = Boolean.valueOf(atomReplica.booleanValue()); 
			Boolean clientInitializer = "1".equals(request.getParameter("children"));
			boolean bIsChildrenSummarized = "1".equals(request.getParameter("summarized"));
			// The whole map is used only by configureFromMap, when the filter has none of the
			// recognised prefixes.
			Map<String, String[]> parameters = request.getParameterMap();

			//get current credentials for the user
			UserCredentials workspace = Authenticator.authenticateWithElement(request, concernId, ezc1, ezc2, ezc3, null, ezc4, ezc5).credentials;
						
			//set response's type to xml
			response.setContentType("text/xml;charset=UTF-8");
			// no-cache together with Expires 0 keeps clients and proxies from reusing an earlier
			// replication result.
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
			response.setDateHeader("Expires", 0);
					
			//Initiate a concern instance
			XmlResponse concern = new XmlResponse(concernId);
			// The dirty flag and credentials are set on the concern before the filter chain is
			// built around it, since the chain receives this same instance.
			concern.setDirty(dirty);
			concern.setWorkspace(workspace);
			
			//Initiate servlet's response stream
			PrintWriter out = response.getWriter();
			
			//Initialize filter chain and plug filter tokens
			FilterChain2 filterChain = new FilterChain2(concern);
			// Prefixes are tested in order and the first match wins. Each substring offset equals
			// its prefix length, e.g. "cid:12,13" gives "12,13" and "permanentfilter:" is 16
			// characters. The permanent and resync branches differ only in the first boolean
			// passed, true versus false.
			if (filter.startsWith("cid:"))
			{
				//process request
				filterChain.setCids(filter.substring(4));
			}
			else if (filter.startsWith("config:"))
			{
				//process request
				filterChain.setMode(filter.substring(7));
			}
			else if (filter.startsWith("search:"))
			{
				//process request
				filterChain.applySearch(concern, concernId, filter.substring(7), workspace);
			}
			else if (filter.startsWith("permanentfilter:"))
			{
				//process request
				filterChain.applyFilterChain(concern, filter.substring(16), workspace, true, false);
			}
			else if (filter.startsWith("resyncfilter:"))
			{
				//process request
				filterChain.applyFilterChain(concern, filter.substring(13), workspace, false, false);
			}
			else filterChain.configureFromMap(concern, parameters);
			
			//Activate page filters to limit display
			if ("1".equals(pageMode))
			{
				//Open filter chain in page reading mode
				filterChain.setReady(true);
				// Round-tripping through parseInt normalises the value: "07" becomes "7", while
				// "abc" or "" becomes "0", so the parse on the next line cannot throw.
				try {level = Integer.toString(Integer.parseInt(level));} catch (Exception e) {level = "0";}
				filterChain.setLevel(Integer.parseInt(level));
				// Same normalisation for the page size; an absent pagesize defaults to "" and so
				// ends up as 0.
				try {limit = Integer.toString(Integer.parseInt(limit));} catch (Exception e) {limit = "0";}
				filterChain.setLimit(Integer.parseInt(limit));
				
				//Default to a far future timestamp when reading pages
				initialTimestamp = request.getParameter("systemts"); initialTimestamp = initialTimestamp == null ? "20500101000000000" : initialTimestamp;
			}

			//Perform atom replication
			if (atomReplica) ConcernProcessor.writeHierarchicalReplication(concernId, out, initialTimestamp, workspace, synchronize, concern, filterChain, openCids, nMaxRows, dependees.booleanValue());
			else
			{  //Perform regular replication
			 // The regular path also receives the history, action-cid and compact-sequence values
			 // that the hierarchical path ignores.
			 ConcernProcessor.writeReplication(concernId, out, initialTimestamp, workspace, synchronize,concern, immediateReplication.booleanValue(), filterChain, local, nMaxRows, compactActionSequence, actionCids, compactActionCids, clientInitializer, bIsChildrenSummarized);
			}
			// Flush and close run only on success; after an exception the container finishes the
			// response with whatever was already written.
			out.flush();
			out.close();
		} catch (Throwable e) {
			// Catching Throwable means no error reaches the container; the failure is only logged
			// under the node id resolved so far.
			Log.logExceptionFor(e, concernId);
		}
	}
	
	//Entry point doGet
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
	{
		// GET and POST are handled identically, so parameters may arrive in the query string or a
		// form body.
		processRequest(request, response);
	}
	
	//Entry point doPost
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
	{
		processRequest(request, response);
	}

}
