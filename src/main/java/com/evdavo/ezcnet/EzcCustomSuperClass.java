/*
 * Supplies do-nothing defaults for every ImportHandler and Action2 method, so a custom import or
 * report class can extend it and override only the hooks it needs. A method that is not overridden
 * returns -730, 0, false, an empty string or null, or does nothing at all. The checkPermission,
 * importRecord and buildElement defaults also write a log line naming the call, so a missing
 * override shows up in the log.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.kvstorage.Action2;

import java.io.PrintWriter;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Element;

//*****************************************************
//Base class for custom import/report functions; the default
//implementations do nothing or return an error code

public class EzcCustomSuperClass implements ImportHandler, Action2 {

	@Override
	public int checkPermission(DocumentAccess context, String arg1, String arg2) {
		 // Logs against the access context's root path, because a DocumentAccess carries no
		 // concern id here; the caller gets -730 rather than a permission.
		 Log.logWithWriter(context.getRootPath(),"Invalid custom function for processCall:" + arg1 +" with parameters " + arg2, 0, null);
		 return -730;
		
	}
	

	@Override
	public String describeAccess(DocumentAccess context, String arg1, String arg2) {
		return "";
	}

	
	@Override
	public int importRecord(XmlResponse context, String arg1, Element arg2) {
		// The log names the command (arg1) that reached this default, then -730 is returned to the
		// caller.
		Log.logWithWriter(context.getConcernId(),"Invalid custom function for processCommand:" + arg1, 0, null);
		return -730;
	}


	@Override
	public int handleRequest(XmlResponse context, Element context2,
			String queryString, HttpServletRequest req, HttpServletResponse resp) {
		// Returns -730 with no log line, unlike the checkPermission and importRecord defaults.
		return -730;
	}

	
	@Override
	public void applyChanges (DocumentAccess context, Element arg1, Element arg2, Boolean arg3, Boolean arg4, String arg5) {
        
    }


	@Override
	public void writeReport(String jobId, PrintWriter out, String userId, UserCredentials credentials,
			String root, XmlResponse xmlResponse, Boolean t, FilterChain2 filterChain,
			String config, int max, String orderBy, String header,
			String footer, Boolean showDescendants, boolean emptyLines) {
		
	}


	
	@Override
	public void writeReportPage(
			String jobId,
			PrintWriter out,
			String userId,
			UserCredentials credentials,
			String root,
			XmlResponse xmlResponse,
			FilterChain2 filterChain,
			String config,
			int max,
			boolean emptyLines) {
		
	}
		
		
	

	@Override
	public int processItem(XmlResponse context, Concern itemConcern, String id, String replyTo) {
		return -730;
	}

	
	@Override
	public void processElement(XmlResponse context, Element element,
			UserCredentials userCredentials, String tagname) {
	}

	
	@Override
	public void init(XmlResponse context) {
		
	}
	
	@Override
	public int execute() {
		// The default job reports 0, not the -730 that the request and item handlers return.
		return 0;
	}

	
	@Override
	public void configure(XmlResponse context, Map confing) {
		
	}

	
	@Override
	public void shutdown() {
		
	}
	
	
	@Override
	public Boolean isAllowed(XmlResponse context, Concern concern, RoleVisibility explicitRole){
		// Access is refused unless a subclass overrides this check.
		return false;
	}
	
	@Override
	public Element buildElement(XmlResponse context, UserCredentials credentials, String printMode, boolean includeMetaData, boolean includeChildren) {
		// A caller must handle a null element when no subclass supplies one.
		Log.logWithWriter(context.getConcernId(), "EzcCustomSuperClass::getConfigElt should be implemented in a dedicated service class", 0, null);
		return null;
	}
}
