/*
 * Splits a file name into a base name, a "_sn_" serial and an extension; the serial stays -1 when
 * the marker is absent.
 */
package com.evdavo.ezcnet;

public class FileNameParts {
	private String baseName = "";
	private String extension = "";
	private int serial = -1;
	
	public FileNameParts(String theFileName) {
		// With "_sn_", the first marker ends the base name and the extension starts at the first
		// dot after it, so "r_sn_3.tar.gz" gives "r", 3 and "tar.gz". Without it the last dot
		// splits, so "a.b.txt" gives "a.b" and "txt".
		int serialIndex = theFileName.indexOf("_sn_");
		int dotIndex = -1;
		
		if (serialIndex >= 0) {
			baseName = theFileName.substring(0, serialIndex);
			String serialText;
			int serialStart = serialIndex + "_sn_".length();
			dotIndex = theFileName.indexOf(".", serialStart);
			
			if (dotIndex < 0) {
				serialText = theFileName.substring(serialStart);
			} else {
				serialText = theFileName.substring(serialStart, dotIndex);
			}
			serial = EzcUtils.parseIntOrDefault(serialText, -1);
		} else {
			dotIndex = theFileName.lastIndexOf(".");
			if (dotIndex < 0) {
				baseName = theFileName;
			} else {
				baseName = theFileName.substring(0, dotIndex);				
			}
		}
		
		if (dotIndex >= 0) {
			extension = theFileName.substring(dotIndex + 1);
		}
	}

	public String getBaseName() {
		return baseName;
	}

	public String getExtension() {
		return extension;
	}

	public int getSerial() {
		return serial;
	}
	
}
