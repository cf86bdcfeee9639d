/*
 * Creates, updates and loads mail records through MailStore. sendMail builds a PENDING MailMessage
 * keyed by the request's concern id, saves it, and enqueues the mail id on the "sendmail"
 * timestamp queue only when the save returns 0; failures are logged, not thrown. markRead and
 * updateStatus stamp a timestamp and save again, and each save goes through saveMail, which
 * refreshes modifiedTs first.
 */
package com.evdavo.ezcnet.concern;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.maillink.MailStore;
import com.evdavo.storage.queue.QueueBase;

public class MailSender {

	public static void sendMail(XmlResponse xmlResponse, EmailBuilder linkedContent, String mailId, String batchId, 
			String subject, String htmlBody, 
			String recipient, String sender, String replyTo, String type, boolean highPriority, String attachmentName, String attachmentData){
				
		String cid = null;
		MailMessage mailMessage = null;
		
		// Only a ConcernMacroExpander supplies a concern, whose id becomes the content id; any
		// other builder gives an empty one.
		if(linkedContent instanceof ConcernMacroExpander){
			cid = ((ConcernMacroExpander)linkedContent).concern.getId();
			mailMessage = new MailMessage(xmlResponse.getConcernId(), mailId, batchId, cid);			
		}else{
			mailMessage = new MailMessage(xmlResponse.getConcernId(), mailId, batchId, "");
		}				
		
		mailMessage.htmlBody = htmlBody;
		mailMessage.recipient = recipient;
		mailMessage.sender = sender;
		mailMessage.status = "PENDING";
		mailMessage.subject = subject;
		mailMessage.type = type;
		mailMessage.replyTo = replyTo;
		mailMessage.createdTs = EzcUtils.currentTimestampWithMillis(true);
		// Priority is stored as text: "1" for high, "0" otherwise.
		mailMessage.priority = (highPriority ? "1" : "0" );
		
		// The attachment is kept only when both name and data are non-empty; otherwise both fields
		// stay "".
		if(attachmentName != null && !"".equals(attachmentName) &&
				attachmentData != null && !"".equals(attachmentData)){
			mailMessage.attachmentName = attachmentName;
			mailMessage.attachmentContentBase64 = attachmentData;
		}
		
		int retCode = saveMail(xmlResponse, mailMessage);
		
		
		if(retCode != 0){
			Log.logMessage(xmlResponse, "Error saving email with id "+mailMessage.getMailId()+" : "+retCode);
		}else{		
		
			// Reached only when the save returned 0.
			retCode = QueueBase.enqueueTimestamp(xmlResponse,  "sendmail", mailMessage.getMailId());
			if(retCode != 0){
				Log.logMessage(xmlResponse, "Error putting in sending queue email with id "+mailMessage.getMailId()+" : "+retCode);
			}
		}
	}
	
	public static void markRead(XmlResponse xmlResponse, String mailId){
		
		MailMessage mailMessage = null;
		
		try{
			mailMessage = loadMail(xmlResponse, xmlResponse.getConcernId(), mailId);
		}catch(Exception e){
			Log.logException(e);
		}
		
		if(mailMessage == null){
			return;
		}
		
		// Only the first read is recorded; later calls leave readDate untouched and skip the save.
		if(mailMessage.readDate == null || "".equals(mailMessage.readDate)){
			mailMessage.readDate = EzcUtils.currentTimestampWithMillis(true);
			saveMail(xmlResponse, mailMessage);
		}
	}
	
	public static void updateStatus(XmlResponse xmlResponse, MailMessage mailMessage, String status){
		// sentTs is stamped on every status change, whatever the new status.
		mailMessage.sentTs = EzcUtils.currentTimestampWithMillis(true);
		mailMessage.status = status;
		
		saveMail(xmlResponse, mailMessage);
	}
	
	public static MailMessage loadMail(XmlResponse xmlResponse, String nodeId, String mailId){	
		// The lookup passes only the mail id; any error is logged and gives null.
		try{
			return MailStore.loadMail(xmlResponse, mailId);
		}catch(Throwable e){
			Log.logException(e);
		}
		
		return null;
	}
	
	private static int saveMail(XmlResponse xmlResponse, MailMessage mailMessage){
		
		try{
			mailMessage.modifiedTs = EzcUtils.currentTimestampWithMillis(true);			
			return MailStore.saveMail(xmlResponse, mailMessage);
		}catch(Throwable e){
			Log.logException(e);
			// A thrown error becomes -200, which sendMail treats as a failed save.
			return -200;
		}
	}
	
}
