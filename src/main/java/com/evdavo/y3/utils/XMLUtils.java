/*
 * DOM helpers for reading and building XML: looking up child text or elements by tag name,
 * appending text children, parsing field text into numbers or booleans with a fallback, and
 * serializing an element. Lookups return "" or null when nothing matches.
 */
package com.evdavo.y3.utils;

import java.io.StringWriter;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLUtils {
	
	private final static Logger logger = Logger.getLogger(XMLUtils.class);
	
	/**
	 * Elements go to the overload below, which searches all descendants; any other node, such as a
	 * Document, has only its direct children scanned, returning the text of the first one whose
	 * name matches.
	 */
	public static String getChildText(Node node, String childName) {
		if( node instanceof Element ) 
		 return getChildText((Element)node, childName);
		
		NodeList nodeList = node.getChildNodes();
        if ( (nodeList == null) || (nodeList.getLength() == 0)) {
        	return "";
        }        
        for( int i=0; i<nodeList.getLength(); i++ ) {
           	Node current = nodeList.item(i);
          	if( childName.equals(current.getNodeName())) {
          		return current.getTextContent();
           }
        }
        return "";		
	}

	public static String getChildText(Element rootNode, String childName) {
		if( rootNode == null ) return "";
		// getElementsByTagName walks the whole subtree in document order, so if the root's first
		// child b holds a c with text x and a later direct child c holds y, the result is "x";
		// getTextContent joins all descendant text.
		NodeList nodeList = ((Element)rootNode).getElementsByTagName(childName);
        if ( (nodeList == null) || (nodeList.getLength() == 0)) {
        	return "";
        }
        return nodeList.item(0).getTextContent();		
	}
	
	public static Element getChildByName(Element rootNode, String childName) {
		if( rootNode == null ) return null;
		NodeList nodeList = rootNode.getElementsByTagName(childName);
        if ( (nodeList == null) || (nodeList.getLength() == 0)) {
        	return null;
        }
        
        Node item = nodeList.item(0);
        if( item != null && item instanceof Element ) {
            return (Element) item;
        } 
        return null;
	}	
	
	/**
	 * doc must be the document that owns rootNode, since DOM rejects appending a node created by
	 * another document; the new element goes after existing children.
	 */
	public static Element addChildText(Document doc, Element rootNode, String childName, String childText) {
		Element newElt = doc.createElement(childName);
		newElt.setTextContent(childText);
		rootNode.appendChild(newElt);
		return newElt;
	}	
	
	public static int stringToInt(String text, int errValue) {
		if( text == null || "".equals(text) ) return errValue;
		try {
			// parseInt does not trim, so "12" gives 12 but " 12" or "abc" gives errValue.
			return Integer.parseInt(text);
		} catch(Throwable th) {
			return errValue;
		}
	}
	
	public static long stringToLong(String text, long errValue) {
		if( text == null || "".equals(text) ) return errValue;
		try {
			return Long.parseLong(text);
		} catch(Throwable th) {
			return errValue;
		}
	}	
	
	public static boolean stringToBoolean(String text, boolean errValue) {
		if( text == null || "".equals(text) ) return errValue;
		// Only "true" and "1" give true; any other text, including "TRUE" or "yes", gives false,
		// and errValue is used only for null or empty text.
		if( "true".equals(text) || "1".equals(text) ) return true;
		return false;
	}	
	
    /**
     * Serializes an element as string.
     * 
     * @param rootNode element to serialize
     * @return the XML text, or null on failure
     */
    public static String elementToString(Element rootNode) {
        try {
			// Create a TransformerFactory
			TransformerFactory transFactory = TransformerFactory.newInstance();
	
			// Create a Transformer for copying the structure
			Transformer transformer = transFactory.newTransformer();
			StringWriter buffer = new StringWriter();
			// An identity transform copies the element's subtree into the writer; any failure is
			// logged and null returned.
			transformer.transform(
					new DOMSource(rootNode), new StreamResult(buffer));
			
			return buffer.toString();
        } catch( Exception ex ) {
        	logger.error("Unable to convert element to string", ex);
            return null;
        }
    }	
}
