/*
 * Splits a request's path info into version, resource, subject and sub-path fields, and reads
 * query parameters for a REST-style API. The constructor captures the path info, the parameter map
 * and the Content-Accept header. parsePath must run before the public fields or the isRoot, hasUid
 * and hasPathWithoutUid checks mean anything. A failed parse leaves -730 in errCode, which
 * Y3ErrorMapper maps to 400 InvalidUri.
 */
package com.evdavo.y3;

import com.evdavo.ezcnet.Constants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class RequestPathParser { 
	/**
	 * Stays -999 until parsePath runs, and becomes 0 after a successful parse.
	 */
	private int errCode = -999;
	private String pathInfo = null;
	private String contentAccept = null;
	
	private Map parameterMap = null;
	
	public String resource = null;
	public String subject = null;
	public String subPath = null;
	public String uid = null;
	
	public String version = null;

	public RequestPathParser(HttpServletRequest req) {
		loadRequest(req);
	}
	
	private void loadRequest(HttpServletRequest req) {
		pathInfo = req.getPathInfo();
		parameterMap = req.getParameterMap();
		contentAccept = req.getHeader("Content-Accept");
	}
	
	public boolean parsePath() {
		if( pathInfo == null || pathInfo.length() == 0 || pathInfo.indexOf("/") != 0 ){
			errCode = -730;
			return false;
		}
		
		// Extract the RobustREST commands
		String path = pathInfo.substring(1); // Remove leading "/"
		// The -1 limit keeps trailing empty segments, so "/node/x/" gives three segments and an
		// empty subPath.
		String[] segments = Constants.SLASH.split(path, -1); // keep trailing empty segments

		// The path "/" ends here with an empty resource and no uid check.
		if (segments.length == 0 || "".equals(path)) {
			resource=""; //STAYS EMPTY
			return true;
		}
			
		// Known resources take the form resource/subject/rest: "/drive/abc/docs/a.txt" gives
		// resource "drive", subject "ABC" after uppercasing, and subPath "docs/a.txt". "version"
		// matches here, so it is never taken as an API version.
		if( "drive".equals(segments[0]) ||
			"node".equals(segments[0]) ||
			"leaf".equals(segments[0]) ||
			"account".equals(segments[0]) || 
			"pairing".equals(segments[0]) ||
			"link".equals(segments[0]) ||
			"admin".equals(segments[0]) ||
			"version".equals(segments[0]) ||
			"logos".equals(segments[0])) 
		{
			resource = segments[0];
			if (segments.length>1) {
				subject = segments[1];
			}
			subPath = "";
			for( int i = 2; i < segments.length; i++ ){
				if( !"".equals(subPath) ) subPath = subPath + "/";
				subPath = subPath + segments[i];
			}
			
		} else if (segments[0].indexOf("v") == 0){ //api version is specified
			// Any other first segment starting with "v" is a version, shifting the rest by one:
			// "/v1/leaf/x" gives version "v1", resource "leaf" and subject "X". A bare "/v1"
			// fails.
			version = segments[0];
			if (segments.length < 2) {
				errCode = -730;
				return false; 
			}
				
			resource = segments[1];
			int startSubPathIndex = 2;
			
			if( segments.length > 2 ){
				subject = segments[2];
				startSubPathIndex = 3;
			}
			subPath = "";
			for( int i = startSubPathIndex; i < segments.length; i++ ){
				if( !"".equals(subPath) ) 
					subPath = subPath + "/";
				subPath = subPath + segments[i];
				
			}
		}
		
		// A uid parameter and a non-empty subPath cannot both be present.
		uid = getParameter("uid");
		if( uid != null && !"".equals(uid) 
			&& subPath != null && !"".equals(subPath) ){
			errCode = -730;
			return false;
		}
		
		if (subject!=null) { // uppercase the subject
			subject = subject.toUpperCase();
		}
		
		errCode = 0;
		return true;
	}
	
	public String getParameter(String param){
		if( parameterMap == null)
			return null;
		// Only the first value of a repeated parameter is returned.
		String[] values = getParameterValues(param);
		if (values == null || values.length == 0)
			return null;
		else
			return values[0];
	}

	private String[] getParameterValues(String param) {
		if( parameterMap == null)
			return null;
		return (String[]) parameterMap.get(param);
	}

	
	public boolean isRoot() {
		if( (uid != null && !"".equals(uid)) || (subPath != null && !"".equals(subPath)) )
			return false;
		else
			return true;
	}
	
	public boolean hasPathWithoutUid(){
		// True even for an empty subPath, but false while subPath is still null.
		if( subPath != null && !hasUid() )
			return true;
		else
			return false;
	}

	public boolean hasUid(){
		if( uid != null && !"".equals(uid) )
			return true;
		else
			return false;
	}
	
	public int getErrCode(){
		return errCode;
	}	
}
