/*
 * Wraps a file name that getFile resolves under ConfigCode's ezc directory, inserting a slash only
 * when the directory lacks one, or null when no directory is set.
 */
package com.evdavo.ezcnet.desk;

import com.evdavo.ezcnet.ConfigCode;

import java.io.File;

public class StoredFile {
	
	private String fileName;
	
	public StoredFile(String fileName){
		this.fileName = fileName;
	}
	
	
	public File getFile(){
		String root = ConfigCode.getEzcDir();
		if(root == null){
			return null;
		}
		
		String fullPathnameOfFile = (root.endsWith("/")?(root+this.fileName):(root+"/"+this.fileName));
		File file = new File(fullPathnameOfFile);
		
		return file;
	}
	
	public String getFileName(){
		return this.fileName;
	}
	
}
