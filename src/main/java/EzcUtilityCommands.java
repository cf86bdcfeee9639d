/*
 * Dispatches administrative and API commands carried by an import element. A few cases match on
 * the concernId string and the rest on the element's name. Most branches pass the element and the
 * XmlResponse to a static or per-request service and return that service's status code unchanged,
 * and unmatched names return -730. The private helpers read and write desk privacy codes and send
 * a contact email, and each returns -999 after logging a caught exception. Some branches check
 * admin rights first, either through UserCredentials.checkAdmin or, in the helpers, through the
 * admin flag or the "localadmin" role.
 */
import com.evdavo.ezcnet.CommandProcessor;
import com.evdavo.ezcnet.CodeCache;
import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.ElementConverter;
import com.evdavo.ezcnet.EmailAddress;
import com.evdavo.ezcnet.EzcCustomSuperClass;
import com.evdavo.ezcnet.EzcExporter;
import com.evdavo.ezcnet.FileUtils;
import com.evdavo.ezcnet.ImportHandler;
import com.evdavo.ezcnet.InternalErrorCode;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.PluginVersionCache;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.commands.ApiCommands;
import com.evdavo.ezcnet.concern.EmailBuilder;
import com.evdavo.ezcnet.lock.SafeManager;
import com.evdavo.storage.billing.SubscriptionService;

import java.util.ArrayList;
import java.util.Date;

import org.jdom2.Element;

public class EzcUtilityCommands extends EzcCustomSuperClass implements ImportHandler {

	public EzcUtilityCommands() {
	}
	
	@Override
	public int importRecord(XmlResponse xml, String concernId, Element elem) {	
		// concernId is tested before the element name, so "concern" and "concernrefresh" go to a
		// new workflow engine whatever the element is called.
		if ("concern".equals(concernId)) 
			return(new EzcStdWorkflowEngine().importRecord(xml, concernId, elem));
		else if ("concernrefresh".equals(concernId)) 
			return(new EzcStdWorkflowEngine().importRecord(xml, concernId, elem));
		else if ("userconfig".equalsIgnoreCase(concernId)) {
			// changebotconfig defaults to true and is turned off only by an explicit "0", while
			// updateunreadmarks and immediate need an explicit "1". With no attributes the flags
			// are true, false, false.
			Boolean modifyBotCode=!("0".equals(elem.getAttributeValue("changebotconfig")));
			Boolean modifyUnreadMarks="1".equals(elem.getAttributeValue("updateunreadmarks"));
			Boolean immediateResponse="1".equals(elem.getAttributeValue("immediate"));
			
			int result=ConfigCode.saveClientConfig(xml, xml.getConcernId() , elem , xml.getWorkspace(), modifyBotCode, modifyUnreadMarks);
			
			// The save result is returned either way; with immediate set, the response content is
			// also replaced by the freshly read config for the key, which falls back to "web" when
			// it is absent or empty.
			if (immediateResponse) {
				String key=elem.getAttributeValue("key"); if (key==null) key="";
				if ("".equals(key)) key="web";
				Element userConfig=ConcernProcessor.getConfigElement(xml.getConcernId(), xml, key, false, true);
				xml.replaceContent(userConfig);
			}
			return(result);
		}
		else if ("firstusereset".equalsIgnoreCase(concernId)) {
			if (!UserCredentials.checkAdmin(xml)) return(-501);
			int result=ConfigCode.saveNotFirstLogin(xml, xml.getConcernId() , elem , xml.getWorkspace());
			return(result);
		}
		
		
		else if ("templatesign".equalsIgnoreCase(elem.getName())) {
			Element template=elem.getChild("concern");
			// A missing expire attribute becomes the empty string, and a missing concern child
			// returns -600 before any Concern is built.
			String email=elem.getAttributeValue("expire"); if (email==null) email="";
			if (template==null) return(-600);
						
			Concern xmlTemplate=new Concern(template,xml.getConcernId());
			int result=xmlTemplate.printLicense(xml,email);
			return(result);
		}
		else if ("loglevel".equalsIgnoreCase(elem.getName())) {
			if (!UserCredentials.checkAdmin(xml)) return(-501);
			String level=elem.getTextNormalize();
			// Non-integer text leaves the default of 2, e.g. "abc" saves level 2 while "4" saves
			// 4.
			int levelValue=2;
			try {
				levelValue=Integer.parseInt(level);
			} catch (Throwable e) {}
			Log.saveLogLevel(levelValue);
			return(0);
		}
		else if ("perflog".equalsIgnoreCase(elem.getName())) {
			if (!UserCredentials.checkAdmin(xml)) return(-501);
			String value=elem.getTextNormalize();
			int result=0;
			// Only the exact texts "1" and "0" act; anything else, including empty text, changes
			// nothing and returns -740.
			if ("1".equals(value)) 	Log.enablePerf();			
			else if ("0".equals(value)) Log.disablePerf();
			else result=-740;
			return(result);
		}
		else if ("cleanmainlog".equalsIgnoreCase(elem.getName())) {
			if (!UserCredentials.checkAdmin(xml)) return(-501);
			Log.clearMainLog();
			return(0);
		} 
		else if ("plugincommand".equalsIgnoreCase(elem.getName())) {
			// <plugincommand id="x"> that resolved to these commands runs command x (sending it back to
			// CommandProcessor would resolve here again without end)
			if ("plugincommand".equalsIgnoreCase(concernId)) return(-730);
			// The clone is renamed to concernId, so the recursive call dispatches on that name,
			// e.g. concernId "loglevel" runs the loglevel branch with this element's text.
			return(importRecord(xml, concernId, elem.clone().setName(concernId)));

		} 
		else if ("configcode".equalsIgnoreCase(elem.getName())) {
			String id=elem.getAttributeValue("id");
			// The version cache is reset only for the version or pluginfile ids, before saving;
			// the code cache is cleared after every save whatever the result.
			if ("version".equals(id) || "pluginfile".equals(id))
				PluginVersionCache.resetFor(xml);
			int result=ConfigCode.saveElement(elem, xml.getWorkspace(), xml);
			CodeCache.getInstance(xml).clear();
			return(result);		   
		}
		else if ("clearcaches".equalsIgnoreCase(elem.getName())) {
			Log.logWithWriter(xml.getConcernId(), "Clearing all caches", 3, null);
		    // Clears the same two caches that configcode touches, without saving anything.
		    CodeCache.getInstance(xml).clear();
		    PluginVersionCache.clearAll(xml);
		    return(0);
	    } 
		else if ("license".equalsIgnoreCase(elem.getName())) {
			int result=ConfigCode.saveElement(elem, xml.getWorkspace(), xml);
			return(result);
		}
		else if ("resource".equalsIgnoreCase(elem.getName())) {
			int result=FileUtils.updateFileResource(elem, xml.getWorkspace(), xml);
			return(result);
		} else if (elem.getName().toUpperCase().indexOf("export".toUpperCase())==0) {
			int result=(new EzcExporter(xml).runExport(elem, xml.getWorkspace()));
			return(result);
		}
		else if ("credentials_list".equalsIgnoreCase(elem.getName())) {
			
			int result=ElementConverter.convertElement(elem, xml.getWorkspace(), xml);
			return(result);
		} else if ("deletedesk".equalsIgnoreCase(elem.getName())) {
			
			String jarname=elem.getTextNormalize();
			// getTextNormalize gives the empty string for an element without text, so blank input
			// is rejected before any desk is deleted.
			if (jarname==null || "".equals(jarname)) {
				xml.logLine("deletedesk command: missing the target nodeId");
				return(-740);
			}
			
			int result=ConcernProcessor.deleteDesk(xml, jarname);
			return(result);
		} 
		
		// Desk configuration -----------------------------------------------------------------------------------------------------
		else if ("getdeskaccesscode".equals(elem.getName())) {
			// Looks up the access code in the deskprivacy table and returns it wrapped in a
			// configvalue element.
			int result=readConfigValue(elem,xml,"deskprivacy","accesscode");
			return(result);
		}
		else if ("updatedeskconfiguration".equals(elem.getName())) {
			int result=updateDeskConfiguration(elem, xml);
			return(result);
		}
		else if ("contactmessage".equals(elem.getName())) {
			int result=sendContactMessage(elem, xml);
			return(result);
		}
		
		// Locker management -----------------------------------------------------------------------------------------------------
		else if ("computestats".equals(elem.getName())) {
			int result=InternalErrorCode.internalError(elem,xml);
			return(result);
		}
		else if ("activateuserlock".equals(elem.getName())) {
			// A missing child gives a null text, which is passed to the safe manager as it is.
			String challenge=elem.getChildTextNormalize("challenge");
			String challengeResponse=elem.getChildTextNormalize("challengeresponse");
			int result=xml.getSafeManager().sendActivationEmail(challenge, challengeResponse);
			return(result);
		}
		else if ("openuserlock".equals(elem.getName())) {			
			int result=xml.getSafeManager().requestKey(elem.getTextTrim());
			return(result);
		}
		else if ("getlockpairingpin".equals(elem.getName())) {	
			int result=0;
			// A token child switches to ApiCommands.applySecrets with the whole element; otherwise
			// the trimmed text goes to SafeManager.addSafesDefault.
			if (elem.getChild("token")!=null) {
				result=ApiCommands.applySecrets(elem, xml);
			} else result=SafeManager.addSafesDefault(elem.getTextTrim(), xml);
			return(result);
		}
		else if ("grantuserlock".equals(elem.getName())) {			
			String email=elem.getChildTextNormalize("email");
			String devicename=elem.getChildTextNormalize("username");
			String userid=elem.getChildTextNormalize("userid");
			// The username child is passed as the device name, and the last flag is always false
			// here.
			int result=xml.getSafeManager().createKey(email,devicename,userid,false);
			return(result);
		}
		else if ("revokeuserlock".equals(elem.getName())) {			
			int result=xml.getSafeManager().createKeyFor(elem.getTextTrim());
			return(result);
		}
		else if ("closeuserlock".equals(elem.getName())) {	
			int result=xml.getSafeManager().clearSafeKey();
			return(result);
		}
		else if ("getuserlocks".equals(elem.getName())) {			
			int result=xml.getSafeManager().sendGrantedKeys();
			return(result);
		}
		else if ("getsafeownerslist".equals(elem.getName())) {			
			int result=xml.getSafeManager().sendSafeOwners();
			return(result);
		}
		else if ("makesafeowner".equals(elem.getName())) {			
			String text=elem.getText();
			// The text is parsed as an email address: its address becomes the user id, its
			// personal name the username, and getAddressOrEmail the email.
			EmailAddress address=new EmailAddress(text);
			UserCredentials owner=new UserCredentials();
			owner.setEmail(address.getAddressOrEmail());
			owner.setUserId(address.getAddress());
			owner.setUsername(address.getPersonalName());
			int result=xml.getSafeManager().makeOwner(owner);
			return(result);
		}
		else if ("revokesafeowner".equals(elem.getName())) {			
			String text=elem.getText();
			// The owner is built exactly as in makesafeowner, then passed to removeOwner.
			EmailAddress address=new EmailAddress(text);
			UserCredentials owner=new UserCredentials();
			owner.setEmail(address.getAddressOrEmail());
			owner.setUserId(address.getAddress());
			owner.setUsername(address.getPersonalName());
			int result=xml.getSafeManager().removeOwner(owner);
			return(result);
		}
		
		
		// Upload management ------------------------------------------------------------------------------------------------------
		else if ("getuploadticket".equals(elem.getName())) {			
			int result=xml.getSafeManager().getSafeTicket();
			return(result);
		}
		else if ("getdownloadticket".equals(elem.getName())) {			
			int result=xml.getSafeManager().fetchFileTicket(elem);
			return(result);
		}
		
		
		else if ("checkexistence".equals(elem.getName())) {	
			int result=EzcUtilityCommands.checkExistence(elem, xml);
			return(result);
		} else if ("checkactionenabled".equals(elem.getName())) {	
			int result=EzcUtilityCommands.checkActionEnabled(elem, xml);
			return(result);
		} 
		
		// api calls ------------------------------------------------------------------------------------------------------------------------
		else if ("createuser".equals(elem.getName())) {
			// The API branches from here on pass the element and the response straight to
			// ApiCommands or SubscriptionService and return their code unchanged.
			int result=ApiCommands.createUser(elem,xml);
			return(result);
		} else if ("requesttoken".equals(elem.getName())) {
			int result=ApiCommands.getToken(elem,xml);
			return(result);
		} 
		else if ("resendcheckemail".equals(elem.getName())) {
			int result=ApiCommands.resendActivation(elem,xml); 
			return(result);
		} else if ("resetuserpassword".equals(elem.getName())) {
			int result=ApiCommands.getAccountStatus(elem,xml); 
			return(result);
		} 
		else if ("changepassword".equals(elem.getName())) {
			int result=ApiCommands.changePassword(elem,xml);  
			return(result);
		} 
		else if ("validateemail".equals(elem.getName())) {
			int result=ApiCommands.validateUser(elem,xml);
			return(result);
		} 
		else if ("checkemailstatus".equals(elem.getName())) {
			int result=ApiCommands.getMailStatus(elem,xml);
			return(result);
		} 
		else if ("requestchallenge".equals(elem.getName())) {
			int result=ApiCommands.requestChallenge(elem,xml);
			return(result);
		} 
		
		else if ("getdriveslist".equals(elem.getName())) {
			int result=ApiCommands.getDrives(elem,xml);
			return(result);
		} else if ("renewtoken".equals(elem.getName())) {
			int result=ApiCommands.login(elem,xml);  
			return(result);
		} else if ("getuserpublickey".equals(elem.getName())) {
			int result=ApiCommands.getPublicKey(elem,xml);  
			return(result);
		} else if ("requestaccess".equals(elem.getName())) {
			int result=ApiCommands.requestAccess(elem,xml);  
			return(result);
		} 
		
		else if ("getybdinfo".equals(elem.getName())) {
			int result=ApiCommands.getFileDetails(elem,xml);  
			return(result);
		} else if ("resetprivatekey".equals(elem.getName())) {
			int result=ApiCommands.noOpCommand(elem,xml);
			return(result);
		} else if ("getdrivegeneralinfo".equals(elem.getName())) {
			int result=ApiCommands.noOpCommand2(elem,xml);  
			return(result);
		} else if ("updatedriveconfig".equals(elem.getName())) {
			int result=ApiCommands.noOpCommand3(elem,xml);
			return(result);
		} else if ("syncgetremotechanges".equals(elem.getName())) {
			int result=ApiCommands.syncFolders(elem,xml);  
			return(result);
		} else if ("syncgetlatestfileversion".equals(elem.getName())) {
			int result=ApiCommands.syncGetLatestFileVersion(elem,xml);  
			return(result);
		} else if ("getremotepath".equals(elem.getName())) {
			int result=ApiCommands.getRemotePath(elem,xml);  
			return(result);
		} else if ("setfriendlyname".equals(elem.getName())) {
			int result=ApiCommands.setDriveFriendlyName(elem,xml);  
			return(result);
		} else if ("requestsafechallenges".equals(elem.getName())) {
			int result=ApiCommands.getDriveSecurity(elem,xml);  
			return(result);
		} else if ("getsubscriptioninfo".equals(elem.getName())) {
			int result=SubscriptionService.getSubscriptionInfo(elem,xml);  
			return(result);
		} else if ("setsubscription".equals(elem.getName())) {
			// Only the subscriptionid and immediate attributes are read; immediate is true only
			// for "1", and the last argument is always false here.
			int result=SubscriptionService.setSubscription(xml.getConcernId(), elem.getAttributeValue("subscriptionid"), "1".equals(elem.getAttributeValue("immediate")), false);  
			return(result);
		} 
		else if ("getusagedetails".equals(elem.getName())) {
			int result=SubscriptionService.getUsageDetail(xml);  
			return(result);
		} 
		else if ("renewsubscriptions".equals(elem.getName())) {
			int result=ApiCommands.renewSubscriptions(elem,xml);  
			return(result);
		} 
		else if ("sendallwarningemails".equals(elem.getName())) {
			int result=ApiCommands.sendAllWarningMails(elem,xml);  
			return(result);
		} 
		else if ("translatetoy3path".equals(elem.getName())) {
			int result=ApiCommands.getY3Path(elem,xml);  
			return(result);
		} 
		else if ("deletehierarchy".equals(elem.getName())) {
			int result=ApiCommands.deleteFolders(elem,xml);
			return(result);
		}
		
		else if ("paymentrequest".equals(elem.getName())) {
			int result=ApiCommands.getPaymentRequest(elem, xml);
			return(result);
		}

		// multidrive management ---------------------------------------------------------------------------------------------------------
		else if ("createdrive".equals(elem.getName())) {
			int result=ApiCommands.createDrive(elem,xml);
			return(result);
		} else if ("usevoucher".equals(elem.getName())) {
			int result=ApiCommands.activateDrive(elem,xml);  
			return(result);
		} else if ("getnumbereddriveid".equals(elem.getName())) {
			int result=ApiCommands.getNumberedDriveId(elem,xml);  
			return(result);
		} else if (("getcustomdrives".equals(elem.getName()) 
				|| "getcustomdrives".equals(elem.getName())
				|| "getcustomdrives".equals(elem.getName()))) {
			int result=ApiCommands.getUserDrives(elem,xml);  
			return(result);
		}
		else if ("addcustomdrive".equals(elem.getName())) {
			int result=ApiCommands.addCustomDrive(elem,xml);  
			return(result);
		}
		else if ("removecustomdrive".equals(elem.getName())) {
			int result=ApiCommands.removeCustomDrive(elem,xml);  
			return(result);
		}
		
		else if ("complementdata".equals(elem.getName())) {
			int result=ApiCommands.getComplement(elem,xml);  
			return(result);
		}
		
		// Reached when no branch matched, returning the same code as the plugincommand guard.
		return(-730);		
	}

	
	/**
	 * Reads in code table the given code value given key and code
	 */
	private int readConfigValue(Element elem, XmlResponse xml, String key, String code) {
		int result=-999;
		try {
			if (!xml.getWorkspace().isAdmin() && !xml.getWorkspace().hasRole("localadmin")) return(-500);			
			String value=CodeCache.getCode(xml, key, code, false);

			Element valueElement=new Element("configvalue");
			valueElement.setText(value);
			xml.addCommandResponse(valueElement);
			result=0;
		} catch (Exception e) {
			Log.logException(e);
		}
		return(result);
	}
	
	/**
	 * A workspacefriendlyname child takes priority: only that code is saved, and privacy fields in
	 * the same element are ignored. Otherwise the publicdesk, accesscode and allowuserinvitation
	 * fields are each saved only when present and non-empty. userinvitationdomains is always
	 * saved, as null when absent, so the cache is flushed on every successful call.
	 */
	private int updateDeskConfiguration(Element elem, XmlResponse xml) {
		int result=-999;
		try {
			if (!xml.getWorkspace().isAdmin() && !xml.getWorkspace().hasRole("localadmin")) return(-500);					
			boolean flush=false;
			if (elem.getChild("workspacefriendlyname")!=null) {
				String value=elem.getChildTextNormalize("workspacefriendlyname");
				ConfigCode.saveCode(xml, xml.getConcernId(), "workspacefriendlyname", null, value,"front=1");
				flush=true;
			} else {
				String publicDesk=elem.getChildText("publicdesk");
				String accessCode=elem.getChildText("accesscode");
				String allowUserInvitation=elem.getChildText("allowuserinvitation");
				String userInvitationDomains=elem.getChildText("userinvitationdomains");
				if (publicDesk!=null && !"".equals(publicDesk)) {
					ConfigCode.saveCode(xml, xml.getConcernId(), "deskprivacy", "publicdesk", publicDesk, "front=1");
					flush=true;
				}
				if (accessCode!=null && !"".equals(accessCode)) {
					// The access code is the only desk field saved without the "front=1" option.
					ConfigCode.saveCode(xml, xml.getConcernId(), "deskprivacy", "accesscode", accessCode);
					flush=true;
				}
				if (allowUserInvitation!=null && !"".equals(allowUserInvitation)) {
					ConfigCode.saveCode(xml, xml.getConcernId(), "deskprivacy", "allowuserinvitation", allowUserInvitation, "front=1");
					flush=true;
				}
				ConfigCode.saveCode(xml, xml.getConcernId(), "deskprivacy", "userinvitationdomains", userInvitationDomains, "front=1");
				flush=true;
			}
			if (flush) CodeCache.getInstance(xml).clear(); // Description was updated - flush the table so that eveything is updated
			
			result=0;
		} catch (Exception e) {
			Log.logException(e);
		}
		return(result);
	}
	
	/**
	 * Emails the caller's message to the address stored under contact/contactaddress. An empty
	 * body returns -740 and a missing address returns -999, both before any email is built.
	 */
	private int sendContactMessage(Element elem, XmlResponse xml) {
		int result=-999;
		try {
			String subject=elem.getChildTextNormalize("subject");
			String body=elem.getChildTextNormalize("body");
			
			if (body==null || "".equals(body)) return(-740);
			
			String sendTo=CodeCache.getCode(xml, "contact", "contactaddress", false);
			if (sendTo==null || "".equals(sendTo)) return(-999);
			
			ArrayList<String> recips=new ArrayList<String>();
			recips.add(sendTo);
			
			// Example: subject "Help" from node n1 by user u gives "[Help][n1] from u"; a missing
			// subject child gives "[null]" through string concatenation.
			String emailSubject="["+subject+"]"+"["+xml.getConcernId()+"]"+" from "+xml.getWorkspace().getUsername();
			String emailBody="";
			emailBody+="Requesting user:"+xml.getWorkspace().getDisplayName()+"\n";
			emailBody+="Requesting node:"+xml.getConcernId()+"\n";
			// The body lists user, node and current server date, then three blank lines, then the
			// message text.
			emailBody+="Requesting date:"+new Date()+"\n";
			emailBody+="\n\n\n";
			emailBody+=body;
			
			EmailBuilder email=new EmailBuilder(xml);
			email.setBody(emailBody);
			email.setSubject(emailSubject);
			// Sent as a SYSTEM template with a footer but no greeting, beacon or urgent flag, to
			// the single contact recipient.
			email.setTemplateType("SYSTEM");
			email.setFooter(true);
			email.setGreetings(false);
			email.setBeacon(false);
			email.setUrgent(false);
			email.addRecipients(recips);
			email.send();
			// Set only after send returns; an exception from the builder leaves -999 once it has
			// been logged.
			result=0;
		} catch (Exception e) {
			Log.logException(e);
		}
		return(result);
	}

	
	// Not implemented: always reports an error
	public static int checkExistence(Element command, XmlResponse xml) {
		return(-999);
	}
	
	// Not implemented: always reports an error
	public static int checkActionEnabled(Element command, XmlResponse xml) {
		return(-999);
	}
}
