package com.evdavo.s3box.listing;

/**
 * UploadPart result: S3Handlers.uploadMultipartPart fills it and S3BoxHTTPServlet.writeUploadPart
 * turns a flag set into an S3 error, or else sends the part's raw md5 as ETag; flags start false
 * and the raw md5 starts null.
 */
public class UploadMultipartPartResult {

	public boolean md5Mismatch = false;
	public boolean tooLarge = false;
	public boolean noSuchUpload = false;
	public boolean failed = false;
	public String rawMd5=null;

}
