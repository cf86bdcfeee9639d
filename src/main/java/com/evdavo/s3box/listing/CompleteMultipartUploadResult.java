package com.evdavo.s3box.listing;

import org.jdom2.Element;

/**
 * CompleteMultipartUpload result: S3Handlers.completeMultipartUpload fills it and
 * S3BoxHTTPServlet.writeUploadComplete turns the first flag set into an S3 error, or else sends
 * the upload id as ETag and, in y3 mode, the file element; every field starts false or null.
 */
public class CompleteMultipartUploadResult  {

	public boolean missingLength=false;
	public boolean noSuchUpload=false;
	public boolean failed=false;
	public String uploadId=null;
	public Element element=null;

}
