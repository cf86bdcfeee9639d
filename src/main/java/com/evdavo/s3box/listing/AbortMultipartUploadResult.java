package com.evdavo.s3box.listing;

/**
 * AbortMultipartUpload result: S3Handlers.abortMultipartUpload sets noSuchUpload when no upload
 * state is stored for the upload id, and S3BoxHTTPServlet.writeUploadAbort answers it with
 * NoSuchUpload; it starts false.
 */
public class AbortMultipartUploadResult {
	public boolean noSuchUpload = false;
}
