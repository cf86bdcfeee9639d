package com.evdavo.s3box.listing;

/**
 * PutBucket (CreateBucket) result: S3Handlers.putBucket fills it and
 * S3BoxHTTPServlet.writeBucketCreated turns the first flag set into an S3 error, or else sends the
 * location; flags start false and the location starts null.
 */
public class PutBucketResult {
	public boolean failed = false;
	public boolean invalidName = false;
	public boolean alreadyExists = false;
	public String location = null;

}
