/*
 * Packs a Concern index record into one string and parses it back. encode joins the id, modified
 * and system timestamps, template key, version "2" and an escaped compact XML summary with "///".
 * decode splits on "///", fills the fields it finds and parses the summary only for version "2".
 * IndexCursor decodes these raw values from B-tree entries.
 */
package com.evdavo.storage.concern;

import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlParser;

import java.io.StringReader;
import java.util.regex.Pattern;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class IndexEntry {

	private static final Pattern SEPARATOR_PATTERN = Pattern.compile("\\/\\/\\/");

	/**
	 * Holds exactly the string given to decode or built by encode; toString returns it unchanged.
	 */
	private String raw; // cid///modifiedTS///systemTS///templateKey///version///xml
	private String cid;
	/**
	 * decode stores the second and third parts here and in extra; encode writes those parts as the
	 * modified and system timestamps.
	 */
	private String folderName;
	private String extra;
	private String templateKey = null;
	private String version;
	private Element xmlElement;

	public IndexEntry(Concern concern) {
		encode(concern);
	}

	public IndexEntry(String raw) {
		decode(raw);
	}

	// cid///modifiedTS///systemTS///templateKey///version///xml
	public void encode(Concern concern) {
		StringBuffer buf = new StringBuffer();
		buf.append(concern.getId());
		buf.append("///").append(concern.modifiedTs);
		buf.append("///").append(concern.systemTs);
		buf.append("///").append(concern.template);
		// decode parses the XML part only for this version value.
		buf.append("///").append("2");
		// Separator sequences inside the XML are backslash-escaped so that the split in decode
		// cannot cut the summary apart.
		buf.append("///").append(escapeSeparators(serializeNode(concern)));
		raw = buf.toString();
	}

	private String serializeNode(Concern concern) {
		if (concern == null) return "";
		Element root = concern.toSummaryElement();
		if (root == null) return "";
		XMLOutputter xmlOut = new XMLOutputter();
		xmlOut.setFormat(Format.getCompactFormat());
		return xmlOut.outputString(root);
	}

	private Element parseXml(String xmlValue) {
		if (xmlValue == null) return null;
		try {
			Document doc = XmlParser.parse(new StringReader(xmlValue));
			if (doc == null) return null;
			return doc.getRootElement();
		} catch (Throwable t) {
			// Parse failures are logged and give a null element; IndexCursor then falls back to
			// loading the full concern.
			Log.logException(t);
			return null;
		}
	}

	public void decode(String raw) {
		this.raw = raw;
		// Pattern.split drops trailing empty strings, so an entry encoded with an empty summary
		// ends in "///", splits into five parts and leaves xmlElement null.
		String[] parts = SEPARATOR_PATTERN.split(raw);
		if (parts == null) return;
		if (parts.length >= 1) cid = parts[0];
		if (parts.length >= 2) folderName = parts[1];
		if (parts.length >= 3) extra = parts[2];
		if (parts.length >= 4) templateKey = parts[3];
		// Records with fewer than five parts are treated as version "0" and carry no summary.
		if (parts.length >= 5) version = parts[4];
		else version = "0";

		if ("2".equals(version)) {
			if (parts.length >= 6) {
				xmlElement = parseXml(unescapeSeparators(parts[5]));
			}
		}
	}

	private String escapeSeparators(String input) {
		return input.replace("///", "\\\\/\\\\/\\\\/")
			.replace("*:*", "\\\\*\\\\:\\\\*")
			.replace("*%*", "\\\\*\\\\%\\\\*")
			.replace("*+*", "\\\\*\\\\+\\\\*");
	}

	private String unescapeSeparators(String input) {
		// Reverses escapeSeparators, including the three starred sequences it also escapes.
		return input.replace("\\\\/\\\\/\\\\/", "///")
			.replace("\\\\*\\\\:\\\\*", "*:*")
			.replace("\\\\*\\\\%\\\\*", "*%*")
			.replace("\\\\*\\\\+\\\\*", "*+*");
	}

	@Override
	public String toString() {
		return raw;
	}

	public String getCid() { return cid; }
	public String getTemplateKey() { return templateKey; }
	public String getVersion() { return version; }
	public Element getXmlElement() { return xmlElement; }
}
