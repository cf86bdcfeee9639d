/*
 * Streams a previously generated report file from the node's REPORTS directory to the client, then
 * schedules that file for deletion. The job id and format form the name report-<id>.<format>, with
 * pdf as the default format. The format also sets the content type. If anything fails before the
 * response is committed, a short HTML "File Not Found" page is sent instead. The output stream is
 * flushed and closed in the finally block on every path.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.TempFileDeleter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet sending a generated report file to the client
 */

public class EzcReportDownload extends HttpServlet implements Servlet {
	
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		//Hold on finally binding
		ServletOutputStream out = response.getOutputStream(); //Will be closed after contents has been sent to client  
		try {

			//Get parameters
			String jobid = request.getParameter("id"); jobid = jobid == null ? "" : jobid;
			String printidField = request.getParameter("printidfield"); printidField = printidField == null ? "" : printidField;
			String format = request.getParameter("format"); format = format == null ? "" : format;
			// An empty format falls back to pdf, so id=42 with no format looks for report-42.pdf.
			format = "".equals(format) ? "pdf" : format;
			String nodeId = request.getParameter("nodeid"); nodeId = nodeId == null ? "" : nodeId;
			nodeId = "".equals(nodeId) ? "DEFAULT" : nodeId;
			nodeId = EzcUtils.toUpperSafe(nodeId);
			
			//Hold response stream to output file contents to browser
			FileInputStream in = null;
			File reportFile = null;
			
			// A null or empty base directory for the node is treated as file not found.
			String targetPath = ConfigCode.getAutodeployBase(nodeId); //Get client's directory in ezc server
			if ((targetPath != null) && !"".equals(targetPath))
			{
				//Keep the requested file inside the reports directory
				if (jobid.contains("/") || jobid.contains("\\") || format.contains("/") || format.contains("\\")) throw new ServletException("File Not Found");
				// E.g. id 42 and format pdf append "REPORTS/report-42.pdf" directly to the base
				// path.
				targetPath += "REPORTS/report-" + jobid + "." + format;
				reportFile = new File(targetPath);
				if (!reportFile.exists()) throw new ServletException("File report-" + jobid + "." + format + " Not Found");
			}
			else throw new ServletException("File Not Found");

			//Give file contents to client
			response.setContentType("application/" + format);
			// The download name uses printidfield when given, else report-<id>, always with the
			// format appended: printidfield "invoice" gives invoice.pdf.
			response.setHeader("Content-Disposition", "inline;filename=" + ("".equals(printidField) ? ("report-" + jobid) : printidField) + "." + format);
			response.setHeader("Cache-Control", "no-cache");
			response.setHeader("Accept-Ranges", "none");
			response.setHeader("Pragma", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
			response.setDateHeader("Expires", 0);

			//File download output
			try {
				in = new FileInputStream (reportFile);
				byte[] buffer = new byte[4096];
				int len;
				while ((len = in.read(buffer)) != -1) out.write (buffer, 0, len);
			} 
			catch (Exception e) {				
				// Any read or write failure is logged with this fixed message and rethrown as an
				// IOException that keeps the cause.
				Log.logWithWriter("DEFAULT", "EzcReportDownload: ClientAbortException", 2, null);
				throw new IOException("Report download failed", e);
			} finally {
				// Closes the file even when copying fails, before the exception reaches the outer
				// catch.
				if (in != null) in.close();
			}
			// Deletion is only scheduled after a complete copy; failed downloads leave the file in
			// place.
			TempFileDeleter.deleteLater(reportFile);
		} catch (Throwable e) {
			// Once bytes are committed, the IOException goes to the container instead of appending
			// HTML to a partial file; the finally block still closes the stream.
			if (e instanceof IOException && response.isCommitted()) throw (IOException) e;
			response.setContentType("text/html");
			out.println("<html><body><p>File Not Found</p></body></html>");
		} finally {
			out.flush();
			out.close();
		}
	}
}
