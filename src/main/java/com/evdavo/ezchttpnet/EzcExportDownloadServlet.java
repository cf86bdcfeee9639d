/*
 * Streams a desk's export file, EXPORT/export-<id>.ezc under the desk's autodeploy base, as an XML
 * attachment, then hands the file to TempFileDeleter.deleteLater. The id and nodeid parameters are
 * validated first. Files above the size limit get an HTML notice pointing to the directory
 * instead. Each validation failure ends in a small File Not Found HTML page written to the same
 * output stream.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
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

public class EzcExportDownloadServlet extends HttpServlet implements Servlet {
    
	protected void doGet(HttpServletRequest request,
							HttpServletResponse response) throws ServletException, IOException
	{
		// The stream is taken before the try so that the catch can write the error page and the
		// finally can always flush and close it.
		ServletOutputStream sos = response.getOutputStream();
		File fil = null;
		String exportFileName = null;
		try { 
			// Ids with a forward or back slash are refused, so the file name stays inside the
			// EXPORT directory.
			String fileID = request.getParameter("id");
			if (fileID==null) fileID="";
			// Reject ids that would leave the EXPORT directory
			if (fileID.indexOf("/")>=0 || fileID.indexOf("\\")>=0) throw new ServletException("FileNotFound");
			String targetFileName = "export-"+fileID+".ezc";
			if ("".equals(targetFileName)) throw new ServletException("FileNotFound");
			
			
			// A missing or empty nodeid selects the DEFAULT desk; the uppercased name must not
			// contain a slash or be . or .., so it names a single desk directory.
			String fileBot = request.getParameter("nodeid");
			if (fileBot==null) fileBot="";
			if ("".equals(fileBot)) fileBot="DEFAULT";
			fileBot = EzcUtils.toUpperSafe(fileBot);
			// Reject desk names that would leave the desks directory
			if (fileBot == null || fileBot.indexOf("/")>=0 || fileBot.indexOf("\\")>=0
					|| ".".equals(fileBot) || "..".equals(fileBot)) throw new ServletException("FileNotFound");
			String ezcBase = null;

			ezcBase = ConfigCode.getAutodeployBase(fileBot);
			if(ezcBase == null || "".equals(ezcBase)) {
				throw new ServletException("File Not Found");
			}

			// The base is concatenated directly with EXPORT/, so it is expected to end with a
			// separator.
			exportFileName = ezcBase+"EXPORT/"+targetFileName;
			fil = new File(exportFileName);
			if(!fil.exists()) {
				throw new ServletException("FileNotFound");
			}
			//Avoids downloading files bigger than 100M
			if (fil.length()>104857600L) {
				// Files above 104857600 bytes (100 x 1024 x 1024) get this notice instead; they
				// stay on disk and are not scheduled for deletion.
				response.setContentType("text/html");
			    sos.println("<HTML><HEAD><TITLE>"+"File to large for HTTP download"+"</TITLE></HEAD><BODY><BR/>");
			    sos.println("Export file too large to be downloaded with http<BR/></BR>");
			    sos.println("Your export file &nbsp;&nbsp;"+targetFileName+"&nbsp;&nbsp; is available<BR/>in the EXPORT directory of the "+fileBot+" desk");
			    sos.println("<BR/><BR/>On a standard setup, this directory ends with  &nbsp;&nbsp;EZCFOLDERS/"+fileBot+"/EXPORT");
			    sos.println("</BODY></HTML>");				
			} else {	
				// Set the bits to answer the export download
				response.setContentType("application/xml");
				response.setHeader ("Content-Disposition", "attachment; filename=\"" + targetFileName + "\"");
				response.setHeader("Cache-Control", "no-cache");
				response.setHeader("Accept-Ranges", "none");
			    response.setHeader("Pragma", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
			    response.setDateHeader("Expires", 0);
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(fil);
					final byte[] buffer = new byte[4096];
				    int no = 0;
				    while ((no = fis.read(buffer)) != -1)
				    {
				        sos.write(buffer, 0, no);
				    }
				} catch (Exception ee) {
					ee.printStackTrace();
					throw new IOException("Export download failed", ee);
				}
				finally {
					if (fis!=null) fis.close();
				}							
				// Reached only after the whole file was copied; a failed copy throws first and
				// leaves the file in place.
				TempFileDeleter.deleteLater(fil);
			}
				
		} 
		catch (Throwable t) {
			// Once the response is committed, an I/O failure is rethrown rather than appending
			// HTML to a partial download. Otherwise the error page is written with the status left
			// unchanged.
			if (t instanceof IOException && response.isCommitted()) throw (IOException) t;
			response.setContentType("text/html");
			sos.println("<html><body><p>File Not Found</p></body></html>");
			
		} finally {
			sos.flush();
			sos.close();
		}
	}
   
}
