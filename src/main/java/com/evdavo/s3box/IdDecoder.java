package com.evdavo.s3box;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.auth.Authentication;
import com.evdavo.ezcnet.auth.Authenticator;
import com.evdavo.s3box.listing.StringPair;
import com.evdavo.storage.drive.DriveManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Request descriptor of the S3 box: splits the request into bucket (drive) and key, checks its
 * "Authorization: AWS|YWS key:signature" header against the AWS string to sign, and holds the drive
 * XmlResponse with the user workspace. The handlers set operation, which the perf log uses.
 */
public class IdDecoder {

	/** Query parameters that belong to the signed resource (AWS signature version 2). */
	private static final List<String> SUB_RESOURCES = Arrays.asList("acl", "lifecycle", "location", "logging",
			"notification", "partNumber", "policy", "requestPayment", "torrent", "uploadId", "uploads", "versionId",
			"versioning", "versions", "website", "response-cache-control", "response-content-disposition",
			"response-content-encoding", "response-content-language", "response-content-type", "response-expires");

	public boolean valid = false;
	public boolean authorized = false;
	public String operation = "";

	private HttpServletRequest request = null;
	private String bucket = null;
	private String key = null;
	private String uploadId = null;
	private XmlResponse xmlResponse = null;

	/**
	 * Path style is /bucket/key; virtual-host style is bucket.host/key for a host of hosts. The key
	 * keeps the bucket as its first path element, because the drive's top folder bears the drive name.
	 */
	public IdDecoder(HttpServletRequest request, HttpServletResponse response, String[] hosts) {
		this.request = request;
		String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		if (path.startsWith("/"))
			path = path.substring(1);
		String host = request.getHeader("Host");
		String hostBucket = null;
		for (String h : hosts) {
			if (host != null && host.toLowerCase(Locale.ROOT).endsWith("." + h.toLowerCase(Locale.ROOT)))
				hostBucket = host.substring(0, host.length() - h.length() - 1);
		}
		String objectKey = path;
		if (hostBucket != null) {
			bucket = hostBucket;
		} else {
			int slash = path.indexOf('/');
			bucket = slash < 0 ? path : path.substring(0, slash);
			objectKey = slash < 0 ? "" : path.substring(slash + 1);
		}
		// The resource as S3 clients sign it, as the request carries it (percent-encoded): the whole
		// path for the service call (servlet path included), else "/bucket/" or "/bucket/key".
		String sent = request.getRequestURI().substring(request.getContextPath().length() + request.getServletPath().length());
		String resource = "".equals(bucket) ? request.getRequestURI() : "/" + bucket + "/" + sent.substring(Math.min(sent.length(), hostBucket != null ? 1 : bucket.length() + 2));
		// Drive ids are upper case (as the drive subject of the Y3 API), so the bucket is too.
		bucket = "".equals(bucket) ? null : bucket.toUpperCase(Locale.ROOT);
		if (bucket != null && !"".equals(objectKey))
			key = bucket + "/" + objectKey;

		Authentication auth = Authenticator.authenticateSession(request, response, stringToSign(request, resource), bucket);
		valid = auth.isAuthenticated();
		if (valid) {
			xmlResponse = new XmlResponse(bucket == null ? "SMARTFOLDERS" : bucket);
			xmlResponse.setWorkspace(auth.credentials);
			xmlResponse.setSessionKey(request.getRemoteAddr());
			xmlResponse.setUserId(request.getRemoteHost());
			authorized = xmlResponse.getSafeManager().unlockWithSafeSecret() == 0;
			// A named bucket is one of the user's owned or mounted drives (listServices), unless the request creates it
			// or the drive does not exist (no payer): that one gets the handlers' own answers
			boolean listed = bucket == null || auth.credentials.isAdmin() || (key == null && "PUT".equals(request.getMethod()))
					|| DriveManager.getDrivePayer(bucket) == null;
			for (StringPair drive : listed ? new StringPair[0] : S3Handlers.listServices(this))
				listed |= bucket.equalsIgnoreCase(drive.key);
			authorized &= listed;
		}
	}

	private IdDecoder() {
	}

	/**
	 * Descriptor for an upload id taken from the "cleanuploads" queue (AsyncUploadCleaner): the id
	 * ConcernProcessor.generateId built at InitiateMultipartUpload becomes the uploadId parameter,
	 * under the administrator workspace.
	 */
	public static IdDecoder decode(String uploadId) {
		IdDecoder decoder = new IdDecoder();
		decoder.valid = true;
		decoder.authorized = true;
		decoder.uploadId = uploadId;
		decoder.xmlResponse = new XmlResponse("DEFAULT");
		decoder.xmlResponse.setWorkspace(UserCredentials.createAdmin());
		return decoder;
	}

	/**
	 * Verb, Content-MD5, Content-Type, Date (empty when x-amz-date is sent), the sorted x-amz-*
	 * headers, then the resource with its sorted sub-resources.
	 */
	private static String stringToSign(HttpServletRequest request, String resource) {
		StringBuilder sb = new StringBuilder();
		sb.append(request.getMethod()).append('\n');
		sb.append(EzcUtils.nullToEmpty(request.getHeader("Content-MD5"))).append('\n');
		sb.append(EzcUtils.nullToEmpty(request.getHeader("Content-Type"))).append('\n');
		sb.append(request.getHeader("x-amz-date") != null ? "" : EzcUtils.nullToEmpty(request.getHeader("Date"))).append('\n');
		TreeMap<String, String> amzHeaders = new TreeMap<String, String>();
		for (Enumeration<String> names = request.getHeaderNames(); names != null && names.hasMoreElements();) {
			String name = names.nextElement().toLowerCase(Locale.ROOT);
			if (name.startsWith("x-amz-"))
				amzHeaders.put(name, String.join(",", Collections.list(request.getHeaders(name))).trim());
		}
		for (Map.Entry<String, String> h : amzHeaders.entrySet())
			sb.append(h.getKey()).append(':').append(h.getValue()).append('\n');
		sb.append(resource);
		TreeMap<String, String> subResources = new TreeMap<String, String>();
		for (String name : SUB_RESOURCES) {
			if (request.getParameter(name) != null)
				subResources.put(name, request.getParameter(name));
		}
		char separator = '?';
		for (Map.Entry<String, String> p : subResources.entrySet()) {
			sb.append(separator).append(p.getKey());
			if (!"".equals(p.getValue()))
				sb.append('=').append(p.getValue());
			separator = '&';
		}
		return sb.toString();
	}

	public String getBucketName() {
		return bucket;
	}

	public String getKey() {
		return key;
	}

	public String getParameter(String name) {
		if (request == null)
			return "uploadId".equals(name) ? uploadId : null;
		return request.getParameter(name);
	}

	public String getHeader(String name) {
		return request == null ? null : request.getHeader(name);
	}

	public XmlResponse getResponse() {
		return xmlResponse;
	}
}
