/*
 * Accepts a multipart POST that uploads workflow command files and resources for a node, and
 * answers with one XML status document. Form fields are read as they stream in and set the node id
 * and the ezc1 to ezc5 values; each file part then authenticates with the values seen so far, so
 * fields must come before the file they apply to. A command file is split at preambles into
 * temporary files, and the parts opened by the XML preamble (or by no preamble) are parsed and run
 * through ConcernProcessor. Other files are stored as plugins or resource files, and the last
 * retCode is written back with the session data.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.FileUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.PluginVersionCache;
import com.evdavo.ezcnet.ResourceClassLoader;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.auth.Authenticator;
import com.evdavo.ezcnet.cache.UrlUtils;
import com.evdavo.storage.plugin.RemotePluginStore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.fileupload.util.Streams;
import org.jdom2.Element;

public class EzcFileWorkflowServlet extends HttpServlet implements Servlet {
	
	/**
	 * Accepts only names that stay below a base folder: null, a leading slash or backslash, an
	 * absolute path, or any ".." segment (split on either separator) is refused. For example
	 * "img/logo.png" passes, while "img/../x" fails on its second segment.
	 */
	private static boolean isRelativeName(String name) {
		if (name == null || name.startsWith("/") || name.startsWith("\\") || new File(name).isAbsolute())
			return false;
		for (String segment : name.split("[/\\\\]")) {
			if ("..".equals(segment))
				return false;
		}
		return true;
	}
	
	/**
	 * GET does nothing and writes no body; uploads arrive only by POST.
	 */
	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) {
	}
	
	@Override
	@SuppressWarnings("deprecation")
	public void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		response.setContentType("text/xml;charset=UTF-8");
		
		String nodeid = "";
		String ezc1 = "";
		String ezc2 = "";
		String ezc3 = "";
		String ezc4 = "";
		String ezc5 = "";
		String resource = "";
		// Stays -999 only if no file part is handled; each handled part overwrites it, so the
		// response carries the code of the last one.
		int retCode = -999;
		XmlResponse xmlResponse = null;
		File tempFile = null;
		// Defaults that are replaced by the credentials of each authenticated file part and echoed
		// in the final response.
		String sessionKey = "#";
    	String sessionId = "";
    	String version = "";
    	// Tracks whether the test cluster suffix is already on nodeid, so several file parts
    	// append it once; a new nodeid field resets it.
    	boolean clusterSuffixed = false;

		try {
			// Check that we have a file upload request
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			if (!isMultipart) {
				throw new ServletException("EZC Internal Error: workflow file upload request is not multipart");
			}
			
			ServletFileUpload upload = new ServletFileUpload();
			// The streaming iterator yields parts in request order, and each part's stream has to
			// be read before the iterator moves on.
			FileItemIterator iter = upload.getItemIterator(request);

			while (iter.hasNext()) {
				UserCredentials userCredentials = null;

				FileItemStream item = iter.next();
				String name = item.getFieldName();
				InputStream stream = item.openStream();
				if (item.isFormField()) {
					String rawvalue = Streams.asString(stream);
					String value = (rawvalue == null ? "" : rawvalue);
				    if ("nodeid".equalsIgnoreCase(name)) {
				    	nodeid = value;
				    	clusterSuffixed = false;
						nodeid = ("".equals(nodeid) ? "DEFAULT" : nodeid);
						nodeid = EzcUtils.toUpperSafe(nodeid);	
						// A nodeid field replaces any earlier response object, so only the one for
						// the last nodeid is written out.
						xmlResponse = new XmlResponse(nodeid);
				    }
				    else if ("ezc1".equalsIgnoreCase(name)) {   
				    	ezc1 = value;
					}				    
				    else if ("ezc2".equalsIgnoreCase(name)) {   
				    	ezc2 = value;
					}				    
				    else if ("ezc3".equalsIgnoreCase(name)) {   
				    	ezc3 = value;
					}				    
				    else if ("ezc4".equalsIgnoreCase(name)) {   
				    	ezc4 = value;
					}				    
				    else if ("ezc5".equalsIgnoreCase(name)) {   
				    	ezc5 = value;
					}				    
				    else if ("resource".equalsIgnoreCase(name)) {   
				    	resource = value;
					}				    
				} 
				else {
					nodeid = ("".equals(nodeid) ? "DEFAULT" : nodeid);
					if (!clusterSuffixed) {
						nodeid += UrlUtils.getTestClusterSuffix(request);
						clusterSuffixed = true;
					}
					nodeid = EzcUtils.toUpperSafe(nodeid);
					if (xmlResponse == null) {
						xmlResponse = new XmlResponse(nodeid);
					}					

					// Uses the ezc values read so far; fields arriving after this part do not
					// affect it. The session key, id and version taken here are the ones sent
					// back.
					userCredentials = Authenticator.authenticateWithElement(request, nodeid, ezc1, ezc2, ezc3, null, ezc4, ezc5).credentials;
					sessionKey = userCredentials.getSessionKey();
					sessionId = userCredentials.getSessionId();
					version = userCredentials.getVersion();
					
					// Command files are split and executed; any other file goes through the name
					// and access checks below.
					if (FileUtils.isEzcFile(xmlResponse, item.getName())) {
						BufferedReader buffReader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
	
						// Splits the content into parts, each one starting with one of the preambles below;
						// only a part starting with the xml preamble is processed as commands
						// <?xml version="1.0" encoding="UTF-8" ?>
						// ****************<textfile>*********
						// ....command
						// *******************************************
						// 
						// ****************<textfile>*********
						// ....command
						// *******************************************
						// . . .
						char [] xmlPreamble =       { '<', '?', 'x', 'm', 'l', ' ', 'v', 'e', 'r', 's', 'i', 'o', 'n', '=', '"', '1', '.', '0', '"', ' ', 'e', 'n', 'c', 'o', 'd', 'i', 'n', 'g', '=', '"' };
						char [] filePreamble1 =     { '"', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '<', 't', 'e', 'x', 't', 'f', 'i', 'l', 'e', '>', '*', '*', '*', '*', '*', '*', '*', '*', '*' }; 
						char [] filePreamble2 =     {'\'', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '<', 't', 'e', 'x', 't', 'f', 'i', 'l', 'e', '>', '*', '*', '*', '*', '*', '*', '*', '*', '*' }; 
						char [] filePreamble3 =     { '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '<', 't', 'e', 'x', 't', 'f', 'i', 'l', 'e', '>', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*' };
						// Entry 0 is the XML preamble and is the fallback when the first char
						// starts none of the others; entries 1 to 3 begin with a double quote, a
						// single quote and an asterisk.
						char [][] forkedPreambles = { xmlPreamble, filePreamble1, filePreamble2, filePreamble3 };
						
						// Equals the length of each preamble array above, all 30 chars.
						int preambleLen = 30;
						int index = 0;
						int currentPreambleIndex = 0;
						// Kind of preamble that opened the part being written; the initial 0 also
						// covers text before any preamble, which is therefore handled as commands.
						int preambleIndex = 0;
						int c = buffReader.read();
						retCode = 0;
						// Chars written to the current temp file; a preamble closes the file only
						// when it holds something, so a preamble at the very start opens no empty
						// part.
						int localAccu = 0;
						int currentSplitIndex = 1; // for previous file
						tempFile = File.createTempFile("ezcwfl", ".xml");
						Writer tempFileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
						try {
						while (c >= 0) {
							// A preamble is chosen only at the first char of a candidate; for
							// example a leading '*' selects entry 3, and the next 29 chars must
							// then follow that entry exactly.
							if (index == 0) {
								// On first character, select the preamble it may start
								if (c == forkedPreambles[1][index]) {
									currentPreambleIndex = 1;
								}
								else if (c == forkedPreambles[2][index]) {
									currentPreambleIndex = 2;
								}
								else if (c == forkedPreambles[3][index]) {
									currentPreambleIndex = 3;
								}
								else {
									currentPreambleIndex = 0;
								}
							}
							if (c == forkedPreambles[currentPreambleIndex][index]) {
								// Preamble char identified
								index++;
								if (index >= preambleLen) {
									// Complete preamble identified; flushes previous file, closes and creates a new one
									if (localAccu > 0) {
										tempFileWriter.flush();
										tempFileWriter.close();
										try {
											// Only a part opened by the XML preamble (or by none)
											// is run; textfile parts are discarded with their temp
											// file.
											if (preambleIndex <= 0) {
												Element rootElement = XmlParser.parse(tempFile).getRootElement();
												xmlResponse.setWorkspace(userCredentials);
												retCode = ConcernProcessor.processCommands(nodeid, rootElement, xmlResponse);
											}
										}
										catch (Throwable t) {
											if (xmlResponse != null)
												xmlResponse.getLog().println(t.getMessage());
										}
										tempFile.delete();
										tempFile = File.createTempFile("ezcwfl", ".xml");
										tempFileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), "UTF-8"));
										localAccu = 0;
										currentSplitIndex++;
									}
									// The preamble goes into the new file, so an XML part keeps
									// the start of its declaration and parses as a document.
									tempFileWriter.write(forkedPreambles[currentPreambleIndex], 0, preambleLen);
									localAccu += preambleLen;
									index = 0;
									preambleIndex = currentPreambleIndex;
								}
							}
							else {
								// On a mismatch the matched prefix and the current char are
								// written as plain text; the current char is not re-tested as the
								// start of a new preamble.
								if (index > 0) {
									// Preamble in progess but failed, write inside file
									tempFileWriter.write(forkedPreambles[currentPreambleIndex], 0, index);
									localAccu += index;
								}
								tempFileWriter.write(c);
								localAccu++;
								index = 0;
							}
							
							c = buffReader.read();
						}

						// Input ended inside a partial preamble, so the matched chars are kept as
						// text.
						if (index > 0) {
							// Writes the pending partial preamble
							localAccu += index;
							tempFileWriter.write(forkedPreambles[currentPreambleIndex], 0, index);
						}
						tempFileWriter.flush();
						tempFileWriter.close();
						} finally {
							tempFileWriter.close();
						}
						try {
							// The last part is handled the same way, but a failure here is logged
							// and turned into an exception, so the request answers with -1.
							if (preambleIndex <= 0) {
								Element rootElement = XmlParser.parse(tempFile).getRootElement();
								xmlResponse.setWorkspace(userCredentials);
								retCode = ConcernProcessor.processCommands(nodeid, rootElement, xmlResponse);
							}
						}
						catch (Throwable t) {
							if (xmlResponse != null)
								xmlResponse.getLog().println(t.getMessage());
							Log.logExceptionFor(t, nodeid);
							throw new Exception("Bad command file");
						}
						// Clearing tempFile keeps the outer catch from deleting a file that is
						// already gone.
						tempFile.delete();
						tempFile = null;
					} else if (isRelativeName(item.getName()) && EzcUtils.canAccessFile(item.getName(), xmlResponse, userCredentials)) {
						if (xmlResponse == null) {
							xmlResponse = new XmlResponse(nodeid);
						}
						// .class uploads are buffered fully in memory and handed to the plugin
						// store, which supplies retCode.
						if (item.getName().toLowerCase().endsWith(".class")) {
							ByteArrayOutputStream byteArrayOs = new ByteArrayOutputStream();
							byte[] buffer = new byte[4096];
							int n = -1;
							while ((n = stream.read(buffer)) != -1) {
								byteArrayOs.write(buffer, 0, n);
							}
							byteArrayOs.flush();
							byteArrayOs.close();
							retCode = RemotePluginStore.storePlugin(byteArrayOs.toByteArray(), item.getName());
						}
						else {
							// Any other file overwrites the resource file resolved for the node,
							// copied in 4 KB blocks.
							File resourceFile = FileUtils.resourceFile(xmlResponse, item.getName());
							FileOutputStream fileOut = new FileOutputStream(resourceFile);
							try {
							byte[] buffer = new byte[4096];
							int n = -1;
							while ((n = stream.read(buffer)) != -1) {
								fileOut.write(buffer, 0, n);
							}
							fileOut.flush();
							} finally {
								fileOut.close();
							}
							retCode = 0;
							// Clear all instances of concerned class
							if (item.getName().toLowerCase().endsWith(".class")) {
								ResourceClassLoader.clearAll();
							}

							// Update binary resources cache
							if (FileUtils.isBinaryResource(xmlResponse, item.getName())) {
								PluginVersionCache.resetFor(xmlResponse);
							}
						}
					}
					else {
						retCode = -500;
					}
				}
			}
			// Written once after all parts, with the code of the last handled part.
			xmlResponse.writeTo(response.getOutputStream(), retCode, sessionKey, sessionId, version);
			response.getOutputStream().flush();
			response.getOutputStream().close();
		}
		catch (Throwable t) {
			// Removes the temp file of a split that was interrupted.
			if (tempFile != null)
				tempFile.delete();
			
			// Without a response object (no nodeid field and no file part reached) the error is
			// only logged and the container receives a ServletException; otherwise the client gets
			// an XML answer with code -1.
			if (xmlResponse == null) {
	    		Log.logExceptionFor(t, nodeid);
				throw new ServletException("EZC Internal Error");
			}
							
    		xmlResponse.logError(t);
    		xmlResponse.writeTo(response.getOutputStream(), -1, sessionKey, sessionId, version);
    		
			response.getOutputStream().flush();
			response.getOutputStream().close();
		}
	}
}
