package com.evdavo.ezcnet;

public class FileNameUtils {

	/**
	 * Keeps only the last part of a client file name, which some browsers send with its full path
	 * ("C:\dir\a.txt" or "/dir/a.txt" gives "a.txt"). Null gives "".
	 */
	public static String sanitize(String fileName) {
		if (fileName == null)
			return "";
		int pos = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(pos + 1).trim();
	}
}
