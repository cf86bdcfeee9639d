package com.evdavo.s3box.listing;

import org.jdom2.Element;

/**
 * PutObject result: S3Handlers.putObject fills it and S3BoxHTTPServlet.writePutResult turns the
 * first flag set into an S3 error; every field starts false or null.
 */
public class PutObjectResult {
	public boolean invalidArgument = false;
	public boolean tooLarge = false;
	public boolean md5Mismatch = false;
	public boolean failed = false;
	public boolean denied = false;
	public boolean created = false;
	public String rawMd5 = null;
	public Element element = null;
}
