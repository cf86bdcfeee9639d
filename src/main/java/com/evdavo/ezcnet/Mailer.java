/*
 * Builds and sends HTML e-mail over SMTP through JavaMail, and assembles the link URLs that such
 * mails embed. The constructor reads host, port, sender, credentials and a forced-destination
 * setting once into instance fields. Each send method then uses those fields to make a session,
 * fill recipients, build a multipart body with an optional inline header image, pick From and
 * Reply-To, and send, with authenticated transport only when a user is configured. Three send
 * paths share this sequence: sendMailFull (reached by the shorter overloads), sendMailWithFile for
 * an attachment on disk, and sendMailWithAttachment for a Base64 string. Failures are logged and
 * turned into error codes through the XmlResponse context, while the static URL helpers read
 * configuration on every call and return an empty string when their base URL is not configured.
 */
package com.evdavo.ezcnet;

import com.evdavo.ezcnet.cache.UrlUtils;
import com.sun.mail.smtp.SMTPAddressFailedException;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class Mailer {
	/**
	 * SMTP settings handed to every Session; stays null when no mail host is configured.
	 */
	Properties props = null;
	XmlResponse context = null; 
	/**
	 * Set to true by the constructor only when a non-empty user name was configured; it selects
	 * between the static Transport.send and an explicit connect with user and password.
	 */
	Boolean authenticate=false;
	String user="";
	String password="";
	/**
	 * Empty means normal delivery, "none" suppresses every send, and any other value replaces all
	 * recipients with this one address.
	 */
	String forcedDestination="";
	/**
	 * Configured sender; used as From only when no explicit address is passed and no first
	 * recipient is known.
	 */
	String from=null;
	
	/**
	 * Each setting is read first from ConfigCode.getPropertyOrEmpty under a "mail-" name and, when
	 * that is empty, from the "mailconfig" code under the DEFAULT context; the null checks after
	 * each fallback turn a missing code into an empty string.
	 */
	public Mailer(XmlResponse c) {
		context=c;
		try {
			String host=ConfigCode.getPropertyOrEmpty("mail-host");
			if("".equals(host)) host=ConfigCode.getCodeValue(new XmlResponse("DEFAULT"), "mailconfig","mail.host");
			// With no host the constructor stops here, leaving props null and from, user, password
			// and forcedDestination at their initial values.
			if("".equals(host)) {
				props=null;
				context.getLog().println("W:No mail-host defined");
				return;
			}
			props = new Properties();
			props.setProperty("mail.transport.protocol", "smtp");     
			props.setProperty("mail.host", host); 			
			from=ConfigCode.getPropertyOrEmpty("mail-from");
			if("".equals(from)) {
				from=ConfigCode.getCodeValue(new XmlResponse("DEFAULT"), "mailconfig","mail.from");from=from==null?"":from;
			}
			// Sender used when neither source gives one.
			if("".equals(from)) from="mailer@mail.example";
			String port=ConfigCode.getPropertyOrEmpty("mail-port");
			if("".equals(port)) {
				port=ConfigCode.getCodeValue(new XmlResponse("DEFAULT"), "mailconfig","mail.port");port=port==null?"":port;
			}
			// Without this property JavaMail keeps its default SMTP port.
			if(!"".equals(port)) props.setProperty("mail.smtp.port", port);
			user=ConfigCode.getPropertyOrEmpty("mail-user");
			if("".equals(user)) {
				user=ConfigCode.getCodeValue(new XmlResponse("DEFAULT"), "mailconfig","mail.user");user=user==null?"":user;
			}
			password=ConfigCode.getPropertyOrEmpty("mail-password");
			if("".equals(password)) {
				password=ConfigCode.getCodeValue(new XmlResponse("DEFAULT"), "mailconfig","mail.password");password=password==null?"":password;
			}
			forcedDestination=ConfigCode.getPropertyOrEmpty("mail-forceddestination");
			if("".equals(forcedDestination)) {
				forcedDestination=ConfigCode.getCodeValue(new XmlResponse("DEFAULT"), "mailconfig","mail.forceddestination");forcedDestination=forcedDestination==null?"":forcedDestination;
			}
			// A password alone does not enable authentication; only a non-empty user does.
			if(!"".equals(user)) authenticate=true;
		} catch (Throwable e) {
			// Any failure is logged through the context; fields assigned before it keep their
			// values and later ones stay at their defaults.
			context.logError(e);
		}
	}
	
	/**
	 * Plain, non-urgent mail from the configured or recipient-derived sender; each of the three
	 * convenience methods ends in sendMailFull with no attachment name.
	 */
	public int sendMail(ArrayList to, ArrayList cc, ArrayList cci, String subject, String content) {
		return sendMailAs(to, cc, cci, subject, content, null, false, null);
	}
	
	/**
	 * Same as sendMailWithFrom but adds the urgent priority headers; emailFrom is the identity
	 * used for sender naming and Reply-To, not a literal From address.
	 */
	public int sendUrgentMail(ArrayList to, ArrayList cc, ArrayList cci, String subject, String content, String emailFrom) {
		return sendMailAs(to, cc, cci, subject, content, null, true, emailFrom);
	}
	
	public int sendMailWithFrom(ArrayList to, ArrayList cc, ArrayList cci, String subject, String content, String emailFrom) {
		return sendMailAs(to, cc, cci, subject, content, null, false, emailFrom);
	}
	
	/**
	 * Passes an empty attachment name to sendMailFull.
	 */
	public int sendMailAs( ArrayList to, ArrayList cc, ArrayList cci, String subject, String htmlContentStr, String fromAddress, Boolean urgent, String fromIdentity) {
		return sendMailFull(to, cc, cci, subject, htmlContentStr, fromAddress, urgent, fromIdentity, "");
	}
	
	/**
	 * Returns 0 when the message was sent or suppressed by forcedDestination "none". Otherwise it
	 * returns context.reportError's value for code -740 when the exception's cause is an
	 * SMTPAddressFailedException, or -800 for any other failure.
	 */
	public int sendMailFull( ArrayList to, ArrayList cc, ArrayList cci, String subject, String htmlContentStr, String fromAddress, Boolean urgent, String fromIdentity,
			String attachmentName) {
		int errorCode=-999;
		try {
			Session mailSession = null;
			// A new Session is made on each call from the props filled by the constructor.
			mailSession = Session.getInstance(props, null);
			// One list per recipient type, so an address is deduplicated within TO, CC and BCC
			// separately and may still appear in more than one of them.
			ArrayList toDone = new ArrayList();
			ArrayList ccDone = new ArrayList();
			ArrayList cciDone = new ArrayList();
			MimeMessage message = new MimeMessage(mailSession);
			message.setSubject(subject);
			String firstTo=null;
			
			//Adding destination emails to message
			if("".equals(forcedDestination)) {//Normal mode: sending to users
				if(to != null){
					for(int i = 0; i < to.size(); i++) {
						if(to.get(i) == null || "".equals(to.get(i))) continue;
						// containsAddress compares the untrimmed strings ignoring case and records
						// new ones, so "A@x" after "a@x" is skipped while " a@x" with a leading
						// space is not.
						if(containsAddress((String)to.get(i), toDone)) continue;
						try {
							message.addRecipient(Message.RecipientType.TO, EmailAddress.toInternetAddress(((String)to.get(i)).trim()));
							// Overwritten on each success, so after the loop it holds the last TO
							// address that was added, or null if none was.
							firstTo=((String)to.get(i)).trim();
						} catch (Exception e) {
							// A rejected address is logged and skipped; the other recipients still
							// get the message.
							Log.logWithWriter("", "Mail manager: error adding user to TO list", 0, null);
							Log.logException(e);
						}
					}
				}
				
				if(cc != null) {
					for(int i = 0; i < cc.size(); i++) {
						if(cc.get(i) == null || "".equals(cc.get(i))) continue;
						if(containsAddress((String)cc.get(i), ccDone)) continue;
						try {
							message.addRecipient(Message.RecipientType.CC,EmailAddress.toInternetAddress(((String)cc.get(i)).trim()));
						} catch (Exception e) {
							Log.logWithWriter("", "Mail manager: error adding user to CC list", 0, null);
							Log.logException(e);
						}
					}
				}

				if(cci != null) {
					for(int i=0; i < cci.size(); i++) {
						if(cci.get(i) == null || "".equals(cci.get(i))) continue;
						if(containsAddress((String)cci.get(i), cciDone)) continue;
						try {
							message.addRecipient(Message.RecipientType.BCC, EmailAddress.toInternetAddress(((String)cci.get(i)).trim()));							
						} catch (Exception e) {
							Log.logWithWriter("", "Mail manager: error adding user to BCC list", 0, null);
							Log.logException(e);
						}
					}
				}
			} else {//All mails sent to unique destination
				// "none" returns success without building or sending anything.
				if("none".equals(forcedDestination)) return 0;//Do not send
				// CC and BCC lists are ignored in this mode; only the forced address receives the
				// message.
				message.addRecipient(Message.RecipientType.TO, EmailAddress.toInternetAddress(forcedDestination));
				if(to != null){
					for(int i = 0; i < to.size(); i++) {
						if(to.get(i) == null || "".equals(to.get(i))) continue;
						// Takes the first non-empty TO entry without parsing it, so the derived
						// sender matches that intended recipient even though the mail goes
						// elsewhere.
						firstTo=((String)to.get(i)).trim();
						break;
					}
				}
			}
			
			//Create the message part
			MimeBodyPart mbp1 = new MimeBodyPart();
			
			//Multiparte para anexar imagens e objetos ao corpo do texto.
			MimeMultipart mportion = new MimeMultipart("related");
			
			//Definir as partes (no texto e as demais imagens).
			BodyPart htmlPart = new MimeBodyPart();
			// The HTML is the first part of a multipart/related body so that later parts can be
			// referenced from it.
			htmlPart.setContent(htmlContentStr, "text/html; charset=UTF-8"); //Obter o texto html completo.
			mportion.addBodyPart(htmlPart);
			
			String ezcDir=EzcUtils.addTrailingSlash(ConfigCode.getEzcDir());
			String bKey="SMARTFOLDERS";
						
			//Preparar a imagem de cabeçalho para ser inserida.
			String imageFileName = ezcDir + bKey + "/RESOURCES/" + "mail_header.png";
			File imageFile=new File(imageFileName);
			// The header image is optional; without the file the body holds only the HTML part.
			if(imageFile.exists()) {
				MimeBodyPart mbpImage = new MimeBodyPart();
				FileDataSource fdsImage = new FileDataSource(imageFile);
				mbpImage.setDataHandler(new DataHandler(fdsImage));
				mbpImage.setFileName(imageFile.getName());					
				mbpImage.setDisposition(Part.INLINE);
				// HTML in the body can show this part by referring to cid:inlinelogo.
				mbpImage.setContentID("<inlinelogo>");
				mbpImage.addHeader("Content-Type", "image/png");
				mportion.addBodyPart(mbpImage);			
			}
			
			//Associar a parte das imagens ao texto.
			mbp1.setContent(mportion);
 
			//Atualizar a mensagem de e-mail a partir do conjunto de objetos obtidos.
			message.setContent(mportion);
						 
			message.setHeader("MIME-Version", "1.0");
			// Copies the multipart's content type, including its boundary parameter, to the
			// top-level header.
			message.setHeader("Content-Type", mportion.getContentType());
			
			// Sender precedence: an explicit fromAddress wins; otherwise resolveFrom derives one
			// from the identity and firstTo, and returns the configured from when firstTo is null
			// or empty.
			String actualFrom=from;
			if(fromAddress!=null&&!"".equals(fromAddress)) {
				actualFrom=fromAddress;
			} else {//Builds a per-recipient mailer address, named after the identity when there is one
				actualFrom=resolveFrom(actualFrom, fromIdentity, firstTo);
			}
			if(actualFrom!=null&&!"".equals(actualFrom)) {
				try {
					// A sender that cannot be parsed is logged and sending continues without it.
					message.setFrom(EmailAddress.toInternetAddress(actualFrom));
				} catch (Throwable t) {
					Log.logException(t);
				}
			} else {
				// With no sender known, JavaMail's no-argument setFrom takes the default address
				// from the session.
				message.setFrom();
			}
			// The urgent flag only adds priority headers; recipients and delivery are the same.
			if(urgent) {
				message.setHeader("X-Priority", "1");
				message.setHeader("Priority", "Urgent");
	 			message.setHeader("Importance", "high");
			}
			message.setSentDate(new Date()); 
			// replyToAddress returns the identity's own address, with its personal name when
			// present, so replies go to the identity rather than to the generated sender.
			String replyTo=replyToAddress(fromIdentity);
			if(replyTo!=null&&!"".equals(replyTo)) { //Only when email is issued from an identity, will be set back in return. 
				try {
					InternetAddress[] replyToAddress=new InternetAddress[1];
					replyToAddress[0]=EmailAddress.toInternetAddress(replyTo);
					message.setReplyTo(replyToAddress);
				} catch (Exception e) {
					Log.logWithWriter("", "Mail manager: error setting replyTO: " + replyTo, 0, null);
					Log.logException(e);
				}
			}
			  
            // Transport.send uses the session properties and saves the message changes itself.
            if(!authenticate) Transport.send(message);
            else {
                Transport transporter = mailSession.getTransport("smtp");  
                try {
                transporter.connect(user, password);   
                // sendMessage on an explicit Transport does not save the message, so saveChanges
                // runs first to update headers such as Message-ID and the content type.
                message.saveChanges();  
                transporter.sendMessage(message, message.getAllRecipients());                    
                } finally {
                // Closed in finally so the connection is released even when connecting or sending
                // fails.
                transporter.close();
                }
            }    	
            errorCode = 0;					
		} catch (Throwable e) {
			context.logError(e);
			errorCode = -800;
			// Only an address rejection reported as the exception's cause gets -740.
			if(e.getCause() instanceof SMTPAddressFailedException ){
				errorCode=-740;
				return context.reportError(errorCode, "Send mail to " + to, subject );
			} else {
				return context.reportError(errorCode, "Send mail to " + to, subject );
			}
		}
		return 0;
	}

	/**
	 * Returns true for null or for an address already in al, compared case-insensitively;
	 * otherwise it appends e to al and returns false, so the list grows with each new address.
	 */
	private boolean containsAddress(String e, ArrayList al) {
		if(e==null) return true;

		for(int i=0; i < al.size(); i++) {
			if(e.equalsIgnoreCase(((String)al.get(i)).toUpperCase())) return true;
		}
		al.add(e);
		
		return false;
	}

	/**
	 * Returns an HTML anchor to the viewer page for the given target, or "" when the target is
	 * empty, no viewer URL is configured, or building fails.
	 */
	public String buildViewLink(String displayAddress, String linkText) {
		if(displayAddress == null || "".equals(displayAddress)) return "";
		String objectId=displayAddress;
		String htmlText="";
		try {			
			String url=viewerUrl(context);
			if(!"".equals(url)){
				// A new id from ConcernProcessor.generateId is added as the refresh parameter on
				// each call; viewer URL V and target 42 give V&refresh=<id>&target=42.
				String refresh=ConcernProcessor.generateId();
				url=url+ "&refresh=" + refresh + "&target="+ objectId;
				Element el=new Element("a");
				el.setAttribute("href", url);
				if(linkText==null||"".equals(linkText)) linkText="Click here to view the entry";
				el.setText(linkText);
				XMLOutputter xmlOutputter = new XMLOutputter();
				// XMLOutputter escapes the attribute and the text, so the ampersands in the URL
				// are written as &amp; in the HTML.
				htmlText=xmlOutputter.outputString(el);
			} else {
				// Reported with code 0; the link is left out and "" is returned.
				context.reportError(0, "sendHTMLMail", "emaillinkurl configuration code not set: no link to the concern page will be added");					
			}
		} catch(Throwable t) {
			// Errors are logged against the current concern, and "" is returned because htmlText
			// is assigned only after the anchor is built.
			Log.logExceptionFor(t, context.getConcernId());
		}				
		return htmlText;
	}
	
	/**
	 * Returns an anchor to the PDF generator, or "" when the target or print value is missing, no
	 * base URL is configured, or building fails.
	 */
	public String buildPdfLink(String displayAddress, String print, String printIdentifyer, String linkText) {
		if(displayAddress == null || "".equals(displayAddress) || print == null || "".equals(print)) return "";
		if(printIdentifyer ==null) printIdentifyer="";
		String objectId=displayAddress;
		String htmlText="";
		try {			
			String onLinkUrl=viewerBaseUrl(context);
			if(onLinkUrl == null) onLinkUrl="";
			if(!"".equals(onLinkUrl)){
				// With base B (ending in a slash), printIdentifyer "", target 42 and print p, this
				// gives Bpermanent/concern.pdf?nodeid=<concern>&target=42&print=p&key=<computeCid
				// of 42>; a non-empty identifier X replaces "concern" with X and adds
				// &printidfield=X.
				onLinkUrl=onLinkUrl+"permanent/" + ("".equals(printIdentifyer)?"concern":printIdentifyer) + ".pdf?nodeid=" + context.getConcernIdOrDefault() + "&target="+ objectId + 
						"&print=" + print + ("".equals(printIdentifyer)?"":"&printidfield="+printIdentifyer) + "&key=" + EzcUtils.computeCid(objectId);
				Element el=new Element("a");
				el.setAttribute("href", onLinkUrl);
				if(linkText==null||"".equals(linkText)) linkText="Click here to generate a pdf";
				el.setText(linkText);
				XMLOutputter xmlOutputter = new XMLOutputter();
				htmlText=xmlOutputter.outputString(el);
			} else {
				context.reportError(0, "sendHTMLMail", "emaillinkurl configuration code not set: no link to the pdf generator will be added");					
			}
		} catch(Throwable t) {
			Log.logExceptionFor(t, context.getConcernId());
		}				
		return htmlText;
	}
	
	/**
	 * Builds the viewer page URL from the site base, adding the backend base as the url parameter
	 * when one exists; values are concatenated without encoding.
	 */
	public static String viewerUrl(XmlResponse context) {		
		String url="";
		String baseUrl=siteBaseUrl(context);
		if("".equals(baseUrl)) return url;
		String backendUrl=viewerBaseUrl(context);
		if(!"".equals(backendUrl)) backendUrl="&url="+backendUrl;
		url = baseUrl + "ezcviewer.html?bot="+context.getConcernIdOrDefault()+backendUrl;
		
		return url;
	}

	/**
	 * Returns the e-mail link URL with a trailing slash, extended with desks/<concernId>/ unless
	 * the current concern id (or its default) is DEFAULT; returns "" when the URL is not
	 * configured.
	 */
	public static String siteBaseUrl(XmlResponse context) {		
		String url="";
		url=ConfigCode.getEmailLinkUrl();
		if(url==null||"".equals(url)) {
			return "";
		}

		url=EzcUtils.addTrailingSlash(url);
		if(!context.getConcernIdOrDefault().equals("DEFAULT")) {//Desk
			url=url+"desks/"+context.getConcernId()+"/";
		}
		return url;
	}
	
	public static String emailValidationUrl(String email, String linkId, String userId) {
		return emailValidationUrl(email, linkId, false, userId);
	}
	
	/**
	 * Reads the base URL from the SMARTFOLDERS code cache; e goes through UrlUtils.appendParam,
	 * while linkId and userId are appended as they are.
	 */
	public static String emailValidationUrl(String email, String linkId, boolean ssoConsent, String userId) {		
		String url="";
		url=CodeCache.getCodeWithFallback("SMARTFOLDERS", "yobidrivewebemailvalidationurl", null, false);
		if(url==null||"".equals(url)) {
			return "";
		}

		url=EzcUtils.addTrailingSlash(url);
		// ext=1 is appended only with SSO consent, and uid only for a non-empty user id.
		url=UrlUtils.appendParam(url, "e", email)+"&c="+linkId+(ssoConsent?"&ext="+(ssoConsent?"1":""):"")+((userId==null||"".equals(userId))?"":"&uid="+userId);
		return url;
	}
	
	/**
	 * Builds <web url>/link/<linkId> with the email parameter added by UrlUtils.appendParam;
	 * returns "" when no web URL is configured.
	 */
	public static String linkUrl(String linkId, String email) {		
		String url="";
		url=ConfigCode.getWebUrl();
		if(url==null||"".equals(url)) {
			return "";
		}

		url=EzcUtils.addTrailingSlash(url);
		url=url+"link/"+linkId;
		url=UrlUtils.appendParam(url, "email", email);
		return url;
	}
	
	/**
	 * The drive value is appended raw and version is always empty, while the email parameter
	 * carries the address parsed from login by EmailAddress; path a/b gives
	 * <web>/files/a/b?drive=<email>&version= followed by that parameter.
	 */
	public static String filesUrl(String email, String path, String login) {		
		String url="";
		url=ConfigCode.getWebUrl();
		if(url==null||"".equals(url)) {
			return "";
		}
		url=EzcUtils.addTrailingSlash(url);
		EmailAddress emailAddress=new EmailAddress(login);
		
		url=url+"files/"+path;
		url+="?drive="+email+"&version="+"";
		url=UrlUtils.appendParam(url, "email", emailAddress.getAddressOrEmail());
		return url;
	}	
	
	/**
	 * Web URL with a trailing slash, or "" when none is configured.
	 */
	public static String homeUrl() {		
		String url="";
		url=ConfigCode.getWebUrl();
		if(url==null||"".equals(url)) {
			return "";
		}
		url=EzcUtils.addTrailingSlash(url);
		
		return url;
	}
	
	/**
	 * The token becomes the last path segment, unencoded.
	 */
	public static String changePasswordUrl(String token) {		
		String url="";
		url=ConfigCode.getWebUrl();
		if(url==null||"".equals(url)) {
			return "";
		}
		url=EzcUtils.addTrailingSlash(url);
		url=url+"changepassword/"+token;
		return url;
	}
	
	/**
	 * Like linkUrl, but with an unblock/<folderKey> path.
	 */
	public static String unblockUrl(String folderKey, String email) {		
		String url="";
		url=ConfigCode.getWebUrl();
		if(url==null||"".equals(url)) {
			return "";
		}
		url=EzcUtils.addTrailingSlash(url);
		url=UrlUtils.appendParam(url+"unblock/"+folderKey, "email", email);
		return url;
	}
	
	/**
	 * email and path become path segments as given; the email parameter is the address parsed from
	 * login.
	 */
	public static String browseUrl(String email, String path, String login) {		
		String url="";
		url=ConfigCode.getWebUrl();
		if(url==null||"".equals(url)) {
			return "";
		}
		url=EzcUtils.addTrailingSlash(url);
		EmailAddress emailAddress=new EmailAddress(login);
		
		url=UrlUtils.appendParam(url+"browse/"+email+"/"+path, "email", emailAddress.getAddressOrEmail());
		return url;
	}	

	/**
	 * Returns "" when neither URL is configured, else the chosen one with a trailing slash.
	 */
	public static String viewerBaseUrl(XmlResponse context) {		
		String url="";
		//	Backend url, falling back to the email link url
		url=ConfigCode.getBackendUrl();
		if(url==null||"".equals(url)) url=ConfigCode.getEmailLinkUrl();
		if(url==null||"".equals(url)) {
			return "";			
		}
		url=EzcUtils.addTrailingSlash(url);
		
		return url;
	}

	/*
	 * 	Send a mail with an attachment in the form of a file stored on the disk
	 */
	public int sendMailWithFile(ArrayList to, ArrayList cc, ArrayList cci, String subject, String content, String fromAddress, boolean urgent, String fromIdentity, String attachmentName, File attachmentFile) {
		// Follows the same recipient, sender, Reply-To and sending steps as sendMailFull, but
		// wraps the HTML in multipart/mixed so a file from disk can follow it, and reports every
		// failure, including address rejections, as -800.
		int errorCode=-999;
		try {
			Session mailSession = null;
			mailSession = Session.getInstance(props, null);
			ArrayList toDone = new ArrayList();
			ArrayList ccDone = new ArrayList();
			ArrayList cciDone = new ArrayList();
			MimeMessage message = new MimeMessage(mailSession);
			message.setSubject(subject);
			String firstTo=null;
			
			
			//Adding destination emails to message
			if("".equals(forcedDestination)) {//Normal mode: sending to users
				if(to != null){
					for(int i = 0; i < to.size(); i++) {
						if(to.get(i) == null || "".equals(to.get(i))) continue;
						if(containsAddress((String)to.get(i), toDone)) continue;
						try {
							message.addRecipient(Message.RecipientType.TO, EmailAddress.toInternetAddress(((String)to.get(i)).trim()));
							firstTo=((String)to.get(i)).trim();
						} catch (Exception e) {
							Log.logWithWriter("", "Mail manager: error adding user to TO list", 0, null);
							Log.logException(e);
						}
					}
				}
				
				if(cc != null) {
					for(int i = 0; i < cc.size(); i++) {
						if(cc.get(i) == null || "".equals(cc.get(i))) continue;
						if(containsAddress((String)cc.get(i), ccDone)) continue;
						try {
							message.addRecipient(Message.RecipientType.CC,EmailAddress.toInternetAddress(((String)cc.get(i)).trim()));
						} catch (Exception e) {
							Log.logWithWriter("", "Mail manager: error adding user to CC list", 0, null);
							Log.logException(e);
						}
					}
				}

				if(cci != null) {
					for(int i=0; i < cci.size(); i++) {
						if(cci.get(i) == null || "".equals(cci.get(i))) continue;
						if(containsAddress((String)cci.get(i), cciDone)) continue;
						try {
							message.addRecipient(Message.RecipientType.BCC, EmailAddress.toInternetAddress(((String)cci.get(i)).trim()));							
						} catch (Exception e) {
							Log.logWithWriter("", "Mail manager: error adding user to BCC list", 0, null);
							Log.logException(e);
						}
					}
				}
			} else {//All mails sent to unique destination
				// As in sendMailFull, "none" returns 0 before anything is built.
				if("none".equals(forcedDestination)) return 0;//Do not send
				message.addRecipient(Message.RecipientType.TO, EmailAddress.toInternetAddress(forcedDestination));
				if(to != null){
					for(int i = 0; i < to.size(); i++) {
						if(to.get(i) == null || "".equals(to.get(i))) continue;
						firstTo=((String)to.get(i)).trim();
						break;
					}
				}
			}
			
			//Create the message part - first part is text, second part is the actual attachment
			MimeMultipart mixedMimeMultipart = new MimeMultipart();
	    	// Outer multipart/mixed: the first part is the related HTML body, and the optional
	    	// second part is the attachment.
	    	mixedMimeMultipart.setSubType("mixed");
			
			//Multiparte para anexar imagens e objetos ao corpo do texto.
			MimeMultipart relatedMimeMultipart = new MimeMultipart();
			relatedMimeMultipart.setSubType("related");
			
			//Definir as partes (no texto e as demais imagens).
			BodyPart htmlPart = new MimeBodyPart();
			htmlPart.setContent(content, "text/html; charset=UTF-8"); //Obter o texto html completo.
			relatedMimeMultipart.addBodyPart(htmlPart);
			
			String ezcDir=EzcUtils.addTrailingSlash(ConfigCode.getEzcDir());
			String bKey="SMARTFOLDERS";
						
			//Preparar a imagem de cabeçalho para ser inserida.
			String imageFileName = ezcDir + bKey + "/RESOURCES/" + "mail_header.png";
			File imageFile=new File(imageFileName);
			if(imageFile.exists()) {
				MimeBodyPart mbpImage = new MimeBodyPart();
				FileDataSource fdsImage = new FileDataSource(imageFile);
				mbpImage.setDataHandler(new DataHandler(fdsImage));
				mbpImage.setFileName(imageFile.getName());					
				mbpImage.setDisposition(Part.INLINE);
				mbpImage.setContentID("<inlinelogo>");
				mbpImage.addHeader("Content-Type", "image/png");
				relatedMimeMultipart.addBodyPart(mbpImage);			
			}		
			BodyPart bodyImage = new MimeBodyPart();
			bodyImage.setContent(relatedMimeMultipart);
			// The related body is nested as a single part so the attachment stays outside the HTML
			// and image group.
			mixedMimeMultipart.addBodyPart(bodyImage);
			
			// create the second message part - the file attachment.
			if(attachmentName != null && !"".equals(attachmentName) && attachmentFile != null && attachmentFile.exists() && attachmentFile.canRead()) {
				// Reached only when a name is given and the file exists and is readable; otherwise
				// the mail is sent without an attachment and no error is reported.
				MimeBodyPart mbp2 = new MimeBodyPart();
				FileDataSource fileDataSource = new FileDataSource(attachmentFile);
				mbp2.setDataHandler(new DataHandler(fileDataSource));
				// The attachment carries attachmentName, which may differ from the file's name on
				// disk.
				mbp2.setFileName(attachmentName);
				mbp2.setDisposition(Part.ATTACHMENT);
				mixedMimeMultipart.addBodyPart(mbp2); //The second body is the attachment
			}
			  
			//Prepare the MIME message
			message.setContent(mixedMimeMultipart);			 
			message.setHeader("MIME-Version", "1.0");
			// Top-level content type is multipart/mixed with its boundary.
			message.setHeader("Content-Type", mixedMimeMultipart.getContentType());

			String actualFrom=from;
			if(fromAddress!=null&&!"".equals(fromAddress)) {
				actualFrom=fromAddress;
			} else {//Builds a per-recipient mailer address, named after the identity when there is one
				// Same sender rules as in sendMailFull.
				actualFrom=resolveFrom(actualFrom, fromIdentity, firstTo);
			}
			if(actualFrom!=null&&!"".equals(actualFrom)) {
				try {
					message.setFrom(EmailAddress.toInternetAddress(actualFrom));
				} catch (Throwable t) {
					Log.logException(t);
				}
			} else {
				message.setFrom();
			}
			if(urgent) {
				message.setHeader("X-Priority", "1");
				message.setHeader("Priority", "Urgent");
				message.setHeader("Importance", "high");
			}
			message.setSentDate(new Date()); 
			String replyTo=replyToAddress(fromIdentity);
			if(replyTo!=null&&!"".equals(replyTo)) { //Only when email is issued from an identity, will be set back in return. 
				try {
					InternetAddress[] replyToAddress=new InternetAddress[1];
					replyToAddress[0]=EmailAddress.toInternetAddress(replyTo);
					message.setReplyTo(replyToAddress);
				} catch (Exception e) {
					Log.logWithWriter("", "Mail manager: error setting replyTO: " + replyTo, 0, null);
					Log.logException(e);
				}
			}
			
			// Same two sending paths as in sendMailFull, chosen by authenticate.
			if(!authenticate) Transport.send(message);
			else {
				Transport transporter = mailSession.getTransport("smtp");  
				try {
					transporter.connect(user, password);   
					message.saveChanges();  
					transporter.sendMessage(message, message.getAllRecipients());                    
				} finally {
					transporter.close();
				}
			}    	
			errorCode = 0;					
		} catch (Throwable e) {
			context.logError(e);
			errorCode = -800;	
			// Unlike sendMailFull, there is no separate code for a rejected address.
			return context.reportError(errorCode, "Send mail to " + to, subject );
		}
		return 0;
	}
	
	/**
	 * Same steps as sendMailWithFile, except that the attachment arrives as a Base64 string held
	 * in memory instead of a file.
	 */
	public int sendMailWithAttachment( ArrayList to, ArrayList cc, ArrayList cci, String subject, String content, String fromAddress, boolean urgent, String fromIdentity, String attachmentName, String attachment) {
		int errorCode=-999;
		try {
			Session mailSession = null;
			mailSession = Session.getInstance(props, null);
			ArrayList toDone = new ArrayList();
			ArrayList ccDone = new ArrayList();
			ArrayList cciDone = new ArrayList();
			MimeMessage message = new MimeMessage(mailSession);
			message.setSubject(subject);
			String firstTo=null;
			
			//Adding destination emails to message
			if("".equals(forcedDestination)) {//Normal mode: sending to users
				if(to != null){
					for(int i = 0; i < to.size(); i++) {
						if(to.get(i) == null || "".equals(to.get(i))) continue;
						if(containsAddress((String)to.get(i), toDone)) continue;
						try {
							message.addRecipient(Message.RecipientType.TO, EmailAddress.toInternetAddress(((String)to.get(i)).trim()));
							firstTo=((String)to.get(i)).trim();
						} catch (Exception e) {
							Log.logWithWriter("", "Mail manager: error adding user to TO list", 0, null);
							Log.logException(e);
						}
					}
				}
				
				if(cc != null) {
					for(int i = 0; i < cc.size(); i++) {
						if(cc.get(i) == null || "".equals(cc.get(i))) continue;
						if(containsAddress((String)cc.get(i), ccDone)) continue;
						try {
							message.addRecipient(Message.RecipientType.CC,EmailAddress.toInternetAddress(((String)cc.get(i)).trim()));
						} catch (Exception e) {
							Log.logWithWriter("", "Mail manager: error adding user to CC list", 0, null);
							Log.logException(e);
						}
					}
				}

				if(cci != null) {
					for(int i=0; i < cci.size(); i++) {
						if(cci.get(i) == null || "".equals(cci.get(i))) continue;
						if(containsAddress((String)cci.get(i), cciDone)) continue;
						try {
							message.addRecipient(Message.RecipientType.BCC, EmailAddress.toInternetAddress(((String)cci.get(i)).trim()));							
						} catch (Exception e) {
							Log.logWithWriter("", "Mail manager: error adding user to BCC list", 0, null);
							Log.logException(e);
						}
					}
				}
			} else {//All mails sent to unique destination
				if("none".equals(forcedDestination)) return 0;//Do not send
				message.addRecipient(Message.RecipientType.TO, EmailAddress.toInternetAddress(forcedDestination));
				if(to != null){
					for(int i = 0; i < to.size(); i++) {
						if(to.get(i) == null || "".equals(to.get(i))) continue;
						firstTo=((String)to.get(i)).trim();
						break;
					}
				}
			}
			
			//Create the message part - first part is text, second part is the actual attachment
			MimeMultipart mixedMimeMultipart = new MimeMultipart();
			mixedMimeMultipart.setSubType("mixed");
			
			//Multiparte para anexar imagens e objetos ao corpo do texto.
			MimeMultipart relatedMimeMultipart = new MimeMultipart();
			relatedMimeMultipart.setSubType("related");
			
			//Definir as partes (no texto e as demais imagens).
			BodyPart htmlPart = new MimeBodyPart();
			htmlPart.setContent(content, "text/html; charset=UTF-8"); //Obter o texto html completo.
			relatedMimeMultipart.addBodyPart(htmlPart);
			
			String ezcDir=EzcUtils.addTrailingSlash(ConfigCode.getEzcDir());
			String bKey="SMARTFOLDERS";
						
			//Preparar a imagem de cabeçalho para ser inserida.
			String imageFileName = ezcDir + bKey + "/RESOURCES/" + "mail_header.png";
			File imageFile=new File(imageFileName);
			if(imageFile.exists()) {
				MimeBodyPart mbpImage = new MimeBodyPart();
				FileDataSource fdsImage = new FileDataSource(imageFile);
				mbpImage.setDataHandler(new DataHandler(fdsImage));
				mbpImage.setFileName(imageFile.getName());					
				mbpImage.setDisposition(Part.INLINE);
				mbpImage.setContentID("<inlinelogo>");
				mbpImage.addHeader("Content-Type", "image/png");
				relatedMimeMultipart.addBodyPart(mbpImage);			
			}		
			BodyPart bodyImage = new MimeBodyPart();
			bodyImage.setContent(relatedMimeMultipart);
			mixedMimeMultipart.addBodyPart(bodyImage);
			
			// create the second message part - the file attachment.
			if(attachmentName != null && !"".equals(attachmentName)) {
				try {
					MimeBodyPart mbp2 = new MimeBodyPart();
					// The decoded bytes are labelled application/octet-stream whatever
					// attachmentName says.
					ByteArrayDataSource bads = new ByteArrayDataSource(Base64Codec.decode(attachment), "application/octet-stream");
					mbp2.setDataHandler(new DataHandler(bads));
					// No disposition is set here, unlike the ATTACHMENT disposition in
					// sendMailWithFile.
					mbp2.setFileName(attachmentName);
					mixedMimeMultipart.addBodyPart(mbp2); //The second body is the attachment					
				} catch(Exception e) {
					// A decoding or part failure is logged against the concern, and the mail is
					// still sent without the attachment.
					Log.logWithWriter(context.getConcernId(), "Error adding attachment", 0, null);
					Log.logException(e);
				}
			}
			  
			//Prepare the MIME message
			message.setContent(mixedMimeMultipart);			 
			message.setHeader("MIME-Version", "1.0");
			message.setHeader("Content-Type", mixedMimeMultipart.getContentType());

			String actualFrom=from;
			if(fromAddress!=null&&!"".equals(fromAddress)) {
				actualFrom=fromAddress;
			} else {//Builds a per-recipient mailer address, named after the identity when there is one
				// Same sender rules as in sendMailFull.
				actualFrom=resolveFrom(actualFrom, fromIdentity, firstTo);
			}
			if(actualFrom!=null&&!"".equals(actualFrom)) {
				try {
					message.setFrom(EmailAddress.toInternetAddress(actualFrom));
				} catch (Throwable t) {
					Log.logException(t);
				}
			} else {
				message.setFrom();
			}
			if(urgent) {
				message.setHeader("X-Priority", "1");
				message.setHeader("Priority", "Urgent");
				message.setHeader("Importance", "high");
			}
			message.setSentDate(new Date()); 
			String replyTo=replyToAddress(fromIdentity);
			if(replyTo!=null&&!"".equals(replyTo)) { //Only when email is issued from an identity, will be set back in return. 
				try {
					InternetAddress[] replyToAddress=new InternetAddress[1];
					replyToAddress[0]=EmailAddress.toInternetAddress(replyTo);
					message.setReplyTo(replyToAddress);
				} catch (Exception e) {
					Log.logWithWriter("", "Mail manager: error setting replyTO: " + replyTo, 0, null);
					Log.logException(e);
				}
			}
			
			if(!authenticate) Transport.send(message);
			else {
				Transport transporter = mailSession.getTransport("smtp");  
				try {
					transporter.connect(user, password);   
					message.saveChanges();  
					transporter.sendMessage(message, message.getAllRecipients());                    
				} finally {
					transporter.close();
				}
			}    	
			errorCode = 0;					
		} catch (Throwable e) {
			context.logError(e);
			errorCode = -800;	
			// Every failure here is reported with -800.
			return context.reportError(errorCode, "Send mail to " + to, subject );
		}
		return 0;
	}

	/**
	 * Derives a sender address from the recipient and the identity string passed as from, which
	 * shadows the field; returns actualFrom unchanged when firstTo is null or empty.
	 */
	private String resolveFrom(String actualFrom, String from, String firstTo) {
		if(firstTo==null||"".equals(firstTo)) return actualFrom;
		// The key is the MD5 of firstTo followed by the identity (or "" without one), passed
		// through EzcUtils.toConsonantCode and lowercased, so the same recipient and identity
		// always yield the same address.
		String key=EzcUtils.toConsonantCode(EzcUtils.md5Bytes(firstTo+(from==null?"":from))).toLowerCase();
		String email="mailer_" + key + "@mail.example";
		if (from != null && !"".equals(from)) {
			EmailAddress emailAddress = new EmailAddress(from);
			if(!"".equals(emailAddress.getPersonalName())) {
				return emailAddress.getPersonalName()+"<"+email+">";
			} else if(!"".equals(emailAddress.getAddressOrEmail())) {
				return emailAddress.getAddressOrEmail()+"<"+email+">";
			} else return email;
		} else return "Notifications<"+email+">";
	}
	
	/**
	 * Formats the identity as "name<address>", or as the bare address when there is no personal
	 * name; null or "" input is returned as is, which leaves Reply-To unset in the callers.
	 */
	private String replyToAddress(String from) {
		if (from != null && !"".equals(from)) {
			EmailAddress emailAddress = new EmailAddress(from);
			String personalName=emailAddress.getPersonalName();
			String address=emailAddress.getAddressOrEmail();
			if(!"".equals(personalName)) {
				return personalName+"<"+address+">";
			} else return address;
		} else return from;
	}
}
