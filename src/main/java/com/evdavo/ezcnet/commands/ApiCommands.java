/*
 * Static command handlers that each read a request element, act on user accounts, sessions, drives
 * or stored concerns, and return an int status where 0 means success and negative codes report
 * failures, while any XML answer is appended to the given XmlResponse. Account changes are not
 * written directly: createUser and sendChangeAction build a concern element with an action and run
 * it through a fresh CommandProcessor under admin credentials. Login runs in two steps:
 * buildChallenge issues a server-signed nonce, and checkChallengeResponse verifies its signature,
 * expiry, the HMAC answer, the block window and an optional OTP before createToken or login hand
 * out a session token. Token-guarded handlers first call loadTokenStore, which stores the session
 * under the token_store and tokenid response attributes that they then read. Every handler with a
 * try block logs caught exceptions and returns its current result, usually -999.
 */
package com.evdavo.ezcnet.commands;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.CommandProcessor;
import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.ElementVisibility;
import com.evdavo.ezcnet.EmailAddress;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.LicenceManager;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.RoleVisibility;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.concern.EmailBuilder;
import com.evdavo.ezcnet.concern.TemplateLoader;
import com.evdavo.ezcnet.lock.SafeManager;
import com.evdavo.ezcnet.oath.OathTokenVerifier;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.billing.SubscriptionService;
import com.evdavo.storage.billing.VoucherService;
import com.evdavo.storage.counter.CounterStore;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.concern.IndexCursor;
import com.evdavo.storage.concern.MountsCursor;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.session.ExternalProviderPairing;
import com.evdavo.storage.session.SessionInfo;
import com.evdavo.storage.session.SessionTokens;
import com.evdavo.storage.session.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;

public class ApiCommands {

	/**
	 * Registers a new account. Every field defaults to an empty string. Bad input is rejected in a
	 * fixed order: -740 for a missing email or missing credentials, -100 for an existing account,
	 * -700 for a bad format, and -760 for a domain paired with an external provider unless direct
	 * is 1. It then runs a CREATE-type concern built from the user template. On success it links
	 * the email to the new concern id.
	 */
	public static int createUser(Element root, XmlResponse response){
        int result = -999;
        
        try {
            // Lowercase email address
        	String email = root.getChildTextNormalize("email");
        	if (email == null) email = "";
            email = email.toLowerCase();
        	
        	String password = root.getChildTextNormalize("password");
        	if (password == null) password = "";

        	String firstname = root.getChildTextNormalize("firstname");
        	if (firstname == null) firstname = "";

        	String lastname = root.getChildTextNormalize("lastname");
        	if (lastname == null) lastname = "";

        	String language = root.getChildTextNormalize("language");
        	if (language == null) language = "";

            String linkid = root.getChildTextNormalize("linkid");
            if (linkid == null) linkid = "";

        	// Only an admin creates a user with roles (they become the session roles)
        	String roles = root.getChildTextNormalize("role");
            // A null workspace also blanks the roles. The roles ref is therefore only added when
            // an admin session sends a non-empty role.
            if (roles == null || response.getWorkspace() == null || !response.getWorkspace().isAdmin()) roles = "";

            String extprovider = root.getChildTextNormalize("extprovider");
            if (extprovider == null) extprovider = "";

            String extuid = root.getChildTextNormalize("extuid");
            if (extuid == null) extuid = "";

            String direct = root.getChildTextNormalize("direct");
            // Only the exact text 1 enables direct mode, which skips the external-provider pairing
            // check further down.
            boolean directMode = "1".equals(direct);

        	
        	// In community mode without password, generate a random private key and derive the password from it
        	String privatekey = null;
        	if (LicenceManager.getInstance().isCommunity() && "".equals(password)) {
        		// The private key is the first 8 characters of a cid computed from the email, a
        		// millisecond timestamp and 20 random digits. The password sent in the concern is
        		// its SHA-1 hex, so the raw key itself only appears in the privatekey ref.
        		privatekey = EzcUtils.computeCid(email + EzcUtils.currentTimestampWithMillis(true) + EzcUtils.generateRandomDigits(20)).substring(0,8);
        		password = EzcUtils.sha1Hex(privatekey);
        	}

        	// An external uid stands in for a password, so only an account with neither is
        	// refused. In community mode the password was just generated, so there this only fails
        	// on an empty email.
        	if ("".equals(email) || ("".equals(password) && "".equals(extuid)))
        		return -740;
        	
        	// Check if account exists 
        	if ( findUser(email,  response) != null)
        	{
        		// account already exists
        		return -100;
        	}
        	if ( ! AccountManager.isValidEmail(email))
        	{
        		// Invalid email format
        		return -700;
        	}
        	// The domain comes from the lowercased email. Any pairing found by
        	// ExternalProviderPairing blocks self-registration unless direct mode is on.
        	if ( !directMode && ExternalProviderPairing.lookupPairing(response, new EmailAddress(email).getDomain()) != null)
        	{
        		// Domain is pairing with external provider
        		return -760;
        	}
        	 
            // The email check code is the first 8 characters of a cid over the email and a
            // millisecond timestamp. It is sent to the concern in the emailcheckcode ref.
            String emailcheck = EzcUtils.computeCid(email + EzcUtils.currentTimestampWithMillis(true)).substring(0,8);
        	
        	// build creation concern 
        	Element rootConcern = new Element ( "concern" );
        	// The concern is a regular instance of the user template and asks for immediate
        	// feedback. Its tab and refs both carry the id user, the same user.user path that
        	// later handlers read, such as user.user.blockeddate.
        	rootConcern.setAttribute("template", "#TEMPLATE#EZCUSER");
        	rootConcern.setAttribute("istemplate", "0");
        	rootConcern.setAttribute("immediatefeedback", "1");

        	Element tabRoot = new Element("tab");
        	tabRoot.setAttribute("id","user");
        	Element refsRoot = new Element ("refs");
        	refsRoot.setAttribute("id", "user");

        	Element eltRefEmail = new Element ("ref");
        	eltRefEmail.setAttribute("id", "useremail");
        	eltRefEmail.setText(email);
        	
        	Element eltRefFirstname = new Element ("ref");
        	eltRefFirstname.setAttribute("id", "firstname");
        	eltRefFirstname.setText(firstname);
        	
        	Element eltRefLastname = new Element ("ref");
        	eltRefLastname.setAttribute("id", "lastname");
        	eltRefLastname.setText(lastname);
        	
        	Element eltRefPassword = new Element ("ref");
        	eltRefPassword.setAttribute("id", "password");
        	eltRefPassword.setText(password);

        	Element eltRefEmailCheck = new Element ("ref");
        	eltRefEmailCheck.setAttribute("id", "emailcheckcode");
        	eltRefEmailCheck.setText(emailcheck);

        	Element eltRefLanguage = new Element ("ref");
        	eltRefLanguage.setAttribute("id", "preflanguage");
        	eltRefLanguage.setText(language);

        	Element eltRefExtProvider = new Element ("ref");
        	eltRefExtProvider.setAttribute("id", "extprovider");
        	eltRefExtProvider.setText(extprovider);

        	Element eltRefExtUid = new Element ("ref");
        	eltRefExtUid.setAttribute("id", "extuid");
        	eltRefExtUid.setText(extuid);

        	Element eltRefFromLink = new Element ("ref");
        	eltRefFromLink.setAttribute("id", "fromlink");
        	eltRefFromLink.setText(linkid);

        	// This ref is added to refsRoot before the fixed refs are attached, so when present it
        	// comes first inside the refs element.
        	if (roles != null && ! "".equals(roles)) {
            	Element eltRefRoles = new Element ("ref");
            	eltRefRoles.setAttribute("id", "roles");
            	eltRefRoles.setText(roles);
            	refsRoot.addContent(eltRefRoles);
        	}
        	
        	// build action create concern synchronously
        	Element actionElement = new Element("action");
        	actionElement.setAttribute("type", "CREATE");
        	// Action name choice: community with a generated key gives CREATE_ENTERPRISE plus a
        	// privatekey ref. Community with a supplied password gives CREATE_ENTERPRISE_SILENT.
        	// Otherwise the name is CREATE, or CREATE_EXTERNAL when an external uid is given.
        	if (LicenceManager.getInstance().isCommunity()) {
        		if (privatekey != null) {
                    actionElement.setAttribute("name", "CREATE_ENTERPRISE");
                    Element eltRefPrivateKey = new Element ("ref");
            		eltRefPrivateKey.setAttribute("id", "privatekey");
            		eltRefPrivateKey.setText(privatekey);
            		refsRoot.addContent(eltRefPrivateKey);
        		} else {
                    actionElement.setAttribute("name", "CREATE_ENTERPRISE_SILENT");
        		}
        	} else {
        		if (extuid == null || "".equals(extuid)) {
                    actionElement.setAttribute("name", "CREATE");
        		} else {
                    actionElement.setAttribute("name", "CREATE_EXTERNAL");
                }
        	}
        	
        	// Attaching the refs only here fixes their order: roles and privatekey first if
        	// present, then email, names, password, check code, language, external provider,
        	// external uid and link id.
        	rootConcern.addContent(tabRoot);
        	tabRoot.addContent(refsRoot);
        	refsRoot.addContent(eltRefEmail);
    		refsRoot.addContent(eltRefFirstname);
    		refsRoot.addContent(eltRefLastname);
    		refsRoot.addContent(eltRefPassword);
    		refsRoot.addContent(eltRefEmailCheck);
    		refsRoot.addContent(eltRefLanguage);
    		refsRoot.addContent(eltRefExtProvider);
    		refsRoot.addContent(eltRefExtUid);
    		refsRoot.addContent(eltRefFromLink);
        	rootConcern.addContent(actionElement);
        	
        	// Create user in system
        	XmlResponse response3 = null;
            CommandProcessor processor;
        	
        	processor = new CommandProcessor();
        	// Creation runs on a separate response with admin credentials, so it does not depend
        	// on the caller's rights. The caller's concern id, session key and user id are copied
        	// onto it.
        	response3 = new XmlResponse(response.getConcernId());
        	response3.setWorkspace(UserCredentials.createAdmin());
        	response3.setSessionKey(response.getSessionKey());
        	response3.setUserId(response.getUserId());
        	// If no plugin handles the concern tag, the failure is only logged and result stays
        	// -999.
        	if (processor.initProcessor(response3, "concern") != 0) {
        		Log.logWithWriter(response.getConcernId(), "CreateUser: unable to get plugin for tag concern", 0, null);
        	} else {
        		result = processor.runCommand(rootConcern);
        	}

        	// The email is registered with AccountManager only when the command returned 0 and the
        	// sub-response holds a concern element. Its id attribute is taken as the new user's
        	// concern id.
        	if (result == 0) {
        		Element response3root = response3.beginResponse();
        		Element concernresponse = response3root.getChild("concern");
        		if (concernresponse != null) {
        			AccountManager.createUser(response3, email, concernresponse.getAttributeValue("id"));
        		}
        	}
        	
        	// A createuser element is appended whether or not creation succeeded, as long as no
        	// early return or exception happened first.
        	Element createUserElt = new Element("createuser");
        	createUserElt.addContent(new Element("privatekey"));
        	
        	response.addCommandResponse(createUserElt);
        } catch (Exception e) {
        	Log.logException(e);
        }
        return result;
    }


	/**
	 * Confirms an address by comparing the submitted code with the stored concern's extraBk4, then
	 * runs the VALIDATE change action on a match. An unknown account and a wrong code both give
	 * -110, so the reply does not tell them apart.
	 */
	public static int validateUser(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	
        	String email = root.getChildTextNormalize("email");
        	if (email == null) email = "";
        	email = email.toLowerCase();
        	
        	String emailCheck = root.getChildTextNormalize("code");
        	if (emailCheck == null) emailCheck = "";
        	
        	if ("".equals(email) || "".equals(emailCheck))
        		return -740;
        	
        	// Check if account exists 
        	Concern concern = null;
        	if ( (concern = findUser(email,  response)) == null)
        	{
        		// account does not exist
                result = -110;           			
        	}
        	else if ( ! emailCheck.equals(concern.extraBk4))
        	{
        		// wrong emailcheck code 
                result = -110;           			
        	}
        	else
        	{
        		// Valid email address validate user
        		result = sendChangeAction(response, email, "VALIDATE", null, null);
        	}
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
    }

	/**
	 * Reports three 0/1 flags for an address: used when an account exists, valid when its state is
	 * VALIDATED, and token when extraBk5 is non-empty. An unknown address still returns 0, with
	 * all three flags at 0.
	 */
	public static int getMailStatus(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	String email = root.getChildTextNormalize("email");
        	if (email == null) email = "";
        	email = email.toLowerCase();
        	
        	if ("".equals(email))
        		return -740;

        	int used_flag = 0;
        	int validated_flag = 0;
        	int token_flag = 0;
        	
        	// Check if account exists
        	Concern concern = findUser(email,response);
        	if ( concern == null)
        	{
        		used_flag = 0;
        		result = 0;
        	}
        	else
        	{
            	used_flag = 1;
        		
            	if ( "VALIDATED".equals(concern.state))
        		{
            		validated_flag = 1;
        		}
        		// extraBk5 is the same field checkChallengeResponse hands to OathTokenVerifier, so
        		// token=1 means a login will also check a challengetoken against it.
        		if ( !"".equals(concern.extraBk5) )
        		{
        			token_flag = 1;
        		}
        		result = 0;
        	}

        	Element answer = new Element ( "mailstatus" );
        	answer.setAttribute("used", (used_flag != 0) ? "1" : "0");
        	answer.setAttribute("valid", (validated_flag != 0) ? "1" : "0");
        	answer.setAttribute("token", (token_flag != 0) ? "1" : "0");
        	
        	response.addCommandResponse(answer);
        	        	
        } catch (Exception e) {
        	Log.logException(e);
        }
        return result;
    }
		
		
   /**
    * Passing null means the challenge is only written into the response.
    */
   public static int requestChallenge(Element root, XmlResponse response){
       return buildChallenge(root, response, null);
   }

	/**
	 * Issues a login challenge for a validated account: a random nonce, valid 120 seconds, plus a
	 * server signature that checkChallengeResponse later recomputes. An unknown or malformed email
	 * returns -700 with no response element. An unvalidated account returns -110 with an empty
	 * challengerequest element.
	 */
	public static int buildChallenge(Element root, XmlResponse response, Element eltConstructedChallenge){
        int result = -999;
        
        try {
        	
        	String email = root.getChildTextNormalize("email");
        	if (email == null) email = "";
        	email = email.toLowerCase();
        	
        	if ("".equals(email))
        		return -740;
        	
        	// If invalid email format return error
        	if ( ! AccountManager.isValidEmail(email))
        	{
        		// Invalid email format
        		return -700;
        	}
        		
        	// Check if account exists 
        	Concern concern = null;
            // Created before the lookup so that a non-validated account still gets an empty
            // challengerequest appended.
            Element challengeRequest = new Element("challengerequest");
        	if ( (concern = findUser(email,  response)) == null)
        	{
        		// account does not exist  
                return -700;           			
        	}
        	else if ( ! "VALIDATED".equals(concern.state))
        	{
        		// account not validated yet
        		result = -110;
        	}
        	else
        	{
        		// OK, generate new random challenge
        		String userName = concern.extraBk3;
        		// The username in the challenge is the concern's extraBk3, not the request email.
        		// checkChallengeResponse later looks the user up again by this value through
        		// findUser.
        		String realm = "";
        		String nonce = EzcUtils.generateRandomHex(response);
        		// Validity is the current millisecond timestamp plus 120 seconds. A challenge
        		// issued at time T must therefore be answered before T+120s, checked by string
        		// comparison against the current timestamp.
        		String validityDate = EzcUtils.addSeconds(EzcUtils.currentTimestampWithMillis(true), 120);
        		// The realm is empty, so the signed string is username, nonce and validity joined.
        		// Any client change to these fields makes the later signature comparison fail.
        		String signature = EzcUtils.signWithServerKey(userName + realm + nonce + validityDate);

        		// Generate challenge element for response
            	Element challenge = new Element ("challenge");
            	EzcUtils.addChildElement(challenge, "username", userName);
            	EzcUtils.addChildElement(challenge, "realm", realm);
            	EzcUtils.addChildElement(challenge, "nonce", nonce);
            	EzcUtils.addChildElement(challenge, "validity", validityDate);
            	EzcUtils.addChildElement(challenge, "signature", signature);
            	challengeRequest.addContent(challenge);
                result = 0;
                
                // A clone is added because a JDOM element can have only one parent, and the
                // original already sits inside challengerequest.
                if ( eltConstructedChallenge != null )
                {
                	eltConstructedChallenge.addContent(challenge.clone());
                }
       	}

        response.addCommandResponse(challengeRequest);
    	
    } catch (Exception e) {
    	Log.logException(e);
    }
        
    return result;
}
	
	public static int getToken(Element root, XmlResponse response){
		return createToken(root, response, null);
	}

	/**
	 * Turns a verified challenge answer into a session token. On success checkChallengeResponse
	 * fills userlist with the user concern, and a SessionInfo built from it is stored through
	 * SessionTokens. The token is returned in a token element and optionally cloned into eltToken.
	 * A non-zero check result is returned unchanged.
	 */
	public static int createToken(Element root, XmlResponse response, Element eltToken){
        int result = -999;
        
        try {
        	
        	List userlist = new ArrayList();
        	result = checkChallengeResponse(response, root, userlist);
        	if ( result == 0 ) {
            	// Everything is perfect, create token and send it back
            	SessionInfo sessioninfo;
            	// userlist holds exactly one concern here, because checkChallengeResponse adds it
            	// only on the path that returns 0.
            	sessioninfo = SessionUtil.createSessionInfo((Concern)userlist.get(0));

                Element eltTokenLocal = new Element("token");
                // Store session data
                String token = SessionTokens.createSessionToken(response, sessioninfo);
                eltTokenLocal.setText(token);
            	
                response.addCommandResponse(eltTokenLocal);
                if ( eltToken != null )
                	eltToken.addContent(eltTokenLocal.clone());

                result = 0;
            }
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
	}
	
	/**
	 * Checks a challenge answer in order: both elements present (-740), server signature (-501),
	 * validity not passed (-501), not inside the block window (-507), then the HMAC answer. A
	 * right answer clears the error counter and, when extraBk5 is set, also needs the OTP code. A
	 * wrong answer raises the error counter and blocks the account once it goes above 5.
	 */
	static private int checkChallengeResponse(XmlResponse response, Element root, List userlist){
        int result = -999;
        
        try {
        	
        	Element challelement = root.getChild("challenge");
        	if ( challelement == null ) {
        		// No challenge found
        		return -740;
        	}
        	Element challrespelement = root.getChild("challengeresponse");
        	if ( challrespelement == null ) {
        		// No challengeresponse found
        		return -740;
        	}
        	
        	// Read without normalisation and may be null. It is used only when the account has a
        	// value in extraBk5.
        	String otpCode = root.getChildText("challengetoken");
        	
        	String userName = challelement.getChildTextNormalize("username");
        	String realm = challelement.getChildTextNormalize("realm");
        	String nonce = challelement.getChildTextNormalize("nonce");
        	String validity = challelement.getChildTextNormalize("validity");
        	// All five fields are normalised. The signature is recomputed from the returned
        	// username, realm, nonce and validity, so a challenge not produced by buildChallenge,
        	// or one with any field edited, fails the comparison.
        	String signature = challelement.getChildTextNormalize("signature");
        	
        	// Verify if the challenge comes from server
        	if ( ! signature.equals(EzcUtils.signWithServerKey(userName + realm + nonce + validity)) ) {
         		// Not genuine challenge
         		result = -501;
         		Log.logWithWriter(response.getConcernId(), "FAKE-CHALLENGE-ATTACK : Received challenge is not correctly signed", 0, null);        	
        		return result;
        	}
        	
        	// Verify if validity date of challenger is still valid for answering
			if (validity.compareTo(EzcUtils.currentTimestampWithMillis(true)) < 0) {
         		// Not genuine challenge
         		result = -501;
         		// The expiry test is a plain string comparison of the validity with the current
         		// millisecond timestamp. It relies on both being written in the same format by
         		// EzcUtils.
         		Log.logWithWriter(response.getConcernId(), "FAKE-CHALLENGE-ATTACK : Received challenge with a expired validaity date", 0, null);        	
        		return result;
    		}
        	
        	String challenge_response = challrespelement.getTextNormalize();
        	
        	// The user is found by the signed username. Its extraBk2, together with the string
        	// username+nonce, goes into the HMAC check below.
        	Concern concern = findUser(userName, response);
        	String passwdhash = concern.extraBk2;
        	
        	String noncedhash = userName + nonce; 
        	
        	// Account stays blocked for 900 after the blocked date
        	String blockeddate = concern.getFieldTextSafe(response, "user.user.blockeddate");
        	// addSeconds adds 15*60 = 900 seconds to blockeddate and compares the result with the
        	// current timestamp. Example: blocked at time B, any login before B+900s returns -507,
        	// even with the right password.
        	if ( blockeddate != null && ! "".equals(blockeddate) ) {
        		if ( EzcUtils.addSeconds(blockeddate, 15 * 60).compareTo(EzcUtils.currentTimestamp()) > 0 ) {
        			return -507;
        		}
        	}
        	
        	// On success the key LOGIN/ERRCNT/<concern id> is removed from the SYSTEM container,
        	// so later failures count again from the start.
        	if ( EzcUtils.verifyHmacSha1(passwdhash, noncedhash, challenge_response) ) {
        		// Right password => reset login error counter
        		StorageLocator.getStorage().getAndRemove(Container.SYSTEM, KVStorage.buildKey("LOGIN", "ERRCNT", concern.getId()));

        		boolean otpvalid = true;
        		// The OTP is checked only when extraBk5 is non-empty. If verifyToken returns
        		// anything but 0, the login is rejected with -501 even though the password
        		// matched.
        		if ( concern.extraBk5 != null && ! "".equals(concern.extraBk5)
        				&& OathTokenVerifier.verifyToken(response, concern.extraBk5, otpCode) != 0 ) {
        			result = -501;
        			otpvalid = false;
        		}

        		if ( otpvalid ) {
                	// Everything is perfect, 
        			result = 0;
        			// A null list, as passed by login, means the caller only wants the verdict.
        			if (userlist != null) userlist.add(concern);
        		}
        		return result;
        	}

        	// wrong password
        	result = -501;

        	// Increment number of errors and if exceeds 5, block account
        	if ( StorageLocator.getStorage().sequenceNumber(Container.SYSTEM, "LOGIN", "ERRCNT", concern.getId()).intValue() <= 5 ) {
        		return result;
        	}
        	// Reached only when the counter value from sequenceNumber is above 5; up to 5 the call
        	// just returns -501. Here the account gets the BLOCK_ACCOUNT change action and -507 is
        	// returned, which starts the 900-second window checked above.
        	sendChangeAction(response, userName, "BLOCK_ACCOUNT", null, null);
        	return -507;
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
	}
	
	/**
	 * Refreshes an existing session. The token must load (-500), an attached challenge must
	 * verify, and the session's ext uid must be a valid email (-700). Optional secrets are applied
	 * next, then SessionUtil.refreshSession must return 0. The same token id is sent back with the
	 * stored client ip, host and user agent.
	 */
	public static int login(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	// Check token
        	Element eltToken = null;
        	SessionInfo sessioninfo;
        	XmlResponse response2 = null;
        	Concern concern;
            
        	if  (! loadTokenStore (root, response)) {
        		return -500;
        	}

        	// A challenge may be sent along with the token, check it first
        	if (root.getChild("challenge") != null) {
            	// With a null list the check only gives a verdict. No new token is created; the
            	// existing one is refreshed and reused.
            	result = checkChallengeResponse(response, root, null);
            	if (result != 0) {
            		return result;
            	}
        	}
        	
        	// Get session information
        	sessioninfo = (SessionInfo) response.getAttribute("token_store");
        	
        	// Check validity of email address
        	if ( ! AccountManager.isValidEmail(sessioninfo.getExtUid()) ) {
        		return -700;
        	}

        	// Get concern
        	concern = findUser(sessioninfo.getExtUid(), response);
        	
        	// Set by loadTokenStore together with token_store; it is the raw token text sent by
        	// the client.
        	String tokenid = (String)response.getAttribute("tokenid");
        	
        	// Replay secrets if given
        	String secrets = root.getChildText("secrets");
        	if ( secrets != null && ! "".equals(secrets)  ) {
        		// Secrets go through a separate SMARTFOLDERS response whose workspace comes from
        		// the session: email from the ext uid, username from the Base64-decoded session
        		// email field, and the token id as session id. A non-zero result from
        		// SafeManager.addSafes stops the login before the session is refreshed.
        		response2 = new XmlResponse("SMARTFOLDERS", Boolean.valueOf(true));        	
        		UserCredentials workspaceLogin = new UserCredentials();
        		workspaceLogin.setEmail(sessioninfo.getExtUid());
        		workspaceLogin.setUsername(Base64Codec.decodeString(sessioninfo.getEmail()));
        		workspaceLogin.setUserId(sessioninfo.getUserId());
        		workspaceLogin.setSessionId(tokenid);
        		response2.setWorkspace(workspaceLogin);
            	result = SafeManager.addSafes(secrets, response2);
            	if ( result != 0 ) {
            		return result;
            	}
        	}

	        // Refresh session and send the token back
        	result = SessionUtil.refreshSession(response, sessioninfo, tokenid, concern);
        	// Any refresh failure is reported as -300, whatever code refreshSession returned.
        	if (result != 0) {
        		return -300;
        	}

            eltToken = new Element("token");
            eltToken.setText(tokenid);
            response.addCommandResponse(eltToken);
            Element eltSessionInfo2 = new Element("sessioninfo");
            EzcUtils.addChildElement(eltSessionInfo2, "user_ip", sessioninfo.getXmlValue("user-ip"));
            EzcUtils.addChildElement(eltSessionInfo2, "user_host", sessioninfo.getXmlValue("user-host"));
            EzcUtils.addChildElement(eltSessionInfo2, "user_useragent", sessioninfo.getXmlValue("user-useragent"));
            response.addCommandResponse(eltSessionInfo2);
        } catch (Exception e) {
        	result = -999;
        	Log.logException(e);
        }
        
        return result;
	}
	
	/**
	 * Lists the drive ids a session user can reach: owned drives, mounted drives and custom drives
	 * from the account. Because they are keys of a HashMap, a drive found by two sources appears
	 * once, and the output follows hash order. In each source the user's own email drive is
	 * dropped unless DriveManager.isDriveAllowed is true.
	 */
	public static int getDrives(Element root, XmlResponse response){
        int result = -999;
        
        Map drivesset = new HashMap();
        
        try {
        	// Check token
        	SessionInfo sessioninfo;
            
        	if  (! loadTokenStore (root, response)) {
        		return -500;
        	}

        	// Get session information
        	sessioninfo = (SessionInfo) response.getAttribute("token_store");
        	
        	// check for owned drives
        	String emailowner = sessioninfo.getUserId();
        	String[] externalownedarray = DriveManager.getOwnedDrives(response,emailowner);
        	// emaildrive is the drive id derived from the user id. It is the only drive the
        	// permission filter below acts on.
        	String emaildrive = DriveManager.toDriveId(emailowner);
        	boolean emailAuthorized = DriveManager.isDriveAllowed(response, emailowner);
        	if (externalownedarray != null) {
	        	for (String xownerdrive:externalownedarray) {
	        		// Do not display email drive if it is not allowed 
					if ( ! emaildrive.equals(xownerdrive) || emailAuthorized ) {
						drivesset.put(xownerdrive, "1");
					}
	        	}
        	}
        	
        	// check for external shared drives
        	MountsCursor mountsCursor = new MountsCursor();
        	List<String> externalMountedDrives = mountsCursor.listSubKeys(response,emailowner);
        	for (String xdrive:externalMountedDrives) {
				// Do not display email drive if it is not allowed 
				if ( emaildrive.equals(xdrive) && ! emailAuthorized ) {
					continue;
				}
				
				drivesset.put(xdrive, "1");
        	}
        	
        	// now list custom drives from the user account
        	List folderlist = AccountManager.listCustomDrives(response, emailowner);
        	if (folderlist != null) {
        		Iterator iter = folderlist.iterator();
				String folderId;
        		
	        	while (iter.hasNext()) {
					folderId = (String)iter.next();
					// Do not display email drive if it is not allowed 
					if ( emaildrive.equals(folderId) && ! emailAuthorized ) {
						continue;
					}
					
					drivesset.put(folderId, "1");
	        	}
        	}

        	// Now generate XML data
        	Element eltDrives = new Element("drives");
        	String folderId;
        	Iterator iter2 = drivesset.keySet().iterator();
        	while (iter2.hasNext()) {
        		folderId = (String) iter2.next();
        		Element eltDrive = new Element("drive");
        		eltDrive.setAttribute("node", folderId);
        		Element eltInfo = new Element("info");
        		EzcUtils.addChildElement(eltInfo, "node", folderId);
				// The friendly name is read through a response scoped to that drive id, the same
				// code key setDriveFriendlyName writes for the current concern.
				XmlResponse response2 = new XmlResponse(folderId, Boolean.valueOf(true));
        		String drivefriendlyname = ConfigCode.getCodeValue(response2, "drivefriendlyname",(String)null); 
        		EzcUtils.addChildElement(eltInfo, "friendlyname", drivefriendlyname);
        		eltDrive.addContent(eltInfo);
        		eltDrives.addContent(eltDrive);
        	}
            response.addCommandResponse(eltDrives);                    
            result = 0;
            
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
	}
	
	/**
	 * Returns -999 for every input without reading it; noOpCommand2 and noOpCommand3 behave the
	 * same.
	 */
	public static int noOpCommand(Element root, XmlResponse response){
        return -999;
    }
	
	public static int noOpCommand2(Element root, XmlResponse response){
        return -999;
    }
	
	public static int noOpCommand3(Element root, XmlResponse response){
        return -999;
    }
	
	/**
	 * Returns what changed under a parent folder since a client timestamp. Each visible child with
	 * a newer systemTs is listed as a file (draft or release) or as a folder. Folder ids sent by
	 * the client that are no longer on the server are listed as movedfolder. Only a complete reply
	 * adds 1 to the concern's REQUESTS counter.
	 */
	public static int syncFolders(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	
        	// From the parent CID obtain all child smart files or smart folders which has systemts greater than the given value
        	String parentid = root.getAttributeValue("parentid");
        	if ( parentid == null ) {
        		parentid = "";
        	}
        	String systemts = root.getAttributeValue("systemts");
        	if ( systemts == null ) {
        		// With no systemts attribute, a fixed early value is used, so every visible child
        		// whose systemTs sorts after it is listed.
        		systemts = "19800101000000000";
        	}
        	String excludedfolders = root.getChildText("folders");
        	if ( excludedfolders == null ) {
        		excludedfolders = "";
        	}
        	
        	if ( "".equals(parentid) || "".equals(systemts) )
        		return -740;
        	
        	String folderslist = "";

        	Element eltFiles = new Element("files");
        	// The reply timestamp is taken before the scan starts.
        	eltFiles.setAttribute("systemts", ConcernProcessor.timestamp(true));
        	
        	// Do jobs
        	IndexCursor cursor = new IndexCursor();
        	// Walks the children of parentid through the index.
        	cursor.refreshConcern(response, parentid, "extrabk2");
        	
        	while (cursor.hasNext())
        	{
        		Concern child = cursor.next();
        		
        		// Collect ids of smart folders present on the server
        		if ( "#TEMPLATE#SMARTFOLDERS".equals(child.template) ) {
        			// Smart folder ids are collected before the timestamp and visibility filters.
        			// An unchanged or hidden folder therefore still counts as present in the
        			// movedfolder check below.
        			folderslist = EzcUtils.mergeItems(folderslist, child.getId());
        		}

        		// Check if element is modified after specified system timestamp
        		if ( systemts.compareTo(child.systemTs) >= 0 ) {
        			// try next element
        			continue;
        		}
        		
        		// Only children whose systemTs sorts strictly after the client value get here; an
        		// equal timestamp counts as already synced.
        		RoleVisibility rightsFile = new RoleVisibility(response, child);
				if ( ! rightsFile.isConcernVisible()) 
				{
					// Skip files we are not allowed to see
					continue;
				}
        		
        		// This is a smartfile => Get draft version if user can upload and if not get latest release
        		if ( "#TEMPLATE#SMARTFILES".equals(child.template) ) {

        			// The draft under data.main.files is used when its visibility matches the
        			// user's rights and it holds a file. Otherwise the release under
        			// data.release.files is tried, and syncisdraft tells the client which one was
        			// sent.
        			boolean draftisdone = false;
        			Element eltDataFiles = child.findElementByPath(response, "data.main.files");
        			if (eltDataFiles != null && rightsFile.matches(RoleVisibility.getVisibility(eltDataFiles)) )
        			{
        				// main files is accessible 
        				Element eltFile = eltDataFiles.getChild("file");

            			// The main file element exists
            			if ( eltFile != null ) {

            				Element eltFileFolder = new Element("file");
            				eltFileFolder.setAttribute("filename", child.getFieldTextRaw(response, "info.main.title"));
            				eltFileFolder.setAttribute("fileversion", child.getFieldTextRaw(response, "data.main.valrelease"));
            				eltFileFolder.setAttribute("fileid", eltFile.getAttributeValue("id"));
            				eltFileFolder.setAttribute("filemd5", eltFile.getAttributeValue("rawfilemd5"));
            				eltFileFolder.setAttribute("syncfileid", child.getId());
            				eltFileFolder.setAttribute("syncisdraft", "1");

            				eltFiles.addContent(eltFileFolder);
            				draftisdone = true;
            			}
        			}
        			
        			if ( ! draftisdone ) {
            			Element eltReleasedFiles = child.findElementByPath(response, "data.release.files");
            			if (eltReleasedFiles != null && rightsFile.matches(RoleVisibility.getVisibility(eltReleasedFiles)) )
            			{
            				// release files is accessible 

            				// The main file element exists in the release
        	        		Element eltFile = eltReleasedFiles.getChild("file");
        	        		
                			// The main file element exists
        	        		if ( eltFile != null ) {

        	        			Element eltFileFolder = new Element("file");
        	        			eltFileFolder.setAttribute("filename", child.getFieldTextRaw(response, "info.main.title"));
        	        			eltFileFolder.setAttribute("fileversion", child.getFieldTextRaw(response, "data.release.valrelease"));
        	        			eltFileFolder.setAttribute("fileid", eltFile.getAttributeValue("id"));
        	        			eltFileFolder.setAttribute("filemd5", eltFile.getAttributeValue("rawfilemd5"));
        	        			eltFileFolder.setAttribute("syncfileid", child.getId());
        	        			eltFileFolder.setAttribute("syncisdraft", "0");
            	        				
        	        			eltFiles.addContent(eltFileFolder);
        	        		}
            			}
        			}
        		}
        		else {
        			// Every other template, smart folders included, is sent as a folder entry with
        			// its title and id only.
        			Element eltFolder = new Element("folder");
    				eltFolder.setAttribute("filename", child.getFieldTextRaw(response, "info.main.title"));
    				eltFolder.setAttribute("syncfileid", child.getId());
    				eltFiles.addContent(eltFolder);
        		}
        	}

        	// Get list of folders list to be deleted locally
        	if ( ! "".equals(excludedfolders) ) {
	
            	// Example: the client sends folders A;B and the scan collected only A. B finds no
            	// match and is returned as a movedfolder entry, while A is not repeated.
            	String[] arrayFolders = Constants.SEMICOLON.split(excludedfolders);
            	String[] arrayPhFolders = Constants.SEMICOLON.split(folderslist);
            	
            	for (String folder : arrayFolders) {
            		boolean isdeleted = true;
            		for (String phFolder : arrayPhFolders) {
            			if (folder.equals(phFolder)) {
            				isdeleted = false;
            				break;
            			}
            		}
            		if (isdeleted) {
        				// This folder is no longer present on the server => Synchronize to delete locally
        				Element eltFolder = new Element("movedfolder");
        				eltFolder.setAttribute("syncfileid", folder);
        				eltFiles.addContent(eltFolder);
            		}
            	}
            }
        	
            response.addCommandResponse(eltFiles);
            // Early returns and exceptions skip this counter update.
            CounterStore.getInstance().addDelta(response.getConcernId(), "REQUESTS", 1L);                    
            result = 0;
            
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
    }
	
	/**
	 * Reports the draft file of one concern and whether the user may upload. canupload starts true
	 * if the concern is visible. If data.main.files exists, canupload becomes whether its
	 * visibility matches the rights, and a matching entry with a file is listed with syncisdraft
	 * 1. Example: a visible concern with no data.main.files gives canupload 1 and no file entry.
	 */
	public static int syncGetLatestFileVersion(Element root, XmlResponse response) {
        int result = -999;
        
        try {
        	
        	String fileCid = root.getAttributeValue("cid");
        	if (fileCid == null) fileCid = "";
        	
        	if ("".equals(fileCid)) {
        		Log.logMessageLevel(response, "processSyncGetLatestFileVersion: blank fileCid", 0);
        		return -740;
        	}

        	// An unknown cid is logged and returns -110 before any element is built.
        	Concern concern = ConcernStore.loadConcernPlain(response, fileCid);

        	if (concern == null) {
        		Log.logMessageLevel(response, "processSyncGetLatestFileVersion: fileCid " + fileCid + " not found", 0);
        		return -110;
        	}

        	Element eltFiles = new Element("files");

			boolean canupload = false;
        	
    		RoleVisibility rightsFile = new RoleVisibility(response, concern);
			if (rightsFile.isConcernVisible() ) {
				canupload = true;
			}

			Element eltDataFiles = concern.findElementByPath(response, "data.main.files");
			if (eltDataFiles != null)
			{
        		if ( rightsFile.matches( RoleVisibility.getVisibility(eltDataFiles)) ) {
    				// main files is accessible 
    				canupload = true;
    				Element eltFile = eltDataFiles.getChild("file");

        			// The main file element exists
        			if ( eltFile != null ) {

        				Element eltFileFolder = new Element("file");
        				eltFileFolder.setAttribute("filename", concern.getFieldTextRaw(response, "info.main.title"));
        				eltFileFolder.setAttribute("fileversion", concern.getFieldTextRaw(response, "data.main.valrelease"));
        				eltFileFolder.setAttribute("fileid", eltFile.getAttributeValue("id"));
        				eltFileFolder.setAttribute("syncfileid", concern.getId());
        				eltFileFolder.setAttribute("syncisdraft", "1");

        				eltFiles.addContent(eltFileFolder);
        			}
        		}
        		else {
        			canupload = false;
        		}
			}

			eltFiles.setAttribute("canupload", (canupload) ? "1" : "0");
            response.addCommandResponse(eltFiles);
            
            result = 0;
            
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
    }

	/**
	 * Runs the RESEND_ACTIVATION change action for the email. Lowercasing and the existence check
	 * happen inside sendChangeAction, so an unknown account returns -110 from there.
	 */
	public static int resendActivation(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	
        	String email = root.getChildTextNormalize("email");
        	if (email == null) email = "";
        	
        	if ("".equals(email))
        		return -740;
        	
    		// Modify user state 
    		result = sendChangeAction(response, email, "RESEND_ACTIVATION", null, null);

        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
    }

	/**
	 * A found account triggers AccountManager.sendPasswordReset, and that call's code is returned.
	 * An unknown address gives -110 and sends nothing.
	 */
	public static int getAccountStatus(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	
        	String email = root.getChildTextNormalize("email");
        	if (email == null) email = "";
        	
        	if ("".equals(email))
        		return -740;
        	
        	// Check if account exists 
        	Concern concern = null;			
        	if ( (concern = findUser(email,  response)) == null)
        	{
        		// account does not exist
                result = -110;           			
        	}
        	else
        	{
        		// Valid email address request for password
        		result = AccountManager.sendPasswordReset(response, email);
        	}
        	
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
    }

	/**
	 * Sets a new password from a reset uid. AccountManager.consumePasswordResetToken maps the uid
	 * to an email; an exception there returns -999 at once, and an empty result returns -110.
	 * Otherwise updatePassword runs the change for that email.
	 */
	public static int resetPassword(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	String uid = root.getChildTextNormalize("uid");
        	String passwd = root.getChildTextNormalize("passwd");

        	// The password is checked first, so a request without one never reaches
        	// consumePasswordResetToken.
        	if (passwd == null || "".equals(passwd))
        		return -740;
        	
        	// Check if account exists 
        	String email = null;
        	
        	try {
        		email = AccountManager.consumePasswordResetToken(response, uid);
        	} catch (Exception e) {
        		return -999;
        	}
        	
        	// Email found from UID, reset password
        	if (email == null || "".equals(email)) {
        		return -110;           			
        	}
        	else
        	{
        		result = updatePassword(response, email, passwd);
        	}
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
    }

	/**
	 * Unblocks an account from an unblock uid, but only when the email the uid maps to equals the
	 * email sent with it exactly, case included. The login error counter is then removed so
	 * checkChallengeResponse counts failures from scratch. The counter is cleared whatever
	 * UNBLOCK_ACCOUNT returned.
	 */
	public static int unblockAccount(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	
        	String uid = root.getChildTextNormalize("uid");
        	String emailParam = root.getChildTextNormalize("email");

        	if (uid == null || "".equals(uid) ||  emailParam == null || "".equals(emailParam) )
        		return -740;
        	
        	// Check if account exists 
        	String email = null;
        	
        	try {
        		email = AccountManager.consumeUnblockToken(response, uid);
        	} catch (Exception e) {
        		return -999;
        	}
        	
        	// Email found from UID, unblock account
        	if (email == null || "".equals(email) || ! emailParam.equals(email) ) {
        		return -110;           			
        	}
        	else
        	{
        		result =  sendChangeAction(response, email, "UNBLOCK_ACCOUNT", null, null);

        		// Reset login error counter
        		Concern concern = findUser(email, response);
        		StorageLocator.getStorage().getAndRemove(Container.SYSTEM, KVStorage.buildKey("LOGIN", "ERRCNT", concern.getId()));

        	}
        	
        } catch (Exception e) {
        	result = -999;
        	Log.logException(e);
        }
        
        return result;
    }

	/**
	 * Changes the session user's password; without a valid token it returns -500. newpass is read
	 * without normalisation, so any surrounding spaces become part of the stored password.
	 */
	public static int changePassword(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	if  (! loadTokenStore (root, response)) {
        		return -500;
        	}
        	SessionInfo sessioninfo = (SessionInfo) response.getAttribute("token_store");
        	result = updatePassword(response, sessioninfo.getUserId(), root.getChildText("newpass"));
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
    }

	/**
	 * Wraps the new password in a user tab with a single password ref and runs the password change
	 * action through sendChangeAction. A null or empty password returns -740 before any lookup.
	 */
	private static int updatePassword(XmlResponse response, String email, String newpass){
        int result = -999;
        
        try {
        	
        	if ( newpass == null) newpass = "";
        	
        	if ("".equals(newpass))
        		return -740;
        	
        	// Build user tab with the new password
        	Element eltTab = new Element("tab");
        	eltTab.setAttribute("id", "user");
        	Element eltRefs = new Element("refs");
        	eltRefs.setAttribute("id", "user");
        	Element eltRef = new Element("ref");
        	eltRef.setAttribute("id", "password");
        	eltRef.setText(newpass);

        	eltTab.addContent(eltRefs);
        	eltRefs.addContent(eltRef);
        	
    		// Modify user state
        	result = sendChangeAction(response, email, "UPDTE_PASSWORD", null, eltTab);
        	
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
    }
	
	/**
	 * Updates chosen profile fields. With y3mode 1 the user is named by the email child and no
	 * token is needed; otherwise the session token names the user. Each of firstname, lastname,
	 * language and role that is present, even with empty text, becomes a ref, and absent ones
	 * leave the stored value alone. If none is present it returns 0 without a change action.
	 */
	public static int saveUserProfile(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	
        	String email = null;
        	
        	if ("1".equals(root.getChildText("y3mode"))) {
        		// Server side call (AccountManager.updateProfile, Y3 admin): the user is named by email
        		email = root.getChildText("email");
        	} else {
        	if  (! loadTokenStore (root, response)) {
        		return -500;
        	}
        	SessionInfo sessioninfo = (SessionInfo) response.getAttribute("token_store");
        	email = sessioninfo.getUserId();
        	}
        	
        	
        	// Pick user fields if present
        	boolean fieldsmodified = false;
        	
        	String firstname = root.getChildText("firstname");
        	String lastname = root.getChildText("lastname");;
        	String language = root.getChildText("language");
        	// Roles sent by a non-admin are dropped without an error, while the other fields still
        	// save.
        	String roles = root.getChildText("role");
        	// Only an admin changes roles, as in createUser
        	if (response.getWorkspace() == null || !response.getWorkspace().isAdmin()) roles = null;
        	
        	// Build user tab with the given fields
        	Element eltTab = new Element("tab");
        	eltTab.setAttribute("id", "user");
        	Element eltRefs = new Element("refs");
        	eltRefs.setAttribute("id", "user");
        	eltTab.addContent(eltRefs);

        	Element eltRef;

        	if ( firstname != null ) {
            	fieldsmodified = true;
            	eltRef = new Element ("ref");
            	eltRef.setAttribute("id", "firstname");
            	eltRef.setText(firstname);
            	eltRefs.addContent(eltRef);
        	}
        	
        	if ( lastname != null ) {
            	fieldsmodified = true;
            	eltRef = new Element ("ref");
            	eltRef.setAttribute("id", "lastname");
            	eltRef.setText(lastname);
            	eltRefs.addContent(eltRef);
        	}
        	
        	if ( language != null ) {
            	fieldsmodified = true;
            	eltRef = new Element ("ref");
            	eltRef.setAttribute("id", "preflanguage");
            	eltRef.setText(language);
            	eltRefs.addContent(eltRef);
        	}
        	
        	if ( roles != null ) {
            	fieldsmodified = true;
            	eltRef = new Element ("ref");
            	eltRef.setAttribute("id", "roles");
            	eltRef.setText(roles);
            	eltRefs.addContent(eltRef);
        	}
        	
        	if ( fieldsmodified) {
        		// Only change action if fields are actually modified
        		result = sendChangeAction(response, email, "SAVE", null, eltTab);
        	}
        	else {
        		// No modified field => No Action to proceed
        		result = 0;
        	}
        	
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
    }
	
	/**
	 * Common path for account changes. It finds the user by lowercased email (-740 when empty,
	 * -110 when unknown) and builds a concern element with that id, the optional tab and a CHANGE
	 * action named actionName. It runs this under admin credentials on a fresh response for the
	 * caller's concern id. When eltResponse is given, it receives a clone of the whole
	 * sub-response root.
	 */
	private static int sendChangeAction(XmlResponse response, String email, String actionName, Element eltResponse, Element eltConcernTab){
        int result = -999;
                  
        try {
        	
            if (email == null) email = "";
            email = email.toLowerCase();
        	
        	if ("".equals(email))
        		return -740;
        	
        	Concern concern = null;			
        	if ( (concern = findUser(email, response)) == null)
        	{
        		// account does not exist
                result = -110;           			
        	}
        	else
        	{
        		// Build concern 
        		Element eltConcern = new Element ( "concern" );
            	eltConcern.setAttribute("id", concern.getId());
            	eltConcern.setAttribute("istemplate", "0");
            	
            	// Add tab passed, generally containing field update on concerns
            	if ( eltConcernTab != null ) {
            		// The tab is attached, not copied, so it must not already have a parent; each
            		// caller builds a fresh one.
            		eltConcern.addContent(eltConcernTab);
            	}
            	
            	Element eltConcernAction = new Element("action");
            	eltConcernAction.setAttribute("type", "CHANGE");
            	eltConcernAction.setAttribute("name", actionName);
            	
            	eltConcern.addContent(eltConcernAction);
            	
            	// Modify user state
            	XmlResponse response3 = null;
                CommandProcessor processor;
            	
            	processor = new CommandProcessor();
            	// Unlike in createUser, only the concern id is carried over; the caller's session
            	// key and user id are not set on this response.
            	response3 = new XmlResponse(response.getConcernId());
            	response3.setWorkspace(UserCredentials.createAdmin());
            	if (processor.initProcessor(response3, "concern") != 0) {
            		Log.logWithWriter(response.getConcernId(), "Unable to get plugin for tag concern", 0, null);
            	} else {
            		result = processor.runCommand(eltConcern);
            		if (eltResponse != null) {
                		eltResponse.addContent(response3.getRoot().clone());
                	}
            	}
        	}
        } catch (Exception e) {
        	result = -999;
        	Log.logException(e);
        }
        
        return result;
    }

	/**
	 * Returns the user concern for an address after lowercasing it. It returns null for a blank or
	 * unknown address, or for any exception (which is logged), so callers only need a null check.
	 */
	private static Concern findUser(String emailaddr, XmlResponse response){
		Concern concern = null;
        try{
        	emailaddr = emailaddr.toLowerCase();
        	if (emailaddr == null || "".equals(emailaddr.trim())) {
        		concern = null;
        	} else {
        		concern = AccountManager.loadUser(response, emailaddr);
        	}
        } catch (Exception e) {
        	Log.logException(e);
        }
        return concern;
	}

	
	/**
	 * Reads the token child and resolves it with SessionTokens.readSession. On success it stores
	 * the SessionInfo as token_store and the raw token as tokenid on the response; token-guarded
	 * handlers call it first and return -500 on false. A missing or blank token, a non-zero read
	 * result or an exception all give false.
	 */
	private static boolean loadTokenStore (Element root, XmlResponse response)
	{
		boolean result = false;
		try {
            // Retrieve token
        	Element eltToken = root.getChild("token");
        	if (eltToken == null) {
        		return result;
        	}
        	
        	String tokenid = eltToken.getTextNormalize();
        	if (tokenid == null || "".equals(tokenid)) {
        		return result;
        	}
        	
        	// retrieve token session info
        	SessionInfo sessioninfo = new SessionInfo();
        	if (SessionTokens.readSession(response, tokenid, sessioninfo) == 0) {
        		sessioninfo.getUserId();
            	
            	response.setAttribute("token_store", sessioninfo);
            	response.setAttribute("tokenid", tokenid);
            	result = true;
        	}			
        } catch(Exception e){
        	Log.logException(e);
        }
		return result;
	}
	
	/**
	 * Returns the publickey field of the user named by the userid attribute, after normalising it
	 * through EmailAddress. An empty normalised address or an unknown account returns -110. A
	 * missing attribute throws inside the try and leaves -999.
	 */
	public static int getPublicKey(Element root, XmlResponse response){
        int result = -999;
        
        try {
            // Lowercase email address
        	String email = root.getAttributeValue("userid").toLowerCase();
        	EmailAddress emailaddress = new EmailAddress(email);
        	email = emailaddress.getEmailAddress();
        	if ("".equals(email))
        		return -110;
        	
        	// Check if account exists
        	Concern concern = findUser(email, response);
        	if ( concern == null)
        		return -110;
        	
        	String publickey = concern.getFieldTextSafe(response, "user.user.publickey");  
        	Element publickeyElt = new Element("publickey");
        	publickeyElt.setText(publickey);
        	
        	response.addCommandResponse(publickeyElt);
        	result =  0;
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
    }	

	/**
	 * Mails every owner listed by the current concern's SafeManager, putting the requester's
	 * username and the concern id in the body. Empty or whitespace-only request text selects the
	 * template without a message.
	 */
	public static int requestAccess(Element root, XmlResponse response){
		int result = -999;
        
        try {
        	String opmessage = root.getTextNormalize();
        	if (opmessage == null) opmessage = "";
        	
        	// Get list owning accounts
			ArrayList owners = response.getSafeManager().getOwners();

			// Prepare template and addresses to put request email in queue
	    	EmailBuilder mailNotify = new EmailBuilder(response, TemplateLoader.loadTemplate("yobidrivetemplate"));
	    	mailNotify.addRecipients(owners);

	    	mailNotify.setSubjectTemplate("email-esafe-requestaccess-subject",null);
	    	
	    	if ( "".equals(opmessage) ) {
	    		mailNotify.setBodyTemplate("email-esafe-requestaccess-nomessage-body", response.getWorkspace().getUsername(), response.getConcernId());
	    	}
	    	else {
	    		mailNotify.setBodyTemplate("email-esafe-requestaccess-withmessage-body", response.getWorkspace().getUsername(), response.getConcernId(), opmessage);
	    	}
	    	
	    	mailNotify.setGreetings(false);
	    	mailNotify.setFooter(true);
	    	mailNotify.setHtmlView(true);
	    	mailNotify.setFromAddress(response.getWorkspace().getDisplayName());

	    	// Send the access request
	    	mailNotify.setDefaultTemplates();
	    	mailNotify.send();
	    	
            result =  0;
            
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
	}
		
	/**
	 * Returns the draft and release version and file id of one concern, each blanked when the
	 * user's rights do not match that part's visibility, plus its parent folder id and a cid path.
	 * The path is built only when at least one version is visible. Ancestors are walked up through
	 * parentCid until an empty parent or a missing, deleted or trashed ancestor. For a non-owner
	 * the list is cut to start at a mount.
	 */
	public static int getFileDetails(Element root, XmlResponse response){
        int result = -999;
        
        String concernidtxt = "";
        String protectedfileinfo = "";
        String draftfileid = "";
        String releasefileid = "";
        String error = "";
        
        try {
        	concernidtxt = root.getTextNormalize();
        	Concern concern = ConcernStore.loadConcernPlain(response, concernidtxt);
    		RoleVisibility rightsFile = new RoleVisibility(response, concern);

    		// Draft version is visible only if data.main is visible to user
    		String xvisibility = ElementVisibility.getVisibilityFor(response, concern, "data.main.files");
    		String releaserights = ElementVisibility.getVisibilityFor(response, concern, "data.release.files");

    		String draftversion = concern.getFieldTextSafe(response, "data.main.valrelease");
        	String releaseversion = concern.getFieldTextSafe(response, "data.release.valrelease");
        	
        	if ( ! rightsFile.matches(xvisibility) ) {
        		draftversion = "";
        	}
        	else {
            	// Extract draft file ID to download from 
        		Element eltFiles = concern.findElementByPath(response, "data.main.files");
        		if ( eltFiles != null ) {
        			Element fileelt = eltFiles.getChild("file");
        			if ( fileelt != null )
        				draftfileid =  fileelt.getAttributeValue("id");
        		}
        	}
        	
        	if ( ! rightsFile.matches(releaserights) ) {
        		releaseversion = "";
        	}
        	else {
            	// Extract release file ID to download from 
        		Element eltFiles = concern.findElementByPath(response, "data.release.files");
        		if ( eltFiles != null ) {
        			Element fileelt = eltFiles.getChild("file");
        			if ( fileelt != null )
        				releasefileid =  fileelt.getAttributeValue("id");
        		}
        	}
        	
            Element eltYBDInfo = new Element("getybdinfo");  
            
        	Element eltDraft = new Element("draft");
        	eltYBDInfo.addContent(eltDraft);
        	eltDraft.setText(draftversion);
        	
        	Element eltDraftId = new Element("draftid");
        	eltYBDInfo.addContent(eltDraftId);
        	eltDraftId.setText(draftfileid);
        	
        	Element eltRelease = new Element("release");
        	eltYBDInfo.addContent(eltRelease);
        	eltRelease.setText(releaseversion);
        	
        	Element eltReleaseId = new Element("releaseid");
        	eltYBDInfo.addContent(eltReleaseId);
        	eltReleaseId.setText(releasefileid);
        	
        	// Attached now and filled at the end, once the path is known.
        	Element eltCidPath = new Element("cidpath");
        	eltYBDInfo.addContent(eltCidPath);

        	Element eltFolderId = new Element("folderid");
        	eltFolderId.setText(concern.parentCid);
        	eltYBDInfo.addContent(eltFolderId);
        	
        	String cidpath = "";
        	
    		if ( ! "".equals(draftversion) || ! "".equals(releaseversion) ) {

    			List listAncestors = new ArrayList();
    			String mountId = "";
    			// The concern itself is the list's last entry. Each ancestor is inserted at index
    			// 0, so the finished list reads from the root down.
    			listAncestors.add("file:" + concernidtxt);

    			// conservative cutoff while user is still in chain
    			String nextparentid = concern.parentCid;
    			if ( rightsFile.matches("mount") ) {
    				mountId = concernidtxt;
    			}

        		while( nextparentid != null && ! "".equals(nextparentid)) {
        			Concern ancestor = ConcernStore.loadConcernPlain(response, nextparentid);

        			if ( ancestor == null || "**DELETED**".equals(ancestor.dbState) || "TRASHED".equals(ancestor.state)) {
        				break;
        			}

    				listAncestors.add(0, ancestor.getId());

    				// mountId is overwritten at each matching level on the way up, so it ends as
    				// the mount nearest the root. Example: root R, mounts M1 then M2 below it,
    				// then file F; the walk sets M2, then M1.
    				if ( new RoleVisibility(response, ancestor).matches("mount") ) {
    					mountId = ancestor.getId();
    				}
    				nextparentid = ancestor.parentCid; 
        		}

        		// If we are not owner we restrict the ancestors to the lowest shared mount
        		if ( ! response.getSafeManager().isOwner(response.getWorkspace()) ) {
        			// Entries are removed from the front until mountId heads the list. If no mount
        			// was found, mountId is empty and every entry goes, leaving an empty path.
        			// Example: R, M1, M2, file:F with mountId M1 becomes M1, M2, file:F.
        			while ( listAncestors.size() > 0  && ! mountId.equals(listAncestors.get(0)) ) {
                		listAncestors.remove(0);
        			}
        		}

        		for ( int index = 0; index < listAncestors.size(); index++) {
        			cidpath += "/" + listAncestors.get(index);
        		}
    		}

        	// Detect orphan concern
        	if ( cidpath.equals("/" + concernidtxt) ) {
        		// When the path is just a slash plus the given id, it gets the /--orphans--
        		// prefix.
        		cidpath = "/--orphans--" + cidpath;
        	}

        	eltCidPath.setText(cidpath);   
            
            response.addCommandResponse(eltYBDInfo);
            result = 0;
            
        } catch (Exception e) {
        	Log.logException(e);
        }
        return result;
	}

	/**
	 * Saves the normalised request text as the drivefriendlyname code of the current concern;
	 * getDrives and getDriveSecurity read it back per drive id.
	 */
	public static int setDriveFriendlyName(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	String displayname = root.getTextNormalize();
        	result = ConfigCode.saveCode(response.getConcernId(),"drivefriendlyname", displayname);
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
	}
	
	/**
	 * Builds two matching paths for a concern, rawpath from ids and readablepath from titles.
	 * Ancestors are walked as in getFileDetails, but with no version visibility check first. For a
	 * non-owner both lists are trimmed together to start at a mount.
	 */
	public static int getRemotePath(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	String concernidtxt = root.getTextNormalize();
        	Concern concern = ConcernStore.loadConcernPlain(response, concernidtxt);

    		RoleVisibility rightsFile = new RoleVisibility(response, concern);
    		String titlefield = "info.main.title";
        	Element response2 = new Element("getremotepath");  
        	String error = "";
        	String cidpath = "";
        	String uripath = "";
    		List listAncestors = new ArrayList();
    		List listpath = new ArrayList();

    		listAncestors.add(concernidtxt);
    		listpath.add(concern.getFieldTextRaw(response, titlefield));

    		// conservative cutoff while user is still in chain
    		String nextparentid = concern.parentCid;
    		String mountId = rightsFile.matches("mount") ? concernidtxt : "";

    		while( nextparentid != null && ! "".equals(nextparentid)) {
    			Concern ancestor = ConcernStore.loadConcernPlain(response, nextparentid);

    			if ( ancestor == null || "**DELETED**".equals(ancestor.dbState) || "TRASHED".equals(ancestor.state)) {
    				break;
    			}

				listAncestors.add(0, ancestor.getId());
				listpath.add(0, ancestor.getFieldTextRaw(response, titlefield));
				if ( new RoleVisibility(response, ancestor).matches("mount") ) {
					mountId = ancestor.getId();
				}
				nextparentid = ancestor.parentCid; 
    		}

    		// If we are not owner we restrict the ancestors to the lowest shared mount
    		if ( ! response.getSafeManager().isOwner(response.getWorkspace()) ) {
    			// listpath is trimmed in step with listAncestors. Removing from only one would
    			// pair ids with the wrong titles in the loop below.
    			while ( listAncestors.size() > 0  && ! mountId.equals(listAncestors.get(0)) ) {
            		listAncestors.remove(0);
            		listpath.remove(0);
    			}
    		}
    		
    		for ( int index = 0; index < listAncestors.size(); index++) {
    			cidpath += "/" + listAncestors.get(index);
    			uripath += "/" + listpath.get(index);
    		}

        	// Detect orphan concern
        	if ( cidpath.equals("/file:" + concernidtxt) ) {
        		cidpath = "/--orphans--" + cidpath;
        		// An orphan also gets the readable prefix Other Shared Files in front of its title
        		// path.
        		uripath = "//Other Shared Files" + uripath;
        	}

        	EzcUtils.addChildElement(response2, "rawpath", cidpath);
        	EzcUtils.addChildElement(response2, "readablepath", uripath);
        	response.addCommandResponse(response2);
        	
        	result = 0;
        	
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
	}


	/**
	 * Applies request secrets to the current concern through a response whose workspace comes from
	 * the session: user id, ext uid as email, and token id as session id. That response's command
	 * answers are then copied into the caller's, so the client sees what
	 * SafeManager.addSafesDefault reported.
	 */
	public static int applySecrets(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	// Check token
        	XmlResponse responseSafemanager;
            
        	if  (! loadTokenStore (root, response)) {
        		return -500;
        	}

        	String tokenid = (String)response.getAttribute("tokenid");
	        // Get session information
        	SessionInfo sessioninfo = (SessionInfo) response.getAttribute("token_store");
        	sessioninfo.getUserId();

        	// Open the safe of the drive with the given secrets
        	responseSafemanager = new XmlResponse(response.getConcernId(), Boolean.valueOf(true));
    		UserCredentials workspaceCheck = new UserCredentials();
    		workspaceCheck.setUserId(sessioninfo.getUserId());
    		workspaceCheck.setEmail(sessioninfo.getExtUid());
    		workspaceCheck.setSessionId(tokenid);
    		responseSafemanager.setWorkspace(workspaceCheck);

    		result = SafeManager.addSafesDefault(root.getChildTextTrim("secrets"), responseSafemanager);
    		
    		// Copy command responses back
    		responseSafemanager.copyCommandResponsesTo(response);

        } catch (Exception e) {
        	result = -999;
        	Log.logException(e);
        }
        
        return result;
	}
	
	/**
	 * Lists owned and mounted drives with their friendly name and lock state; custom drives and
	 * the email-drive filter of getDrives are not used. issecured is 1 when getSafeLock() is above
	 * 0, and haskey carries getLockSecret(). Each drive is read through a response scoped to that
	 * drive and the session user.
	 */
	public static int getDriveSecurity(Element root, XmlResponse response){
        int result = -999;
        
        try {
        	// Check token
        	SessionInfo sessioninfo;
            
        	if  (! loadTokenStore (root, response)) {
        		return -500;
        	}

        	// Get session information
        	sessioninfo = (SessionInfo) response.getAttribute("token_store");
        	
        	String emailowner = sessioninfo.getUserId();
        	Map drivesset = new HashMap();
        	
        	IndexCursor cursor = new IndexCursor();
       	
        	String[] externalownedarray = DriveManager.getOwnedDrives(response,emailowner);
        	String xownerdrive;
        	for (int i=0 ; externalownedarray != null && i<externalownedarray.length; i++) {
        		xownerdrive = externalownedarray[i];
        		drivesset.put(xownerdrive, "1");
        	}
        	
        	// check for external shared drives
        	MountsCursor mountsCursor = new MountsCursor();
        	List<String> externalMountedDrives = mountsCursor.listSubKeys(response,emailowner);
        	for (String xdrive:externalMountedDrives) {
				drivesset.put(xdrive, "1");
        	}
        	
        	// Now generate XML data
        	Element eltDrives = new Element("drives");
        	String folderId;
        	Iterator iter2 = drivesset.keySet().iterator();
        	while (iter2.hasNext()) {
        		folderId = (String) iter2.next();
        		Element eltDrive = new Element("drive");
        		eltDrive.setAttribute("node", folderId);
        		Element eltInfo = new Element("info");
        		EzcUtils.addChildElement(eltInfo, "node", folderId);
        		XmlResponse response3 = new XmlResponse(folderId);
        		UserCredentials workspace3 = new UserCredentials();
        		workspace3.setEmail(sessioninfo.getUserId());
        		workspace3.setUserId(sessioninfo.getUserId());
        		response3.setWorkspace(workspace3);
        		String drivefriendlyname = ConfigCode.getCodeValue(response3, "drivefriendlyname",(String)null); 
        		EzcUtils.addChildElement(eltInfo, "friendlyname", drivefriendlyname);
        		eltDrive.addContent(eltInfo);
        		Element eltSafe = new Element("safe");
        		Element eltIsSecured = new Element("issecured");
        		Element eltLockSecret = new Element("haskey");
        		eltLockSecret.setText(response3.getSafeManager().getLockSecret());
        		eltIsSecured.setText((response3.getSafeManager().getSafeLock() > 0) ? "1" : "0");
        		eltSafe.addContent(eltIsSecured);
        		eltSafe.addContent(eltLockSecret);
        		eltDrive.addContent(eltSafe);
        		eltDrives.addContent(eltDrive);
        	}
            response.addCommandResponse(eltDrives);                    
            result = 0;
        } catch (Exception e) {
        	Log.logException(e);
        }
        return result;
	}
	
	/**
	 * Returns DriveFiles.getPath for the folderid and filename children as a y3path element.
	 * Either child may be absent and then passes null.
	 */
	public static int getY3Path(Element root, XmlResponse response){
        int result = -999;
        
        try {

        	String folderid = root.getChildText("folderid");
        	String filename = root.getChildText("filename");

        	String y3path = DriveFiles.getPath(folderid, filename, response);
        	
        	Element elementY3path = new Element("y3path");
        	elementY3path.setText(y3path);

        	response.addCommandResponse(elementY3path);

        	result = 0;
        	
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
	}
	
	/**
	 * Walks every account from listUsers, whose entries are map entries keyed by email, and renews
	 * the subscription of each user's email drive. There is no try block, so an exception stops
	 * the walk and reaches the caller instead of returning 0.
	 */
	public static int renewSubscriptions(Element root, XmlResponse response) {
		List accountlist = new AccountManager().listUsers(response);
		Iterator iter = accountlist.iterator();
		Map.Entry system_key;
		String email = null;
		String drivekey = null;

		while (iter.hasNext()){
			system_key = (Map.Entry)iter.next();
			email = (String)system_key.getKey();
			
			drivekey = DriveManager.toDriveId(email);
			SubscriptionService.renewSubscriptionSafely(drivekey);
		}
		return 0;
	}


	/**
	 * Same walk as renewSubscriptions, calling SubscriptionService.checkExpiry for each user's
	 * email drive.
	 */
	public static int sendAllWarningMails(Element root, XmlResponse response) {
		List accountlist = new AccountManager().listUsers(response);
		Iterator iter = accountlist.iterator();
		Map.Entry system_key;
		String email = null;
		String drivekey = null;

		while (iter.hasNext()){
			system_key = (Map.Entry)iter.next();
			email = (String)system_key.getKey();
			
			drivekey = DriveManager.toDriveId(email);
			SubscriptionService.checkExpiry(drivekey);
		}
		return 0;
	}


	
	/**
	 * Passes directDelete as false, so only a trashed folder or file is accepted.
	 */
	public static int deleteFolders(Element root, XmlResponse response){
		return deleteHierarchy(root, response, false);
	}
	
	
	/**
	 * Deletes a smart folder or smart file tree in bounded steps. Only the owner may call it
	 * (-501). The concern must exist (-110), must be trashed unless directDelete is set, and must
	 * use one of the two templates (-120). Each call deletes at most 10 nodes and reports the
	 * count, so a larger tree needs repeated calls.
	 */
	public static int deleteHierarchy(Element root, XmlResponse response, boolean directDelete){
        int result = -999;
        
        try {

        	String folderid = root.getTextNormalize();
        	
        	if (folderid == null || "".equals(folderid)) {
        		return -110;
        	}
        	
            //check if workspace is owner, else disallow
            if (! response.getSafeManager().isOwner(response.getWorkspace())) {
            	return -501;
            }

        	// Get folder
        	Concern folder = ConcernStore.loadConcern(response, folderid);
        	
        	if (folder == null) {
        		return -110;
        	}
        	
        	if ( ! directDelete ) {
	        	// Check if trashed from user account
	        	if (! "TRASHED".equals(folder.state)) {
	        		return -700;
	        	}
        	}
        	
        	// Input folder must be of type smart folder
        	if (! "#TEMPLATE#SMARTFOLDERS".equals(folder.template) && ! "#TEMPLATE#SMARTFILES".equals(folder.template) ) 
        	{
        		return -120;
        	}
        	
        	// Browse the tree starting at the given folder, at most 10 nodes deleted per call
        	int processednodes = 0;
        	// iterations caps the walk at 10000 steps; reaching the cap is logged and returns
        	// -999.
        	int iterations = 0;
        	boolean rootonly = true;
        	IndexCursor itemsCursor = null;
        	IndexCursor cursor = null;

        	Concern childfolder = folder;
        	
        	// Browse and erase
        	while ((childfolder != null) && (processednodes < 10) && (iterations < 10000)) {
        		
        		iterations++;

        		// For a file, its stored sizes are released first. A -110 from deleteConcern is
        		// answered with indexConcern, and any other non-zero code ends the call with that
        		// code.
        		if ( "#TEMPLATE#SMARTFILES".equals(childfolder.template)) {
                	////// SMART FILE
        			result = DriveFiles.releaseFileSizes(response, childfolder);
        			if ( result != 0 )
        				return result;
        			result = ConcernStore.deleteConcern(response, childfolder.getId());
        			if ( result == -110 ) {
        				result = ConcernStore.indexConcern(response, childfolder);
        			}
        			if ( result != 0 )
        				return result;
        			processednodes++;
        		}
        		else {
        			// explore items starting with this root => if not empty, browse them
                    cursor = new IndexCursor();
                    // A folder with children replaces itemsCursor, so the walk goes on into that
                    // folder's items. An empty folder with a parent is deleted, but an empty
                    // folder with no parent is kept.
                    if (cursor.refreshConcern(response, childfolder.getId(), null))
                    {
                    	itemsCursor = cursor;
                    }
                    else if (childfolder.parentCid != null && (! "".equals(childfolder.parentCid))) {
                    	// Empty folder with a parent => delete concern from index
		                result = ConcernStore.deleteConcern(response, childfolder.getId());
		                if ( result != 0 )
		                	return result;
		            	processednodes++;
                    }
				}
        		
        		// Next child at same depth level
    			if (itemsCursor != null) {
    				// Once itemsCursor is set, nextItem(true) supplies the next concern and
    				// rootonly turns false. With no cursor, the loop ends after the starting
    				// concern.
    				childfolder = itemsCursor.nextItem(true);
    				rootonly = false;
    			}
    			// Entry folder will be reticulated after whole hierachy deletion
    			else childfolder = null;
        	}	
        	
        	if ( iterations >= 10000 ) {
        		Log.logMessageLevel(response, "BUG in SmartFoldersCommand::deleteHierarchy, infinite loop ", 0);
        		return -999;
        	}
            
            // Example: an empty trashed folder with a parent deletes itself, giving processednodes
            // 1 with rootonly still true, so -1 is reported. A smart file given directly ends the
            // same way. Any call that reaches a child keeps the real count.
            if ( (processednodes <= 1) && rootonly ) {
            	processednodes = -1;
            }
            
    		// Return the number of processed nodes
            Element response2 = new Element("processednodes");  
            response2.setText("" + (processednodes));

            response.addCommandResponse(response2);
        	
        	result = 0;

        } catch (Exception e) {
        	result = -999;
        	Log.logException(e);
        }
        
        return result;
	}
	
	
	/**
	 * Clears the firstlogin field of a user by running SAVE with an empty ref, under admin
	 * credentials on a SMARTFOLDERS response.
	 */
	public static int markFirstLogin(String email) {
    	XmlResponse response2 = new XmlResponse("SMARTFOLDERS");
    	response2.setWorkspace(UserCredentials.createAdmin());
    	
    	// Build user tab resetting the first login field
    	Element eltTab = new Element("tab");
    	eltTab.setAttribute("id", "user");
    	Element eltRefs = new Element("refs");
    	eltRefs.setAttribute("id", "user");
    	Element eltRef = new Element("ref");
    	eltRef.setAttribute("id", "firstlogin");
    	eltRef.setText("");

    	eltTab.addContent(eltRefs);
    	eltRefs.addContent(eltRef);
    	
		// Modify user state
		return sendChangeAction(response2, email, "SAVE", null, eltTab);
	}

    /**
     * Runs the SEND_Y3_ACCESS_KEY change action for the user under admin credentials on a
     * SMARTFOLDERS response and returns its code.
     */
    public static int sendY3AccessKey(String email) {
		int result = -999;
        
        try {
        	XmlResponse response2;
        	response2 = new XmlResponse("SMARTFOLDERS");
        	response2.setWorkspace(UserCredentials.createAdmin());
        	
    		// Modify user state
    		result = sendChangeAction(response2, email, "SEND_Y3_ACCESS_KEY", null, null);
    		
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
	}
	

	/**
	 * Returns a payment token bound to the current concern and workspace user.
	 */
	public static int getPaymentRequest(Element root, XmlResponse response){
        int result = -999;
        
        try {
            String paymenttoken = buildPaymentToken(response.getConcernId(),response.getWorkspace().getUserId());
            
            Element eltPaymentRequest = new Element("paymentrequest");
            eltPaymentRequest.setText(paymenttoken);
            response.addCommandResponse(eltPaymentRequest);
            
        	result =  0;
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
	}	


	public static String buildPaymentToken(String concernId, String userId) {

		String strExpiration = EzcUtils.addSeconds(EzcUtils.currentTimestamp(), 120);
		String strSignature = EzcUtils.signWithServerKey(concernId + userId + strExpiration);

		String jsonTrame = concernId + "@/@" + userId + "@/@" + strExpiration + "@/@" + strSignature;
		String encodedPaymentRequest = Base64Codec.encode(jsonTrame);
		return encodedPaymentRequest;
		
	}

	/**
	 * Creates a drive for the workspace user, upper-casing driveid first. Numbered drives may be
	 * added to the user's custom list, and other drives may be flagged esafe. Name, language, mail
	 * and publish policy are applied only when creation returned 0. A non-esafe drive also gets
	 * unregistered download policy 15, and publish policy auto when none was given.
	 */
	public static int createDrive(Element root, XmlResponse response){
		int result = -999;
        
		try {
			String driveid = root.getChildText("driveid");
			String displayname = root.getChildText("displayname");
			String isnumbered = root.getChildText("numbered");
			String addtouserlist = root.getChildText("addtouserlist");
			String preferedlanguage = root.getChildText("preferedlanguage");
			String mailpolicy = root.getChildText("mailpolicy");
			String publishpolicy = root.getChildText("publishpolicy");
			boolean isEsafe = "1".equals(root.getChildText("isesafe"));

			if ( driveid == null || "".equals(driveid)) {
				return -740;
			}

			// Numbered drive, optionally added to the user list
			driveid = driveid.toUpperCase();
			if ("1".equals(isnumbered)) {
				result = DriveManager.createNumberedDrive(response.getWorkspace().getUserId(), driveid);
				if ("1".equals(addtouserlist)) {
					// The custom-list result is ignored; result keeps the creation code.
					AccountManager.addCustomDrive(response, driveid);
				}
			}
			else {
				// Standard drive
				result = DriveManager.createDrive(response.getWorkspace().getUserId(), driveid, isEsafe);
			}

			if ( result == 0 ) {
				if ( displayname != null && ! "".equals(displayname) ) {
					DriveManager.setDriveFriendlyName(driveid, displayname);
				}
				if ( preferedlanguage != null && ! "".equals(preferedlanguage) ) {
					DriveManager.setDriveLanguage(driveid, preferedlanguage);
				}

				if ( mailpolicy != null && ! "".equals(mailpolicy) ) {
					DriveManager.setMailPolicy(driveid, mailpolicy);
				}
				if ( publishpolicy != null && ! "".equals(publishpolicy) ) {
					DriveManager.setPublishPolicy(driveid, publishpolicy);
				}
				if ( ! isEsafe ) {
					DriveManager.setUnregisteredDlPolicy(new XmlResponse(driveid), driveid, "15");
					if ( publishpolicy == null || "".equals(publishpolicy)  ) {
						DriveManager.setPublishPolicy(driveid, "auto");
					}
				}
			}
		} catch (Exception e) {
			result = -999;
        	Log.logException(e);
		}

		return result;
	}


	/**
	 * Redeems a voucher for the current concern. The raw element text is used, so surrounding
	 * whitespace is passed to VoucherService as part of the voucher.
	 */
	public static int activateDrive(Element root, XmlResponse response){
        int result = -999;
        
        try {
			String voucher = root.getText();
			if (voucher == null || "".equals(voucher)) {
				return -740;
			}
			
			result = VoucherService.redeemVoucher(response, response.getConcernId(), voucher);
        } catch (Exception e) {
        	Log.logException(e);
        }
        
        return result;
	}

	/**
	 * Returns a new id from DriveManager.generateDriveId. A null or empty id returns -999 without
	 * a response element.
	 */
	public static int getNumberedDriveId(Element root, XmlResponse response){
		int result = -999;
        
		try {
			String driveid = DriveManager.generateDriveId();
			if ( driveid == null || "".equals(driveid)) {
				return -999;
			}

			Element response2 = new Element("numbereddriveid");  
			response2.setText(driveid);
			response.addCommandResponse(response2);
			result = 0;
		} catch (Exception e) {
        	Log.logException(e);
		}

		return result;
	}

	/**
	 * Adds the raw element text as a custom drive of the current account and returns
	 * AccountManager's code.
	 */
	public static int addCustomDrive(Element root, XmlResponse response) {
		int result = -999;
        try {
			result = AccountManager.addCustomDrive(response, root.getText());
		} catch(Exception e) {
			result = -999;
        	Log.logException(e);
		}
		return result;
	}

	/**
	 * Removes the raw element text from the current account's custom drives and returns
	 * AccountManager's code.
	 */
	public static int removeCustomDrive(Element root, XmlResponse response) {
		int result = -999;
        try {
			result = AccountManager.removeCustomDrive(response, root.getText());
		} catch(Exception e) {
			result = -999;
        	Log.logException(e);
		}
		return result;
	}




	/**
	 * Lists the workspace user's custom drives as drive children in list order. Unlike getDrives
	 * it reads no token and applies no filter; a null list throws and leaves -999.
	 */
	public static int getUserDrives (Element root, XmlResponse response) {
		int result = -999;

        try {
			// now list custom drives from the user account
			List folderlist = AccountManager.listCustomDrives(response, response.getWorkspace().userId);

			Element response2 = new Element("drives");  
			Iterator iter = folderlist.iterator();
			String folderId;
			while (iter.hasNext()) {
				folderId = (String)iter.next();
				EzcUtils.addChildElement(response2, "drive", folderId);
			}

			response.addCommandResponse(response2);                    
			result = 0;
		} catch (Exception e) {
        	Log.logException(e);
		}

		return result;
	}

	/**
	 * Returns the full document of a concern opened from the index. The concern must exist, not be
	 * deleted, pass silentUpdate(true) and be visible to the user; any failed condition gives
	 * -500.
	 */
	public static int getComplement(Element root, XmlResponse response) {
		int result = -999;
        try {
			String cid = root.getText();
			Concern concern = IndexCursor.openIndex(response, cid);

			if ( concern == null || concern.isDeleted() || ! concern.silentUpdate(response, true) ) {
    			result = -500;
			} else {
				RoleVisibility rightsDoc = new RoleVisibility(response, concern);
				if ( rightsDoc.isConcernVisible() ) {
					Element complement = new Element("complement");
					// detach moves the document's root element into the reply, so this concern
					// object's document no longer has a root element afterwards.
					complement.addContent(concern.document.getRootElement().detach());
					response.addCommandResponse(complement);
					result = 0;
				} else {
	       			result = -500;
				}
			}
		} catch(Exception e) {
			result = -999;
        	Log.logException(e);
		}
		return result;
	}

	/**
	 * Clears the trialvoucher field the same way markFirstLogin clears firstlogin.
	 */
	public static int markTrialVoucher(String email) {
    	XmlResponse response2 = new XmlResponse("SMARTFOLDERS");
    	response2.setWorkspace(UserCredentials.createAdmin());
    	
    	// Build user tab resetting the trial voucher field
    	Element eltTab = new Element("tab");
    	eltTab.setAttribute("id", "user");
    	Element eltRefs = new Element("refs");
    	eltRefs.setAttribute("id", "user");
    	Element eltRef = new Element("ref");
    	eltRef.setAttribute("id", "trialvoucher");
    	eltRef.setText("");

    	eltTab.addContent(eltRefs);
    	eltRefs.addContent(eltRef);
    	
		// Modify user state
		return sendChangeAction(response2, email, "SAVE", null, eltTab);
	}

}
