package com.evdavo.ezcnet;

import org.jdom2.Element;

public class ElementConverter {
	
	/**
	 * Converts the caller's credentials to a "credentials" element (UserCredentials.toElement) and
	 * adds it to the command responses ("credentials_list" command).
	 */
	public static int convertElement(Element element, UserCredentials userCredentials, XmlResponse xmlResponse){
		xmlResponse.addCommandResponse(userCredentials.toElement());
		return 0;
	}
}
