package com.evdavo.ezcnet;

import org.jdom2.Element;

public class ElementConverter {
	
	public static int convertElement(Element element, UserCredentials userCredentials, XmlResponse xmlResponse){
		return convertElement(element, userCredentials, xmlResponse);
	}
}
