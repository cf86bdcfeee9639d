package com.evdavo.s3box.listing;

import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.RoleVisibility;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.s3box.S3Handlers;

import java.util.ArrayList;

import org.jdom2.Element;

/**
 * Object listing, as returned by a listObjects S3 request.
 * It can also build listing entries from files found in the drive.
 */
public class ObjectListing {

	public String bucket=null;
	public String prefix=null;
	public String delimiter=null;
	public String marker=null;
	public String maxKeys=null;
	public boolean truncated=false;
	public boolean failed=false;
	

	/**
	 * Holds jdom Element entries, because the lookups below cast each entry to Element.
	 */
	public ArrayList contents = new ArrayList();
	public ArrayList commonPrefixes = new ArrayList();
	
	public ObjectListing() {
	}
	
	/**
	 * Checks for a key in contents tag
	 * @param key to check
	 * @return true if contained in contents tag (file NOT in prefixes)
	 */
	public boolean hasContentKey(String key) {		
		// Keys compare case-insensitively, and a null key throws NullPointerException.
		for(Object contentO:contents) {
			if(key.equalsIgnoreCase(((Element)contentO).getChildText("Key"))) { return true; }
		}
		return false;		
	}

	/**
	 * Checks for a key in prefixes tag
	 * @param key to check
	 * @return true if contained in commonPrefixes tag (directory)
	 */
	public boolean hasPrefix(String key) {		
		// Prefix match ignores case, so "Docs/" also matches "docs/".
		for(Object contentO:commonPrefixes) {
			if(key.equalsIgnoreCase(((Element)contentO).getChildText("Prefix"))) { return true; }
		}
		return false;		
	}
	
	/**
	 * Build a common prefixes prefix entry
	 * @param key the prefix
	 * @return the CommonPrefixes element
	 */
	public Element newCommonPrefix(String key) {
		Element prefix=new Element("CommonPrefixes");
		EzcUtils.addChildElement(prefix, "Prefix", key);
		return prefix;
	}

	/**
	 * Builds a Contents entry from the main or release file of a concern visible to the profile
	 * @param reqresp
	 * @param profile
	 * @param key
	 * @param concern
	 * @return the Contents element, or null if no visible file was found
	 */
	public Element buildContent(XmlResponse reqresp, RoleVisibility profile, String key, Concern concern) {
		
		if(concern==null) { return null; }
		
		Element file=null;
		Element mainFolder = concern.findElementByPath(reqresp, "data.main.files");
		// The main files are preferred; the release files are used only when the main folder is
		// not visible to the profile.
		if(profile.matches(RoleVisibility.getVisibility(mainFolder))) {
			// This takes the first file child, or null when there is none.
			file=mainFolder.getChild("file");
		} else {					
			mainFolder = concern.findElementByPath(reqresp, "data.release.files");
			if(profile.matches(RoleVisibility.getVisibility(mainFolder))) {
				file=mainFolder.getChild("file");
			}
		}
		// Null when neither folder is visible or the visible folder has no file child.
		if(file==null) { return null; }
		
		Element contents = new Element("Contents");
		EzcUtils.addChildElement(contents, "Key", key);
		EzcUtils.addChildElement(contents, "LastModified", S3Handlers.formatTimestamp(reqresp, concern.modifiedTs));
		// Missing attributes become empty text, so the tag is still written.
		EzcUtils.addChildElement(contents, "ETag", nullToEmpty(file.getAttributeValue("rawfilemd5")));
		EzcUtils.addChildElement(contents, "Size", nullToEmpty(file.getAttributeValue("size")));			
		Element owner = new Element("Owner");
		// The owner is always emitted, with an empty ID and DisplayName.
		EzcUtils.addChildElement(owner, "ID", "");
		EzcUtils.addChildElement(owner, "DisplayName", "");
		contents.addContent(owner);
		EzcUtils.addChildElement(contents, "StorageClass", "STANDARD");
		return contents;
	}
	
	private String nullToEmpty(String val) {
		if(val==null) { return ""; }
		return val;
	}

	public void addElement(Element child) {
		// Any element not named CommonPrefixes is treated as a Contents entry.
		if("CommonPrefixes".equals(child.getName())) { 
			commonPrefixes.add(child);
		} else {
			contents.add(child);
		}
		
	}
}
