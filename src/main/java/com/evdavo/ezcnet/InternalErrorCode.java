package com.evdavo.ezcnet;

import org.jdom2.Element;

/**
 * Custom processor that always returns the internal error code (-999)
 */
public class InternalErrorCode {

    /**
     * Both arguments are ignored; describeError maps -999 to "Internal error".
     */
    public static int internalError(Element root, XmlResponse response) {
    	
    	return -999;
    }

}
