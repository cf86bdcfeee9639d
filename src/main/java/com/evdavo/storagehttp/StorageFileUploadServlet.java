/*
 * Accepts a multipart POST that carries a workspace id, session parameters and one or more files,
 * stores each file and answers with XML. Form fields are read in the order they arrive and kept in
 * local variables, so each file part is handled with whatever fields came before it. For each file
 * part the workspace id is resolved once and the user is authenticated. A StorageFile is then
 * built in a folder named by the current timestamp, a size check runs, the content is uploaded and
 * ULUNITS is bumped. After the last part, the XML of the most recently stored file is written to
 * the response.
 */
package com.evdavo.storagehttp;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.auth.Authenticator;
import com.evdavo.ezcnet.cache.UrlUtils;
import com.evdavo.storage.StorageFile;
import com.evdavo.storage.counter.CounterStore;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;

public class StorageFileUploadServlet extends HttpServlet implements Servlet {

	public StorageFileUploadServlet() {
		super();
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		resp.setContentType("text/xml;charset=UTF-8");
		String wsid = "";
		String ezc1 = "";
		String ezc2 = "";
		String ezc3 = "";
		String ezc4 = "";
		String ezc5 = "";
		String sticket = "";
		Boolean nocheck = false;
		
		int errCode=-999;
		StorageFile file = null;

		// The servlet must be a multipart
		if (!ServletFileUpload.isMultipartContent(req)) {
			// At this point wsid is still empty, so the log entry carries no workspace.
			Log.logWithWriter(wsid, "EZC Internal Error: file upload is not multipart", 0, null);
			throw new ServletException("EZC Internal Error: file upload is not multipart");
		}

		boolean diskFull = false;
		boolean wsidResolved = false;
		try {
			ServletFileUpload upload = new ServletFileUpload();
			// UTF-8 header encoding keeps non-ASCII field and file names intact.
			upload.setHeaderEncoding("UTF-8");

			// Parse the request
			FileItemIterator iter = upload.getItemIterator(req);
			while (iter.hasNext()) {
				FileItemStream item = iter.next();
				String name = item.getFieldName();
				// Each item's stream must be read before the iterator advances, since the request
				// is streamed in a single pass.
				InputStream stream = item.openStream();
				if (item.isFormField()) {
					String value = Streams.asString(stream);
					// Retrieve workspace id
					if ("nodeid".equalsIgnoreCase(name)) {
						wsid = value;
						// A new nodeid clears the resolved flag, so the next file part applies the
						// default, the suffix and the uppercasing again.
						wsidResolved = false;
						Log.logWithWriter(wsid, "File upload... nodeId retrieved", 3, null);
					} else if ("ezc1".equalsIgnoreCase(name)) {
						ezc1 = value;
						Log.logWithWriter(wsid, "File upload... session id ezc1 retrieved", 3, null);
					} else if ("ezc2".equalsIgnoreCase(name)) {
						ezc2 = value;
						Log.logWithWriter(wsid, "File upload... session id ezc2 retrieved", 3, null);
					} else if ("ezc3".equalsIgnoreCase(name)) {
						ezc3 = value;
						Log.logWithWriter(wsid, "File upload... session id ezc3 retrieved", 3, null);
					} else if ("ezc4".equalsIgnoreCase(name)) {
						ezc4 = value;
						Log.logWithWriter(wsid, "File upload... session id ezc4 retrieved", 3, null);
					} else if ("ezc5".equalsIgnoreCase(name)) {
						ezc5 = value;
						Log.logWithWriter(wsid, "File upload... session id ezc5 retrieved", 3, null);
					} else if ("sticket".equalsIgnoreCase(name)) {
						sticket = value;
						Log.logWithWriter(wsid, "File upload... session id ticket retrieved", 3, null);					
					} else if ("nocheck".equalsIgnoreCase(name)) {
						if ("1".equals(value)) {
							nocheck = true;
						}
						Log.logWithWriter(wsid, "File upload... nocheck option retrieved: " + value, 3, null);		
					}
				} else {
					if (!wsidResolved) {
						// The "DEFAULT" substitution happens before the test-cluster suffix is
						// appended, so an empty nodeid gives "DEFAULT" followed by the suffix.
						if ("".equals(wsid)) {
							wsid = "DEFAULT";
						}
						wsid += UrlUtils.getTestClusterSuffix(req);
						wsid = EzcUtils.toUpperSafe(wsid);
						wsidResolved = true;
					}

					//
					// User authentication and Credentials check
					//
					UserCredentials cr = Authenticator.authenticateWithElement(req, wsid, ezc1, ezc2, ezc3, null, ezc4, ezc5).credentials;
					// The response XML is bound to the credentials just authenticated for this
					// part. Authentication repeats for every file part, and cr may be null, as the
					// log line below allows.
					XmlResponse xml = new XmlResponse(wsid);
					xml.setWorkspace(cr);
					Log.logWithWriter(wsid, "File upload... user retrieved: " + ((cr == null) ? "" : cr.getDisplayName()), 3, null);

					// The stored name is the client file name passed through foldNonAsciiCase,
					// while the untouched client name is kept as the path.
					String fileName = EzcUtils.foldNonAsciiCase(item.getName());
					String filePath = item.getName();
					// Each file goes into a storage folder named by the current timestamp from
					// ConcernProcessor.
					String storageFolder = ConcernProcessor.currentTimestamp();
					boolean tmpIfExists = false;
					
					file = new StorageFile(xml, fileName, filePath, storageFolder, sticket);
					
					// Try avoid upload if there is no space
					String contentLengthS = req.getHeader("Content-Length");
					// The whole request's Content-Length, which also counts form fields and
					// multipart boundaries, is compared with the file's maximum size. A missing or
					// unparsable header skips the check.
					contentLengthS = contentLengthS == null ? "" : contentLengthS;
					if (!"".equals(contentLengthS)) {
						try {
							long contentLength = Long.parseLong(contentLengthS);
							if (contentLength > file.getMaxSize()) {
								diskFull = true;
							}
						} catch (Exception e) {
							// ignore an unparsable Content-Length
						}
					}

					if (diskFull) {
						// This exception is caught by the Throwable handler below, logged, and
						// answered with status 500.
						throw new ServletException("DISK FULL");
					}

					final int ret = file.upload(stream);
					if (ret != 0) {
						// A nonzero upload result answers 500 and stops, leaving later parts
						// unread and no XML written.
						resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						return;
					}
					// ULUNITS grows by one for each file stored.
					CounterStore.getInstance().addDelta(wsid, "ULUNITS", 1L);
				}
			}

			// We have to respond now and post the XML
			PrintWriter writer = resp.getWriter();
			// Only the last stored file is described, because file is overwritten by each file
			// part.
			file.writeXml(writer);
			writer.flush();
			writer.close();
		} catch (IOException ioe) {
			// An IOException discards any chunks the current StorageFile holds before replying
			// 500. Other failures only log and reply 500.
			Log.logExceptionFor(ioe, wsid);
			if (file != null)
				file.discardChunks();
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} catch (Throwable t) {
			Log.logWithWriter(wsid, "Error uploading file " + t.getMessage(), 0, null);
			resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}
}
