package com.evdavo.y3.dto;

import org.jdom2.Element;

/**
 * Used in XmlSerializer.
 * This holder just wraps an already built element; the serializer returns it as is.
 *
 */

public class ElementHolder {
	
	/**
	 * XmlSerializer.getElement returns this unchanged, so an unset element comes back null.
	 */
	public Element element;

   
}
