/*
 * Streams a stored file to the HTTP client for a GET request. doGet derives a workspace id from
 * the request, authenticates the ezc1 to ezc5 parameters and opens the workspace's safe. It then
 * resolves the requested id and writes the file with MIME, security and no-cache headers, bumping
 * the DLUNITS counter on success. A TransferCallback brackets the transfer: onStart runs as soon
 * as it is built, and onEnd runs in finally whatever the outcome.
 */
package com.evdavo.storagehttp;

import com.evdavo.ezcnet.FileAlias;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.auth.Authenticator;
import com.evdavo.ezcnet.cache.UrlUtils;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.storage.StorageFile;
import com.evdavo.storage.TransferCallback;
import com.evdavo.storage.counter.CounterStore;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StorageFileDownloadServlet extends HttpServlet implements Servlet {

	public StorageFileDownloadServlet() {
		super();
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		String wsid = "";
		int callDuration = 0;
		TransferCallback callback = null;

		try {
			String fileId = request.getParameter("id");
			wsid = request.getParameter("nodeid");
			// A missing nodeid becomes empty before the test-cluster suffix is appended, and only
			// a still-empty result becomes "DEFAULT". So with no nodeid and a suffix "X", the
			// workspace id is just "X", passed through toUpperSafe.
			wsid = wsid == null ? "" : wsid;
			wsid += UrlUtils.getTestClusterSuffix(request);
			wsid = "".equals(wsid) ? "DEFAULT" : wsid;
			wsid = EzcUtils.toUpperSafe(wsid);
 
			String ezc1 = request.getParameter("ezc1");
			String ezc2 = request.getParameter("ezc2");
			String ezc3 = request.getParameter("ezc3");
			String ezc4 = request.getParameter("ezc4");
			ezc4 = ezc4 == null ? "" : ezc4;
			String ezc5 = request.getParameter("ezc5");
			ezc5 = ezc5 == null ? "" : ezc5;
			String sticket = request.getParameter("sticket");
			sticket = sticket == null ? "" : sticket;
			UserCredentials cred = Authenticator.authenticateWithElement(request, wsid, ezc1, ezc2, ezc3, null, ezc4, ezc5).credentials;

			XmlResponse xml = new XmlResponse(wsid);
			xml.setWorkspace(cred);
			// A nonzero result stops the request before the callback exists, so onEnd is not
			// called for it.
			if (xml.getSafeManager().unlockWithSafeSecret() != 0) {
				throw new IOException("Safe doors are closed!");
			}
			callback = new TransferCallback(xml);
			callback.onStart();
			
			// Ids starting with "AL-" are looked up through FileAlias and replaced by the value of
			// getAlias(). Other ids are refused when the credentials belong to the user
			// "anonymous". A null id makes startsWith throw and ends in the generic
			// ServletException.
			String realFileId = fileId;
			if (fileId.startsWith("AL-")) {
				realFileId = FileAlias.findFileAlias(xml, wsid, fileId).getAlias();
			} else if (cred != null) {
				if ("anonymous".equals(cred.getUserId())) {
					throw new IOException("Access denied");
				}
			}
			
			StorageFile file = new StorageFile(xml, realFileId, sticket);
			file.setListener(callback);
			
			ServletOutputStream out = response.getOutputStream();
			// The container's MIME table is tried first, then ConfigCode. An empty result falls
			// back to application/octet-stream.
			String contentType = getServletConfig().getServletContext().getMimeType(file.getFileName());
			if (contentType == null) {
				contentType = ConfigCode.getMimeType(file.getFileName());
			}
			if ("".equals(contentType)) {
				contentType = "application/octet-stream";
			}
			response.setContentType(contentType);
			response.setHeader("Content-Disposition", "inline; filename=\"" + file.getFileName() + "\"");
			// nosniff keeps browsers to the declared type, and the sandbox policy restricts what
			// an inline document may do when opened.
			response.setHeader("X-Content-Type-Options", "nosniff");
			response.setHeader("Content-Security-Policy", "sandbox");
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Pragma", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
			response.setDateHeader("Expires", 0);
			// Content-Length comes from the stored size and is set before any body byte is
			// written, since headers cannot change once the stream is committed.
			response.setHeader("Content-Length", String.valueOf(file.getSize()));
			int ret = file.download(out);
			// The counter is bumped only when download returns 0.
			if (ret != 0) {
				throw new IOException("No such file");
			} else {
				CounterStore.getInstance().addDelta(wsid, "DLUNITS", 1L);
			}
			} catch (Throwable t) {
				// Any failure, including the checks above, is logged with its message and reported
				// as one generic ServletException.
				Log.logWithWriter(wsid, "Error downloading file " + t.getMessage(), 0, null);
				throw new ServletException("EZC Internal Error");
			} finally {
				if (callback != null) {
					callback.onEnd();
				}
			}
	}
}
