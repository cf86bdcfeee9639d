/*
 * Turns HTTP requests into Authentication objects and runs the pairing steps that pass safe and
 * lock secrets between a user's devices. The request checks read the Authorization header and
 * session or token ids from headers or cookies. They resolve a UserCredentials through
 * UserCredentials.authenticateWithDefaults and report failure either as a denied result or as a
 * negative code. The pairing methods work on PairingRequests records keyed by nonce: some open or
 * attach a request, pairWithPin answers one, and the two finish methods act only on a loaded
 * request that has a target, then finalize its nonce.
 */
package com.evdavo.ezcnet.auth;

import com.evdavo.ezcnet.CodeCache;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.Constants;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.cache.IpCountryLookup;
import com.evdavo.ezcnet.lock.MasterLock;
import com.evdavo.ezcnet.lock.MasterSafeManager;
import com.evdavo.ezcnet.lock.SafeManager;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.pairing.PairingChallenge;
import com.evdavo.storage.pairing.PairingRequest;
import com.evdavo.storage.pairing.PairingRequests;
import com.evdavo.storage.pairing.PairingStore;
import com.evdavo.storage.session.SessionInfo;
import com.evdavo.storage.session.SessionTokens;
import com.evdavo.storage.session.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.SecretKey;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jdom2.Element;

public class Authenticator
{
	/**
	 * Delegates entirely to UserCredentials.authenticateRequest and wraps whatever it returns.
	 */
	public static Authentication authenticateWithElement(HttpServletRequest request,
			String keyId, String verifier, String extra1, String secret, Element elementToVerify, String extraField2,
			String extraField3)
	{
		return Authentication.of(UserCredentials.authenticateRequest(request, keyId, verifier, extra1, secret, elementToVerify, extraField2, extraField3)) ;
	}
	
	/**
	 * Accepts a header of the form 'AWS key:signature' or 'YWS key:signature' and works in three
	 * steps: find what the signature matches, reuse or open a session, then set the y3sid cookie.
	 * Example: 'AWS abc:xyz' splits into scheme 'AWS', access key 'abc' and signature 'xyz'; any
	 * other shape or scheme is denied.
	 */
	public static Authentication authenticateSession(HttpServletRequest request, HttpServletResponse response, String secret, String adminKey)
	{
		String authField = request.getHeader("Authorization");
		if (authField == null)
		{
			return Authentication.denied() ;
		}
		
		String[] splitField = Constants.SPACE.split(authField);
		if (splitField.length != 2)
		{
			return Authentication.denied() ;
		}
		
		boolean isYws = false ;
		if (splitField[0].equals("YWS"))
		{
			// The flag only suppresses new sessions while a session id is still present in step
			// (2); without one, a soft match still opens a session below.
			isYws = true ;			// YWS calls never open a new session on failure
		}
		else if (!splitField[0].equals("AWS"))
		{
			return Authentication.denied() ;
		}
		
		String[] authFields = Constants.COLON.split(splitField[1]);
		if (authFields.length != 2)
		{
			return Authentication.denied() ;
		}
		String accesskey = authFields[0];
		String signature = authFields[1] ;
		
		// An empty access key falls through to the final denial at the end of the method.
		if ((accesskey != null) && !"".equals(accesskey))
		{
			// An unknown access key is denied before any signature is checked.
			Concern account = AccountManager.loadUser(new XmlResponse("SMARTFOLDERS"), accesskey);
			if (account == null)
			{
				return Authentication.denied() ;
			}
			
			// (1) Searching for a valid session
			XmlResponse xmlResp = new XmlResponse("SMARTFOLDERS") ;
			// Filled only in the sessionless branch, where it is later handed to
			// SafeManager.handleRequest.
			PairingChallenge pairing = null ;
			boolean authenticated = false ;
			boolean newSession = false ;
			// A soft match means the signature matched the account's extraBk2; a hard match means
			// it matched a session's stored client info or a stored pairing code. Only soft
			// matches lead to a session refresh or a new session.
			boolean softPairing = false ;			// false = HARD pairing, else soft pairing only

			String pairingSignature = null ;
			
			String y3SessionId = request.getHeader("y3-session-id") ;		// From header or cookie!
			if ((y3SessionId == null) || "".equals(y3SessionId))
			{
				y3SessionId = EzcUtils.getCookieValue(request, "y3sid");	// From Cookie !
			}
			
			if ((y3SessionId != null) && !"".equals(y3SessionId))
			{
				SessionInfo sessionInfo = new SessionInfo() ;
				int sessionResult = SessionTokens.readSession(xmlResp, y3SessionId, sessionInfo) ;
				// Codes 0 and -501 from readSession both count as an existing session here. The
				// signature is then checked against the client info stored with that session, or
				// against the account when the session stores none.
				if ((sessionResult == 0) || (-501 == sessionResult))
				{
					String sessionAssociatedSignature = sessionInfo.getClientInfo() ;
					if ((sessionAssociatedSignature != null) && !"".equals(sessionAssociatedSignature))
					{
						if (EzcUtils.verifyHmacSha1Base64(sessionAssociatedSignature, secret, signature))
						{
							authenticated = true ;
							softPairing = false ;
						}
					}
					else		// Session without client signature: verify with the account
					{
						if (EzcUtils.verifyHmacSha1Base64(account.extraBk2, secret, signature))
						{
							authenticated = true ;
							softPairing = true ;
						}
					}
				}
				else
				{
					// An unreadable session still passes if the account matches, but the id is
					// dropped, so step (2) treats the call as sessionless and opens a new session.
					if (EzcUtils.verifyHmacSha1Base64(account.extraBk2, secret, signature))
					{
						authenticated = true ;
						softPairing = true ;
						y3SessionId = null ;
					}
				}
			}
			else		// No session, verify with the account or a stored pairing
			{
				if (EzcUtils.verifyHmacSha1Base64(account.extraBk2, secret, signature))
				{
					authenticated = true ;
					softPairing = true ;
				}
				else
				{
					// The stored pairing is looked up by the access key. Its code, when present,
					// is the value the signature is checked against, and a match is kept in
					// pairingSignature, which later routes the call through
					// SafeManager.handleRequest.
					pairing = new PairingChallenge() ;
					pairing.setSecret(accesskey) ;
					PairingStore.loadPairing(xmlResp, pairing) ;
					String pairingSecret = pairing.getCode() ;
					if ((pairingSecret != null) && !"".equals(pairingSecret))
					{
						if (EzcUtils.verifyHmacSha1Base64(pairingSecret, secret, signature))
						{
							softPairing = false ;
							authenticated = true ;
							pairingSignature = pairingSecret ;
						}
					}
				}
			}
		
			if (!authenticated)
				return Authentication.denied() ;
			
			// (2) Authenticate with an existing or new session :
			UserCredentials userCreds = null ;
			Map<String, String> cookies = new HashMap<String, String>() ;
			// Records the caller's address, host and user agent; it is passed along with the
			// session id on every credential lookup below.
			Element callinfo = new Element("callinfo") ;
			EzcUtils.addChildElement(callinfo, "user-ip", request.getRemoteAddr());
			EzcUtils.addChildElement(callinfo, "user-host", request.getRemoteHost());
			EzcUtils.addChildElement(callinfo, "user-useragent", request.getHeader("User-Agent"));

			if ((y3SessionId != null) && !"".equals(y3SessionId))
			{
				// An existing session id is resolved to credentials first. For soft matches the
				// session is then re-read and refreshed, and a failure of either step asks for a
				// new session unless the call is YWS.
				userCreds = UserCredentials.authenticateWithDefaults("DEFAULT", "#", null, y3SessionId, callinfo, null, null);
				if (userCreds != null)
				{
					if (softPairing)
					{
						SessionInfo sessionInfo = new SessionInfo() ;
						if (SessionTokens.readSession(xmlResp, y3SessionId, sessionInfo) != 0)
						{
							if (!isYws)		// Not for YWS
								newSession = true ;
						}
	
						if (SessionUtil.refreshSession(xmlResp, sessionInfo, y3SessionId, account) != 0)
							if (!isYws)		// Not for YWS
								newSession = true ;
					}
				}
				else
				{
					// Credentials did not resolve from the session: a soft match may replace the
					// session, while a hard match keeps the same id for the retry below.
					if (softPairing)
					{
						if (!isYws)		// Not for YWS
							newSession = true ;
					}
				}
			}
			else
			{
				if (softPairing)
					newSession = true ;
				else if (pairingSignature != null)
				{
					// A hard match on a stored pairing without a session lets
					// SafeManager.handleRequest handle the request and fill cookies. The new
					// session id is read back from the y3sid entry, and other entries may carry
					// the admin secret used further down.
					SafeManager.handleRequest(xmlResp, pairing, request, response, cookies) ;
					y3SessionId = cookies.get("y3sid") ;
				}
			}
			
			// (3) Create a new session if needed
			if (newSession)
			{
				SessionInfo sessionInfo = SessionUtil.createSessionInfo(account) ;
				try
				{
					// If token creation throws, the id stays null and the retry below runs with no
					// session id.
					y3SessionId = SessionTokens.createSessionToken(xmlResp, sessionInfo) ;
				}
				catch (Exception e)
				{
					y3SessionId = null ;
				}
			}
			
			// The second lookup covers paths that have not resolved credentials yet, such as a
			// freshly created session or one issued by SafeManager.
			if (userCreds == null)
			{
				userCreds = UserCredentials.authenticateWithDefaults("DEFAULT", "#", null, y3SessionId, callinfo, null, null);
			}
			
			if (userCreds == null)	// No way to authenticate with given y3SessionId
			{
				return Authentication.denied() ;
			}
			
			EzcUtils.setCookie(request, response, "y3sid", y3SessionId);		// Stores cookie for exchanges beyond this request
			// A value found in the pairing cookies wins even when empty, while an empty header
			// falls through to the request cookie; whatever non-null value is found becomes the
			// credentials' domain.
			if (adminKey != null)
			{
				String cookiePreviousKey = "yssid_" + adminKey ;
				String previousKey = cookies.get(cookiePreviousKey) ;		// Try secret set while handling the pairing
                if (previousKey == null)
                {
                	previousKey = request.getHeader("y3-secret-" + adminKey);			// Try secret on Header
        			if ((previousKey == null) || "".equals(previousKey))
        			{
        				previousKey = EzcUtils.getCookieValue(request, cookiePreviousKey);	// Try secret on cookie
        			}
                }
                if (previousKey != null)
                	userCreds.setDomain(previousKey);
			}
			return Authentication.of(userCreds) ;
		}
		
		return Authentication.denied() ;
	}
	
	/**
	 * Token authentication: the token id from the 'y3-token-id' header or cookie must resolve to a
	 * user whose id equals the lower-cased Authorization header. Failures are not denied here; the
	 * code travels inside the Authentication: -502 no token, -503 no Authorization value, -504
	 * token not resolved, -505 user id mismatch, 0 on success.
	 */
	public static Authentication authenticateToken(HttpServletRequest request, HttpServletResponse response)
	{
		Element root = null ;
		Concern currentConcern = null ;
		String langCode = null ;
		String ip = null ;
		UserCredentials user = null ;
		String tokenId = null ;
		String appSignature = null ;
		String previousKey = null;
		
		// (1) See if we have an authentication token for user : other way to authenticate (e.g. web services)
		appSignature = request.getHeader("Authorization") ;
		if ((appSignature != null) && !"".equals(appSignature))
			appSignature = appSignature.toLowerCase() ;
		
		tokenId = request.getHeader("y3-token-id") ;			// Token can be specified with special Header
		if ((tokenId == null) || "".equals(tokenId))
		{
			tokenId = EzcUtils.getCookieValue(request, "y3-token-id");		// Try token on Cookie
		}
		// previousKey is only carried into the Authentication and takes no part in the checks.
		previousKey = request.getHeader("y3-user-secret") ;			// Secret can be specified with special Header
		if ((previousKey == null) || "".equals(previousKey))
		{
			previousKey = EzcUtils.getCookieValue(request, "y3-user-secret");	// Try previous key on Cookie
		}
		
		int errorCode = 0 ;
		
		if ((tokenId != null) && !"".equals(tokenId)) // Only way by now, otherwise return error
		{
			if ((appSignature == null) || "".equals(appSignature))
				errorCode = -503 ;
		}
		else
		{
			errorCode = -502 ;
		}
			
		if (errorCode == 0) // Should load user for concern access
		{
			user = UserCredentials.authenticateWithDefaults("DEFAULT", "#", null, tokenId, null, null, null);
			if (user == null)
			{
				errorCode = -504;
			}
			else
			{
				if (!appSignature.equals(user.getUserId()))
				{
					errorCode = -505;
				}
			}
		}
		
		// Combines the remote address with any 'y3-originating-addr' header; for example, remote
		// 'A' and header 'B' give 'A originating:B'. A missing remote address becomes an empty
		// prefix.
		String origin = request.getRemoteAddr() ;
		if (origin == null)
			origin = "";
		String originHeader = request.getHeader("y3-originating-addr") ;
		if (originHeader != null)
			origin = origin + " originating:" + originHeader;

		Authentication auth = new Authentication(errorCode, user, appSignature, tokenId, previousKey, origin) ;
		// An optional 'y3-ekey-serial' header is attached as the serial; empty values are ignored.
		String pairedKeySerial = request.getHeader("y3-ekey-serial") ;
		if ((pairedKeySerial != null) && !"".equals(pairedKeySerial))
			auth.serial = pairedKeySerial;
		
		return auth ;
	}
	
	/**
	 * Runs the same checks with the same error codes as authenticateToken, but the signature,
	 * token and previous key come from the caller. appSignature is not lower-cased here, so it
	 * must already match the user id exactly.
	 */
	public static Authentication authenticateKey(HttpServletRequest request, String appSignature, String tokenId, String previousKey)
	{
		UserCredentials user = null ;
		
		int errorCode = 0 ;
		
		if ((tokenId != null) && !"".equals(tokenId)) // Only way by now, otherwise return error
		{
			if ((appSignature == null) || "".equals(appSignature))
				errorCode = -503 ;
		}
		else
		{
			errorCode = -502 ;
		}
			
		if (errorCode == 0) // Should load user for concern access
		{
			user = UserCredentials.authenticateWithDefaults("DEFAULT", "#", null, tokenId, null, null, null);
			if (user == null)
			{
				errorCode = -504;
			}
			else
			{
				if (!appSignature.equals(user.getUserId()))
				{
					errorCode = -505;
				}
			}
		}
		
		String origin = request.getRemoteAddr() ;
		if (origin == null)
			origin = "";
		String originHeader = request.getHeader("y3-originating-addr") ;
		if (originHeader != null)
			origin = origin + " originating:" + originHeader;

		return new Authentication(errorCode, user, appSignature, tokenId, previousKey, origin) ;
	}
	
	/**
	 * Checks that every listed user has a valid safe, then opens a pairing session.
	 * @return an AuthResult with .primary = session nonce and .secondary = pin
	 */
	public static AuthResult checkLockedUsers(XmlResponse context, String userSignature, String sessionSignature, List<String> userList)
	{
		// Never changed, so a successful result always has code 0.
		int errorCode = 0 ;
		boolean safeValid = false ;
		
		try {
			// Without a regular master key the call stops with -506; an exception here counts as
			// an internal error (-999).
			if (!MasterSafeManager.hasRegularKey(context))
				return AuthResult.ofCode(-506) ;
		} catch (Exception e)
		{
			return AuthResult.internalError() ;		
		}
		
		// Users are checked in list order, and the first one without a valid safe ends the call.
		// It returns -530 when SafeManager reports that user's key ready for the current workspace
		// email, otherwise -500. An empty list goes straight to opening the session.
		for (String emailItem: userList)
		{
			safeValid = false ;
			try {
				safeValid = MasterSafeManager.isSafeValid(context, emailItem) ;
			} catch (Exception e) {
				return AuthResult.ofCode(-999) ;
			}
			if (safeValid)
				continue ;

			try {
				if (SafeManager.isKeyReady(emailItem, context.getWorkspace().getEmail()))
					return AuthResult.ofCode(-530) ;
				else
					return AuthResult.ofCode(-500) ;
			} catch (Exception e) {
				return AuthResult.ofCode(-999) ;
			}
		}
		
		// Reached only when every listed safe is valid; a null session from openSession maps to
		// -999.
		PairingRequest pairingSession = PairingRequests.openSession(context.getWorkspace(), userSignature, sessionSignature, userList) ;
		if (pairingSession == null)
			return AuthResult.internalError() ;
		
		return new AuthResult(errorCode, pairingSession.getNonce(), pairingSession.getPin()) ;		
	}
	
	/**
	 * @return an AuthResult primary field with NONCE
	 */
	public static AuthResult getPairings(XmlResponse context, String nonce)
	{
		int errorCode = 0 ;

		try {
			// Uses the same regular-key gate as checkLockedUsers: -506 without a key, -999 on an
			// exception.
			if (!MasterSafeManager.hasRegularKey(context))
				return AuthResult.ofCode(-506) ;
		} catch (Exception e)
		{
			return AuthResult.internalError() ;		
		}
		
		// A nonce that authSession cannot resolve yields -999; otherwise the result echoes the
		// session's nonce, with its pin in secondary.
		PairingRequest pairingSession = PairingRequests.authSession(context.getWorkspace(), nonce) ;
		if (pairingSession == null)
			return AuthResult.internalError() ;
		
		return new AuthResult(errorCode, pairingSession.getNonce(), pairingSession.getPin()) ;		
	}
	

	
	/**
	 * Attaches a session signature to a pending pairing request.
	 * @return AuthResult with .code = 0 if OK
	 */
	public static AuthResult requestPairing(XmlResponse context, String nonce, String userSignature, String sessionSignature, String extraSessionInfo, boolean checkPin)
	{
		int errorCode = 0 ;
		
		boolean locked = false ;
		try
		{
			// True when a master safe is configured for the context; it decides below which
			// signatures are accepted.
			locked = MasterSafeManager.isConfigured(context) ;
		} catch (Exception e)
		{
			return AuthResult.internalError() ;
		}
		
		// With no signature and no lock, '**init**' is sent, the target value that
		// finishSoftPairing treats as a first-time unlock. With a lock, the signature passes
		// through unchanged, even when absent. A signature without a lock is refused with -999.
		if ((sessionSignature == null) || "".equals(sessionSignature))
		{
			if (!locked)
				sessionSignature = "**init**" ;
		}
		else if (!locked)
		{
			return AuthResult.internalError() ;				// Signature given but no lock: NOK
		}
		
		PairingRequest pairingSession = null ;
		try {
			// A thrown error is logged; both a throw and a null result map to -999.
			pairingSession = PairingRequests.attachSession(context.getWorkspace(), nonce, userSignature, sessionSignature, extraSessionInfo, checkPin) ;
		} catch (Exception e) {
			Log.logException(e);
			pairingSession = null ;
		}
		if (pairingSession == null)
			return AuthResult.internalError() ;
		
		// primary carries the nonce, extra the request's secondary value and secondary the pin;
		// each optional field stays null when the request lacks that value.
		AuthResult result = new AuthResult(errorCode, pairingSession.getNonce()) ; 
		if (pairingSession.hasSecondary())
			result.extra = pairingSession.getSecondary() ;
		if (pairingSession.hasPin())
			result.secondary = pairingSession.getPin() ;
		
		return result ;
	}
	
	public static AuthResult listPairings(String filter, List<UserCredentials> users)
	{
		AuthResult result = new AuthResult(0) ;
		List<PairingEntry> pairingList = new ArrayList<PairingEntry>() ;
		
		// Gathers every open pairing of every given user into PairingEntry records. One user whose
		// listing returns null aborts the whole call with -999 and discards the entries gathered
		// so far.
		for (UserCredentials user: users)
		{
			List<PairingRequest> pairings = PairingRequests.listOpenSessions(user) ;
			if (pairings == null)
				return AuthResult.internalError() ;
			for (PairingRequest pairing: pairings)
			{
				PairingEntry entry = new PairingEntry() ;
				entry.nonce = pairing.getNonce() ;
				entry.action = pairing.getAction() ;
				entry.timestamp = pairing.getTimestamp() ;
				entry.client = pairing.getClient() ;
				entry.devices = pairing.getDevices() ;
				entry.pin = pairing.getPin() ;
				
				// 'auth' requests carry no lock secret. Every other action gets the encrypted lock
				// secret of the master lock with id filter, opened in a context whose workspace is
				// that user.
				if ("auth".equals(entry.action))
				{
					entry.lockSecret = "" ;
				}
				else
				{
					XmlResponse context = new XmlResponse("SMARTFOLDERS") ;
					context.setWorkspace(user) ;
					MasterLock userMasterlock = MasterLock.openOrCreate(context, filter) ;
					String pairedLockSecret = userMasterlock.getEncryptedLockSecret() ;
					entry.lockSecret = pairedLockSecret ;
				}
				pairingList.add(entry) ;
			}
		}
		
		result.entries = pairingList ;
		return result ;		
	}
	
	public static AuthResult pairWithPin(String requester, String pin, String data, String ip)
	{
		// The country of ip selects a 'keylengthrestriction' code; when one is set, a key whose
		// size exceeds it is refused before the pin is checked.
		String restriction = CodeCache.getCodeWithFallback("SMARTFOLDERS", "keylengthrestriction", IpCountryLookup.getInstance().lookupCountryCode(ip), false) ;

		if ((restriction != null) && !"".equals(restriction))
		{
			try {
				String[] accounts = MasterLock.findAccountsForSerial(data) ;
				if ((accounts != null) && (accounts.length > 0))
				{
					// The first account reporting a positive key status for the serial gives
					// key_size. For example, restriction '128' with a reported 256 rejects the
					// key, while 128 or -1 lets pairing proceed.
					int key_size = -1 ;
					for (String account: accounts)
					{
						MasterSafeManager saf = MasterSafeManager.loadFromId(account) ;
						key_size = saf.getKeyStatus(data) ;
						if (key_size > 0)
							break ;
					}
					if ((key_size > 0) && (key_size > Integer.parseInt(restriction)))
					{
						// A rejected key still returns code 0 with extra '#NOPIN#', the same shape
						// as a successful answer.
						PairingRequests.rejectKeySize(requester, data) ;
						AuthResult result = new AuthResult(0) ;
						result.extra = "#NOPIN#" ;
						return result ;
					}
				}
			} catch (Exception e1) {
				// Any failure in the size check, including a non-numeric restriction, is logged
				// and the pin answer goes ahead.
				Log.logException(e1);
			}
		}
		
		PairingRequest matchingPairing = null ;
		
		try {
			// Matches the requester, pin and data against a request; a throw or a null match gives
			// -999.
			matchingPairing = PairingRequests.answerRequest(requester, pin, data) ;
		} catch (Exception e) {
			Log.logException(e);
			matchingPairing = null ;
		}
		
		if (matchingPairing == null)
			return AuthResult.internalError() ;
		
		AuthResult result = new AuthResult(0) ;
		result.extra = "#NOPIN#" ;
		return result ;
	}
	
	/**
	 * Finalizes an attach pairing request by creating a key for the requester's safe.
	 * @param wrappedLockKey encoded lock secret key
	 * @return AuthResult with .code = 0 if OK, and .key set when a backup key was generated
	 */
	public static AuthResult finishSoftPairing(String nonce, String wrappedLockKey, String pyfName, String certifySequence, String certSubject)
	{
		PairingRequest pairing = PairingRequests.loadByLookup(null, nonce) ;
		// A request not found for the nonce ends with -999, as does one without a target.
		if (pairing == null)
		{
			Log.logError("Authenticator::softPairingFinalize, no pending request or wrong pin");
			return AuthResult.internalError() ;
		}
		
		if ((pairing.getTarget() == null) || "".equals(pairing.getTarget()))
		{
			Log.logError("Authenticator::softPairingFinalize, request can't be finalized because no lock secret available");
			return AuthResult.internalError() ;
		}
			
		// Only 'attach' requests are finalized here; any other action returns -999.
		if ("attach".equals(pairing.getAction()))
		{
			SecretKey lockSecretKey = null ;
			boolean mayBackup = false ;
			// When the request's devices field is '**backup**', a fresh AES key of
			// EzcUtils.maxKeySize replaces wrappedLockKey and is handed back in result.key.
			// Otherwise wrappedLockKey is parsed, and a parse failure gives -999.
			if ("**backup**".equals(pairing.getDevices()))			// Triggers backup process
			{
				mayBackup = true ;
				lockSecretKey = EzcUtils.generateSecretKey("AES", EzcUtils.maxKeySize);
			}
			else				// Get lock secret
			{
				try
				{
					lockSecretKey = EzcUtils.parseSecretKey(wrappedLockKey) ;
				}
				catch (Exception e)
				{
					lockSecretKey = null ;
				}
			}
			if (lockSecretKey == null)
				return AuthResult.internalError() ;
			
			int error = -999 ;
			// Target '**init**' creates the requester's safe with the lock key and clears pending
			// keys after success. Any other target adds a key to the requester's existing safe,
			// using the target and the request's response.
			if ("**init**".equals(pairing.getTarget()))		// First time unlock
			{
				XmlResponse context = XmlResponse.createFromKey(pairing.getRequester()) ;
				error = MasterSafeManager.createSafeWithSecret(context, lockSecretKey, pyfName, certifySequence, false, certSubject) ;
				if (error == 0)
					SafeManager.clearPendingKeys(context, pairing.getRequester());
			}
			else
			{
				MasterSafeManager userPairedMasterlock = MasterSafeManager.createFromId(pairing.getRequester()) ;
				error = userPairedMasterlock.createKeyForSafe(pairing.getTarget(), pairing.getResponse(), lockSecretKey, pyfName, certifySequence, mayBackup) ;
			}
			if (error == 0)
			{
				// The request is finalized only after the safe step returned 0, so a failure
				// leaves it unfinalized.
				PairingRequests.finalizeRequest(pairing.getNonce()) ;
				AuthResult result = new AuthResult(error) ;
				if (mayBackup)
					result.key = lockSecretKey ;
				return result ;
			}
			return AuthResult.internalError() ;
		}
		
		return AuthResult.internalError() ;
	}
	
	public static AuthResult finishPairingWithDetails(XmlResponse context, String privateLockKey, String nonce, String pin)
	{
		// The pin is checked by verifyPin within the caller's workspace; a mismatch or unknown
		// nonce gives -999, as does a request without a target.
		PairingRequest pairing = PairingRequests.verifyPin(context.getWorkspace(), nonce, pin) ;
		if (pairing == null)
		{
			Log.logError("Authenticator::softPairingFinalize, no pending request or wrong pin");
			return AuthResult.internalError() ;
		}
		
		if ((pairing.getTarget() == null) || "".equals(pairing.getTarget()))
		{
			Log.logError("Authenticator::softPairingFinalize, request can't be finalized because no lock secret available");
			return AuthResult.internalError() ;
		}
			
		// Only 'opening' requests are completed, and only for the same user, with emails compared
		// ignoring case.
		if ("opening".equals(pairing.getAction()))
		{
			if (!context.getWorkspace().getEmail().equalsIgnoreCase(pairing.getRequester()))
			{
				Log.logError("Authenticator::softPairingFinalize, finalizing user does not match the requesting user");
				return AuthResult.internalError() ;
			}
			
			// The secrets arrive as 'name=value' items separated by ';'. For example, 'a=1;b=2'
			// becomes two NameValue entries, a/1 and b/2, in result.pairs.
			String safeSecret = MasterSafeManager.getSafeSecrets(context, pairing.getResponse(), pairing.getTarget(), pairing.getDeviceArray()) ;
			String[] pairs = EzcUtils.splitByDelimiter(safeSecret, ";");
			int count = 0 ;
			NameValue[] vector = new NameValue[pairs.length] ;
			for (String pair: pairs)
			{
				String[] nameValue = EzcUtils.splitByDelimiter(pair, "=");
				String name = nameValue[0] ;
				String value = nameValue[1] ;
				
				NameValue item = new NameValue() ;
				item.name = name ;
				item.value = value ;
				vector[count++] = item ;
			}
			// The request is finalized before the secrets are returned.
			PairingRequests.finalizeRequest(pairing.getNonce()) ;
			AuthResult result = new AuthResult(0) ;
			result.pairs = vector ;
			return result ;
		}
		
		return AuthResult.internalError() ;
	}

}
