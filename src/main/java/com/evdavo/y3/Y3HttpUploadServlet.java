/*
 * Receives a multipart POST and stores each file part as leaf content through SmartFoldersClient.
 * Form fields such as user, token, secret, drive, path, action and size are collected in arrival
 * order, so they must precede the file part they apply to. Each file part is authenticated by key,
 * given a sanitized name joined to the path, and passed on with its content type and declared
 * size. Failures become Y3Exception codes, which sendErrorResponse turns into an HTTP status and
 * message through Y3ErrorMapper.
 */
package com.evdavo.y3;

import com.evdavo.ezcnet.FileNameUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.auth.Authentication;
import com.evdavo.ezcnet.auth.Authenticator;
import com.evdavo.y3.smartfolders.SmartFoldersClient;
import com.evdavo.y3.exceptions.Y3Exception;
import com.evdavo.y3.v1.model.LeafContentMetadata;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

public class Y3HttpUploadServlet extends HttpServlet implements Servlet {

	public Y3HttpUploadServlet() {
		super();
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		handleUpload(req, resp);
	}

	private void handleUpload(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		
		try {
			// The servlet must be multipart
			if (!ServletFileUpload.isMultipartContent(req)) {
				// This exception lands in the generic handler below and is answered as -999,
				// status 500.
				throw new ServletException("Internal Error: Y3HttpUploadServlet request is not multipart");
			}
		
			// Variables
			String secret = "";
			String token = "";
			String user = "";
			String action = "";
			String actionParam = "";
   		String drive = "";
   		String path = "";
			// -1 marks an unknown size, used when no size field was sent or it was empty.
			long size = -1;

			ServletFileUpload upload = new ServletFileUpload();
			FileItemIterator iter = upload.getItemIterator(req);
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				String name = item.getFieldName();
				// The part's stream must be consumed before the iterator advances, as the request
				// is read in one pass.
				InputStream stream = item.openStream();
				if (item.isFormField()) {
					String value = Streams.asString(stream);
					value = value == null ? "" : value;
					// Retrieve input parameters
					if ("action".equalsIgnoreCase(name)) {
							action = value;	
					} else if ("actionparam".equalsIgnoreCase(name)) {
							actionParam = value;	
					} else if ("drive".equalsIgnoreCase(name)) {
							drive = value;	
					} else if ("path".equalsIgnoreCase(name)) {
							path = value;	
					} else if ("secret".equalsIgnoreCase(name)) {
							secret = value;	
					} else if ("token".equalsIgnoreCase(name)) {
							token = value;
					} else if ("user".equalsIgnoreCase(name)) {
							user = value;
					} else if ("size".equalsIgnoreCase(name)) {
							if (value != null && (!"".equals(value))) {
								try {
									size = Long.parseLong(value);
								} catch (Exception e) {
									Log.logError("Y3HttpUploadServlet: unparsable file size -> " + value);
									// An unparsable size is rejected as -740, answered with 400
									// InvalidParameter.
									throw new Y3Exception(-740);
								}
							} else {
									size = -1;
							}
					}
				} else {
					// the file itself
					String fileName = item.getName();
					String contentType = item.getContentType();
					
					// sanitize the file name
					fileName = FileNameUtils.sanitize(fileName);
					
					//----------------------------------------------------------
					// AUTHENTICATION
					//----------------------------------------------------------
					Authentication authresult = Authenticator.authenticateKey(req, user, token, secret);
					// Authentication uses the user, token and secret fields read so far. A failure
					// answers with the returned error code and stops, leaving later parts unread.
					if (!authresult.isAuthenticated()) {
						sendErrorResponse(resp, new Y3Exception(authresult.errCode));
						return;
					}

					//----------------------------------------------------------
					// PROCESS REQUEST'S LEAF
					//----------------------------------------------------------
					SmartFoldersClient client = new SmartFoldersClient(authresult.userId, authresult.tokenId, authresult.credentials, authresult.userSecret);
					
					//select correct path
					String outputdrive = "";
					String outputpath = "";
					// Without a path, the output path is the sanitized file name alone. Otherwise
					// the path passes through addTrailingSlash before the name is appended.
					if( path != null && !"".equals(path) ){
						String safepath = EzcUtils.addTrailingSlash(path);
						outputpath = safepath + fileName;
					} else {
						outputpath = fileName;
					}
					
					LeafContentMetadata meta = new LeafContentMetadata();
					meta.contentType = contentType;
					// The declared size, possibly -1, is passed as the content length, and the
					// part's stream goes straight to the client.
					meta.contentLength = size;
					client.setLeafContent(stream, meta, drive, outputpath, action, actionParam);
						
				}
			} 
				
		} catch (Y3Exception e) {
			// A Y3Exception keeps its own code, and any other exception is reported as -999.
			sendErrorResponse(resp, e);
			return;
		} catch (Exception e) {
			sendErrorResponse(resp, new Y3Exception(-999));
			return;
		}
	}
	
	private void sendErrorResponse(HttpServletResponse resp, Y3Exception e) throws IOException {
		// For example, -504 gives status 403 with the message "InvalidToken".
		int httpResponse = Y3ErrorMapper.getHttpStatus(e.getErrCode());
		String httpMessage = Y3ErrorMapper.getHttpMessage(e.getErrCode());
		Log.logWithWriter("Y3HttpUploadServlet", "Responding with error. Local Error (" + e.getErrCode() + " - " + e.getErrMsg() + ") HttpResponse (" + httpResponse + " - " + httpMessage +")", 0, null);
		// The header is set before sendError, which commits the response.
		resp.setHeader("y3-error", httpMessage);
		resp.sendError(httpResponse, httpMessage);
	}
}
