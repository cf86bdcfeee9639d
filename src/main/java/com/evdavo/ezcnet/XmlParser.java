package com.evdavo.ezcnet;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;

import org.jdom2.Document;

/**
 * Parses XML documents with the pooled builders of SaxBuilderPool.
 * Returns null when the document cannot be read or parsed (the failure is logged).
 */
public class XmlParser {

	public static Document parse(Reader reader) {
		try {
			return SaxBuilderPool.parse(reader);
		} catch (Exception e) {
			Log.logException(e);
			return null;
		}
	}

	public static Document parse(File file) {
		try {
			return SaxBuilderPool.parse(file);
		} catch (Exception e) {
			Log.logException(e);
			return null;
		}
	}

	public static Document parse(InputStream input) {
		try {
			return SaxBuilderPool.parse(input);
		} catch (Exception e) {
			Log.logException(e);
			return null;
		}
	}
}
