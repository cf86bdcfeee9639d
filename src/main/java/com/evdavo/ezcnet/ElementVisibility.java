package com.evdavo.ezcnet;

import org.jdom2.Element;

public class ElementVisibility {
	/**
	 * This routine will depending on passed element either
	 * return 'all' (none restrictive attribute) or any value
	 * specified by one of them:
	 * - visible=none
	 * - visible=<profile>
	 * when element is null, always returns 'none'.
	 * It's up to one of the element parent/grand parent to stop visibility..
	 */
	public static String getVisibility(Element element) {
		if(element==null) return "none";
		String visibility = getInheritedAttribute(element,"visible");
		if(visibility==null) visibility="all";
		return visibility;
	}

	/** 
	 * Given a path (provided from a page request or whatever) 
	 * returns the actual visibility no matter the path points 
	 * to an existing page, domain or an action.
	 */
	public static String getVisibilityFor(XmlResponse params, Concern configuration, String path) {
		if(configuration==null) return "none";
		Element element = configuration.findElementByPath(params, path);
		if(element==null) return "none";
		return getVisibility(element);
	}

	/** 
	 * Returns specified attribute computed by inheritance
	 */
	public static String getInheritedAttribute(Element element, String attribute) {
		if(element==null) return null;
		String attributeValue=element.getAttributeValue(attribute);
		if(attributeValue!=null) return attributeValue;
		// No local attribute, look in parents
		Element parent = element.getParentElement();
		Element grandParent=null;
		String parentAttributeValue=null;
		String grandParentAttributeValue=null;
		if(parent!=null) grandParent=parent.getParentElement();
		if(parent!=null) parentAttributeValue=parent.getAttributeValue(attribute);
		if(parentAttributeValue!=null) attributeValue=parentAttributeValue;
		else if(grandParent!=null){
			grandParentAttributeValue=grandParent.getAttributeValue(attribute);
			if(grandParentAttributeValue!=null) attributeValue=grandParentAttributeValue;
		}
		return attributeValue;
	}
}
