/*
 * Implements S3-style service, bucket, object and multipart-upload operations as static handlers
 * over the drive and concern storage. Each public handler sets decoder.operation, reads parameters
 * and headers from the IdDecoder, resolves bucket and key through IndexCursor path lookups, checks
 * roles with RoleVisibility, and fills a result object whose flags report the outcome. Behaviour
 * splits on a per-drive flat bucket mode: in non-flat mode key segments map to nested folders,
 * which putObject and initMultipartUpload create on demand, while in flat mode everything after
 * the first slash becomes one entry name through Concern.toPath. Multipart uploads share state
 * through a SYSTEM-container entry keyed by multipartStateKey: initMultipartUpload writes it,
 * uploadMultipartPart reads it, and completeMultipartUpload or abortMultipartUpload read it and
 * delete it, so init must run first.
 */
package com.evdavo.s3box;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.CodeCache;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.RoleVisibility;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.s3box.listing.AbortMultipartUploadResult;
import com.evdavo.s3box.listing.GetObjectResult;
import com.evdavo.s3box.listing.CompleteMultipartUploadResult;
import com.evdavo.s3box.listing.UploadMultipartPartResult;
import com.evdavo.s3box.listing.ObjectListing;
import com.evdavo.s3box.listing.InitMultipartUploadResult;
import com.evdavo.s3box.listing.PutObjectResult;
import com.evdavo.s3box.listing.PutBucketResult;
import com.evdavo.s3box.listing.StringPair;
import com.evdavo.storage.StorageFile;
import com.evdavo.storage.StorageTicket;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.concern.IndexCursor;
import com.evdavo.storage.concern.MountsCursor;
import com.evdavo.storage.counter.CounterStore;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.queue.QueueBase;
import com.evdavo.storage.session.SessionTokens;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.servlet.ServletInputStream;

import org.jdom2.Element;

/**
 * Implementations of the individual S3 bucket/object operations against the box storage: services, buckets, objects and multipart uploads.
 */
public class S3Handlers {

    // ===== Bucket handlers =====

    private static boolean isFlatBucketMode(String driveKey) {
    	// A null drive key means non-flat mode, without consulting the code cache.
    	if (driveKey == null)
    		return false;
    	// Flat mode holds only when the drive's "flatbucketmode" code resolves to exactly "1"; any
    	// other value, including null, means nested folders.
    	return "1".equals(CodeCache.getCodeWithFallback(driveKey, "flatbucketmode", null, false));
    }

    private static boolean canWrite(XmlResponse response, Concern folder) {
    	// Inheritance must succeed (return 0) before roles are checked, and the && skips the role
    	// check when it fails; only the owner or writers roles pass.
    	return folder.inheritAll(response) == 0 && new RoleVisibility(response, folder).isAllowed("owner;writers");
    }

	/**
	 * <li>listServices (GetService) => list of drives owned or mounted by the user, with their creation date</li>
	 * @param decoder Request descriptor
	 * @return collection of (key=drive, value=creationDate)
	 */
    public static StringPair[] listServices(IdDecoder decoder) {
    	decoder.operation = "getservicelist";
    	ArrayList<String> driveList = new ArrayList<String>();
     	XmlResponse response = new XmlResponse("SMARTFOLDERS", true);
		new IndexCursor();
    	String userKey = EzcUtils.getUserKey(decoder.getResponse().getWorkspace());
    	// Owned drives are added first and keep their order; contains() drops repeats within the
    	// owned list.
    	String[] ownedDrives = DriveManager.getOwnedDrives(response, userKey);
    	if (ownedDrives != null) {
    		for (String elm: ownedDrives)
    			if (driveList.contains(elm) == false)
    				driveList.add(elm);
    	}
    	MountsCursor mountsCursor = new MountsCursor();
    	// Mounted drives are appended after the owned ones, so a drive that is both owned and
    	// mounted appears once, in its owned position.
    	List<String> mountedDrives = mountsCursor.listSubKeys(response, userKey);
    	for (String elm: mountedDrives)
    		if (driveList.contains(elm) == false)
    			driveList.add(elm);

    	StringPair[] searchResult = new StringPair[driveList.size()];
    	for (int elmList = 0; elmList < driveList.size(); elmList++) {
    		searchResult[elmList] = new StringPair();
    		searchResult[elmList].key = driveList.get(elmList);
        	searchResult[elmList].value = DriveManager.getCreationDate(driveList.get(elmList));
        	// An empty creation date is replaced by a fixed timestamp, so every entry carries a
        	// date.
        	if ("".equals(searchResult[elmList].value))
        		searchResult[elmList].value = "19810101000000";
    	}
    	return searchResult;
    }

	/**
	 * <li>putBucket (CreateBucket) => Create a drive (bucket).</li>
	 * Result flags by creation code:<br>
	 *  - -740 = invalidName<br>
	 *  - -100 = alreadyExists<br>
	 *  - 0    = location set to "/" + bucket name<br>
	 *  - other = failed
	 * @param decoder Request descriptor
	 */
    public static PutBucketResult putBucket(IdDecoder decoder) {
    	decoder.operation = "putbucket";
    	String bucketName = decoder.getBucketName();
    	int createRes = DriveManager.createDrive(decoder.getResponse().getWorkspace().getUserId(), bucketName);
    	PutBucketResult request = new PutBucketResult();
    	if (createRes == -740)
    		request.invalidName = true;
    	else if (createRes == -100)
    		request.alreadyExists = true;
       	else if (createRes == 0)
       		request.location = "/" + bucketName;
    	else
    		request.failed = true;
    	return request;
    }

    /**
     * <li>logout (Logout) => Close session token associated to the request</li>
     * @param decoder Request descriptor
     */
    public static void logout(IdDecoder decoder) {
    	decoder.operation = "logout";
    	try {
        	SessionTokens.removeSession(decoder.getResponse(), decoder.getResponse().getWorkspace().getSessionId());
    	}
    	catch (Throwable t) {
    		Log.logException(t);
    		// go on even if error
    	}
    }

	/**
	 * <li>getBucket (ListObjects) => lists bucket content (subfiles and subfolders)</li>
	 * @param decoder Request descriptor
	 */
    public static ObjectListing getBucket(IdDecoder decoder) {
    	decoder.operation = "getbucket";
		// Check query
		String delimiter =  decoder.getParameter("delimiter");
		String marker  =  decoder.getParameter("marker");
		String maxKeys =  decoder.getParameter("max-keys");
		String prefix =  decoder.getParameter("prefix");
		// max-keys ends up in the range 1..1000: missing or empty gives 1000, unparsable text
		// leaves the initial 1000, and 0, -3 or 5000 are reset to 1000, while "250" stays 250.
		if (maxKeys == null || "".equals(maxKeys))
			maxKeys = "1000"; // Default = 1000
		int maxItems = 1000;
		try {
			maxItems = Integer.parseInt(maxKeys);
		} catch (Exception ign) {
			// no checkstyle
		}
		if (maxItems > 1000 || maxItems <= 0)
			maxItems = 1000;
		boolean flatBucketMode = isFlatBucketMode(decoder.getBucketName());
	  	// In non-flat mode the folder tree supplies the hierarchy, so the client's delimiter is
	  	// replaced by "/"; only flat mode honours the requested delimiter, which may be null or
	  	// empty.
	  	if (flatBucketMode == false)
	  		delimiter = "/";
		ObjectListing result = new ObjectListing();
		result.delimiter = delimiter;
		result.marker = marker;
		result.maxKeys = String.valueOf(maxItems);
		result.prefix = prefix;
		IndexCursor cursor = new IndexCursor();
		XmlResponse xr = decoder.getResponse();
		// In non-flat mode the listing root is the prefix folder, e.g. bucket "docs" with prefix
		// "a/b" lists "docs/a/b"; flat mode always lists the bucket root and filters each key by
		// prefix below.
		String bucketPath = decoder.getBucketName() + "/";
		if (prefix != null && !"".equals(prefix) && flatBucketMode == false)	// non-flat mode: look up bucket/prefix
			bucketPath += prefix;
	  	Concern bucket =  cursor.findByPath(xr, decoder.getBucketName(), bucketPath);
	  	// A missing path yields an empty listing rather than a failure, while an inheritance error
	  	// on the root sets failed.
	  	if (bucket == null) {
	  		return result; // empty result element
	  	}
	  	if (bucket.inheritAll(xr) != 0) {
	  		result.failed = true;
	  		return result; // empty result element
	  	}
	  	RoleVisibility rv = new RoleVisibility(xr, bucket);
	  	// A deleted, trashed or invisible root also yields an empty, unflagged listing.
	  	if (bucket.isDeleted() || "TRASHED".equals(bucket.state) == true || rv.isConcernVisible() == false) {
	  		return result;
	  	}
    	Concern searchShell = bucket;
	  	String searchRoot = searchShell.getId();
	  	if (searchRoot == null  || "".equals(searchRoot))
	  		return result;
		// Loads the children of the root into the cursor, which the loop then walks with
		// getInstance and next.
		cursor.refreshConcern(xr, searchRoot, null);
		int elementCount = 0;
		while (cursor.getInstance() == true) {
			Concern abstractConcern = cursor.next();
			if ("TRASHED".equals(abstractConcern.state) || abstractConcern.isDeleted())
				continue;  // hidden
			// Children whose inherited fields cannot be pushed (non-zero result) are skipped
			// silently.
			if (searchShell.pushInheritedFields(xr, abstractConcern) == 0) {
		  		RoleVisibility arv = new RoleVisibility(xr, abstractConcern);
				// Listed to the drive's owners, admins, and the readers and writers it is shared with
				if (arv.isConcernVisible() == false || arv.isAllowed("owner;readers;writers") == false)
					continue;
				// The listed key is read from the entry's extrabk2 field.
				String key = abstractConcern.getFieldFor("extrabk2", true);
				if (flatBucketMode == true)	// the title of a flat key holds its "/" as ":" (Concern.toPath)
					key = key.replace(':', '/');
				if (flatBucketMode == true) {
					if (prefix != null && prefix != "") {
						if (key.indexOf(prefix) != 0)
							continue;
					}
					if (marker != null && !"".equals(marker)) {
						// The marker comparison ignores case and excludes the marker itself:
						// marker "b.txt" skips "a.txt" and "b.txt" and keeps "c.txt".
						if (key.compareToIgnoreCase(marker) <= 0)	// keys after the marker
							continue;
					}
				}
				else {
					if (marker != null && !"".equals(marker)) {	// the listed key holds the prefix
						// Non-flat keys are relative to the prefix folder, so the prefix and a
						// slash are prepended before comparing with the marker, e.g. prefix "a"
						// and key "x" compare as "a/x".
						if ((prefix != null && !"".equals(prefix) ? EzcUtils.addTrailingSlash(prefix) + key : key).compareToIgnoreCase(marker) <= 0)
							continue;
					}
				}
				Element abstractResponse = null;
				if (flatBucketMode == true) {
					// Without a delimiter every key is a content entry; hasContentKey keeps
					// repeated keys from being listed twice.
					if (delimiter == null || "".equals(delimiter)) {
						if (result.hasContentKey(key))
							continue;
						abstractResponse = result.buildContent(xr, arv, key, abstractConcern);						
					}
					else {
						// Keys are rolled up at the first delimiter after the prefix: with prefix
						// "photos/" and delimiter "/", key "photos/2020/a.jpg" becomes partial
						// "2020/a.jpg", cut at index 4 to "2020/", giving common prefix
						// "photos/2020/"; "photos/b.jpg" has no delimiter in "b.jpg" and is listed
						// as content.
						String partialKey = key;
						if (prefix != null && !"".equals(prefix) && key.indexOf(prefix) == 0)
							partialKey = key.substring(prefix.length());
						int delIndex = partialKey.indexOf(delimiter);
						if (delIndex >= 0) {
							partialKey = partialKey.substring(0, delIndex + delimiter.length());
							if (prefix != null && prefix != "")
								partialKey = prefix + partialKey;
							if (result.hasPrefix(partialKey))
								continue;
							abstractResponse = result.newCommonPrefix(partialKey);
						}
						else {
							if (result.hasContentKey(key))
								continue;
							abstractResponse = result.buildContent(xr, arv, key, abstractConcern);	
						}
					}
				}
				else {
					// In non-flat mode the template decides: file entries become contents under
					// prefix/key, folder entries become common prefixes ending in "/", and any
					// other template produces no element and is not counted.
					String template = abstractConcern.template;
					if ("#TEMPLATE#SMARTFILES".equals(template)) {
						if (result.hasContentKey(key))
							continue;
						String spaceKey = key;
						if (prefix != null && prefix != "")
							spaceKey = EzcUtils.addTrailingSlash(prefix) + key;
						abstractResponse = result.buildContent(xr, arv, spaceKey, abstractConcern);
					}
					else if ("#TEMPLATE#SMARTFOLDERS".equals(template)) {
						if (result.hasPrefix(key))
							continue;
						if (prefix != null && prefix != "")
							key = EzcUtils.addTrailingSlash(prefix) + key;
						abstractResponse = result.newCommonPrefix(key + "/");
					}
				}
				// The limit is checked before adding, so the listing holds at most maxItems
				// entries and truncated is set only when a further entry exists; with maxItems 2,
				// finding a third entry returns the two already added with truncated set.
				if (abstractResponse != null && elementCount >= maxItems) {
					result.truncated = true;
					return result;
				}
				if (abstractResponse != null ) {
					result.addElement(abstractResponse);
					elementCount++;
				}
			}
		}
		return result;
    }

    // ===== Object handlers =====

	/**
	 * <li>getObject (GetObject) => look up the file node of an object by bucket and key</li>
	 * @param decoder Request descriptor
	 * @return result holding the file element, or the deleted flag
	 */
	public static GetObjectResult getObject(IdDecoder decoder) {
    	decoder.operation = "getobject";
    	decoder.getHeader("x-amz-if-modified-since");
		decoder.getHeader("x-amz-if-unmodified-since");
		decoder.getParameter("versionId");
		GetObjectResult result = new GetObjectResult(); 	// File node, not the folder
		// The response-* query overrides are copied into the result unchanged for the caller to
		// apply.
		result.contentType = decoder.getParameter("response-content-type");
		result.contentLanguage = decoder.getParameter("response-content-language");
		result.expires = decoder.getParameter("response-expires");
		result.cacheControl = decoder.getParameter("response-cache-control");
		result.contentDisposition = decoder.getParameter("response-content-disposition");
		result.contentEncoding = decoder.getParameter("response-content-encoding");
	  	XmlResponse response = decoder.getResponse();
	  	IndexCursor bucketCursor = new IndexCursor();
	  	Concern bucket = null;
	  	boolean flatBucketMode = isFlatBucketMode(decoder.getBucketName());
	  	// Non-flat keys are resolved as a path directly; in flat mode the segment before the first
	  	// slash names the folder, and the rest, mapped by Concern.toPath, names the entry looked
	  	// up inside it.
	  	if (flatBucketMode == false)
	  		bucket = bucketCursor.findByPath(response, decoder.getBucketName(), decoder.getKey());
	  	else {
	  		String dirPath = decoder.getKey().substring(0, decoder.getKey().indexOf("/"));
	  		String fileName = Concern.toPath(decoder.getKey().substring(decoder.getKey().indexOf("/") + 1));
	  		Concern dirConcern = bucketCursor.findByPath(response, decoder.getBucketName(), dirPath);
	  		if (dirConcern != null) {
	  			bucket =  bucketCursor.findEntryByKey(response, dirConcern.getId(), fileName, null);
	  		}
	  	}
	  	if (bucket != null) {
		  	// A trashed or deleted file yields deleteMarker with no element.
		  	if ("TRASHED".equals(bucket.state) || bucket.isDeleted()) {
		  		// Consider file as deleted
		  		result.deleteMarker = true;
		  		return result;
		  	}
		  	// The shares of the parent folders count (the data tab is visible to owners, readers and writers)
		  	bucket.inheritAll(response);
		  	RoleVisibility rv = new RoleVisibility(response, bucket);
	  		// Main files are tried first and release files second; if neither is visible, or no
	  		// file was found, the result has neither element nor deleteMarker.
	  		Element filesElement = bucket.findElementByPath(response, "data.main.files");
		  	if (rv.matches(RoleVisibility.getVisibility(filesElement))) {
		  		result.element = filesElement.getChild("file");
		  		return result;
		  	}
		  	filesElement = bucket.findElementByPath(response, "data.release.files");
		  	if (rv.matches(RoleVisibility.getVisibility(filesElement))) {
		  		result.element = filesElement.getChild("file");
		  		return result;
		  	}
	  	}
	  	return result;
	}

	/**
	 *  <li>putObject => upload file; missing folders of the key are created first</li>
	 * @param decoder Request descriptor
	 * @param put request body
	 */
	public static PutObjectResult putObject(IdDecoder decoder, ServletInputStream put) {
    	decoder.operation = "putobject";
	    String contentMd5    = decoder.getHeader("Content-MD5");
	    String contentLength = decoder.getHeader("Content-Length");
	    String contentType = decoder.getHeader("Content-Type");
	    // A missing or unparsable Content-Length leaves -1, which passes the size check below and
	    // never triggers the zero-length folder creation.
	    long streamLength = -1;
		try {
			streamLength = Long.parseLong(contentLength);
		} catch (Exception e) {
			// no checkstyle
		}
		PutObjectResult result = new PutObjectResult();
		// Create missing folders
		IndexCursor folderCursor = new IndexCursor();
		XmlResponse response = decoder.getResponse();
		// The first key segment is looked up as the root folder; if it is not found the request is
		// rejected as invalidArgument.
		String[] pathElements = Constants.SLASH.split(decoder.getKey());
		String pathFragment = pathElements[0];
		Concern folder = folderCursor.findByPath(response, decoder.getBucketName(), pathFragment);
		if (folder == null) {	// no such bucket
			result.invalidArgument = true;
			return result;
		}
		boolean flatBucketMode = isFlatBucketMode(decoder.getBucketName());
		String fileName = null;
		if (flatBucketMode == false) {
			boolean folderNeeded = false;
			// Walks the intermediate segments, skipping the first and the last: for "b/x/y/f.txt"
			// it looks up "b/x" then "b/x/y". A missing folder is created under the current one,
			// folderNeeded is set, and keyIndex is decremented so the next pass looks up the same
			// path again without appending the segment twice.
			for (int keyIndex = 1; keyIndex < pathElements.length - 1; keyIndex++) {
				if (folderNeeded == false)
					pathFragment += "/" + pathElements[keyIndex];
				Concern nextFolder = folderCursor.findByPath(response, decoder.getBucketName(), pathFragment);
				if (nextFolder == null) {
					// Write permission on the current folder is checked before each folder is
					// created.
					if (!canWrite(response, folder)) {
						result.denied = true;
						return result;
					}
					if (ConcernStore.createSmartFolderOk(response, pathElements[keyIndex], folder.getId()) == false) {
						result.failed = true;
						return result;
					}
					// Reaching this with folderNeeded already set means the folder created on the
					// previous pass still could not be found.
					if (folderNeeded == true) {
						// Abort
						result.failed = true;
						return result;
					}
					else {
						// look the created folder up again on the next pass
						folderNeeded = true;
						keyIndex--;
					}
				}
				else {
					folder = nextFolder;
					folderNeeded = false;
				}	
			}
			fileName = pathElements[pathElements.length - 1];
			// A zero-length body with a key ending in "/" creates a folder named by the last
			// segment instead of storing a file.
			if (streamLength == 0 && decoder.getKey().endsWith("/")) {	// Create folder
				if (!canWrite(response, folder)) {
					result.denied = true;
					return result;
				}
				if (ConcernStore.createSmartFolderOk(response, fileName, folder.getId()))
					result.created = true;
				else
					result.failed = true;
				return result;
			}
		}
		else {
			// In flat mode no folders are created; the file goes directly into the root folder
			// found above, under the toPath form of the key after its first slash.
			fileName = Concern.toPath(decoder.getKey().substring(decoder.getKey().indexOf("/") + 1));
		}
		// A share the user only reads takes no file (owners, admins and writers write)
		if (folder.inheritAll(response) != 0 || !new RoleVisibility(response, folder).isAllowed("owner;writers")) {
			result.denied = true;
			return result;
		}
		// A freshly built, encoded ticket becomes the owner node of the stored file.
		String ownerNode = response.getSafeManager().createTicket().encode();
		try	{
			StorageFile storage = new StorageFile(response, fileName, fileName, ConcernProcessor.currentTimestamp(), ownerNode);
	  		// Only the declared length is checked against the maximum before reading the body.
	  		if (streamLength > storage.getMaxSize()) {
	  			result.tooLarge = true;
	  			return result;
	  		}
	  		if (contentType != null && !"".equals(contentType))
	  			storage.setContentType(contentType);
	  		// A non-zero upload status is turned into an exception, so the catch below reports
	  		// failed.
	  		if (storage.upload(put) != 0)
	  			throw new Exception("WRITE FAILED");
	  		// The Content-MD5 header is compared as a string with the stored raw MD5; on mismatch
	  		// the stored chunks are discarded and no file entry is created.
	  		if (contentMd5 != null && contentMd5.equals(storage.getRawMd5()) == false) {
	  			result.md5Mismatch = true;
	  			storage.discardChunks();
	  			return result;
	  		}
	  		result.rawMd5 = storage.getRawMd5();
	  		result.element = storage.toElement();
		}
		catch (Exception e) {
			result.failed = true;
			return result;
		}
		// Registers the stored file element as an entry under the target folder; on success the
		// ULUNITS counter of the response's concern grows by 1.
		Element abstractResponse = ConcernStore.getSmartFileConcern(response, decoder.getKey(), fileName, folder.getId(), result.element, flatBucketMode, false);
		if (abstractResponse != null) {
			result.created = true;
			CounterStore.getInstance().addDelta(response.getConcernId(), "ULUNITS", 1L);
		}
		else
			result.failed = true;
		return result;
	}

	/**
	 * Formats a timestamp as yyyy-MM-dd'T'HH:mm:ss'Z' in UTC, with the response's locale when available
	 * @param xr response, may be null
	 * @param modifiedTs timestamp to format
	 * @return formatted date
	 */
	public static String formatTimestamp(XmlResponse xr, String modifiedTs) {
		// Without a response the JVM default locale is used; the zone is UTC in both branches.
		if (xr != null)
			return EzcUtils.formatDate(modifiedTs, xr.getLocale(), Constants.UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'");
		return EzcUtils.formatDate(modifiedTs, Locale.getDefault(), Constants.UTC, "yyyy-MM-dd'T'HH:mm:ss'Z'");
	}

	// ===== Multipart upload handlers =====

	/**
	 * <li>initmultipartul (CreateMultipartUpload)</li><br>
	 * 1. Missing folders of the key are created first<br>
	 * 2. The returned uploadId is used when uploading parts and at completion.<br>
	 * 3. The upload ticket expires after 7 days and a cleanup is enqueued.<br>
	 * @param decoder Request descriptor
	 */
	public static InitMultipartUploadResult initMultipartUpload(IdDecoder decoder) {
    	decoder.operation = "initmultipartul";
		InitMultipartUploadResult result = new InitMultipartUploadResult();
		XmlResponse response = decoder.getResponse();
		IndexCursor folderCursor = new IndexCursor();
		String[] pathElements = Constants.SLASH.split(decoder.getKey());
		String pathFragment = pathElements[0];
		Concern folder = folderCursor.findByPath(response, decoder.getBucketName(), pathFragment);
		// Unlike putObject, a missing root folder is reported as failed rather than
		// invalidArgument.
		if (folder == null) {	// no such bucket
			result.failed = true;
			return result;
		}
		String fileName = null;
		boolean flatBucketMode = isFlatBucketMode(decoder.getBucketName());
		if (flatBucketMode == false) {
			boolean folderNeeded = false;
			// Same folder-creation walk as in putObject: a missing intermediate folder is created,
			// then looked up once more before giving up.
			for (int keyIndex = 1; keyIndex < pathElements.length - 1; keyIndex++) {
				if (folderNeeded == false)
					pathFragment += "/" + pathElements[keyIndex];
				Concern nextFolder = folderCursor.findByPath(response, decoder.getBucketName(), pathFragment);
				if (nextFolder == null) {
					if (!canWrite(response, folder)) {
						result.denied = true;
						return result;
					}
					if (ConcernStore.createSmartFolderOk(response, pathElements[keyIndex], folder.getId()) == false) {
						result.failed = true;
						return result;
					}
					if (folderNeeded == true) {
						// Abort
						result.failed = true;
						return result;
					}
					else {
						// look the created folder up again on the next pass
						folderNeeded = true;
						keyIndex--;
					}
				}
				else {
					folder = nextFolder;
					folderNeeded = false;
				}	
			}
			fileName = pathElements[pathElements.length - 1];	
		}
		else
			fileName = Concern.toPath(decoder.getKey().substring(decoder.getKey().indexOf("/") + 1));
		// Write permission is checked once more on the final folder, which matters in flat mode
		// and when no folder had to be created.
		if (!canWrite(response, folder)) {
			result.denied = true;
			return result;
		}
    	// The generated id serves both as the uploadId returned to the client and as the ticket
    	// identity.
    	String uploadId = ConcernProcessor.generateId();
    	StorageTicket ticket = response.getSafeManager().buildTicket(uploadId);
    	// 604800 seconds is 7 × 24 × 3600, a timestamp seven days ahead.
    	ticket.setStoragePath(EzcUtils.addSeconds(EzcUtils.currentTimestamp(), 604800));	// 7 days
    	// The ticket carries the file name and target folder id, which completeMultipartUpload
    	// reads back with getCompression and getSourceNode.
    	ticket.setCompression(fileName);
    	ticket.setSourceNode(folder.getId());
		String ticketData  = ticket.encode();
		if (ticketData == null || "".equals(ticketData)) {
			result.failed = true;
			return result;
		}
		// When the ticket's offset value is zero the result is flagged tooLarge and no state is
		// stored, so uploadId stays unset.
		if (ticket.getOffsetValue() == 0) {
			result.tooLarge = true;
		}
		else {
			StoreEntry entry = new StoreEntry();
			entry.setKey(multipartStateKey(uploadId));
			entry.setData(ticketData);
			try {
				// The encoded ticket is stored under the "MPU:" key, where the part, complete and
				// abort handlers look it up; a storage or enqueue exception is logged and reported
				// as failed.
				StorageLocator.getStorage().put(Container.SYSTEM, entry);
			    result.uploadId = uploadId;
			    // Enqueue timeout cleaner
			    QueueBase.enqueueTimestamp(response, "cleanuploads", uploadId);
			}
			catch (Exception e) {
				Log.logException(e);
				result.failed = true;
			}
		}
		return result;
	}

	/**
	 * <li>sendmultipartul (UploadPart)</li><br>
	 * 1. The existing uploadId is mandatory<br>
	 * 2. The part's md5 is compared to the Content-MD5 header when given<br><br>
	 * @param decoder Request descriptor
	 * @param put request body holding the part
	 * @return result with the part's raw md5
	 */
	public static UploadMultipartPartResult uploadMultipartPart(IdDecoder decoder, ServletInputStream put) {
    	decoder.operation = "sendmultipartul";
	    String uploadId = decoder.getParameter("uploadId");
	    String partNumberS = decoder.getParameter("partNumber");
	    String contentMd5    = decoder.getHeader("Content-MD5");
	    String contentLength = decoder.getHeader("Content-Length");
	    long streamLength = -1;
	    try {
			streamLength = Long.parseLong(contentLength);
		} catch (Exception e) {
			// no checkstyle
		}
	    // A missing or unparsable partNumber defaults to part 1.
	    int partNumber = 1;
	    try {
			partNumber = Integer.parseInt(partNumberS);
		} catch (Exception e) {
			// no checkstyle
		}
		UploadMultipartPartResult sdkResult = new UploadMultipartPartResult();
		XmlResponse response = decoder.getResponse();
		String compressionKey = null;
		StoreEntry entry = new StoreEntry();
		entry.setKey(multipartStateKey(uploadId));
		// Without a stored state entry for the uploadId the part is rejected as noSuchUpload
		// before any data is read.
		if (StorageLocator.getStorage().get(Container.SYSTEM, entry))
			compressionKey = entry.getData();
		if (compressionKey == null) {
			sdkResult.noSuchUpload = true;
			return sdkResult;
		}
	  	StorageFile storage;
		try {
			storage = new StorageFile(response, uploadId, compressionKey);
			if (streamLength > storage.getMaxSize()) {
				sdkResult.tooLarge = true;
				return sdkResult;
			}
			// A failed part write discards its chunks before the exception turns into failed.
			if (storage.upload(put, partNumber) != 0) {
				storage.discardChunks();
				throw new Exception("WRITE FAILED");
			}
	  		// On an MD5 mismatch the part's chunks are discarded and its md5 is not returned.
	  		if (contentMd5 != null && contentMd5.equals(storage.getRawMd5()) == false) {
	  			sdkResult.md5Mismatch = true;
	  			storage.discardChunks();
	  			return sdkResult;
	  		}
	  		sdkResult.rawMd5 = storage.getRawMd5();
		}
		catch (Exception e) {
			sdkResult.failed = true;
			return sdkResult;
		}
		return sdkResult;
	}

	/**
	 * <li>completemultipartul (CompleteMultipartUpload)</li><br>
	 * 1. The existing uploadId is mandatory<br>
	 * 2. Creates the file item with the size and md5 received from the client through headers<br>
	 * @param decoder Request descriptor
	 */
	public static CompleteMultipartUploadResult completeMultipartUpload(IdDecoder decoder) {
    	decoder.operation = "completemultipartul";
		CompleteMultipartUploadResult sdkResponse = new CompleteMultipartUploadResult();
	    // Only whether y3mode is present matters: when it is, the created file element is returned
	    // in the response.
	    String y3Mode = decoder.getParameter("y3mode");
	    String uploadId = decoder.getParameter("uploadId");
		String compressionKey = null;
		StoreEntry entry = new StoreEntry();
		entry.setKey(multipartStateKey(uploadId));
		if (StorageLocator.getStorage().get(Container.SYSTEM, entry))
			compressionKey = entry.getData();
		if (compressionKey == null) {
		   	sdkResponse.noSuchUpload = true;
		   	return sdkResponse;
		}
	   	sdkResponse.uploadId = uploadId;
	    // The total size must arrive in the y3-upload-length header; a missing, empty or
	    // unparsable value, or a literal -1, is reported as missingLength.
	    String uploadLength =  decoder.getHeader("y3-upload-length");
	    long streamLength = -1;
	    try {
	    	if (uploadLength != null && "".equals(uploadLength) == false)
	    		streamLength = Long.parseLong(uploadLength);
		} catch (Exception e) {
			streamLength = -1;
			// no checkstyle
		}
	    if (streamLength == -1) {
	    	sdkResponse.missingLength = true;
	    	return sdkResponse;
	    }
	    String contentMd5    = decoder.getHeader("Content-MD5");
	    Element abstractResponse = null;
		XmlResponse response = decoder.getResponse();
		try	{
			StorageFile storage = new StorageFile(response, uploadId, compressionKey);
			storage.setModifiedTs(EzcUtils.currentTimestamp());
			storage.setSize(streamLength);
			// An empty or missing Content-MD5 leaves both MD5 values as the StorageFile provides
			// them.
			if (contentMd5 != null && "".equals(contentMd5) == false) {
	  			storage.setFileMd5(contentMd5);
	  			storage.setRawMd5(contentMd5);		// Use same contentMd5 for the raw md5
	  		}
			abstractResponse = storage.toElement();
		}
		catch (Exception e) {
			Log.logException(e);
		}
		// A StorageFile or toElement failure is logged in the catch above and reported here as
		// failed.
		if (abstractResponse == null) {
			sdkResponse.failed = true;
			return sdkResponse;
		}
		// Parsing the stored ticket data recovers the file name and target folder id recorded at
		// init.
		StorageTicket ticket = new StorageTicket(response);
		ticket.parse(compressionKey);
		abstractResponse = ConcernStore.getSmartFileConcern(response, decoder.getKey(), ticket.getCompression(), ticket.getSourceNode(), abstractResponse, isFlatBucketMode(decoder.getBucketName()), false);
		if (abstractResponse != null) {
			CounterStore.getInstance().addDelta(response.getConcernId(), "ULUNITS", 1L);
			// The state entry is deleted only after the file entry exists, so a failed completion
			// leaves it in place for another attempt.
			StorageLocator.getStorage().delete(Container.SYSTEM, multipartStateKey(uploadId));
			if (y3Mode != null)
				sdkResponse.element = abstractResponse;
		}
		else
			sdkResponse.failed = true;
		return sdkResponse;
	}

	/**
	 * <li>abortmultipartul (AbortMultipartUpload)</li><br>
	 * 1. The existing uploadId is mandatory to clean up local file chunks
	 * @param decoder Request descriptor
	 */
	public static AbortMultipartUploadResult abortMultipartUpload(IdDecoder decoder) {
    	decoder.operation = "abortmultipartul";
		AbortMultipartUploadResult sdkResponse = new AbortMultipartUploadResult();
	    String uploadId = decoder.getParameter("uploadId");
		String compressionKey = null;
		StoreEntry entry = new StoreEntry();
		entry.setKey(multipartStateKey(uploadId));
		if (StorageLocator.getStorage().get(Container.SYSTEM, entry))
			compressionKey = entry.getData();
		if (compressionKey == null) {
		   	sdkResponse.noSuchUpload = true;
		   	return sdkResponse;
		}
		StorageFile storage;
		try {
			// Exceptions while resetting chunks are only logged; the state entry is deleted below
			// regardless, and the response carries no failure flag.
			storage = new StorageFile(decoder.getResponse(), uploadId, compressionKey);
			storage.resetChunks();
		}
		catch (Exception e) {
			Log.logException(e);
		}
	   	StorageLocator.getStorage().delete(Container.SYSTEM, multipartStateKey(uploadId));
		return sdkResponse;
	}

	/**
	 * The "MPU:" prefix keeps multipart state keys apart from other SYSTEM entries; a null
	 * uploadId yields "MPU:null".
	 */
	private static String multipartStateKey(String uploadId) {
		return "MPU:" + uploadId;
	}
}
