package com.evdavo.s3box.listing;

/**
 * InitiateMultipartUpload result: S3Handlers.initMultipartUpload fills it and
 * S3BoxHTTPServlet.writeUploadInit answers tooLarge, denied or failed (checked in that order) with
 * an S3 error, or else returns the upload id; flags start false and the upload id starts null.
 */
public class InitMultipartUploadResult {
	public boolean failed = false;
	public boolean tooLarge = false;
	public boolean denied = false;
	public String uploadId = null;
}
