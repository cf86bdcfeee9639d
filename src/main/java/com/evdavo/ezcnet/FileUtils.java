/*
 * Static file helpers for the ezcdir base folder. They read and write file bytes and UTF-8 text,
 * update Base64-encoded resources after checking that the path stays inside the resource folder,
 * sort file names by extension, and copy, move, delete or create folders. Resource paths are built
 * by resourceFile from the autodeploy base, with isInsideFolder checking containment.
 * updateFileResource relies on both and resets the plugin version cache when a class or swf file
 * changes.
 */
package com.evdavo.ezcnet;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

import org.jdom2.Element;

public class FileUtils {

	// *****************************************************
	// Returns a file as a byte array
	// *****************************************************
	public static byte[] readFileBytes(File file) throws IOException {
		// The stream is opened before the try block, so if opening fails there is nothing to
		// close.
		InputStream is = new FileInputStream(file);
		try {

		long length = file.length();
		// The buffer is sized from the file length measured when the read starts.
		byte[] bytes = new byte[(int)length];

		int offset = 0;
		int numRead = 0;
		// A single read may return fewer bytes than asked, so the loop continues until the buffer
		// is full or read returns -1 at end of stream.
		while (offset < bytes.length
				&& (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
			offset += numRead;
		}

		// If the file got shorter during the read, the buffer is only partly filled and this
		// throws instead of returning stale bytes.
		if (offset < bytes.length) {
			throw new IOException("Could not completely read file "+file.getName());
		}

		return bytes;
		} finally {
			is.close();
		}
	}

	// *****************************************************
	// Updates (or creates) an existing file resource from a file_resource element
    // Return value:
    // -999 if error
    // -500 if operation is not allowed
    //    0 if success
	// *****************************************************
	public static int updateFileResource(final Element req, final UserCredentials credentials, final XmlResponse context) {
		// Reads the file name from the "filename" attribute, checks access, resolves the path
		// under the resource folder, decodes the element's Base64 text and overwrites the file
		// with it.
		int ret = -999;
		String fileName = "";
		try {
			fileName = req.getAttributeValue("filename");
			fileName = (fileName == null)?"":fileName;
			// A missing name only adds a -750 warning, and the method returns 0, so callers see
			// success.
			if ("".equals(fileName)) {
				context.addWarning(-750, "processUpdateFileResource failed: no resource name");
				return 0;
			}

			// Access is checked before any disk access; a denied request returns -500 and writes
			// nothing.
			if (!EzcUtils.canAccessFile(fileName, context, credentials))
				return -500;
			
			// The result is null when the base directory is missing or the name points outside the
			// resource folder.
			File resfile = resourceFile(context, fileName);
			if (resfile == null) {
				return -999;
			}

			// getTextNormalize trims the text and collapses whitespace runs before decoding.
			final byte[] bytes = Base64Codec.decode(req.getTextNormalize());

			// FileOutputStream truncates an existing file, so the new bytes replace the old
			// content completely.
			FileOutputStream out = new FileOutputStream(resfile);
			try {
				out.write(bytes);
				out.flush();
			} finally {
				out.close();
			}

			ret = 0;

			// A .swf or .class file resets the plugin version cache for this context once the
			// write is done.
			if (isBinaryResource(context, fileName)) {
				PluginVersionCache.resetFor(context);
			}
			return ret;
		} catch (Throwable e) {
			// Any failure, including a decoding error, is logged and returns -999.
			Log.logWithWriter(context.getConcernId(), "Error writing resource file " + fileName, 0, null);
			context.logError(e);
			return -999;
		}
	}

	// ****************************************************************************************
	// Returns a reference to the ezcdir disk location of the specified resource (file name)
	// ****************************************************************************************
	public static File resourceFile(XmlResponse context, String fileName) {
		// Names ending in .jasper or .jrxml (in any case) go to the JASPER folder, and all others
		// go to RESOURCES. For example, "r.JRXML" becomes base+"JASPER/r.JRXML".
		File retFile = null;
		try {
			String resourcesPath = "RESOURCES";

			if (fileName.toUpperCase().endsWith(".JASPER") || fileName.toUpperCase().endsWith(".JRXML"))
				resourcesPath = "JASPER";

			File resfile = null;

			final String ezcfolders = ConfigCode.getAutodeployBase(context.getConcernId());
			if (ezcfolders == null || "".equals(ezcfolders)) {
				context.setStatusWithMessage(-754, "processUpdateFileResource: Missing ezcdir configcode");
				return null;
			} else {
				File resdir = new File(ezcfolders + resourcesPath);
				if (!resdir.exists()) {
					resdir.mkdirs();
				}
				// The base is joined with no separator, just as in EzcExporter, so the configured
				// value must end with one.
				String filePath = ezcfolders + resourcesPath+"/" + fileName;
				resfile = new File(filePath);
				// Names such as "../x" resolve outside the folder and are rejected with null.
				if (!isInsideFolder(resdir, resfile)) {
					Log.logWithWriter(context.getConcernId(), "Resource file name outside of resources folder: " + fileName, 0, null);
					return null;
				}
			}
			retFile = resfile;
		}
		catch(Throwable e) {
			Log.logExceptionFor(e, context.getConcernId());
		}
		return retFile;
	}

	/**
	 * Compares canonical paths, so ".." and symbolic links are resolved first.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String basePath = folder.getCanonicalPath();
		// The trailing separator stops a sibling such as ".../RESOURCES2/a" from matching the
		// prefix ".../RESOURCES".
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		return file.getCanonicalPath().startsWith(basePath);
	}

	// ****************************************************************************************
	// Returns true if the file name looks like an EZC file ("xxxxxxxx.EZC" or "xxxxxxx.ezc.xml")
	// ****************************************************************************************
	public static Boolean isEzcFile(XmlResponse context, String fileName) {
		// Matching ignores case, and a null name returns false.
		if ((fileName != null) && (fileName.toUpperCase().endsWith(".EZC") || fileName.toUpperCase().endsWith(".EZC.XML")))
			return true;
		else
			return false;
	}

	// ****************************************************************************************
	// Returns true if the file name looks like a binary resource (class or swf)
	// ****************************************************************************************
	public static Boolean isBinaryResource(XmlResponse context, String fileName) {
		if ((fileName != null) && (fileName.toUpperCase().endsWith(".SWF") || fileName.toUpperCase().endsWith(".CLASS")))
			return true;
		else
			return false;
	}

	// *****************************************************
	// Write text file as UTF-8 (without sync)
	// *****************************************************
	public static void writeText(final String data, final File file) {
		// Errors are handled the same way as in writeTextSync: they are logged and never reach the
		// caller.
		writeTextSync(data, file, false);
	}
	
	// *****************************************************
	// Write text file as UTF-8 with ability to sync
	// *****************************************************
	public static void writeTextSync(final String data, final File file, boolean sync) {
		// Any failure is logged and swallowed, so the caller cannot tell whether the file was
		// written.
		try {
			final FileOutputStream out = new FileOutputStream(file);
			try {
			final OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
			writer.write(data);
			writer.flush();
			// Sync while the stream is still open
			if (sync) syncStream(out);
			writer.close();
			out.flush();
			} finally {
				out.close();
			}
		} catch (Throwable e) {
			Log.logException(e);
		}
	}

	public static void syncStream(FileOutputStream out) {
		try {
			// Forces buffered file data to the storage device. A failure here is ignored so that
			// the write still completes.
			out.getFD().sync();
		} catch (Throwable e) {// Non blocking errors
			int dummy = 0;
			dummy++;
		}
	}

	// *****************************************************
	// Read file into a String (first 1024 chars)
	// *****************************************************
	public static String readText(File file) {
		FileInputStream fis = null;
		InputStreamReader reader = null;
		String ret = "";
		try {
			fis = new FileInputStream(file);
			reader = new InputStreamReader(fis, "UTF-8");
			char[] buffer = new char[1024];
			// Only one read call is made, so at most 1024 characters come back, and possibly fewer
			// even from a longer file.
			int read = reader.read(buffer);
			// For an empty file, read returns -1, the String constructor throws, and the catch
			// leaves ret as "".
			ret = new String(buffer, 0, read);
		} catch (Throwable e) {
			Log.logException(e);
		} finally {

			try {
				if (fis != null) fis.close();
			} catch (IOException e) {
				Log.logException(e);
			}

			try {
				if (reader != null) reader.close();
			} catch (IOException e) {
				Log.logException(e);
			}
		}
		return ret;
	}

	
	// **********************************************************
	// See if file is readable
	// **********************************************************
	public static boolean isReadable(File currentFile) {
		FileInputStream fs = null;
		// Besides the permission check, the file is actually opened, and a failure to open counts
		// as not readable.
		boolean ret = currentFile.exists() && currentFile.canRead();
		if (ret) {
			try {
				fs = new FileInputStream(currentFile);

			} catch (FileNotFoundException e) {
				ret = false;
			}
			finally {
				try {
					if (fs != null)
						fs.close();
				} catch (IOException e) {
					Log.logException(e);
				}

			}
		}
		return ret;
	}

	// **********************************************************************
	// Delete folder and all its content (recursive)
	// **********************************************************************
	public static boolean deleteRecursively(File targetDir) {
		// Deletes depth first. Failures on children are ignored, and the result only tells whether
		// targetDir itself was removed. A plain file is deleted directly because listFiles returns
		// null for it.
		if (targetDir.exists()) {
			File files[] = targetDir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteRecursively(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}    
		// Returns false if anything left inside the folder blocked its deletion.
		return targetDir.delete();     
	}

	public static void copyFile(File in, File out) throws IOException {
		if(!out.exists()){
			out.createNewFile();
		}

		InputStream tempInput = null;
		OutputStream tempOut = null;
		try{
			tempInput = new FileInputStream(in);
			// Opening the output stream truncates out, so an existing target is overwritten.
			tempOut = new FileOutputStream(out);
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at end of file.
			while ((len = tempInput.read(buf)) > 0){
				tempOut.write(buf, 0, len);
			}
		}finally{
			if (tempInput != null) tempInput.close();
			if (tempOut != null) tempOut.close();
		}
	}

	/**
	 * Copies and then deletes the source. If the copy throws, the source is untouched. If only the
	 * delete fails, both files remain and false is returned.
	 */
	public static boolean moveFile(File in, File out) throws IOException {
		copyFile(in, out);
		return in.delete();
	}

	/**
	 * Decodes the stream as UTF-8 into a String and closes the stream. A null stream yields "".
	 */
	public static String readStream (InputStream in_s) throws IOException {
		String ret = "";
		if (in_s != null) {
			Writer writer = new StringWriter();

			char[] buffer = new char[1024];
			try {
				// The input stream is closed in the finally block, even when decoding fails
				// partway.
				Reader reader = new BufferedReader(
						new InputStreamReader(in_s, "UTF-8"));
				int n;
				while ((n = reader.read(buffer)) != -1) {
					writer.write(buffer, 0, n);
				}
			} finally {
				in_s.close();
			}

			ret = writer.toString();
		}
		return ret;
	}

	// Ensure that the folder path exists under the base folder, creating it if needed

	public static File ensureFolder(XmlResponse context, String folderName, Boolean takeDefaultFolder) {
		// Returns the deepest folder, or null when the name is null or empty, the base is missing,
		// a level cannot be created or an error occurs.
		File targetDir = null;
		if (folderName == null) { return null;}
		if (folderName.length() <= 0 ) return null;
		try {
			// takeDefaultFolder picks the global ezc directory; otherwise the concern's autodeploy
			// base is used.
			String topFolder = (takeDefaultFolder)?ConfigCode.getEzcDir():ConfigCode.getAutodeployBase(context.getConcernId());
			if ((topFolder == null) || ("".equals(topFolder))) {
				Log.logWithWriter(context.getConcernId(), "NO BASE EZCFOLDERS directory defined", 0, null);
				return null;
			}

			// needs to ensure if subfolder exists and is writable and so on
			if (folderName == null) { return null;}
			// For example, "a/b" under "/base" creates "/base/a" and then "/base/a/b" if missing,
			// and returns the last one.
			String[] folders = Constants.SLASH.split(folderName);
			String currentPath = topFolder;
			for (int index = 0 ; index < folders.length ; index++) {
				currentPath = EzcUtils.addTrailingSlash(currentPath) + folders[index];
				targetDir = new File(currentPath);
				if(!targetDir.exists()){
					if (!targetDir.mkdirs()) {
						Log.logWithWriter(context.getConcernId(), "Can't create " + currentPath, 0, null);
						return null;
					}
				}
			}
		}
		catch (Throwable err) {
			context.logError(err);
			targetDir = null;
		}
		return targetDir;
	}

}
