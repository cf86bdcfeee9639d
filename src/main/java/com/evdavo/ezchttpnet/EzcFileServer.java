/*
 * Serves resource and log files for a desk, either by servlet path or, when forwarded from
 * EzcDispatcher, through the id parameter of /YobiFSProxy/EzcResourceDownload. doGet resolves the
 * desk from the nodeid parameter or the nodeid request attribute, then takes one of two routes.
 * Desk and all-desk log files need a matching resourcekey and go out through serveFileDownload
 * without caching. Every other name passes through _sn_max version substitution and the lookup
 * methods, then goes out through serveFileWithHeaders with name-based cache lifetimes. Lookups
 * return null for absent files, and doGet turns that into a 404.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.CodeCache;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.FileNameParts;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.PluginVersionCache;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.connector.ClientAbortException;

public class EzcFileServer extends HttpServlet implements Servlet {
	
	/**
	 * Sends the file with a content type from the servlet context, falling back to
	 * application/octet-stream, and a Content-Length equal to the file size. A Tomcat
	 * ClientAbortException, raised when the client disconnects mid-transfer, is only logged under
	 * the DEFAULT desk; other I/O errors propagate to doGet.
	 */
	private void serveFileWithHeaders(HttpServletRequest request, HttpServletResponse response,
			File fil, String resourceFilename, XmlResponse xmlResponse) throws IOException {
		
					
		try
		{
			Log.logWithWriter(xmlResponse.getConcernId(), "FileServer serving file "+resourceFilename+" ( "+fil.getCanonicalPath()+" )", 3, null);
			final byte[] buffer = new byte[8192];
			int n = 0;
			
			response.setHeader ("Accept-Ranges", "none");
		    
		    int start=0;
		   
		    ServletOutputStream sos = response.getOutputStream();
		    
			String sMimeType = getServletConfig().getServletContext().getMimeType(resourceFilename);
			response.setContentType(sMimeType!=null?sMimeType:"application/octet-stream");
			response.setContentLengthLong(fil.length());
			response.setHeader ("Content-Disposition", "inline");
			// Checked first, so a versioned name such as stylesheet_sn_3.css gets 8640000 s (100 x
			// 86400, 100 days) rather than the one-hour stylesheet rule.
			if ((resourceFilename.indexOf("_sn_")>=0) || (resourceFilename.indexOf("framework_")>=0)){
				response.setHeader ("Cache-Control", "max-age=8640000");  //100 days
			} else {
				if (resourceFilename.indexOf("stylesheet")>=0) response.setHeader ("Cache-Control", "max-age=3600");  //1 hour
				else if (resourceFilename.indexOf("console.swf")==0 || resourceFilename.indexOf("managementconsole.swf")==0) {
					response.setHeader("Cache-Control", "no-cache");
				    response.setHeader("Pragma", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
				    response.setDateHeader("Expires", 0);
				} else {
					response.setHeader ("Cache-Control",  "max-age=300");  //5mn
				}
			}
			java.io.FileInputStream fis = new java.io.FileInputStream(fil);
			java.io.DataInputStream dis = new java.io.DataInputStream(fis);
			try {
			// start stays 0, so each chunk is written from the start of the buffer; both input
			// streams are closed in the finally even if a write fails.
			while( dis != null && (n = dis.read(buffer)) != -1 )
			{
			     sos.write(buffer, start, n);
			}
			sos.flush();
			sos.close();
			} finally {
			dis.close();
			fis.close();
			}
		}
		catch (ClientAbortException e) {
			Log.logWithWriter("DEFAULT", "FileServer: ClientAbortException", 2, null);
		}
		
		
	}
	//Serve file as inline download without caching
	private void serveFileDownload(HttpServletRequest request, HttpServletResponse response,
			File fil, String resourceFilename) throws IOException
	{
			// Serves only the log files: the file's own name goes into Content-Disposition, and
			// the no-cache headers make every request fetch the current log rather than a cached
			// copy.
			final byte[] buffer = new byte[8192];
			int n = 0;

			response.setHeader ("Accept-Ranges", "none");

      ServletOutputStream sos = response.getOutputStream();

			String sMimeType = getServletConfig().getServletContext().getMimeType(resourceFilename);
			response.setContentType(sMimeType!=null?sMimeType:"application/octet-stream");
			response.setContentLengthLong(fil.length());
			response.setHeader ("Content-Disposition", "inline; filename=\"" + fil.getName() + "\"");
			response.setHeader("Cache-Control", "no-cache");
      response.setHeader("Pragma", "no-store, no-cache, must-revalidate, post-check=0, pre-check=0");
      response.setDateHeader("Expires", 0);

			DataInputStream dis = new DataInputStream(new FileInputStream(fil));
			try {
			while (dis != null && (n = dis.read(buffer)) != -1) {
				sos.write(buffer, 0, n);
			}
			} finally {
			dis.close();
			}

			sos.flush();
			sos.close();
	}

	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		
		
		String concernId = "";
		String targetFileName="";
		File fil = null;
		String resourceFilename = "";
		boolean bodyPresent = false;
		try {
			
			//Retrieve file name
			targetFileName = request.getServletPath();
			// After a forward from EzcDispatcher the servlet path is the forward target, so the
			// name comes from the forwarded id, e.g. img/logo.png, and is prefixed with a slash to
			// look like a servlet path.
			if ("/YobiFSProxy/EzcResourceDownload".equals(targetFileName)) {
				resourceFilename = request.getParameter("id");
				if (resourceFilename==null) resourceFilename = "";
				if ("".equals(resourceFilename)) throw new ServletException("No File ID specified");
				targetFileName="/"+resourceFilename;
			} else {
				// A servlet path of "" or "/" names no file; the flag routes the request to the
				// final 404.
				if (targetFileName.length()<2) {
					bodyPresent = true;
				} else {
					resourceFilename = targetFileName.substring(1);
				}
			}

			if(!bodyPresent) {	
				//Extract desk name
				String fileBot = null;
				// An explicit nodeid parameter wins over the attribute set by EzcDispatcher; with
				// neither, the DEFAULT desk is used.
				fileBot = request.getParameter("nodeid"); 
				if(fileBot == null || "".equals(fileBot)) {	
					fileBot = (String)request.getAttribute("nodeid");
				}

				if(!(fileBot == null || "".equals(fileBot))) {
					concernId = fileBot;
				}
				if ("".equals(concernId)) concernId = "DEFAULT";
				concernId = EzcUtils.toUpperSafe(concernId);
				// The desk becomes a directory name in the lookups below, so names with slashes, .
				// or .. are answered with a 404 first.
				if (!isDeskName(concernId)) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND,"File ["+targetFileName+"] not found");
					return;
				}

				// The XmlResponse carries the desk and admin credentials into CodeCache,
				// PluginVersionCache and the lookup methods.
				XmlResponse xmlResponse = new XmlResponse(concernId);
				UserCredentials creds = UserCredentials.createAdmin();
				xmlResponse.setWorkspace(creds);
				//CODE SECURITY CHECK IN LOG VIEWER
				if (("log_"+concernId+".log").equals(resourceFilename)) {
					// Only the requested desk's own log matches, with the desk already uppercased:
					// desk HR accepts log_HR.log but not log_hr.log. A missing or empty cached key
					// is replaced by a fixed string, so an absent resourcekey parameter never
					// matches, and a mismatch gives the same 404 as a missing file.
					String keyCheck = CodeCache.getCode(xmlResponse, "resourcekey", resourceFilename, false);
					if (keyCheck==null || "".equals(keyCheck)) keyCheck = "DESK_LOG_KEY_PLACEHOLDER";
					if (keyCheck.equals(request.getParameter("resourcekey"))) {
						fil = findLogFile(xmlResponse, resourceFilename);
						if (fil==null) {
							 response.sendError(HttpServletResponse.SC_NOT_FOUND,"File ["+targetFileName+"] not found in Desk "+concernId);
						} else {
							serveFileDownload(request, response, fil, resourceFilename);
						}
					} else {
						 response.sendError(HttpServletResponse.SC_NOT_FOUND,"File ["+targetFileName+"] not found in Desk "+concernId);
					}
				} else if ("log_ALLDESKS.log".equals(resourceFilename)) {
					// The all-desks log is gated the same way; both of its failures report a 404
					// naming the DEFAULT desk.
					String keyCheck = CodeCache.getCode(xmlResponse, "resourcekey", resourceFilename, true);
					if (keyCheck==null || "".equals(keyCheck)) keyCheck = "ALLDESKS_LOG_KEY_PLACEHOLDER";
					if (keyCheck.equals(request.getParameter("resourcekey"))) {
						fil = findAllDesksLogFile(xmlResponse, resourceFilename);
						if (fil==null) {
							 response.sendError(HttpServletResponse.SC_NOT_FOUND,"File ["+targetFileName+"] not found in DEFAULT Desk ");
						} else {
							serveFileDownload(request, response, fil, resourceFilename);
						}
					} else {
						 response.sendError(HttpServletResponse.SC_NOT_FOUND,"File ["+targetFileName+"] not found in DEFAULT Desk ");
					}
				} else {
					// Resolve "_sn_max" to the latest known version number
					if(resourceFilename.indexOf("_sn_max") >= 0) {
						// Example: for app_sn_max.swf the base name is app.swf. A version of 12
						// from the desk's PluginVersionCache gives app_sn_12.swf; 0 or less gives
						// app.swf.
						String baseFileName = resourceFilename.replace("_sn_max", "");
						PluginVersionCache versionCache = PluginVersionCache.getInstance(concernId);
						long version = versionCache.getVersion(xmlResponse, baseFileName);
						if(version > 0) {
							resourceFilename = resourceFilename.replace("_sn_max", "_sn_"+Long.toString(version));
						} else {
							resourceFilename = resourceFilename.replace("_sn_max", "");
						}
					}
			
					// Lookup order: desk RESOURCES, then DEFAULT/RESOURCES. After that, a name
					// with a slash is tried under the web application path, refused inside WEB-INF
					// or META-INF, and a plain name is tried in the web application root.
					fil = findResourceFile(xmlResponse, resourceFilename);
					if (fil==null) {
						if (resourceFilename.indexOf("/")>=0) {
							// getRealPath returns null when the application has no file-system
							// path, and new File(null) then throws, ending in the catch at the end
							// of doGet.
							String realPath = getServletConfig().getServletContext().getRealPath(targetFileName);
							fil = new File(realPath);
							if (isInPrivateDir(fil)) fil = null;
						}
						else fil = findFileInRootDir(xmlResponse, resourceFilename);
					}
					// The real-path branch does not test existence itself, so this check covers it
					// as well.
					if (fil==null || !fil.exists()) {
						response.sendError(HttpServletResponse.SC_NOT_FOUND,"File ["+targetFileName+"] not found in Desk "+concernId);
					} else {
						serveFileWithHeaders(request, response, fil, resourceFilename, xmlResponse);
					}
				}
				
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND,"File ["+targetFileName+"] not found in Desk "+concernId);
			}
		} 
		catch (Throwable t) {
			// Exceptions are only logged under the resolved desk; no error status is sent from
			// here.
			Log.logExceptionFor(t, concernId);
		}
			
		
	}
	
	/**
	 * Compares canonical, uppercased paths, so .. segments and letter case are resolved before the
	 * test: /app/img/../WEB-INF/web.xml becomes /APP/WEB-INF/WEB.XML. Requiring the separator
	 * after the prefix keeps /APP/WEB-INFX outside the match, and a directory without a real path
	 * is skipped.
	 */
	private boolean isInPrivateDir(File fil) throws IOException {
		String path = fil.getCanonicalPath().toUpperCase();
		for (String dir : new String[] {"/WEB-INF", "/META-INF"}) {
			String real = getServletConfig().getServletContext().getRealPath(dir);
			if (real == null) continue;
			String canon = new File(real).getCanonicalPath().toUpperCase();
			if (path.equals(canon) || path.startsWith(canon + File.separator)) return true;
		}
		return false;
	}

	/**
	 * Also false for null, so doGet answers 404 before any lookup.
	 */
	private static boolean isDeskName(String deskName) {
		return deskName != null && deskName.indexOf("/") < 0 && deskName.indexOf("\\") < 0
				&& !".".equals(deskName) && !"..".equals(deskName);
	}

	/**
	 * Keeps only the last segment when the last slash is past the first character, so img/logo.png
	 * is searched as logo.png, while a name with only a leading slash stays whole. A miss in the
	 * desk's RESOURCES falls back to DEFAULT/RESOURCES unless the desk already is DEFAULT.
	 */
	private File findResourceFile(XmlResponse xmlResponse, String resourceFilename) {
		if (resourceFilename==null || "".equals(resourceFilename)) {
			return null;
		} else {
			
			//Remove directories from relative path if any
			int slashPosition = resourceFilename.lastIndexOf("/");
			if (slashPosition>0) resourceFilename = resourceFilename.substring(slashPosition+1);
			
			File fil = null;			
			
			String ezcFetchDir = EzcUtils.addTrailingSlash(ConfigCode.getEzcDir());
			if (ezcFetchDir==null || "".equals(ezcFetchDir)) return null;
			String fileNameDirAndResource = ezcFetchDir+xmlResponse.getConcernId()+"/RESOURCES/"+resourceFilename;
			fil = new File(fileNameDirAndResource);
			if (!fil.exists() && !("DEFAULT".equals(xmlResponse.getConcernId()))) {
				Log.logWithWriter(xmlResponse.getConcernId(), "EzcFileServer: looks for resource "+resourceFilename+" in ROOT Desk", 3, null);
				fileNameDirAndResource = ezcFetchDir+"DEFAULT"+"/RESOURCES/"+resourceFilename;
				fil = new File(fileNameDirAndResource);	
			}
			if (!fil.exists()) fil=null;
					
			return fil;
		}
	}

	/**
	 * Looks only in the desk's own LOGS directory, with no DEFAULT fallback.
	 */
	private File findLogFile(XmlResponse xmlResponse, String resourceFilename) {
		if (resourceFilename==null || "".equals(resourceFilename)) {
			return null;
		} else {
						
			File fil = null;			
			
			String ezcFetchDir = EzcUtils.addTrailingSlash(ConfigCode.getEzcDir());
			if (ezcFetchDir==null || "".equals(ezcFetchDir)) return null;
			String fileNameDirAndResource = ezcFetchDir+xmlResponse.getConcernId()+"/LOGS/"+resourceFilename;
			fil = new File(fileNameDirAndResource);
			if (!fil.exists()) fil=null;					
					
			return fil;
		}
	}

	/**
	 * The path is always _LOGS/log_ALLDESKS.log under the base directory; resourceFilename only
	 * decides the empty case.
	 */
	private File findAllDesksLogFile(XmlResponse xmlResponse, String resourceFilename) {
		if (resourceFilename==null || "".equals(resourceFilename)) {
			return null;
		} else {
						
			File fil = null;			
			
			String ezcFetchDir = EzcUtils.addTrailingSlash(ConfigCode.getEzcDir());
			if (ezcFetchDir==null || "".equals(ezcFetchDir)) return null;
			String fileNameDirAndResource = ezcFetchDir+"/_LOGS/"+"log_ALLDESKS.log";
			fil = new File(fileNameDirAndResource);
			if (!fil.exists()) fil=null;					
					
			return fil;
		}
	}

	/**
	 * Resolves against the web application root. A name without _sn_ must exist exactly as given.
	 * A versioned name is split by FileNameParts into base name, extension and serial, and handed
	 * to EzcUtils.findLatestFile.
	 */
	private File findFileInRootDir(XmlResponse xmlResponse, String resourceFilename) {
		if (resourceFilename==null || "".equals(resourceFilename)) {
			return null;
		} else {
			File fil = null;
			
			String rootDir= getServletConfig().getServletContext().getRealPath("/");
			if (rootDir==null || "".equals(rootDir)) return null;
			
			rootDir = EzcUtils.removeTrailingSlash(rootDir);
			
			if(resourceFilename.indexOf("_sn_") < 0) {
				String fileNameDirAndResource = rootDir + "/" + resourceFilename;
				fil = new File(fileNameDirAndResource);
				if (!fil.exists()) fil=null;
			} else {
				FileNameParts nameParts = new FileNameParts(resourceFilename);
				int serial = nameParts.getSerial();
				fil = EzcUtils.findLatestFile(xmlResponse, rootDir, nameParts.getBaseName(), nameParts.getExtension(), Integer.valueOf(serial));
			}
			
			return fil;
		}
	}


	/**
	 * Accepts POST without writing anything to the response.
	 */
	@Override
	protected void doPost(HttpServletRequest request,
			HttpServletResponse response)  {
		String concernId = "";
		
	}

}
