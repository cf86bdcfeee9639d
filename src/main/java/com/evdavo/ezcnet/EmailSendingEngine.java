/*
 * Runs one background thread that sends the stored mails listed in the sendmail queue every 10 s,
 * and every 30th cycle also re-sends those listed in the mailinerror queue. For each mail id,
 * processQueue loads the message, checks that the recipient is allowed, picks a send method by
 * priority and attachment, and records SENT or ERROR through MailSender. A failure on the normal
 * pass enqueues the id to mailinerror; on the retry pass a failure ends the pass unless the code
 * is -740. wakeUpEngine ends the current 10 s wait early.
 */
package com.evdavo.ezcnet;

import com.evdavo.ezcnet.concern.MailMessage;
import com.evdavo.ezcnet.concern.MailSender;
import com.evdavo.storage.maillink.MailStore;
import com.evdavo.storage.queue.QueueBase;
import com.evdavo.storage.queue.QueueReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class EmailSendingEngine implements Runnable {
	private static EmailSendingEngine instance=null;
	
	public static EmailSendingEngine getInstance() {
		if (instance!=null)
			return instance;
		instance=new EmailSendingEngine();
		Thread thread=new Thread(instance);
		thread.setName("AsynchEmailSendingEngine");
		thread.start();
		return instance;
	}
	
	public EmailSendingEngine() {
		Log.logWithWriter("", "Created EzcAsynchEmailSendingEngine: manages emails sending", 2,null);
	}
	
	@Override
	public void run() {
		try {
			// Counts normal passes; with the 10 s wait, 30 passes make the retry pass run about
			// every 300 s plus sending time.
			int refreshCounter=0;
			while (true) {
				if (stopped || Thread.currentThread().isInterrupted()) {
					return;
				}
	
				processQueue(false);
				refreshCounter++;
				
				if (stopped || Thread.currentThread().isInterrupted()) {
					return;
				}

				// Retry mails in error every 30 cycles
				if (refreshCounter>=30) {
					processQueue(true);
					refreshCounter=0;
				}

				waitInterval();
				
				if (stopped || Thread.currentThread().isInterrupted()) {
					return;
				}
			}

		} catch (Throwable throwable) {
			Log.logException(throwable);
		}
	}
	
	synchronized protected void waitInterval() {
		try {
			this.wait(10*1000);
		} catch (InterruptedException interrupted) {
			Thread.currentThread().interrupt();
		} catch (Throwable throwable) {
			Log.logException(throwable);
		}
	}

	synchronized protected void wakeUp() {
		this.notifyAll();
	}


	/**
	 * retrying selects the queue: false reads sendmail and true reads mailinerror. The Mailer,
	 * opt-in type list and RegisteredUsers are built per node id and reused while consecutive
	 * mails share it.
	 */
	private void processQueue(boolean retrying) {
		UserCredentials administrator =UserCredentials.createAdmin();
		
		XmlResponse response=new XmlResponse("DEFAULT");
		response.setWorkspace(administrator);

		String templateNames="";

		Mailer mailer=null;
		RegisteredUsers registeredUsers=null;
		XmlResponse concernResponse=null;
		
		try {
			// Counts every item read, skipped ones included, and is used only to report where a
			// retry pass stopped.
			int lastIndex=0;
			// Reused for every mail and cleared first, so each send goes to exactly one recipient.
			ArrayList allowedRecipients=new ArrayList();
			
			QueueReader queueReader=new QueueReader();
			queueReader.open(response, retrying?"mailinerror":"sendmail");
			while (queueReader.hasNext()) {
				String item=queueReader.next();
				lastIndex++;

				// Empty ids and mails that fail to load are skipped without any status update.
				if (item==null || "".equals(item)) 
					continue;
				MailMessage mailMessage=MailStore.loadMail(response, item);
				if (mailMessage==null) {
					continue;
				}
				
				allowedRecipients.clear();
				
				// Check mail can be opt-in
				if (concernResponse==null || !mailMessage.getNodeId().equals(concernResponse.getConcernId())) {
					// Work drive has changed, reinitializes mailer
					concernResponse=new XmlResponse(mailMessage.getNodeId());
					// Rebuilt only when the node id differs from the previous mail's, so a queue
					// that alternates nodes rebuilds them for each mail.
					mailer=new Mailer(concernResponse);
					String optin=CodeCache.getCode(concernResponse, "formattedemail","sendtounregistereduser", false);
					// Mails of type SYSTEM or TEMPLATE, or of a type listed in the
					// sendtounregistereduser code, skip the opt-in check.
					templateNames=EzcUtils.addItem(EzcUtils.addItem(optin==null?"":optin, "SYSTEM"), "TEMPLATE");
					registeredUsers=new RegisteredUsers(concernResponse);

				}
				boolean allowed=false;
				if (EzcUtils.containsItem(templateNames, mailMessage.type, false))
					allowed=true;
				else {
					EmailAddress emailAddress=new EmailAddress(mailMessage.recipient);
					// Any other type is sent only when RegisteredUsers reports the recipient as
					// opted in; a refused mail gets no status update and is not re-enqueued.
					if (registeredUsers.isOptedIn(emailAddress.getAddressOrEmail()))
						allowed=true;
					
				}
				if (!allowed) {
					// Skip not allowed email
					continue;
				}
					
				allowedRecipients.add(mailMessage.recipient);
				
				String replyTo=mailMessage.replyTo;
				if (replyTo==null || "".equals(replyTo))
					replyTo=mailMessage.sender;
				
				int errorCode=0;
				// With no attachment name or no content, priority 1 uses sendUrgentMail and any
				// other priority uses sendMailWithFrom; with an attachment, priority is passed as
				// a flag instead.
				if (mailMessage.attachmentName==null || "".equals(mailMessage.attachmentName) || mailMessage.attachmentContentBase64==null || "".equals(mailMessage.attachmentContentBase64))
					if ("1".equals(mailMessage.priority))
						errorCode=mailer.sendUrgentMail(allowedRecipients, null, null, mailMessage.subject, mailMessage.htmlBody, replyTo);
					else
						errorCode=mailer.sendMailWithFrom(allowedRecipients, null, null, mailMessage.subject, mailMessage.htmlBody, replyTo);
				else {
					if (mailMessage.attachmentContentBase64.startsWith("**resource**")) {
						// We shall send resource file as attachement content instead of content itself
						String fileContentResource=mailMessage.attachmentContentBase64.substring("**resource**".length());
						String ezcDir=EzcUtils.addTrailingSlash(ConfigCode.getEzcDir());
						String smartFoldersRootFolder=ezcDir+"SMARTFOLDERS";
						String filePath=smartFoldersRootFolder+"/RESOURCES/"+fileContentResource;
						File resourceFile=new File(filePath);
						// A path that resolves outside RESOURCES, for example through ../
						// segments, skips the mail and leaves its status unchanged.
						if (!isInsideFolder(new File(smartFoldersRootFolder+"/RESOURCES"), resourceFile)) {
							Log.logMessageLevel(response, "Attachment resource of mail "+mailMessage.getMailId()+" is outside of the resources folder, mail skipped.", 0);
							continue;
						}
						errorCode=mailer.sendMailWithFile(allowedRecipients, null, null, mailMessage.subject, mailMessage.htmlBody, null, "1".equals(mailMessage.priority), replyTo, mailMessage.attachmentName, resourceFile);
					} else {
						errorCode=mailer.sendMailWithAttachment(allowedRecipients, null, null, mailMessage.subject, mailMessage.htmlBody, null, "1".equals(mailMessage.priority), replyTo, mailMessage.attachmentName, mailMessage.attachmentContentBase64);
					}
				}
				if (errorCode==0) {
					// Done
					MailSender.updateStatus(response, mailMessage, "SENT");
				} else {
					MailSender.updateStatus(response, mailMessage, "ERROR");
					if (!retrying) {
						// Enqueue into mail error queue to retry later
						Log.logMessageLevel(response, "Error occued while sending email, id="+mailMessage.getMailId()+", recipient="+mailMessage.recipient, 0);
						// Placing the id in mailinerror makes the next retry pass, at most 30
						// cycles later, read it again.
						QueueBase.enqueueTimestamp(response, "mailinerror", mailMessage.getMailId());
					} else {
						// On the retry pass, code -740 leaves the mail in ERROR and continues; any
						// other code returns at once, so later items are not read in this pass.
						if (errorCode==-740) {
							// Bad address, no retry
							Log.logMessageLevel(response, "Error sending mail "+mailMessage.getMailId()+", mail failed due to bad address, no need to retry.", 0);
						} else {
							// Still on error, stop
							Log.logMessageLevel(response, "Error sending mail "+mailMessage.getMailId()+", stop dequeuing at item "+lastIndex+". Check SMTP server.", 0);
							return;
						}
					}
				}
			}

		} catch (Exception e) {
			// Any exception, including an IOException from isInsideFolder, ends the pass; the
			// thread continues.
			Log.logException(e);
		}

	}
	
	/**
	 * Compares canonical paths. Appending the separator to the folder path keeps a sibling such as
	 * RESOURCES2/x from matching the prefix RESOURCES.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath=folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator))
			folderPath=folderPath+File.separator;
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * Method start
	 * Launch this mail sending engine
	 *
	 */
	public static void start() {
		// Call any method just initializes the singleton: thread then runs
		getInstance();
		return;
	}

	
	/**
	 * Method wakeUpEngine
	 * Wake up this mail sending engine if it is running
	 *
	 */
	public static void wakeUpEngine() {
		// Does nothing if the engine has not been started.
		if (instance!=null)
			instance.wakeUp();
		return;
	}

	String lastTimestamp="19810101000000000";
	private String sendState="";
	private boolean stopped=false;
	private ArrayList queue=new ArrayList();


}
