import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcCustomSuperClass;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.FileComparator;
import com.evdavo.ezcnet.FileUtils;
import com.evdavo.ezcnet.ImportHandler;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.desk.StoredFile;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom2.Element;

/**
 * Import handler for the "default" process. Each scan stages IMPORT and SAFEIMPORT files into
 * IN_SYNC/PENDING, imports everything found there, then gives up on SAFEIMPORT files whose md5
 * file never appeared. The two maps below carry state from one scan of this instance to the next.
 */
public class EzcDefaultImportManager extends EzcCustomSuperClass implements ImportHandler {
	private StoredFile node;

	/**
	 * Canonical path of a SAFEIMPORT file mapped to the number of scans its .md5 file was missing
	 * or unreadable.
	 */
	private HashMap md5Retries = new HashMap();
	/**
	 * Absolute path of a candidate file mapped to the length seen on the previous scan. A file is
	 * extracted only once two scans in a row see the same length.
	 */
	private HashMap fileSizes = new HashMap();
	
	/**
	 * Import manager for the "default" process
	 * 
	 * Unsynchronized ezc file import
	 * Files dropped in the IMPORT folder (or SAFEIMPORT, with an md5 check) of the node directory are extracted and imported
	 */
	@Override
	public void init(XmlResponse response) {
		// Any failure, including a node that cannot be built, is only logged and never reaches the
		// caller.
		try {
			node = new StoredFile(response.getConcernId());
			scanAndImport(response);
		} catch(Throwable e) {
			Log.logException(e);
		}
	}
	
	/**
	 * scanAndImport
	 * @param response
	 */
	public void scanAndImport(XmlResponse response) {
		// Without a base directory none of the IMPORT or IN_SYNC paths can be built, so nothing is
		// done.
		File f = node.getFile();
		if (f == null) {
			Log.logWithWriter(node.getFileName(), "EzcDefaultImportWorker: unable to import because the base directory of the node is null", 2, null);
			return;
		}
		String strImportDirName = null;
		// Avoids a double slash when the base path already ends with one.
		if (f.getAbsolutePath().endsWith("/")) {
			strImportDirName = f + "IMPORT";
		} else {
			strImportDirName = f + "/" + "IMPORT";
		}
		// Same thing for safe import folder
		String strSafeImportDirName = null;
		if (f.getAbsolutePath().endsWith("/")) {
			strSafeImportDirName = f + "SAFEIMPORT";
		} else {
			strSafeImportDirName = f + "/" + "SAFEIMPORT";
		}
		
		// Be sure these folders exist
		File folderInsync = new File(f +"/IN_SYNC/");
		// mkdir creates one level only, so IN_SYNC has to exist before its PENDING, PROCESSED,
		// ERROR and SKIPPED children are created. Extraction and the moveTo methods write into
		// these folders.
		if (folderInsync.exists() == false) {
			folderInsync.mkdir();
		}
		File folderInsyncPending = new File(f +"/IN_SYNC/PENDING/");
		if (folderInsyncPending.exists() == false) {
			folderInsyncPending.mkdir();
		}
		File folderInsyncProcessed = new File(f +"/IN_SYNC/PROCESSED/");
		if (folderInsyncProcessed.exists() == false) {
			folderInsyncProcessed.mkdir();
		}
		File folderInsyncError = new File(f +"/IN_SYNC/ERROR/");
		if (folderInsyncError.exists() == false) {
			folderInsyncError.mkdir();
		}
		File folderInsyncSkipped = new File(f +"/IN_SYNC/SKIPPED/");
		if (folderInsyncSkipped.exists() == false) {
			folderInsyncSkipped.mkdir();
		}

		// Now scan folder and extract files
		File importFile = new File(strImportDirName);
		File safeImportFile = new File(strSafeImportDirName);

		// IMPORT is handled before SAFEIMPORT. A failure in either is logged and the scan still
		// goes on to the PENDING import below.
		try {
			if (importFile.exists() && importFile.isDirectory()) {
				extractFromDirectory(importFile, false);
			}
			if (safeImportFile.exists() && safeImportFile.isDirectory()) {
				extractFromDirectory(safeImportFile, true);
			}
		} catch(Throwable e) {
			Log.logExceptionFor(e, node.getFileName());
		}

		// Now using extracted files and import them!
		File extractDir = new File(f +"/IN_SYNC/PENDING/");
		// Runs after extraction, so sync files written to PENDING in this scan are imported in the
		// same scan.
		importSyncFiles(extractDir);

		// Manage retries with md5 files before abandonning
		giveUpOnMissingMd5();
	}

	/**
	 * extractFromDirectory
	 * @param importFile
	 * @param safe
	 */
	private void extractFromDirectory(File importFile, Boolean safe) {
		try {
			Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: STEP 1 - Looking for file to extract in directory " + importFile.getAbsolutePath(), 2, null);
			ArrayList importfiles = new ArrayList();
			// File.list returns null when the directory cannot be read. The loop then throws, and
			// the outer catch logs it.
			String[] listdirs = importFile.list();
			for (int i =0; i < listdirs.length; i++) {
				File candidate = new File(importFile,listdirs[i]);
				// Only .xml or .ezc files, in any case, that can be read and written are taken.
				// Each one is deleted or renamed once it is processed.
				if (candidate.exists() && candidate.isFile() && candidate.canRead()
					  && candidate.canWrite() && (candidate.getName().toUpperCase().endsWith(".XML") || candidate.getName().toUpperCase().endsWith(".EZC"))) {
					// A newly seen file, or one whose length changed, waits for the next scan. A
					// file still being copied in is therefore not read half-written.
					Long sizeLong = (Long) fileSizes.get(candidate.getAbsolutePath());
					if (sizeLong == null) {
						Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: file " + candidate.getAbsolutePath() + " found with size " + candidate.length() + ". Waiting for size stabilization.", 2, null);
						fileSizes.put(candidate.getAbsolutePath(), candidate.length());
						continue;
					} else if(sizeLong.compareTo(candidate.length()) != 0) {
						Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: file " + candidate.getAbsolutePath() + " found with a new size " + candidate.length() + ". Waiting for size stabilization.", 2, null);
						fileSizes.put(candidate.getAbsolutePath(), candidate.length());
						continue;						
					} else {
						Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: file " + candidate.getAbsolutePath() + " size didn't change since last turn. Adding to the list of files to extract.", 2, null);
						importfiles.add(candidate);
					}
				}
			}

			// Sort and process the list of files one at a time
			Collections.sort(importfiles, new FileComparator());
			for (Iterator i = importfiles.iterator(); i.hasNext(); ) {
				File f = (File)i.next();
				if (f != null) {
					extractFile(f, safe);
				}
			}
		} catch(Throwable e) {
			Log.logException(e);
		}
	}

	/**
	 * Extract a file and rename it with sync filename format
	 * @param f
	 */
	private void extractFile(File f, boolean safe) {
		Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: Starting file extraction process for " + f.getAbsolutePath(), 2, null);
		
		// Initialize some directory variables
		String strInsyncPending = "";
		if (node.getFile().getAbsolutePath().endsWith("/")) {
			strInsyncPending = node.getFile() + "IN_SYNC/PENDING/";
		} else {
			strInsyncPending = node.getFile() + "/" + "IN_SYNC/PENDING/";
		}

		String strNodeName = node.getFileName();
		String strSummaryNodeName = strNodeName;
		
		// Process with file
		XmlResponse rs = null;
		int nRes = 0;

		File tempfile = null;
		FileInputStream fis = null;
		
		int nTextRequest = 0;
		int nXMLRequest = 0;
		int nSyncRequest = 0;
		// Starts at 1 and is incremented after every block, so lTagNb-1 is the block count passed
		// to writeSummary.
		long lTagNb = 1;
		
		try {

			// Progressively create command files from the extracted XML file
			if (safe) {
				// calculate MD5 and make equality check
				String strPath = f.getCanonicalPath();
				// The md5 file sits next to the data file, with the last extension replaced:
				// "batch.xml" gives "batch.md5".
				int nLastDot = strPath.lastIndexOf(".");
				String strMd5Path = strPath.substring(0, nLastDot) + ".md5";
				File fileMd5 = new File(strMd5Path);

				if (!fileMd5.exists() || !FileUtils.isReadable(fileMd5)) {
					// Do nothing since we might be still waiting for the file to be available
					// Count how many times we found it missing; the file is given up after more than 4 turns
					// The retry entry is cleared once the md5 file is found
					countMissingMd5(f.getCanonicalPath());
					return;
				} else {
					clearMd5Retry(f.getCanonicalPath());
				}
				String currentMd5 = EzcUtils.md5FileHex(f);
				// Compared with String.equals, so the md5 file's text must equal exactly what
				// md5FileHex returns.
				if (!FileUtils.readText(fileMd5).equals(currentMd5)) {
					String strErrorFile = f.getCanonicalPath().substring(0, f.getCanonicalPath().length() - 4) + ".err";
					f.renameTo(new File(strErrorFile));

					Log.logWithWriter(strSummaryNodeName, "EzcDefaultImportManager: stopped processing import due to bad MD5 checksum", 2, null);
					String strErrorMsg = "EzcDefaultImportManager: stopped processing import due to bad MD5 checksum";
					markBadFile(f, strErrorMsg);

					return;
				}
			}

			Log.logWithWriter(strSummaryNodeName, "EzcDefaultImportManager: processing file extraction: " + f.getAbsolutePath(), 2, null);

			// Open a stream on the file
			rs = new XmlResponse(strNodeName);
			fis = new FileInputStream(f);
			
			// Stream it with an UTF-8 encoding reader
			BufferedReader cin = new BufferedReader(new InputStreamReader(fis,"UTF-8"));
			// The four 30-character delimiters that split the input into blocks. One is the XML
			// declaration up to the opening quote of the encoding value; the others are the
			// textfile marker with a double-quote, single-quote or asterisk lead character.
			char[] strheadxml = {'<', '?', 'x', 'm', 'l', ' ', 'v', 'e', 'r', 's', 'i', 'o', 'n', '=', '"', '1', '.', '0', '"', ' ', 'e', 'n', 'c', 'o', 'd', 'i', 'n', 'g', '='
			,'"'};
			char[] strtext = {'"', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '<', 't', 'e', 'x', 't', 'f', 'i', 'l', 'e', '>', '*', '*', '*', '*', '*', '*', '*', '*', '*'};
			char[] strtext2 = {'\'', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '<', 't', 'e', 'x', 't', 'f', 'i', 'l', 'e', '>', '*', '*', '*', '*', '*', '*', '*', '*', '*'};
			char[] strtext3 = {'*', '*', '*', '*', '*', '*', '*', '*', '*', '*', '<', 't', 'e', 'x', 't', 'f', 'i', 'l', 'e', '>', '*', '*', '*', '*', '*', '*', '*', '*', '*', '*'};
			char[][] strmatches = {strheadxml, strtext, strtext2, strtext3}; 

			// An empty input skips the loop and goes straight to the final block with an empty
			// temp file.
			int nCbuff = cin.read();
			int nMatched = 0;
			// One length is used for all four delimiters, so all of them must stay exactly 30
			// characters long.
			int nCharSymbolLen = strtext.length;
			int nCurrentSymbols = 0;
			int nMatchingIndex = 0;
			int nLastMatch = 0;
			
			UserCredentials executor = UserCredentials.createAdmin();				  
			UserCredentials anonymousExec = new UserCredentials();
			anonymousExec.setUserId("anonymous");

			tempfile = File.createTempFile("ezcwfl",".xml");
			Writer tempout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempfile),"UTF-8"));

			while (nCbuff >= 0) {
				// At the start of a match the first character picks the delimiter to follow: '"'
				// selects 1, '\'' selects 2, '*' selects 3, and anything else selects the XML
				// declaration.
				if (nMatched == 0) {
					// Do matching check
					if (nCbuff == strmatches[1][nMatched]) {
						nMatchingIndex = 1;
					} else if (nCbuff == strmatches[2][nMatched]) {
						nMatchingIndex = 2;
					} else if (nCbuff == strmatches[3][nMatched]) {
						nMatchingIndex = 3;
					}	else {
						nMatchingIndex = 0;
					}
				}
				
				if ((char)nCbuff == strmatches[nMatchingIndex][nMatched]) {
					nMatched = nMatched +1;
	
					// If we totally match
					if (nMatched >= nCharSymbolLen) {
						// If we have something, we stop and send that to the command analyser
						if(nCurrentSymbols > 0) {
							// Manage temporary file and creation of the sync request
							tempout.flush();
							// Closed before parsing, so all buffered text is on disk when the temp
							// file is read.
							tempout.close();
							// The tag is ending, we can now create a new ezc file from the current file
							
							try {
								// Create sync ezc file or directly process the file if it is immediate
								// In all cases, the file is XML, so we parse it
								if (nLastMatch <= 0) {
									// This is an XML block
									org.jdom2.Document newFilesdoc = XmlParser.parse(tempfile);
									org.jdom2.Element demanderoot = newFilesdoc.getRootElement();
		
									// If we find a requestingnode, we just create a sync filename
									String requestingnode = demanderoot.getAttributeValue("requestingnode");
									// A block with a requestingnode attribute is staged for the
									// sync import. Otherwise it is executed right away.
									if ((requestingnode != null ) && ( ! "".equals(requestingnode))) {
										// Here, we process the file sync style
										
										// Get values for filename
										String strRequestId = demanderoot.getAttributeValue("id");
										String strChangeNumber = demanderoot.getAttributeValue("changecounter");
										String strResync = "";
										Element actionElement = demanderoot.getChild("action");
										if (actionElement != null) {
											strResync = actionElement.getAttributeValue("resync");
										}
										// With requestingnode "N1", id "42" and changecounter "7",
										// the name is "N1_42_7.ezc", or "N1_42_7_RESYNC.ezc" when
										// resync is "1". A missing changecounter is written as
										// "null", which importSyncFiles reads as a reinit request.
										String strSyncFileName = requestingnode+'_'+strRequestId+'_'+strChangeNumber;
										if ((strResync != null)
												&& (!"".equals(strResync))
												&& "1".equals(strResync)) {
											strSyncFileName += "_RESYNC";
										}
										strSyncFileName += ".ezc";
										
										File sync = new File(strInsyncPending + "/" + strSyncFileName);
										// The name is made of attribute values, so the target is
										// resolved and refused if it lands outside PENDING.
										checkInsideFolder(sync, strInsyncPending);
										// An existing pending file with the same name is
										// overwritten.
										copyFile(tempfile, sync);
		
										// SYNC flag
										nSyncRequest++;
										Log.logWithWriter(rs.getConcernId(), "EzcImportEngine: xml file was extracted to " + sync.getAbsolutePath() 
												+", tag number was " + lTagNb, 2, null);
									} else {
		
										UserCredentials demander = new UserCredentials();
										// Check if is anon or not
										if ("**KEY**".equals(demanderoot.getAttributeValue("ezc2"))) {
											String strReceivedKey = demanderoot.getAttributeValue("ezc1");
											rs.setWorkspace(anonymousExec);
										} else {
											rs.setWorkspace(executor);
										}
		
										// Process the command directly
										nRes = ConcernProcessor.processCommands(strNodeName,demanderoot,rs);
										nXMLRequest++;
										Log.logWithWriter(rs.getConcernId(), "EzcImportEngine: xml command was directly processed, tag number was " + lTagNb, 2, null);
									}
								}

								// Counted even for textfile blocks, which are neither staged nor
								// executed.
								lTagNb++;
							} catch(Throwable error) { 
								// A failing intermediate block is only logged to the response.
								// nRes is left unchanged and the next blocks still run.
								if (null != rs) {
									rs.getLog().println((error.getMessage())) ;
								}	
							}
			
							tempfile.delete();
			
							// Create a new tempfile
							tempfile = File.createTempFile("ezcwfl",".xml");
							tempout = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempfile),"UTF-8"));
			
							nCurrentSymbols = 0;
						}
						
						// Then we add the matched symbol to the buffer
						tempout.write(strmatches[nMatchingIndex],0,nMatched);
						// The delimiter just matched becomes the start of the next block, so an
						// XML block begins with its own declaration and can be parsed alone.
						nCurrentSymbols= nCurrentSymbols + nMatched;
			
						// And we reset the match count to continue
						nMatched = 0;
						// Remembers which delimiter opened the block being filled. Only a block
						// opened by the XML declaration (or the very first block, before any
						// delimiter) is parsed.
						nLastMatch = nMatchingIndex; 
					}
				} else {
					// We did not totally match
					if (nMatched > 0) {
						// A partial match that broke off is written back as is, so no input
						// characters are lost.
						nCurrentSymbols= nCurrentSymbols + nMatched;
						tempout.write(strmatches[nMatchingIndex],0,nMatched);
					}
					nCurrentSymbols++;
					tempout.write(nCbuff);
					nMatched = 0;
				}
				// Continue reading the stream
				nCbuff = cin.read();
			}
			// A delimiter prefix still pending at end of input belongs to the last block.
			if (nMatched > 0) {
				tempout.write(strmatches[nMatchingIndex],0,nMatched);
				nCurrentSymbols = nCurrentSymbols + nMatched;
			}
			
			// Process the last part
			// Manage temporary file and creation of the sync request
			tempout.flush();
			// The last block is handled like the others, except that an error here fails the whole
			// file.
			tempout.close();
			// The tag is ending, we can now create a new ezc file from the current file
			

			try {
				// Create sync ezc file or directly process the file if it is immediate
				// In all cases, the file is XML, so we parse it
				if (nLastMatch <= 0) {
					// This is an XML block
					org.jdom2.Document newFilesdoc = XmlParser.parse(tempfile);
					org.jdom2.Element demanderoot = newFilesdoc.getRootElement();

					// If we find a requestingnode, we just create a sync filename
					String requestingnode = demanderoot.getAttributeValue("requestingnode");
					if ((requestingnode != null ) && ( ! "".equals(requestingnode))) {
						// Here, we process the file sync style
						
						// Get values for filename
						String strRequestId = demanderoot.getAttributeValue("id");
						String strChangeNumber = demanderoot.getAttributeValue("changecounter");
						String strResync = "";
						Element actionElement = demanderoot.getChild("action");
						if (actionElement != null) {
							strResync = actionElement.getAttributeValue("resync");
						}
						String strSyncFileName = requestingnode+'_'+strRequestId+'_'+strChangeNumber;
						if ((strResync != null)
								&& (!"".equals(strResync))
								&& "1".equals(strResync)) {
							strSyncFileName += "_RESYNC";
						}
						strSyncFileName += ".ezc";
						
						File sync = new File(strInsyncPending + "/" + strSyncFileName);
						checkInsideFolder(sync, strInsyncPending);
						copyFile(tempfile, sync);

						// SYNC flag
						nSyncRequest++;
						Log.logWithWriter(rs.getConcernId(), "EzcImportEngine: xml file was extracted to " + sync.getAbsolutePath() 
								+", tag number was " + lTagNb, 2, null);
					} else {

						UserCredentials demander = new UserCredentials();
						// Check if is anon or not
						if ("**KEY**".equals(demanderoot.getAttributeValue("ezc2"))) {
							String strReceivedKey = demanderoot.getAttributeValue("ezc1");
							rs.setWorkspace(anonymousExec);
						} else {
							rs.setWorkspace(executor);
						}

						// Process the command directly
						nRes = ConcernProcessor.processCommands(strNodeName,demanderoot,rs);
						nXMLRequest++;
						Log.logWithWriter(rs.getConcernId(), "EzcImportEngine: xml command was directly processed, tag number was " + lTagNb, 2, null);
					}
				}
				Log.logWithWriter(rs.getConcernId(), "EzcImportEngine: processed tag number " + lTagNb, 2, null);

				lTagNb++;
			} catch(Throwable error) { 
				if (null != rs) {
					rs.getLog().println((error.getMessage())) ;
				}	
				// Rethrown so the outer catch sets nRes to -999.
				Log.logExceptionFor(error, strNodeName);
				// In this case, the file was in error. The file will be processed as part in error with message "bad command file"
				throw new Exception("Bad command file");
			}

			tempfile.delete();
			tempfile = null;
			
		} catch(Throwable error) {
			// -999 marks any exception. Otherwise nRes holds the result of the most recently
			// executed block.
			nRes = -999;			
			if (tempfile != null) tempfile.delete();
			if (null != rs) rs.logError(error);
			else {
				Log.logExceptionFor(error, strNodeName);
			}
		}

		// Closing input stream
		try {
			if (fis != null) fis.close();
		} catch(Throwable e) {
			Log.logExceptionFor(e, strNodeName);
		}
		
		// Analyze result to see if it is good or not
		writeSummary(strSummaryNodeName, f, nRes, rs, nTextRequest, nXMLRequest, nSyncRequest, lTagNb-1);

		// Remove or rename the source file depending on the result
		try {
			// The stabilization entry is dropped so a later file with the same path starts a fresh
			// wait.
			fileSizes.remove(f.getAbsolutePath());
			
			// Status 0 deletes the source. Any other status renames it to .err by replacing its
			// last 4 characters.
			if (nRes == 0) {
				// Delete the file
				f.delete();
			} else {
				// Rename the file if there was an error
				String strErrorFile = f.getCanonicalPath().substring(0, f.getCanonicalPath().length() - 4) + ".err";
				f.renameTo(new File(strErrorFile));
			}
		} catch(Throwable e) {
			Log.logExceptionFor(e, strNodeName);
		}
		Log.logWithWriter(strSummaryNodeName, "EzcImportEngine: End processing import with status " + nRes, 2, null);
	}
	
	/**
	 * import sync files
	 * @param importDir
	 */
	private void importSyncFiles(File importDir) {
		try {
			Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: STEP 2 - Now looking for file to synchronously import in directory " + importDir.getAbsolutePath(), 2, null);
			
			// File.list returns null for a missing or unreadable directory. The outer catch then
			// only logs.
			ArrayList importfiles = new ArrayList(Arrays.asList(importDir.list()));
			// Sort by filename and process the list of files one at a time
			Collections.sort(importfiles, new EzcFileNameComparator());
			for (Iterator i = importfiles.iterator(); i.hasNext(); ) {
				String strInputFile = (String)i.next();
				Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: processing file " + strInputFile, 2, null);
				File f = new File(importDir,strInputFile);
				
				// Get the file, name it as it should be: edit the string
				if (strInputFile.toUpperCase().endsWith(".EZC")) {
					strInputFile = strInputFile.substring(0,strInputFile.length()-4);
				}				
				// Fields are split on "_", so a requesting node or id that contains "_" shifts
				// every later field.
				String[] tokens = strInputFile.split("_");

				// Try to recompose filename to filename detail
				String strFileNode = "";
				String strFileCID = "";
				long lFileChgNumber = -1L;
				String strResynchronize = "";
				boolean bFileResynchronize = false;
				// Fewer than 3 fields cannot be a node_id_counter name.
				if (tokens.length < 3) {
					// No, this is not a sync file form!
					moveToError(f,"Bad filename");
					continue;
				}
				strFileNode = tokens[0];
				strFileCID = tokens[1];
				try {
					lFileChgNumber = Long.parseLong(tokens[2]);
				} catch(Exception error) {
					lFileChgNumber = -1L;
				}
				// We check if not an advfile reinit request via the particular null number form
				boolean bIsAdvFileReinit = false;
				// A counter of "null", in any case, marks a reinit request that bypasses the
				// counter checks below.
				if (lFileChgNumber == -1L) 
					if ("null".equalsIgnoreCase(tokens[2])) bIsAdvFileReinit = true;
				
				// RESYNC is recognised only when there are exactly 4 fields.
				if (tokens.length == 4) {
					// Check if the word is RESYNC
					if ( (tokens[3] != null) 
							&& (tokens[3].startsWith("RESYNC")))
								bFileResynchronize = true;
				} 
				
				// With lDBCounter at -1, only counters below 0, or unparsable ones other than
				// "null", are moved to SKIPPED.
				long lDBCounter = -1L;
				Log.logWithWriter(node.getFileName(),"EzcImportEngine: File info: source node="+strFileNode+", cid="+strFileCID+", chgNbr="+lFileChgNumber+", resync="+bFileResynchronize+", DBCounter="+ lDBCounter+" isAdvFilePartFix="+bIsAdvFileReinit,2,null);
				
				// If the change conuter is inferiour or equal to the change counter in database
				if (!bIsAdvFileReinit && (lFileChgNumber <= lDBCounter)) {
					// The file was not processed, move to skipped
					moveToSkipped(f,"File was not imported because its change number was " + lFileChgNumber + " while the current counter in DB was " + lDBCounter);
					continue;
				}
				
				// If not, import the file
				if ((lDBCounter != -1L) && (lFileChgNumber != (lDBCounter+1)) && !((lFileChgNumber >= lDBCounter) && bFileResynchronize) && !bIsAdvFileReinit) {
					// Entered only when lDBCounter is not -1. The file stays in PENDING and is
					// tried again on the next scan.
					Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: file not integrated or rejected for the moment because we are waiting for others before:" + f.getAbsolutePath(), 2, null);
					continue;
				}
				else {
					try {
						XmlResponse rs = new XmlResponse(node.getFileName());
						
						// Process with file
						org.jdom2.Document newFilesdoc = XmlParser.parse(f);
						org.jdom2.Element demanderoot = newFilesdoc.getRootElement();
						UserCredentials demander = new UserCredentials();
						
						// Check if is anon or not
						UserCredentials executor = UserCredentials.createAdmin();				  
						UserCredentials anonymousExec = new UserCredentials();
						anonymousExec.setUserId("anonymous");
						
						if ("**KEY**".equals(demanderoot.getAttributeValue("ezc2"))) {
							String strReceivedKey = demanderoot.getAttributeValue("ezc1");
							rs.setWorkspace(anonymousExec);
						}
						else rs.setWorkspace(executor);
						Log.logWithWriter(rs.getConcernId(), "EzcImportEngine: executing request in xml file " + f.getAbsolutePath(), 2, null);
						
						// A result of 0 sends the file to PROCESSED. Anything else, or an
						// exception, sends it to ERROR.
						int res = ConcernProcessor.processCommands(node.getFileName(), demanderoot, rs);
						Log.logWithWriter(rs.getConcernId(), "EzcImportEngine: execution finished with result code:" + res, 2, null);
	
						// Analyze result to see if it is good or not
						if (res == 0) {
							moveToProcessed(f, "File successfuly imported (result code="+res+")");
						}
						else  {
							moveToError(f,"File imported with error(result code="+res+")");
						}
					}
					catch(Throwable e) {
						Log.logException(e);
						moveToError(f, "An exception occured while executing the request:" + e.toString());			
					}				

				}
			}
		} catch(Throwable e) {
			Log.logException(e);
		}
	}
	
	/**
	 * Arrange for the PENDING/Ezc file to be moved to ERROR folder; create appropriate info
	 * @param f the file
	 */
	private void moveToError(File f, String strReason) {
		Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: moving file to ERROR directory (reason="+strReason+"):" + f.getAbsolutePath(), 2, null);
		// Move the file to the error folder
		String strFolderError = "";
		if (node.getFile().getAbsolutePath().endsWith("/")) {
			strFolderError = node.getFile() + "IN_SYNC/ERROR/";
		} else {
			strFolderError = node.getFile() + "/" + "IN_SYNC/ERROR/";
		}
		File dest = new File(strFolderError + "/" + f.getName());
		try {
			// Copy then delete. If the delete fails, the file stays in PENDING and is imported
			// again on the next scan.
			copyFile(f, dest);
			boolean deleted = f.delete();
			if (!deleted) Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: Unable to delete the file " + f.getAbsolutePath(), 1, null);

			// Write the error reason
			String errorfilename = dest.getCanonicalPath().substring(0, dest.getCanonicalPath().length() - 4) + ".err";
			// The reason file takes the destination name with its last 4 characters replaced:
			// "N1_42_7.ezc" gives "N1_42_7.err".
			File f2 = new File(errorfilename);
			FileOutputStream errorfile = new FileOutputStream(f2);
			PrintWriter out = new PrintWriter(new OutputStreamWriter(errorfile,"UTF-8"));
			out.println(strReason);
			out.flush();
			errorfile.flush();
			out.close();
			errorfile.close();
		} catch(Exception e) {
			Log.logException(e);
		}
	}
	
	/**
	 * Arrange for the PENDING/Ezc file to be moved to PROCESSED folder; create appropriate info
	 * @param f the pending ezc file
	 * @param strReason the reason of success
	 */
	private void moveToProcessed(File f, String strReason) {
		Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: moving file to PROCESSED directory (reason="+strReason+"):" + f.getAbsolutePath(), 2, null);
		// Move the file to the processed folder
		String importProcessedName = "";
		if (node.getFile().getAbsolutePath().endsWith("/")) {
			importProcessedName = node.getFile() + "IN_SYNC/PROCESSED/";
		} else {
			importProcessedName = node.getFile() + "/" + "IN_SYNC/PROCESSED/";
		}
		File dest = new File(importProcessedName + "/" + f.getName());
		try {
			copyFile(f, dest);
			boolean deleted = f.delete();
			if (!deleted) Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: Unable to delete the file " + f.getAbsolutePath(), 1, null);

			// Write the reason
			String errorfilename = dest.getCanonicalPath().substring(0, dest.getCanonicalPath().length() - 4) + ".res";
			File f2 = new File(errorfilename);
			FileOutputStream errorfile = new FileOutputStream(f2);
			PrintWriter out = new PrintWriter(new OutputStreamWriter(errorfile,"UTF-8"));
			out.println(strReason);
			out.flush();
			errorfile.flush();
			out.close();
			errorfile.close();
		} catch(Exception e) {
			Log.logException(e);
		}
	}

	/**
	 * Arrange for the PENDING/Ezc file to be moved to SKIPPED folder; create appropriate info
	 * @param f the file to skip
	 * @param strReason the reason why it is skipped
	 */
	private void moveToSkipped(File f, String strReason) {
		Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: moving file to SKIPPED directory (reason="+strReason+"):" + f.getAbsolutePath(), 2, null);
		// Move the file to the skipped folder
		String importSkippedName = "";
		if (node.getFile().getAbsolutePath().endsWith("/")) {
			importSkippedName = node.getFile() + "IN_SYNC/SKIPPED/";
		} else {
			importSkippedName = node.getFile() + "/" + "IN_SYNC/SKIPPED/";
		}
		File dest = new File(importSkippedName + "/" + f.getName());
		try {
			copyFile(f, dest);
			boolean deleted = f.delete();
			if (!deleted) Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: Unable to delete the file " + f.getAbsolutePath(), 1, null);
			
			// Write the reason
			String errorfilename = dest.getCanonicalPath().substring(0, dest.getCanonicalPath().length() - 4) + ".res";
			File f2 = new File(errorfilename);
			FileOutputStream errorfile = new FileOutputStream(f2);
			PrintWriter out = new PrintWriter(new OutputStreamWriter(errorfile,"UTF-8"));
			out.println(strReason);
			out.flush();
			errorfile.flush();
			out.close();
			errorfile.close();
		} catch(Exception e) {
			Log.logException(e);
		}
	}
		
	/**
	 * Rename the import file to .ok or .ko and write an import summary next to it
	 */
	private void writeSummary(String strNodeName, File f, int nRes, XmlResponse rs, int nTextRequests, int nXMLRequests, int nSyncXMLRequests, long tags) {
		try {
			String strPath = f.getCanonicalPath();
			String strOKFile = f.getCanonicalPath();
			// "batch.xml" is renamed to "batch.ok" or "batch.ko", and the summary goes to
			// "batch.res". Other extensions are left untouched.
			if (strPath.toUpperCase().endsWith(".XML") || strPath.toUpperCase().endsWith(".EZC")) {
				String strErrorFile = strOKFile.substring(0, strOKFile.length() - 4) + ".res";
				strPath = strPath.substring(0,strPath.length()-4);
				if (nRes == 0) {
					// Good file
					strPath += ".ok";
					Log.logWithWriter(node.getFileName(),"EzcDefaultImportManager: Successfull import of file " + f.getAbsolutePath(),2,null);
				} else {
					strPath += ".ko";
					Log.logWithWriter(node.getFileName(),"EzcDefaultImportManager: failed import of file " + f.getAbsolutePath()+".ERRROR CODE: "+nRes,0,null);
				}
				f.renameTo(new File(strPath));
								
				// Write result to this file
				File f2 = new File(strErrorFile);
				// Without a response there is nothing to report, so only the rename happens.
				if(rs != null) {
					FileOutputStream resultfile = new FileOutputStream(f2);
					PrintWriter out = new PrintWriter(new OutputStreamWriter(resultfile,"UTF-8"));
					if (nRes == 0) out.println("No error occured during import of the file");
					else out.println("ERROR OCCURED during import of the file - see below");
					out.println("Source file summary");
					
					out.println("  * Processed tags         : " + tags);
					out.println("  * Text commands imported : " + nTextRequests);
					out.println("  * XML commands imported  : " + nXMLRequests);
					out.println("  * XML commands with sync : " + nSyncXMLRequests);
					
					if (nRes != 0) {
						out.println("\nERROR DESCRIPTION");
						rs.writeToWriter(out, nRes);
					}
					out.flush();
					resultfile.flush();
					out.close();
					resultfile.close();
				}
			}
		} catch(Throwable e) {
			Log.logExceptionFor(e, strNodeName);
		}		
	}

	/**
	 * Manage error files
	 * @param f
	 * @param strMsg
	 */
	private void markBadFile(File f, String strMsg) {
		try {
			String strFullErrorMsg = strMsg + " : " + f.getAbsolutePath();
			Log.logWithWriter(node.getFileName(), strFullErrorMsg, 0, null);
			String strPath = f.getCanonicalPath();
			String strOKFile = f.getCanonicalPath();
			if (strPath.toUpperCase().endsWith(".XML") || strPath.toUpperCase().endsWith(".EZC")) {
				strPath = strPath.substring(0,strPath.length()-4);
				strPath +=  ".ko";
				
				f.renameTo(new File(strPath));
				String strErrorFile = strOKFile.substring(0, strOKFile.length() - 4) + ".res";
				FileUtils.writeText(strFullErrorMsg, new File(strErrorFile));
			}
		}	catch(Throwable e) {
			Log.logException(e);
		}
	}
	
	/**
	 * Increment the missing MD5 count for a file, and log that occurence
	 * @param path
	 */
	private void countMissingMd5(String path) {
		// The first miss stores 1, and each later scan adds 1.
		Integer i = (Integer) md5Retries.get(path);
		if (i == null) i = Integer.valueOf(0);
		i = Integer.valueOf(i.intValue()+1);
		md5Retries.put(path, i);
		Log.logWithWriter(node.getFileName(), "EzcDefaultImportManager: MD5 file for " + path + " is missing. Waiting another turn.", 2, null);
	}
	
	/**
	 * Clear the md5 retry count for a file
	 * @param path
	 */
	private void clearMd5Retry(String path) {
		md5Retries.remove(path);
	}
	
	/**
	 * Give up on the files whose md5 file is still missing after more than 4 turns
	 */
	private void giveUpOnMissingMd5() {
		// Iterate over a copy of the keys since entries are removed in the loop
		for (Iterator i = new ArrayList(md5Retries.keySet()).iterator(); i.hasNext(); ) {
			String path = (String) i.next();
			Integer retries = (Integer) md5Retries.get(path);
			// Greater than 4, so the file is given up on the fifth scan that finds its md5 file
			// missing.
			if (retries.intValue() > 4) {
				String sendArsMails = "0";
				String strEmailLDAPServer = "0";
				try {
					sendArsMails = ConfigCode.getCodeValue(node.getFileName(), "import", "alertadminonmissingmd5");
				} catch(Exception e) {
					Log.logWithWriter(node.getFileName(), "Error retrieving config code alertadminonmissingmd5", 0, null);
				}
				
				try {
					strEmailLDAPServer = ConfigCode.getCodeValue(node.getFileName(), "ldap", "useldapforuser");
				} catch(Exception e) {
					Log.logWithWriter(node.getFileName(), "Error retrieving config code useldapforuser", 0, null);
				}
				
				// Both entries are removed, so the given-up file is no longer tracked.
				clearMd5Retry(path);
				fileSizes.remove(path);
				File f = new File(path);
				markBadFile(f,"EzcImportEngine: stopped processing because MD5 file was not available after 4 retries");
				String strErrorFile = path.substring(0, path.length() - 4) + ".err";
				f.renameTo(new File(strErrorFile));						
			}
		}
	}
	
	/**
	 * Copy a file
	 * @param source
	 * @param dest
	 * @throws IOException
	 */
	public void copyFile(File source, File dest) throws IOException {
	    // FileOutputStream truncates an existing destination, so the copy always replaces its
	    // content.
	    if(!dest.exists()) {
	        dest.createNewFile();
	    }

	    InputStream in = null;
	    OutputStream out = null;

	    try {
	        in = new FileInputStream(source);
	        out = new FileOutputStream(dest);

	        // Transfer bytes from in to out
	        byte[] buf = new byte[1024];
	        int len;
	        while ((len = in.read(buf)) > 0) {
	            out.write(buf, 0, len);
	        }
	    } finally {
	        if (in != null) in.close();
	        if (out != null) out.close();
	    }
	}	

	/**
	 * Ensure a file lies within the given folder
	 * @param target the file
	 * @param strFolder the folder
	 * @throws IOException if the file resolves outside of the folder
	 */
	private void checkInsideFolder(File target, String strFolder) throws IOException {
		File base = new File(strFolder).getCanonicalFile();
		File resolved = target.getCanonicalFile();
		// Path.startsWith compares whole name components, so a sibling folder such as "PENDING2"
		// does not count as inside "PENDING".
		if (!resolved.toPath().startsWith(base.toPath())) {
			throw new IOException("Sync file name resolves outside of " + base.getPath() + ": " + target.getName());
		}
	}

}
