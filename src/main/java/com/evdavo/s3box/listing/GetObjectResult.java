package com.evdavo.s3box.listing;

import org.jdom2.Element;

/**
 * GetObject result: the file element found by S3Handlers.getObject and the response-* header
 * overrides that S3BoxHTTPServlet.writeGetObject sends; every field starts false or null.
 */
public class GetObjectResult {
	public boolean deleteMarker = false;
	public boolean notModified = false;
	public boolean preconditionFailed = false;
	public Element element = null;
	public String cacheControl = null;
	public String contentDisposition = null;
	public String contentEncoding = null;
	public String contentLanguage = null;
	public String contentType = null;
	public String expires = null;
}
