/*
 * Serializable mail record that round-trips through XML: toXml writes a "mail" root with one child
 * element per field, including the four key ids, and fromXml reads the same element names back.
 * The ids live in a MailKeys object created by the four-argument constructor or by fromXml; after
 * the no-argument constructor it is null and the id getters return empty strings. Text fields
 * default to "" and fromXml maps a missing element to "", so parsed fields are never null.
 */
package com.evdavo.ezcnet.concern;

import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlParser;

import java.io.Serializable;
import java.io.StringReader;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class MailMessage implements Serializable{

	/**
	 * Null until the four-argument constructor or fromXml sets it.
	 */
	private MailKeys keys = null;
	
	public String type = "";
	public String sender = "";
	public String recipient = "";
	public String replyTo = "";
	public String subject = "";
	public String htmlBody = "";
	public String status = "";
	public String readDate = "";
	public String createdTs = "";
	public String sentTs = "";
	public String modifiedTs = ""; // Set again at each save
	public String priority = "";
	public String attachmentName = "";
	public String attachmentContentBase64 = "";
	
	public MailMessage(){
		
	}
	
	public MailMessage(String nodeId, String mailId, String batchId, String contentId){
		// Still null here, as the field initializer has just run; the setters then turn null ids
		// into "".
		if (keys == null) {
			keys = new MailKeys();
		}
		keys.setNodeId(nodeId);
		keys.setMailId(mailId);
		keys.setBatchId(batchId);
		keys.setContentId(contentId);
	}
	
	public String getNodeId() {
		return keys == null ? "" : keys.getNodeId();
	}
	public String getMailId() {
		return keys == null ? "" : keys.getMailId(); 
	}
	
	/**
	 * Converts the MailMessage to an xml string 
	 * @return The xml string 
	 */
	public String toXml(){
		// Any failure while building or serializing is logged and leaves this empty, so callers
		// get "" rather than an exception.
		String xmlString = "";
		
		try{
			XMLOutputter xmlOut = new XMLOutputter();
			
			Element root = new Element("mail");
			
			addChild(root, "nodeid", this.keys.nodeId);
			addChild(root, "mailid", this.keys.mailId);
			addChild(root, "batchid", this.keys.batchId);
			addChild(root, "cid", this.keys.contentId);
			
			addChild(root, "type", this.type);
			addChild(root, "sender", this.sender);
			addChild(root, "recipient", this.recipient);
			addChild(root, "replyto", this.replyTo);
			addChild(root, "subject", this.subject);
			addChild(root, "htmlbody", this.htmlBody);
			addChild(root, "status", this.status);
			addChild(root, "readdate", this.readDate);
			addChild(root, "createdts", this.createdTs);
			addChild(root, "sentts", this.sentTs);
			addChild(root, "modifiedts", this.modifiedTs);
			addChild(root, "priority", this.priority);
			addChild(root, "attachmentname", this.attachmentName);
			addChild(root, "attachmentcontentb64", this.attachmentContentBase64);
			
			xmlString = xmlOut.outputString(root);
		}catch(Throwable e){
			Log.logException(e);
		}
		
		return xmlString;
	}
	
	/**
	 * Populates the MailMessage object based on the specified xml
	 * @param xml
	 * @return True, if the function succeeded, false otherwise
	 */
	public boolean fromXml(String xml){
		try{
			// Null or empty input returns false before anything is changed.
			if(xml == null || "".equals(xml)){
				return false;
			}
			
			Document document = XmlParser.parse(new StringReader(xml));
			
			Element root = document.getRootElement();
			
			// Replaces any existing keys; its fields are assigned directly, and getChildText never
			// returns null, so no id becomes null.
			this.keys = new MailKeys();
			
			this.keys.nodeId = getChildText(root, "nodeid");
			this.keys.mailId = getChildText(root, "mailid");
			this.keys.batchId = getChildText(root, "batchid");
			this.keys.contentId = getChildText(root, "cid");
			
			this.type = getChildText(root, "type");
			this.sender = getChildText(root, "sender");
			this.recipient = getChildText(root, "recipient");
			this.replyTo = getChildText(root, "replyto");
			this.subject = getChildText(root, "subject");
			this.htmlBody = getChildText(root, "htmlbody");
			this.status = getChildText(root, "status");
			this.readDate = getChildText(root, "readdate");
			this.createdTs = getChildText(root, "createdts");
			this.sentTs = getChildText(root, "sentts");
			this.modifiedTs = getChildText(root, "modifiedts");
			this.priority = getChildText(root, "priority");
			this.attachmentName = getChildText(root, "attachmentname");
			this.attachmentContentBase64 = getChildText(root, "attachmentcontentb64");
		}catch(Throwable e){
			// Parsing happens before any field is assigned, so a parse error leaves the object
			// unchanged and returns false.
			Log.logException(e);
			return false;
		}
		
		return true;
	}
	
	private String getChildText(Element father, String childName){
		// Trims surrounding whitespace, so a subject of "  Hi " comes back as "Hi" after toXml
		// then fromXml.
		String childTextTrim = father.getChildTextTrim(childName);
		
		if(childTextTrim == null){
			childTextTrim = "";
		}
		
		return childTextTrim;
	}
	
	private void addChild(Element father, String childName, String childValue){
		Element child = new Element(childName);
		// Text set here is escaped on output, so htmlBody is stored as escaped text rather than as
		// child elements.
		child.setText(childValue);
		
		father.addContent(child);
	}
	
	
}
