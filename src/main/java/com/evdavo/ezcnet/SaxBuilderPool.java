package com.evdavo.ezcnet;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;

import org.apache.commons.pool.impl.GenericObjectPool;
import org.jdom2.Document;
import org.jdom2.input.SAXBuilder;

/**
 * Shares SAXBuilder instances across parses. At most 200 are in use at once, and further callers
 * wait for one to be returned.
 */
public class SaxBuilderPool {

	private static GenericObjectPool pool = null;

	
	/**
	 * The pool is created on first use.
	 */
	private static synchronized void ensurePool() {
		if (pool != null) { return; }
		pool = new GenericObjectPool(new SaxBuilderFactory());
		pool.setMaxActive(200); // Maximum number of builders active
		pool.setWhenExhaustedAction( (byte)1 ); // Wait until a free builder is available
	}
	
	/**
	 * Parse document from a Reader
	 * @param reader
	 * @return Document
	 * @throws Exception if document cannot be parsed
	 */
	public static Document parse(Reader reader) throws Exception {
		ensurePool();	
		SAXBuilder builder = null;
		try {
			builder  = (SAXBuilder)pool.borrowObject();
			return builder.build(reader);
		} catch (Exception e) {
			throw(e);
		} finally {
			// The builder goes back even when parsing fails, and errors on return are ignored so
			// they cannot replace the parse result or exception.
			if ( builder != null ) {
				try {pool.returnObject( builder );} catch ( Exception ex ) {}
			}
		}
	}
	
	/**
	 * Parse document from a File
	 * @param file
	 * @return Document
	 * @throws Exception if document cannot be parsed
	 */
	public static Document parse( File file ) throws Exception {
		ensurePool();	
		SAXBuilder builder = null;
		try {
			builder  = (SAXBuilder)pool.borrowObject();
			return builder.build(file);
		} catch (Exception e) {
			throw(e);
		} finally {
			if ( builder != null ) {
				try {pool.returnObject( builder );} catch ( Exception ex ) {}
			}
		}
	}
	
	/**
	 * Parse document from an InputStream
	 * @param input
	 * @return Document
	 * @throws Exception if document cannot be parsed
	 */
	public static Document parse(InputStream input) throws Exception {
		ensurePool();	
		SAXBuilder builder = null;
		try {
			builder  = (SAXBuilder)pool.borrowObject();
			return builder.build(input);
		} catch (Exception e) {
			throw(e);
		} finally {
			if ( builder != null)  {
				try {pool.returnObject(builder);} catch (Exception ex) {}
			}
		}
	}

}
