/*
 * Serves an S3-style HTTP interface: each HTTP verb handler passes its name to handleMethod, which
 * builds an IdDecoder from the request and the shared host list and hands it to routeRequest.
 * routeRequest picks an operation from the verb, whether a bucket and key were decoded, and which
 * query parameters are present, then calls S3Handlers. A matching write method turns the flags on
 * the returned result into an error status, headers, or an XML body. XML bodies are assembled by
 * buildXmlDocument and sent by sendXml. The static hosts array is filled by the constructor and
 * read by every request.
 */
package com.evdavo.s3box;

import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.s3box.listing.AbortMultipartUploadResult;
import com.evdavo.s3box.listing.ObjectListing;
import com.evdavo.s3box.listing.GetObjectResult;
import com.evdavo.s3box.listing.StringPair;
import com.evdavo.s3box.listing.InitMultipartUploadResult;
import com.evdavo.s3box.listing.PutBucketResult;
import com.evdavo.s3box.listing.PutObjectResult;
import com.evdavo.s3box.listing.UploadMultipartPartResult;
import com.evdavo.s3box.listing.CompleteMultipartUploadResult;
import com.evdavo.storage.StorageFile;
import com.evdavo.storage.TransferCallback;
import com.evdavo.storage.counter.CounterStore;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import lombok.Lombok;

import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class S3BoxHTTPServlet extends HttpServlet implements Servlet {

	/**
	 * Shared by all instances and rewritten by each constructor call; passed to every IdDecoder,
	 * and its first entry prefixes the Location of a completed multipart upload.
	 */
	private static String [] hosts = null;

	public S3BoxHTTPServlet() {
		String hostName = ConfigCode.getProperty("y3hostname");

		// A missing or empty property falls back to a single default host, so hosts always has at
		// least one entry for hosts[0].
		if (hostName == null || "".equals(hostName)) {
			Log.logWithWriter(
					"Y3HttpServlet",
					"Propertie y3hostname not found in configuration file, using default localhost value. System may not be fully operational",
					0, null);
			hostName = "localhost:8443";
		}

		// Several hosts may be configured in one property value, separated according to
		// Constants.SEMICOLON.
		hosts = Constants.SEMICOLON.split(hostName);
	}

	/**
	 * Request handler for GET requests.
	 * 
	 * @param request
	 *            HTTP request from the client.
	 * @param response
	 *            HTTP response the client.
	 * @exception ServletException
	 *                If processing the request fails.
	 */

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		handleMethod(request, response, "GET");
	}

	/**
	 * Request handler for POST requests.
	 * 
	 * @param request
	 *            HTTP request from the client.
	 * @param response
	 *            HTTP response the client.
	 * @exception ServletException
	 *                If processing the request fails.
	 */

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		handleMethod(request, response, "POST");
	}

	/**
	 * Request handler for DELETE requests.
	 * 
	 * @param request
	 *            HTTP request from the client.
	 * @param response
	 *            HTTP response the client.
	 * @exception ServletException
	 *                If processing the request fails.
	 */

	protected void doDelete(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		handleMethod(request, response, "DELETE");
	}

	/**
	 * Request handler for HEAD requests.
	 * 
	 * @param request
	 *            HTTP request from the client.
	 * @param response
	 *            HTTP response the client.
	 * @exception ServletException
	 *                If processing the request fails.
	 */

	protected void doHead(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		handleMethod(request, response, "HEAD");
	}

	/**
	 * Request handler for PUT requests.
	 * 
	 * @param request
	 *            HTTP request from the client.
	 * @param response
	 *            HTTP response the client.
	 * @exception ServletException
	 *                If processing the request fails.
	 */

	protected void doPut(HttpServletRequest request,
			HttpServletResponse response) throws ServletException {
		handleMethod(request, response, "PUT");
	}

	/*
	 * Processes all S3 HTTP/1.1 requests. This method is called by the
	 * individual method handlers, then dispatched to the proper stack.
	 */
	private void handleMethod(HttpServletRequest request,
			HttpServletResponse response, String method) throws ServletException {

		long time = 0;

		// The start time is taken only when performance logging is on; otherwise time stays 0 and
		// is not used.
		if (Log.isPerfEnabled()) {
			time = System.currentTimeMillis();
		}

		// Decoding happens before routing; the decoder also receives the response, which write
		// methods later reach through id.getResponse().
		IdDecoder id = new IdDecoder(request, response, hosts);
		
		// Any failure while routing or writing is wrapped in a ServletException, so the
		// performance log line below is skipped for failed requests.
		try {
			routeRequest(request, response, id, method);
		} catch (Exception e) {
			throw new ServletException("Proxy exception", e);
		}

		if (Log.isPerfEnabled()) {
			// Logs the decoder's operation name prefixed with "y3_", the bucket (empty string when
			// none was decoded) and the elapsed milliseconds.
			Log.logPerf("y3_" + id.operation, id.getBucketName() == null ? ""
					: id.getBucketName(), System.currentTimeMillis() - time);
		}
	}

	public void routeRequest(HttpServletRequest request,
			HttpServletResponse response, IdDecoder id, String method) throws Exception {
		// Validity is checked before authorization, so a request that is both invalid and
		// unauthorized gets InvalidSecurity rather than AccessDenied. Requests that match no
		// branch below, including every HEAD, leave the response untouched here.
		if (!id.valid) {
			this.sendInvalidSecurity(response);
		} else if (!id.authorized) {
			this.sendAccessDenied(response);
		} else if ("PUT".equals(method)) {
			// A bucket with no key means bucket creation.
			if (id.getBucketName() != null && id.getKey() == null) {
				writeBucketCreated(response, id,
						S3Handlers.putBucket(id));
			} else if (id.getBucketName() != null && id.getKey() != null) {
				// Both partNumber and uploadId must be present for a part upload; with either one
				// missing, the body is stored as a whole object.
				if (id.getParameter("partNumber") != null
						&& id.getParameter("uploadId") != null) {
					writeUploadPart(
							response,
							id,
							S3Handlers.uploadMultipartPart(id,
									request.getInputStream()));
				} else {
					writePutResult(response, id,
							S3Handlers.putObject(id, request.getInputStream()));
				}
			} else if (id.getParameter("logout") != null) {
				S3Handlers.logout(id);
				this.setSuccessHeaders(response);
			}
		} else if ("GET".equals(method)) {
			// With neither bucket nor key, this lists the caller's buckets; a key without a bucket
			// matches no branch.
			if (id.getBucketName() == null && id.getKey() == null) {
				writeBucketList(response, id, S3Handlers.listServices(id));
			} else if (id.getBucketName() != null && id.getKey() == null) {
				// The versioning parameter's presence alone selects the fixed versioning reply;
				// its value is not read.
				if (id.getParameter("versioning") == null) {
					writeObjectList(response, id, S3Handlers.getBucket(id));
				} else {
					writeVersioningConfig(response, id);
				}
			} else if (id.getBucketName() != null && id.getKey() != null) {
				writeGetObject(response, id, S3Handlers.getObject(id));
			}
		} else if ("POST".equals(method)) {
			if (id.getBucketName() != null && id.getKey() != null) {
				// uploads is tested first, so a request carrying both uploads and uploadId starts
				// a new upload rather than completing one.
				if (id.getParameter("uploads") != null) {
					writeUploadInit(response, id, S3Handlers.initMultipartUpload(id));
				} else if (id.getParameter("uploadId") != null) {
					writeUploadComplete(response, id,
							S3Handlers.completeMultipartUpload(id));
				}
			}
		} else if ("DELETE".equals(method)) {
			// DELETE only aborts multipart uploads; plain object or bucket deletes match no
			// branch.
			if (id.getBucketName() != null && id.getKey() != null
					&& id.getParameter("uploadId") != null) {
				writeUploadAbort(response, id, S3Handlers.abortMultipartUpload(id));
			}
		} else if ("HEAD".equals(method)) {
		}
	}

	private void writeBucketList(HttpServletResponse response, IdDecoder id,
			StringPair[] buckets) {

		Element root = new Element("ListAllMyBucketsResult");
		Element owner = new Element("Owner");
		// Owner ID and DisplayName are always sent empty.
		EzcUtils.addChildElement(owner, "ID", "");
		EzcUtils.addChildElement(owner, "DisplayName", "");
		Element list = new Element("Buckets");

		for (StringPair b : buckets) {
			Element node = new Element("Bucket");
			// Each pair's key is the bucket name and its value is the raw timestamp, formatted
			// using the decoder's XmlResponse.
			EzcUtils.addChildElement(node, "Name", b.key);
			EzcUtils.addChildElement(node, "CreationDate", S3Handlers.formatTimestamp(id.getResponse(), b.value));
			list.addContent(node);
		}

		root.addContent(owner);
		root.addContent(list);

		StringBuffer xml = buildXmlDocument(root,
				"http://s3.amazonaws.com/doc/2006-03-01");

		sendXml(response, xml);
	}

	private void writeObjectList(HttpServletResponse response, IdDecoder id,
			ObjectListing result) throws IOException {

		// A failed listing produces a plain 500 with no body.
		if (!result.failed) {

			Element root = new Element("ListBucketResult");

			EzcUtils.addChildElement(root, "Name", id.getBucketName());
			EzcUtils.addChildElement(root, "Prefix", result.prefix);
			EzcUtils.addChildElement(root, "Marker", result.marker);
			EzcUtils.addChildElement(root, "MaxKeys", result.maxKeys);
			EzcUtils.addChildElement(root, "Delimiter", result.delimiter);
			EzcUtils.addChildElement(root, "IsTruncated",
					result.truncated ? "true" : "false");

			// Contents and commonPrefixes arrive as ready-built elements and are appended
			// unchanged, all contents before all prefixes.
			for (Element node : (ArrayList<Element>) result.contents) {
				root.addContent(node);
			}

			for (Element node : (ArrayList<Element>) result.commonPrefixes) {
				root.addContent(node);
			}

			StringBuffer xml = buildXmlDocument(root,
					"http://s3.amazonaws.com/doc/2006-03-01");

			sendXml(response, xml);
		} else {
			// When result.failed is set, no listing is written and the client gets a plain 500.
			response.sendError(500);
		}
	}

	private void writeVersioningConfig(HttpServletResponse response,
			IdDecoder id) {
		Element root = new Element("VersioningConfiguration");
		// The status is always Enabled, whatever the bucket.
		EzcUtils.addChildElement(root, "Status", "Enabled");

		StringBuffer xml = buildXmlDocument(root,
				"http://s3.amazonaws.com/doc/2006-03-01");

		sendXml(response, xml);
	}

	private void writePutResult(HttpServletResponse response, IdDecoder id,
			PutObjectResult result) throws IOException {
		// Flags are tested in this order, and the first one set decides the reply. If none is set,
		// including created, nothing is written.
		if (result.invalidArgument) {
			response.sendError(400, "InvalidArgument");
		} else if (result.tooLarge) {
			response.sendError(400, "EntityTooLarge");
		} else if (result.md5Mismatch) {
			response.sendError(400, "BadDigest");
		} else if (result.failed) {
			response.sendError(500, "InternalError");
		} else if (result.denied) {
			sendAccessDenied(response);
		} else if (result.created) {
			// The ETag header is sent only when the handler supplied an MD5 value.
			if (result.rawMd5 != null) {
				response.setHeader("ETag", result.rawMd5);
			}
			setSuccessHeaders(response);
		}
	}

	private void writeGetObject(HttpServletResponse response, IdDecoder id,
			GetObjectResult result) throws IOException {

		// Delete marker, not-modified, precondition and missing element are checked in that order
		// before any body is streamed.
		if (result.deleteMarker) {
			// Deleted file
			response.setHeader("x-amz-delete-marker", "true");
			response.sendError(404);
		}
		else if (result.notModified) {
			// Not modified
			response.sendError(304);
		}
		else if (result.preconditionFailed) {
			// Precondition failed
			response.sendError(412);
		}
		else if (result.element == null) {
			// Not found...
			response.sendError(404);
		}
		else {
			Element e = result.element;
			XmlResponse xmlResponse = id.getResponse();
			TransferCallback callback = new TransferCallback(xmlResponse);
			// The stored file is addressed by the element's id attribute plus an encoded ticket
			// that the safe manager builds from the same element.
			String fileId = xmlResponse.getSafeManager().buildFileTicket(e).encode();
			StorageFile sf = new StorageFile(xmlResponse, e.getAttributeValue("id"), fileId);
			sf.setListener(callback);
			ServletOutputStream os = response.getOutputStream();

			// Set content-length header
			response.setHeader("Content-Length", e.getAttributeValue("size"));

			if (result.cacheControl != null)
				response.setHeader("Cache-Control", result.cacheControl);

			if (result.contentDisposition != null)
				response.setHeader("Content-Disposition",
						result.contentDisposition);

			if (result.contentEncoding != null)
				response.setHeader("Content-Encoding", result.contentEncoding);

			if (result.contentLanguage != null)
				response.setHeader("Content-Language", result.contentLanguage);

			// A content type from the result overrides the element's contenttype attribute, and an
			// empty attribute is ignored.
			if (result.contentType != null)
				response.setHeader("Content-Type", result.contentType);
			else if (e.getAttributeValue("contenttype") != null && !"".equals(e.getAttributeValue("contenttype")))
				response.setHeader("Content-Type", e.getAttributeValue("contenttype"));

			if (result.expires != null)
				response.setHeader("Expires", result.expires);

			// A status of 0 counts as success. Only then is the DLUNITS counter of the caller's
			// concern raised by 1; any other value is reported as 500.
			int status = sf.download(os);
			if (status != 0) {
				response.sendError(500);
			} else {
				setSuccessHeaders(response);
				CounterStore.getInstance().addDelta(
						xmlResponse.getConcernId(), "DLUNITS", 1L);				
			}

		}

	}

	private void writeBucketCreated(HttpServletResponse response, IdDecoder id,
			PutBucketResult result) throws IOException {
		// The first flag set decides the error; Location is sent only when no flag is set and location
		// is non-null.
		if (result.failed) {
			response.sendError(500, "InternalError");
		} else if (result.invalidName) {
			response.sendError(400, "InvalidBucketName");
		} else if (result.alreadyExists) {
			response.sendError(409, "BucketAlreadyExists");
		} else if (result.location != null) {
			response.setHeader("Location", result.location);
			setSuccessHeaders(response);
		}
	}

	private void writeUploadInit(HttpServletResponse response, IdDecoder id,
			InitMultipartUploadResult result) throws IOException {
		// tooLarge is checked before denied and failed; the upload id is returned only when no flag is set.
		if (result.tooLarge) {
			response.sendError(400, "EntityTooLarge");
		} else if (result.denied) {
			sendAccessDenied(response);
		} else if (result.failed) {
			response.sendError(500, "InternalError");
		} else {
			Element root = new Element("InitiateMultipartUploadResult");
			EzcUtils.addChildElement(root, "Bucket", id.getBucketName());
			// The Key element holds the key without its leading bucket segment.
			EzcUtils.addChildElement(root, "Key", objectKey(id));
			EzcUtils.addChildElement(root, "UploadId", result.uploadId);

			StringBuffer xml = buildXmlDocument(root,
					"http://s3.amazonaws.com/doc/2006-03-01");

			sendXml(response, xml);
		}
	}

	private void writeUploadPart(HttpServletResponse response, IdDecoder id,
			UploadMultipartPartResult result) throws IOException {
		// The first flag set decides the error; the ETag header is taken from result.rawMd5.
		if (result.noSuchUpload) {
			response.sendError(404, "NoSuchUpload");
		} else if (result.tooLarge) {
			response.sendError(400, "EntityTooLarge");
		} else if (result.md5Mismatch) {
			response.sendError(400, "BadDigest");
		} else if (result.failed) {
			response.sendError(500, "InternalError");
		} else {
			if (result.rawMd5 != null) {
				response.setHeader("ETag", result.rawMd5);
			}

			setSuccessHeaders(response);
		}
	}

	private void writeUploadComplete(HttpServletResponse response, IdDecoder id,
			CompleteMultipartUploadResult result) throws IOException {
		// Flags are tested in this order; only when none is set is the XML result built.
		if (result.missingLength) {
			response.sendError(400, "MissingParameter");
		} else if (result.noSuchUpload) {
			response.sendError(404, "NoSuchUpload");
		} else if (result.failed) {
			response.sendError(500, "InternalError");
		} else {
			Element root = new Element("CompleteMultipartUploadResult");

			EzcUtils.addChildElement(root, "Location",
					hosts[0] + "/" + id.getBucketName() + "/"
							+ objectKey(id));
			EzcUtils.addChildElement(root, "Bucket", id.getBucketName());
			EzcUtils.addChildElement(root, "Key", objectKey(id));
			// The ETag element carries the upload id rather than a content hash.
			EzcUtils.addChildElement(root, "ETag", result.uploadId);

			StringBuffer xml = null;

			// When the handler supplies an extra element, it is appended and the root is written
			// without the default S3 namespace.
			if (result.element != null) {
				root.addContent(result.element);
				xml = buildXmlDocument(root, null);
			} else {
				xml = buildXmlDocument(root,
						"http://s3.amazonaws.com/doc/2006-03-01");
			}

			sendXml(response, xml);
		}
	}

	private void writeUploadAbort(HttpServletResponse response, IdDecoder id,
			AbortMultipartUploadResult result) throws IOException {
		// Only noSuchUpload is checked; every other abort result is reported as success.
		if (result.noSuchUpload) {
			response.sendError(404, "NoSuchUpload");
		} else {
			setSuccessHeaders(response);
		}
	}

	/** The S3 key: IdDecoder.getKey() without its first element, the bucket (drive top folder). */
	private static String objectKey(IdDecoder id) {
		// Requires the decoded key to begin with the bucket name plus one separator character.
		// Example: key "photos/trip/a.jpg" with bucket "photos" skips 6 + 1 = 7 characters and
		// gives "trip/a.jpg".
		return id.getKey().substring(id.getBucketName().length() + 1);
	}

	/**
	 * The root tag is written by hand so that the namespace, when one is given, appears as a
	 * default xmlns. The root's own attributes are never written.
	 */
	private StringBuffer buildXmlDocument(Element root, String namespace) {

		StringBuffer xml = new StringBuffer();

		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");

		if (namespace != null) {
			xml.append("<" + root.getName() + " xmlns=\"" + namespace
					+ "\">\n");
		} else {
			xml.append("<" + root.getName() + ">\n");
		}

		XMLOutputter out = new XMLOutputter();
		out.setFormat(Format.getPrettyFormat());

		// Each child is pretty-printed separately; children that carry no namespace therefore get
		// no declaration of their own and, once parsed, fall under the hand-written default xmlns.
		for (Element elt : root.getChildren()) {
			xml.append(out.outputString(elt) + "\n");
		}

		xml.append("</" + root.getName() + ">\n");

		return xml;
	}

	private void sendXml(HttpServletResponse response, StringBuffer xml) {
		try {

			// Success headers, including status 200, are set before the body, because writing the
			// body commits the response.
			this.setSuccessHeaders(response);
			response.setContentType("application/xml; charset=UTF-8");
			// The length is the UTF-8 byte count, not the character count; for example, "é" is one
			// character but two bytes.
			response.setContentLength(xml.toString().getBytes("UTF-8").length);

			Writer outputWriter = response.getWriter();

			outputWriter.write(xml.toString());
			outputWriter.flush();

		} catch (Throwable t) {
			// Checked exceptions such as IOException are rethrown undeclared; handleMethod's catch
			// wraps them in a ServletException.
			throw Lombok.sneakyThrow(t);
		}
	}

	private void setSuccessHeaders(HttpServletResponse response) {
		// The same four headers are also set by sendInvalidSecurity and sendAccessDenied, so all
		// three must be changed together.
		response.setDateHeader("Date", new Date().getTime());
		response.setHeader("Server", "AmazonS3");
		response.setHeader("x-amz-id-2", "DUMMY");
		response.setHeader("x-amz-request-id", "DUMMY");

		// Setting status 200 here means a later sendError call on the same response replaces it
		// only if the response is not yet committed.
		response.setStatus(200);
	}

	private void sendInvalidSecurity(HttpServletResponse response) throws IOException {
		response.setDateHeader("Date", new Date().getTime());
		response.setHeader("Server", "AmazonS3");
		response.setHeader("x-amz-id-2", "DUMMY");
		response.setHeader("x-amz-request-id", "DUMMY");

		// Error replies carry the S3 error code as the sendError message rather than as an XML
		// body.
		response.sendError(403, "InvalidSecurity");
	}

	private void sendAccessDenied(HttpServletResponse response) throws IOException {
		response.setDateHeader("Date", new Date().getTime());
		response.setHeader("Server", "AmazonS3");
		response.setHeader("x-amz-id-2", "DUMMY");
		response.setHeader("x-amz-request-id", "DUMMY");

		response.sendError(403, "AccessDenied");
	}
}
