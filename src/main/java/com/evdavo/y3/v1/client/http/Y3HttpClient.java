/*
 * Client for the Y3 drive REST service. Each API operation gathers query pairs and, for most
 * writes, a small XML body built with DOM, then calls sendHttpRequest. sendHttpRequest builds the
 * URI from the scheme, host and base path that initialize parsed, and runs the request through an
 * Apache HttpClient ResponseHandler that turns the reply into a typed result. Session state lives
 * in mutable fields (user name, token, safe secret, key serial, originating address), and these
 * are copied into headers on every request, so the values last stored by login, attachToken,
 * openSafe, attachSecret or setOriginatingAddr are sent from then on. initialize must run first,
 * and methods that call assertConnected also need a token from login or attachToken.
 */
package com.evdavo.y3.v1.client.http;

import com.evdavo.y3.client.Y3Client;
import com.evdavo.y3.exceptions.Y3Exception;
import com.evdavo.y3.http.HttpClientFactory;
import com.evdavo.y3.http.HttpMethod;
import com.evdavo.y3.utils.CryptoUtils;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.Y3;
import com.evdavo.y3.v1.client.http.handlers.DeleteNodeResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.EmptyReturnResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.FinalizePairingResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.GetAttachedKeysListResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.GetBrandingResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.GetDriveDetailsResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.GetDriveListResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.GetEditionResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.GetExternalAccountPairingResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.GetItemLinkDetailsResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.GetLeafContentMetadataAndStreamResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.GetNodeContentResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.GetNodeDetailsResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.GetPairingStatusResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.GetUserConfigurationResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.GetUserListResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.ManageMemberResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.RequestChallengeResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.RequestEncodedUserLockResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.RequestPairingResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.RequestTokenResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.RequestUnlockResponseHandler;
import com.evdavo.y3.v1.client.http.handlers.StringReturnResponseHandler;
import com.evdavo.y3.v1.model.DeleteNodeResult;
import com.evdavo.y3.v1.model.FinalizePairingResult;
import com.evdavo.y3.v1.model.GetAttachedKeysListResult;
import com.evdavo.y3.v1.model.GetBrandingResult;
import com.evdavo.y3.v1.model.GetDriveDetailsResult;
import com.evdavo.y3.v1.model.GetDriveListResult;
import com.evdavo.y3.v1.model.GetEditionResult;
import com.evdavo.y3.v1.model.GetExternalAccountPairingResult;
import com.evdavo.y3.v1.model.GetItemLinkDetailsResult;
import com.evdavo.y3.v1.model.GetNodeContentResult;
import com.evdavo.y3.v1.model.GetNodeDetailsResult;
import com.evdavo.y3.v1.model.GetPairingStatusResult;
import com.evdavo.y3.v1.model.GetUserConfigurationResult;
import com.evdavo.y3.v1.model.GetUserListResult;
import com.evdavo.y3.v1.model.KeyValue;
import com.evdavo.y3.v1.model.LeafContentMetadata;
import com.evdavo.y3.v1.model.ManageMemberResult;
import com.evdavo.y3.v1.model.RequestChallengeResult;
import com.evdavo.y3.v1.model.RequestEncodedUserLockResult;
import com.evdavo.y3.v1.model.RequestPairingResult;
import com.evdavo.y3.v1.model.RequestTokenResult;
import com.evdavo.y3.v1.model.RequestUnlockResult;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Implementation of the Y3 Drive REST API (targeted at version v1).
 */
public final class Y3HttpClient extends Y3Client implements Y3
{
	private static final Logger logger = Logger.getLogger(Y3HttpClient.class);

	private static final String ENDPOINT = "y3endpoint";
	
	/**
	 * Endpoint as configured, with one trailing slash removed. It is only read inside initialize,
	 * which splits it into scheme, host and basePath.
	 */
	private String endPoint = null;

	/**
	 * Text before the first colon of the endpoint, for example "https", passed to
	 * URIUtils.createURI on every request.
	 */
	private String scheme = null;

	/**
	 * Authority between "://" and the next slash, kept whole, so any ":port" stays inside it.
	 * createURI is given port -1, so no separate port is added.
	 */
	private String host = null;

	/**
	 * Path prefix after the host: either "" or text starting with a slash. Every targetPath is
	 * appended to it as is, so the leading slash of targetPath supplies the separator.
	 */
	private String basePath = null;
	
	/**
	 * Sent verbatim as the Authorization header whenever it is non-null. login sets it before its
	 * first request, and attachToken sets it directly.
	 */
	private String userName = null;

	private String userPass = null;

	/**
	 * Session token. assertConnected tests only this field, and sendHttpRequest sends it as
	 * y3-token-id when it is non-blank.
	 */
	private String token = null;
	
	/**
	 * Secret returned by the unlock step of openSafe or given to attachSecret. It goes out as
	 * y3-user-secret on every request while it is non-blank.
	 */
	private String safeSecret = null;
	
	/**
	 * Hash of the safe key's encoded bytes. openSafe sets it before its first request and nothing
	 * clears it, so every later request carries y3-ekey-serial.
	 */
	private String keySerial = null;

	/**
	 * Optional value forwarded as y3-originating-addr when it is non-blank. Only
	 * setOriginatingAddr changes it.
	 */
	private String originatingAddr = null;

	/**
	 * Initializes the client from the endpoint found in the properties
	 */
	@Override
	public final void initialize(Properties properties) throws Y3Exception
	{
		// Null properties and a missing or empty endpoint both fail with code -740 before any
		// parsing. This keeps the length()-1 arithmetic below away from an empty string.
		if(properties == null) {
			throw new Y3Exception(-740, "Properties are null");
		}
		
		endPoint = properties.getProperty(ENDPOINT);
		if(endPoint == null || "".equals(endPoint)) {
			throw new Y3Exception(-740, "Endpoint not found in configuration file");
		}
		
		if("/".equals(endPoint.substring(endPoint.length()-1)))
			endPoint = endPoint.substring(0, endPoint.length()-1);

        // The scheme is everything before the first colon. The +3 offsets below assume "://"
        // follows it, so an endpoint without that separator breaks the parsing.
        int schemeDelimiterIndx = endPoint.indexOf(":");
        scheme = endPoint.substring(0, schemeDelimiterIndx);

		int hostDelimiterIndx = endPoint.indexOf("/", schemeDelimiterIndx+3);
		if(hostDelimiterIndx < 0) {
			host = endPoint.substring(schemeDelimiterIndx+3);
			basePath = "";
		}
		else {
			host = endPoint.substring(schemeDelimiterIndx+3, hostDelimiterIndx);
			basePath = endPoint.substring(hostDelimiterIndx);
		}
		
	}

	@Override
	public String login(String userName, String password) throws Y3Exception 
	{
		// Blank credentials fail with -740 before any network call is made.
		if(userName == null || "".equals(userName) || password == null || "".equals(password))
			throw new Y3Exception(-740, "Missing userName and/or password");
		// The name is stored before requestChallenge, so the challenge request already carries it
		// in the Authorization header.
		this.userName = userName;

		// Execute challenge step
		RequestChallengeResult challengeResponse = requestChallenge();

		// Guards the DOM reads in computeChallengeResponse and the node import in requestToken,
		// both of which dereference challenge.
		if(challengeResponse == null || challengeResponse.challenge == null)
			throw new Y3Exception(-740, "Invalid challenge");

		// Compute challenge response
		String response = computeChallengeResponse(challengeResponse, userName, password);

		// Execute token step
		RequestTokenResult tokenResponse = requestToken(userName, challengeResponse.challenge, response, false);
		// Keeping the token lets later calls pass assertConnected and send y3-token-id. It
		// replaces any token attached earlier.
		this.token = tokenResponse.token;

		return token;
	}

	/**
	 * First step of login and refreshToken. It POSTs challenge=1 to the bare base path with no
	 * body, and the handler parses the reply into the challenge node that is both signed and
	 * echoed back by requestToken.
	 */
	private RequestChallengeResult requestChallenge() throws Y3Exception
	{
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("challenge", "1"));

		RequestChallengeResult response = sendHttpRequest(
				HttpMethod.POST, 
				"/", 
				qparams,
				new RequestChallengeResponseHandler(), 
				null); 		

		return response;
	}

	/**
	 * Second step of the exchange. A deep copy of the server's challenge and the computed HMAC go
	 * into a requesttoken document that is POSTed to the base path. isRefresh chooses refresh=1
	 * over token=1 in the query, and the body is the same either way.
	 */
	private RequestTokenResult requestToken(String userName, Node challenge, String challengeResponse, boolean isRefresh) throws Y3Exception
	{
		Document doc = null;
		String responseContent = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("requesttoken");
			// importNode with deep=true copies the challenge subtree out of the response's
			// document into this one. DOM rejects appending a node that belongs to another
			// document.
			rootNode.appendChild(doc.importNode(challenge, true));

			Element challengeResponseElt = doc.createElement("challengeresponse");
			challengeResponseElt.setTextContent(challengeResponse);
			rootNode.appendChild(challengeResponseElt);

			// Any failure while building or serializing the body, including a null challenge, is
			// reported as -999 with the cause attached.
			responseContent = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		// Exactly one of the two flags is sent, chosen by isRefresh.
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		if(isRefresh)
			qparams.add(new BasicNameValuePair("refresh", "1"));
		else
			qparams.add(new BasicNameValuePair("token", "1"));

		RequestTokenResult response = sendHttpRequest(
				HttpMethod.POST, 
				"/", 
				qparams,
				new RequestTokenResponseHandler(), 
				responseContent); 		

		return response;
	}

	// HMAC of username + nonce from the challenge, keyed with the hashed password
	private String computeChallengeResponse(RequestChallengeResult challengeResponse, String userName, String password) throws Y3Exception
	{
		try {
			// The password is replaced by its CryptoUtils.hash digest, and that digest is the HMAC
			// key. The clear password is not used after this line.
			password = CryptoUtils.hash(password);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error hashing password", ex);
		}

		String username = null;
		String nonce = null;

		// The user name and nonce are read from the first username and nonce elements under the
		// returned challenge. The value signed is therefore what the server echoed, not the
		// userName argument.
		NodeList usernameList = challengeResponse.challenge.getElementsByTagName("username");
		if(usernameList != null && usernameList.getLength() > 0)
			username = usernameList.item(0).getTextContent();

		NodeList nonceList = challengeResponse.challenge.getElementsByTagName("nonce");
		if(nonceList != null && nonceList.getLength() > 0)
			nonce = nonceList.item(0).getTextContent();

		// Plain concatenation: username "u1" and nonce "7f3a" give "u17f3a". If either element is
		// missing, its null is rendered as the text "null".
		String toHMAC = username+nonce;
		try {
			String response = CryptoUtils.getHMAC(password, toHMAC);
			return response;
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error computing response to challenge", ex);
		}
	}
	
	/**
	 * Attachs userName and token passed in arguments (instead of calling login).
	 */
	@Override
	public void attachToken(String userName, String token) throws Y3Exception
	{
		// Nothing is validated here. A blank token only shows up later, when assertConnected
		// rejects it before a request.
		this.userName = userName;
		this.token = token;
	}
	
	// Asks the server to refresh the currently attached token
	@Override
	public String refreshTokenBasic() throws Y3Exception
	{
		// Sends refresh=1 with no body and relies on the headers built from the stored userName
		// and token. The returned token is not stored, so callers pass it to attachToken to use
		// it.
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("refresh", "1"));

		RequestTokenResult response = sendHttpRequest(
				HttpMethod.POST, 
				"/", 
				qparams,
				new RequestTokenResponseHandler(), 
				null); 		

		return response.token;
	}

	@Override
	public String refreshToken(String userName, String password) throws Y3Exception {
		// Passes the currently attached token as the third argument.
		return refreshToken(userName, password, this.token);
	}
	
	@Override
	public String refreshToken(String userName, String password, String token) throws Y3Exception {
		// All three values must be non-blank or -740 is thrown. The token argument is only
		// checked, because requests take y3-token-id from the field.
		if(token == null || "".equals(token) || password == null || "".equals(password) || userName == null || "".equals(userName))
			throw new Y3Exception(-740, "Missing parameters for refreshToken");

		// Execute challenge step
		RequestChallengeResult challengeResponse = requestChallenge();

		if(challengeResponse == null || challengeResponse.challenge == null)
			throw new Y3Exception(-740, "Invalid challenge");

		// Compute challenge response
		String response = computeChallengeResponse(challengeResponse, userName, password);

		// Execute token step
		RequestTokenResult tokenResponse = requestToken(userName, challengeResponse.challenge, response, true);
		// This assigns the parameter, not the field, so the refreshed token is only returned.
		// attachToken must be called before later requests send it.
		token = tokenResponse.token;

		return token;
	}

	@Override
	public String openSafe(String driveId, String secretBase64) throws Y3Exception
	{
		// Only the drive id is checked here. secretBase64 goes straight to CryptoUtils to build
		// the AES key.
		if(driveId == null || "".equals(driveId))
			throw new Y3Exception(-740, "Missing driveId");

		SecretKey secretKey = CryptoUtils.getForStringSecretKey(secretBase64);
		// keySerial is derived from the key bytes and stored before the first request, so
		// y3-ekey-serial accompanies the encodeduserlock and unlock calls and every call after
		// them.
		String keySerial = CryptoUtils.hash(secretKey.getEncoded());
		this.keySerial = keySerial;
		
		// Execute challenge step
		RequestEncodedUserLockResult challengeResult = requestEncodedUserLock(driveId);

		if(challengeResult == null || challengeResult.encodedUserLock == null)
			throw new Y3Exception(-740, "Invalid challenge");

		// An empty lock means the drive is not a safe. The method then returns "" without
		// unlocking or attaching a secret, and keySerial stays set.
		if("".equals(challengeResult.encodedUserLock))
			return ""; // Not a safe

		// Compute challenge response
		String response = CryptoUtils.decryptSecretFromB64AndIVWithAESKey(challengeResult.encodedUserLock, secretKey);
		// The lock is decrypted with the caller's AES key. A null result aborts with -10000 before
		// the unlock request is sent.
		if(response == null) {
			throw new Y3Exception(-10000, "Unable to decrypt challenge using private key");
		}

		// Execute unlock step
		RequestUnlockResult safeUnlockResult = requestUnlock(driveId, response);

		// A missing or empty secret is treated as failure. Otherwise the secret is attached, so
		// later requests send y3-user-secret, and it is also returned.
		if(safeUnlockResult == null || safeUnlockResult.userLockSecret == null || "".equals(safeUnlockResult.userLockSecret))
			throw new Y3Exception(-740, "Invalid safe secret");
		attachSecret(safeUnlockResult.userLockSecret);
		return safeUnlockResult.userLockSecret;
	}

	/**
	 * POSTs encodeduserlock=<driveId> to the base path with no body. The handler yields the
	 * encrypted lock that openSafe decrypts, or an empty string for a drive without a safe.
	 */
	private RequestEncodedUserLockResult requestEncodedUserLock(String driveId) throws Y3Exception
	{
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("encodeduserlock", driveId));

		RequestEncodedUserLockResult response = sendHttpRequest(
				HttpMethod.POST, 
				"/", 
				qparams,
				new RequestEncodedUserLockResponseHandler(), 
				null); 		

		return response;
	}

	/**
	 * Sends a requestsafesecret document holding the drive id and the decrypted challenge as two
	 * text children, flagged by unlock=1. DOM failures surface as -999.
	 */
	private RequestUnlockResult requestUnlock(String driveId, String challengeResponse) throws Y3Exception
	{
		Document doc = null;
		String responseContent = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("requestsafesecret");

			Element driveElt = doc.createElement("drive");
			driveElt.setTextContent(driveId);
			rootNode.appendChild(driveElt);

			Element challengeResponseElt = doc.createElement("challengeresponse");
			challengeResponseElt.setTextContent(challengeResponse);
			rootNode.appendChild(challengeResponseElt);

			responseContent = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("unlock", "1"));

		RequestUnlockResult response = sendHttpRequest(
				HttpMethod.POST, 
				"/", 
				qparams,
				new RequestUnlockResponseHandler(), 
				responseContent); 		

		return response;
	}

	@Override
	public void attachSecret(String secret) throws Y3Exception
	{
		// Replaces any earlier secret. Passing null or "" stops the y3-user-secret header from
		// being sent.
		safeSecret = secret;
	}


	@Override
	public GetUserConfigurationResult getUserConfiguration(boolean withUsage) throws Y3Exception
	{
		assertConnected();

		// Without usage, qparams stays null, so the URI has no query string at all rather than an
		// empty one.
		List<NameValuePair> qparams = null;
		if(withUsage) {
			qparams = new ArrayList<NameValuePair>();
			qparams.add(new BasicNameValuePair("usagedetails", "1"));
		}

		return sendHttpRequest(
				HttpMethod.POST, 
				"/account/configuration", 
				qparams,
				new GetUserConfigurationResponseHandler(), 
				null
				); 		
	}

	@Override
	public RequestPairingResult requestDriveOpening(List<String> driveList, String pairingLabel) throws Y3Exception
	{
		assertConnected();

		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("opening");

			// A blank label is left out rather than sent as an empty element.
			if(pairingLabel != null && !"".equals(pairingLabel)) {
				Element labelElt = doc.createElement("label");
				labelElt.setTextContent(pairingLabel);
				rootNode.appendChild(labelElt);
			}
			// One drive element is written per id, in list order. A null list throws inside the
			// try and comes back as the -999 error.
			for(String driveId: driveList) {
				Element driveElt = doc.createElement("drive");
				driveElt.setTextContent(driveId);
				rootNode.appendChild(driveElt);
			}

			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		// requestStrongAuthentication and requestAttach post to the same path with no query and
		// differ from this call only in the root element: auth, attach or opening.
		return sendHttpRequest(
				HttpMethod.POST, 
				"/pairing/request", 
				null,
				new RequestPairingResponseHandler(), 
				content
				); 		
	}

	@Override
	public RequestPairingResult requestStrongAuthentication() throws Y3Exception
	{
		assertConnected();

		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();
			Element rootNode = doc.createElement("auth");

			// The body is a bare auth element with no children.
			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		return sendHttpRequest(
				HttpMethod.POST, 
				"/pairing/request", 
				null,
				new RequestPairingResponseHandler(), 
				content
				); 		
	}

	@Override
	public RequestPairingResult requestAttach(String pairingLabel) throws Y3Exception
	{
		// Delegates with no rescue PEM, which in turn uses forBackup false.
		return requestAttach(pairingLabel, null);
	}

	@Override
	public RequestPairingResult requestBackupAttach(String pairingLabel) throws Y3Exception
	{
		// Same as requestAttach except that a backup element with text 1 is added to the body.
		return requestAttach(pairingLabel, null, true);
	}

	@Override
	public RequestPairingResult requestAttach(String pairingLabel, String rescuePEM) throws Y3Exception
	{
		return requestAttach(pairingLabel, rescuePEM, false);
	}
	
	/**
	 * Builds an attach element with optional label and pem children, each left out when blank, and
	 * adds the backup flag only when forBackup is true.
	 */
	public RequestPairingResult requestAttach(String pairingLabel, String rescuePEM, boolean forBackup) throws Y3Exception
	{
		assertConnected();

		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("attach");

			if(pairingLabel != null && !"".equals(pairingLabel)) {
				Element labelElt = doc.createElement("label");
				labelElt.setTextContent(pairingLabel);
				rootNode.appendChild(labelElt);
			}

			if(rescuePEM != null && !"".equals(rescuePEM)) {
				Element pemElt = doc.createElement("pem");
				pemElt.setTextContent(rescuePEM);
				rootNode.appendChild(pemElt);
			}

			if(forBackup) {
				Element bkpElt = doc.createElement("backup");
				bkpElt.setTextContent("1");
				rootNode.appendChild(bkpElt);
			}
			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		return sendHttpRequest(
				HttpMethod.POST, 
				"/pairing/request", 
				null,
				new RequestPairingResponseHandler(), 
				content
				); 		
	}

	@Override
	public FinalizePairingResult finalizePairing(String pairingId, String pairingPin) throws Y3Exception
	{
		assertConnected();

		// Pairing id and PIN travel in the query string, and no request body is sent.
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("requestid", pairingId));
		qparams.add(new BasicNameValuePair("requestpin", pairingPin));

		return sendHttpRequest(
				HttpMethod.POST, 
				"/pairing/finalize", 
				qparams,
				new FinalizePairingResponseHandler(), 
				null); 		
	}

	@Override
	public FinalizePairingResult finalizeAttachPairing(String pairingPin, String secretAESB64, String keyName, String controlCode) throws Y3Exception
	{
		assertConnected();

		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("finalize");

			// Blank fields are omitted.
			if(pairingPin != null && !"".equals(pairingPin)) {
				// Element names differ from the argument names: the PIN goes in code, the base64
				// AES secret in secret, and the key name in name.
				Element labelElt = doc.createElement("code");
				labelElt.setTextContent(pairingPin);
				rootNode.appendChild(labelElt);
			}

			if(secretAESB64 != null && !"".equals(secretAESB64)) {
				Element pemElt = doc.createElement("secret");
				pemElt.setTextContent(secretAESB64);
				rootNode.appendChild(pemElt);
			}

			if(keyName != null && !"".equals(keyName)) {
				Element pemElt = doc.createElement("name");
				pemElt.setTextContent(keyName);
				rootNode.appendChild(pemElt);
			}

			if(controlCode != null && !"".equals(controlCode)) {
				Element controlCodeElt = doc.createElement("controlcode");
				controlCodeElt.setTextContent(controlCode);
				rootNode.appendChild(controlCodeElt);
			}
			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		// Shares FinalizePairingResponseHandler with finalizePairing, so both calls yield the same
		// result type.
		return sendHttpRequest(
				HttpMethod.POST, 
				"/pairing/finalizeattach", 
				null,
				new FinalizePairingResponseHandler(), 
				content); 		
	}

	@Override
	public GetPairingStatusResult getPairingStatus(String pairingId, String securityCode) throws Y3Exception
	{
		assertConnected();

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("requestid", pairingId));
		// requestid is always sent. seccode is added only when it is non-blank.
		if(securityCode != null && !"".equals(securityCode))
			qparams.add(new BasicNameValuePair("seccode", securityCode));

		return sendHttpRequest(
				HttpMethod.POST, 
				"/pairing/status", 
				qparams,
				new GetPairingStatusResponseHandler(), 
				null); 		
	}

	@Override
	public void migratePEMKey(String PEM) throws Y3Exception
	{
		assertConnected();

		// The PEM text itself is the request body, not wrapped in XML.
		sendHttpRequest(
				HttpMethod.POST, 
				"/account/migratepk", 
				null,
				new EmptyReturnResponseHandler(), 
				PEM);
	}

	@Override
	public void createUserAccount(String email, String firstName, String lastName, String passwordSha, String language) throws Y3Exception
	{
		// Does not call assertConnected, so no token is needed. Every field is handed to
		// XMLUtils.addChildText whether or not it is null.
		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("create");

			XMLUtils.addChildText(doc, rootNode, "email", email);
			XMLUtils.addChildText(doc, rootNode, "firstname", firstName);
			XMLUtils.addChildText(doc, rootNode, "lastname", lastName);
			XMLUtils.addChildText(doc, rootNode, "passwordsha", passwordSha);
			XMLUtils.addChildText(doc, rootNode, "language", language);
			
			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		sendHttpRequest(
				HttpMethod.POST, 
				"/account/create", 
				null,
				new EmptyReturnResponseHandler(), 
				content);
	}

	@Override
	public void createUserAccount(String linkUniversalId, String email, String firstName, String lastName, String passwordSha, String language) throws Y3Exception
	{
		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("create");

			XMLUtils.addChildText(doc, rootNode, "email", email);
			XMLUtils.addChildText(doc, rootNode, "firstname", firstName);
			XMLUtils.addChildText(doc, rootNode, "lastname", lastName);
			XMLUtils.addChildText(doc, rootNode, "passwordsha", passwordSha);
			XMLUtils.addChildText(doc, rootNode, "language", language);
			// Same body as the five-argument overload, with an extra linkid child appended last.
			XMLUtils.addChildText(doc, rootNode, "linkid", linkUniversalId);
			
			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		sendHttpRequest(
				HttpMethod.POST, 
				"/account/create", 
				null,
				new EmptyReturnResponseHandler(), 
				content);
	}

	@Override
	public void updateUserAccount(String firstName, String lastName, String passwordSha, String preferedLanguage, String company, String vatnumber, String address, String zip, String city, String country, String vatType, String rcsNumber) throws Y3Exception 
	{
		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("update");
			// Only null skips a field. An empty string is still sent, so passing "" is not the
			// same as passing null.
			if(firstName != null)
				XMLUtils.addChildText(doc, rootNode, "firstname", firstName);
			if(lastName != null)
				XMLUtils.addChildText(doc, rootNode, "lastname", lastName);
			if(passwordSha != null)
				XMLUtils.addChildText(doc, rootNode, "passwordsha", passwordSha);
			if(preferedLanguage != null)
				XMLUtils.addChildText(doc, rootNode, "language", preferedLanguage);
			if(company != null)
				XMLUtils.addChildText(doc, rootNode, "company", company);
			if(vatnumber != null)
				XMLUtils.addChildText(doc, rootNode, "vatnumber", vatnumber);
			if(address != null)
				XMLUtils.addChildText(doc, rootNode, "address", address);
			if(zip != null)
				XMLUtils.addChildText(doc, rootNode, "zip", zip);
			if(city != null)
				XMLUtils.addChildText(doc, rootNode, "city", city);
			if(country != null)
				XMLUtils.addChildText(doc, rootNode, "country", country);
			if(vatType != null)
				XMLUtils.addChildText(doc, rootNode, "vattype", vatType);
			if(rcsNumber != null)
				XMLUtils.addChildText(doc, rootNode, "rcsnumber", rcsNumber);
			
			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		sendHttpRequest(
				HttpMethod.POST, 
				"/account/update", 
				null,
				new EmptyReturnResponseHandler(), 
				content);
	}

	@Override
	public void validateUserAccount(String email, String validationCode) throws Y3Exception
	{
		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("validate");

			// Sends email and code children in a validate element. No token check comes first.
			XMLUtils.addChildText(doc, rootNode, "email", email);
			XMLUtils.addChildText(doc, rootNode, "code", validationCode);

			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		sendHttpRequest(
				HttpMethod.POST, 
				"/account/validate", 
				null,
				new EmptyReturnResponseHandler(), 
				content);
	}

	@Override
	public void resetPassword(String email) throws Y3Exception 
	{
		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			// Only the email is sent, to /account/resetpassword.
			Element rootNode = doc.createElement("resetpassword");

			XMLUtils.addChildText(doc, rootNode, "email", email);

			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		sendHttpRequest(
				HttpMethod.POST, 
				"/account/resetpassword", 
				null,
				new EmptyReturnResponseHandler(), 
				content);				
	}

	@Override
	public void resetPassword(String uniqueId, String newPasswordSha) throws Y3Exception {
		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			// The uid and the new password digest go to the separate
			// /account/resetpasswordfinalize path.
			Element rootNode = doc.createElement("resetpasswordfinalize");

			XMLUtils.addChildText(doc, rootNode, "uid", uniqueId);
			XMLUtils.addChildText(doc, rootNode, "passwordsha", newPasswordSha);

			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		sendHttpRequest(
				HttpMethod.POST, 
				"/account/resetpasswordfinalize", 
				null,
				new EmptyReturnResponseHandler(), 
				content);			
	}

	@Override
	public void unblockAccount(String email, String uniqueId) throws Y3Exception {
		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("unblock");

			// uid is written before email, and both are written unconditionally.
			XMLUtils.addChildText(doc, rootNode, "uid", uniqueId);
			XMLUtils.addChildText(doc, rootNode, "email", email);

			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		sendHttpRequest(
				HttpMethod.POST, 
				"/account/unblock", 
				null,
				new EmptyReturnResponseHandler(), 
				content);			
	}

	@Override
	public void resentValidationEmail(String email, boolean externalAccount) throws Y3Exception {
		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("resentvalidationmail");

			XMLUtils.addChildText(doc, rootNode, "email", email);
			// The external flag is added only for external accounts. Otherwise the body holds just
			// the email.
			if (externalAccount) {
				XMLUtils.addChildText(doc, rootNode, "external", "1");
			}
			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		sendHttpRequest(
				HttpMethod.POST, 
				"/account/resendvalidationemail", 
				null,
				new EmptyReturnResponseHandler(), 
				content);			
	}

	@Override
	public GetAttachedKeysListResult getAttachedKeysList() throws Y3Exception 
	{
		assertConnected();

		// POST with no query and no body, so the account is selected by the session headers alone.
		return sendHttpRequest(
				HttpMethod.POST, 
				"/account/listpk", 
				null,
				new GetAttachedKeysListResponseHandler(), 
				null); 		
	}

	@Override
	public String paymentRequest() throws Y3Exception 
	{
		assertConnected();

		// Returns whatever StringReturnResponseHandler produces from the reply.
		return sendHttpRequest(
				HttpMethod.POST, 
				"/account/payment", 
				null,
				new StringReturnResponseHandler(), 
				null); 		
	}

	@Override
	public void useVoucher(String voucherCode, boolean isTrial) throws Y3Exception 
	{
		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("voucher");
			
			// The voucher code is the root element's own text, not a child element.
			rootNode.setTextContent(voucherCode);

			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		// trial=1 is added only for trial vouchers. Otherwise the URI carries no query string.
		List<NameValuePair> qparams = null;
		if(isTrial) {
			qparams = new ArrayList<NameValuePair>();
			qparams.add(new BasicNameValuePair("trial", "1"));
		}

		sendHttpRequest(
				HttpMethod.POST, 
				"/account/voucher", 
				qparams,
				new EmptyReturnResponseHandler(), 
				content); 		
	}

	@Override
	public GetExternalAccountPairingResult getExternalAccountPairing(String uuid) throws Y3Exception {
		// The uuid is sent raw as the POST body, with no XML wrapper and no token check.
		return sendHttpRequest(
				HttpMethod.POST, 
				"/account/getexternal", 
				null,
				new GetExternalAccountPairingResponseHandler(), 
				uuid); 		
	}


	@Override
	public void setExternalAccountPairing(String uuid, String email, String firstName, String lastName, String language) throws Y3Exception {
		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("update");

			// Blank values (null or empty) are left out, unlike updateUserAccount, which only
			// skips null.
			if(uuid != null && !"".equals(uuid))
				XMLUtils.addChildText(doc, rootNode, "uuid", uuid);
			if(email != null && !"".equals(email))
				XMLUtils.addChildText(doc, rootNode, "email", email);
			if(firstName != null && !"".equals(firstName))
				XMLUtils.addChildText(doc, rootNode, "firstname", firstName);
			if(lastName != null && !"".equals(lastName))
				XMLUtils.addChildText(doc, rootNode, "lastname", lastName);
			if(language != null && !"".equals(language))
				XMLUtils.addChildText(doc, rootNode, "language", language);
			
			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		sendHttpRequest(
				HttpMethod.POST, 
				"/account/setexternal", 
				null,
				new EmptyReturnResponseHandler(), 
				content);
	}

	@Override
	public String completeExternalAccountPairing(String uuid, String validationCode) throws Y3Exception {
		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("complete");

			if(uuid != null && !"".equals(uuid))
				XMLUtils.addChildText(doc, rootNode, "uuid", uuid);
			if(validationCode != null && !"".equals(validationCode))
				XMLUtils.addChildText(doc, rootNode, "code", validationCode);
			
			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		// Posts to the same /account/setexternal path as setExternalAccountPairing. The complete
		// root element and the String handler set this call apart.
		return sendHttpRequest(
				HttpMethod.POST, 
				"/account/setexternal", 
				null,
				new StringReturnResponseHandler(), 
				content);
	}

	@Override
	public GetDriveListResult getDriveList() throws Y3Exception 
	{
		assertConnected();

		// GET with no query and no body. What comes back depends only on the session headers.
		return sendHttpRequest(
				HttpMethod.GET, 
				"/drive", 
				null,
				new GetDriveListResponseHandler(), 
				null); 		
	}

	@Override
	public GetDriveDetailsResult getDriveDetails(String driveId) throws Y3Exception
	{
		assertConnected();

		// driveId is concatenated into the path unescaped, except that sendHttpRequest turns
		// spaces into %20.
		return sendHttpRequest(
				HttpMethod.GET, 
				"/drive/"+driveId, 
				null,
				new GetDriveDetailsResponseHandler(), 
				null); 		
	}

	@Override
	public GetNodeContentResult getNodeContent(String driveId, String nodePath) throws Y3Exception
	{
		assertConnected();

		// Adds a leading slash when it is missing: "docs/a" becomes "/docs/a", "/docs/a" stays as
		// is, and "" stays empty, so the request targets /node/<driveId>. nodePath must not be
		// null.
		if(!"".equals(nodePath) && nodePath.indexOf("/") != 0)
			nodePath = "/"+nodePath;
		
		return sendHttpRequest(
				HttpMethod.GET, 
				"/node/"+driveId+nodePath, 
				null,
				new GetNodeContentResponseHandler(), 
				null); 		
	}

	@Override
	public GetNodeContentResult getNodeContent(String driveId, String nodePath, String nameFrom, int limit, String order) throws Y3Exception
	{
		assertConnected();

		if(!"".equals(nodePath) && nodePath.indexOf("/") != 0)
			nodePath = "/"+nodePath;
		
		// A blank order defaults to "ASC".
		if(order == null || "".equals(order))
			order = "ASC";
		
		// from, limit and order are always sent. limit is written in decimal, so 50 becomes
		// limit=50.
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("from", nameFrom));
		qparams.add(new BasicNameValuePair("limit", ""+limit));
		qparams.add(new BasicNameValuePair("order", order));
		

		return sendHttpRequest(
				HttpMethod.GET, 
				"/node/"+driveId+nodePath, 
				qparams,
				new GetNodeContentResponseHandler(), 
				null); 		
	}

	@Override
	public GetNodeDetailsResult getNodeDetails(String driveId, String nodePath) throws Y3Exception
	{
		assertConnected();

		if(!"".equals(nodePath) && nodePath.indexOf("/") != 0)
			nodePath = "/"+nodePath;

		// details=1 and the handler are all that separate this request from getNodeContent on the
		// same URL.
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("details", "1")); 

		return sendHttpRequest(
				HttpMethod.GET, 
				"/node/"+driveId+nodePath, 
				qparams,
				new GetNodeDetailsResponseHandler(), 
				null); 		
	}

	@Override
	public GetNodeDetailsResult getNodeDetailsByUid(String driveId, String nodeUid) throws Y3Exception
	{
		assertConnected();

		// Addressing by uid moves the node id into the query and keeps the path at
		// /node/<driveId>.
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("uid", nodeUid));
		qparams.add(new BasicNameValuePair("details", "1")); 

		return sendHttpRequest(
				HttpMethod.GET, 
				"/node/"+driveId, 
				qparams,
				new GetNodeDetailsResponseHandler(), 
				null); 		
	}
	

	@Override
	public void createNode(String drive, String nodePath) throws Y3Exception 
	{
		assertConnected();

		if(!"".equals(nodePath) && nodePath.indexOf("/") != 0)
			nodePath = "/"+nodePath;
		
		// PUT with no body and null metadata, so no Content-Type header is added.
		sendHttpRequest(
				HttpMethod.PUT, 
				"/node/"+drive+nodePath, 
				null,
				new EmptyReturnResponseHandler(), 
				null); 		
	}

	@Override
	public GetNodeContentResult getNodeContentByUid(String driveId, String nodeUid) throws Y3Exception
	{
		assertConnected();

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		// The uid replaces the node path, and no paging parameters are sent.
		qparams.add(new BasicNameValuePair("uid", nodeUid));
		
		return sendHttpRequest(
				HttpMethod.GET, 
				"/node/"+driveId, 
				qparams,
				new GetNodeContentResponseHandler(), 
				null); 		
	}

	@Override
	public GetNodeContentResult getNodeContentByUid(String driveId, String nodeUid, String nameFrom, int limit, String order) throws Y3Exception
	{
		assertConnected();

		if(order == null || "".equals(order))
			order = "ASC";
		
		// Same query as the path-based paged call, with uid added first.
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("uid", nodeUid));
		qparams.add(new BasicNameValuePair("from", nameFrom));
		qparams.add(new BasicNameValuePair("limit", ""+limit));
		qparams.add(new BasicNameValuePair("order", order));
		

		return sendHttpRequest(
				HttpMethod.GET, 
				"/node/"+driveId, 
				qparams,
				new GetNodeContentResponseHandler(), 
				null); 		
	}


	@Override
	public void renameNode(String driveId, String nodePath, String newName) throws Y3Exception
	{
		assertConnected();

		if(!"".equals(nodePath) && nodePath.indexOf("/") != 0)
			nodePath = "/"+nodePath;
		// renameRequestContent returns null on failure instead of throwing, so this check maps
		// that null to -10000.
		String request = renameRequestContent(newName);
		if(request == null)
			throw new Y3Exception(-10000, "Unable to prepare request content");
		
		sendHttpRequest(
				HttpMethod.POST, 
				"/node/"+driveId+nodePath, 
				null,
				new EmptyReturnResponseHandler(), 
				request); 		
	}
	
	@Override
	public void renameNodeByUId(String driveId, String nodeUid, String newName) throws Y3Exception {
		assertConnected();

		String request = renameRequestContent(newName);
		if(request == null)
			throw new Y3Exception(-10000, "Unable to prepare request content");
		
		// The new name travels in the body and the node id in the uid query pair.
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("uid", nodeUid));

		sendHttpRequest(
				HttpMethod.POST, 
				"/node/"+driveId, 
				qparams,
				new EmptyReturnResponseHandler(), 
				request); 		
	}

	/**
	 * Builds a rename element whose text is newName. Any exception yields null, and callers turn
	 * that null into the error.
	 */
	private String renameRequestContent(String newName)
	{
		try {
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("rename");
			rootNode.setTextContent(newName);
			
			return XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			return null;
		}
	}
	

	@Override
	public void finalizeQuickSharing(String driveId, String sharingPath, String timestamp, String recipients, String message) throws Y3Exception
	{
		// Calls no assertConnected. timestamp, message and recipients are passed to addChildText
		// unconditionally.
		Document doc = null;
		String content = null;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("finalizequickshare");

			XMLUtils.addChildText(doc, rootNode, "timestamp", timestamp);
			XMLUtils.addChildText(doc, rootNode, "message", message);
			XMLUtils.addChildText(doc, rootNode, "recipients", recipients);
	
			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-999, "Error creating request content", ex);
		}

		// The path is normalized after the body is built, and the body does not depend on it.
		if(!"".equals(sharingPath) && sharingPath.indexOf("/") != 0)
			sharingPath = "/"+sharingPath;

		sendHttpRequest(
				HttpMethod.POST, 
				"/node/"+driveId+sharingPath, 
				null,
				new EmptyReturnResponseHandler(), 
				content); 		
	}

	/**
	 * Shared body builder for member, owner and key changes. The root element is named by method,
	 * type and message are optional, and a members element is always appended, empty when members
	 * is null or empty. Example: addReaders with {"a","b"} yields addmembers containing type
	 * readers, then members with one member child per entry, in order.
	 */
	private String addRemoveRequestContent(String method, String type, String[] members, String message) throws Y3Exception
	{
		try {
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement(method);

			if(type != null && !"".equals(type))
				XMLUtils.addChildText(doc, rootNode, "type", type);
			if(message != null && !"".equals(message))
				XMLUtils.addChildText(doc, rootNode, "message", message);

			Element membersElt = doc.createElement("members");
			if(members != null && members.length > 0) {
				for(String aMember: members) {
					XMLUtils.addChildText(doc, membersElt, "member", aMember);
				}
			}
			rootNode.appendChild(membersElt);
			return XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-10000, "Unable to prepare request content");
		}
	}

	/**
	 * Path-based variant: remove chooses removemembers over addmembers, and the body is POSTed to
	 * /node/<driveId><path>.
	 */
	private ManageMemberResult addRemoveMembers(String type, boolean remove, String driveId, String nodePath, String[] members, String message) throws Y3Exception 
	{
		if(!"".equals(nodePath) && nodePath.indexOf("/") != 0)
			nodePath = "/"+nodePath;
		String request = addRemoveRequestContent(remove ? "removemembers" : "addmembers", type, members, message);

		return sendHttpRequest(
				HttpMethod.POST, 
				"/node/"+driveId+nodePath, 
				null,
				new ManageMemberResponseHandler(), 
				request
				); 		
	}

	/**
	 * Same body as addRemoveMembers, but the node is named by uid in the query and the path stays
	 * /node/<driveId>.
	 */
	private ManageMemberResult addRemoveMembersByUid(String type, boolean remove, String driveId, String nodeUid, String[] members, String message) throws Y3Exception {
		String request = addRemoveRequestContent(remove ? "removemembers" : "addmembers", type, members, message);
		
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("uid", nodeUid)); 

		return sendHttpRequest(
				HttpMethod.POST, 
				"/node/"+driveId, 
				qparams,
				new ManageMemberResponseHandler(), 
				request);
	}

	@Override
	public ManageMemberResult addReaders(String driveId, String nodePath, String[] newReaders, String message) throws Y3Exception
	{
		// Each public wrapper runs assertConnected, because the shared helpers do not check the
		// token themselves.
		assertConnected();
		return addRemoveMembers("readers", false, driveId, nodePath, newReaders, message);
	}

	@Override
	public ManageMemberResult addWriters(String driveId, String nodePath, String[] newWriters, String message) throws Y3Exception
	{
		assertConnected();
		return addRemoveMembers("writers", false, driveId, nodePath, newWriters, message);
	}

	@Override
	public ManageMemberResult addReadersByUId(String driveId, String nodeUid, String[] newReaders, String message) throws Y3Exception {
		assertConnected();
		return addRemoveMembersByUid("readers", false, driveId, nodeUid, newReaders, message);
	}
	
	@Override
	public ManageMemberResult addWritersByUId(String driveId, String nodeUid, String[] newWriters, String message) throws Y3Exception {
		assertConnected();
		return addRemoveMembersByUid("writers", false, driveId, nodeUid, newWriters, message);
	}
	
	@Override
	public ManageMemberResult removeReaders(String driveId, String nodePath, String[] readersToRemove) throws Y3Exception 
	{
		assertConnected();
		// Removal always sends null as the message, so no message element is written.
		return addRemoveMembers("readers", true, driveId, nodePath, readersToRemove, null);
	}

	@Override
	public ManageMemberResult removeWriters(String driveId, String nodePath, String[] writersToRemove) throws Y3Exception
	{
		assertConnected();
		return addRemoveMembers("writers", true, driveId, nodePath, writersToRemove, null);
	}

	@Override
	public ManageMemberResult removeReadersByUId(String driveId, String nodeUid, String[] readersToRemove) throws Y3Exception {
		assertConnected();
		return addRemoveMembersByUid("readers", true, driveId, nodeUid, readersToRemove, null);
	}
	
	@Override
	public ManageMemberResult removeWritersByUId(String driveId, String nodeUid, String[] writersToRemove) throws Y3Exception {
		assertConnected();
		return addRemoveMembersByUid("writers", true, driveId, nodeUid, writersToRemove, null);
	}

	@Override
	public DeleteNodeResult deleteNode(String driveId, String nodePath) throws Y3Exception 
	{
		assertConnected();

		if(!"".equals(nodePath) && nodePath.indexOf("/") != 0)
			nodePath = "/"+nodePath;
		
		// DELETE on the normalized path. DeleteNodeResponseHandler builds the returned result.
		return sendHttpRequest(
				HttpMethod.DELETE, 
				"/node/"+driveId+nodePath, 
				null,
				new DeleteNodeResponseHandler(), 
				null); 		
	}

	@Override
	public ManageMemberResult addOwners(String driveId, String[] newOwners) throws Y3Exception
	{
		// Owners are managed on the drive path with an addowners root and no type or message
		// element.
		String request = addRemoveRequestContent("addowners", null, newOwners, null);

		return sendHttpRequest(
				HttpMethod.POST, 
				"/drive/"+driveId, 
				null,
				new ManageMemberResponseHandler(), 
				request
				); 		
	}

	@Override
	public ManageMemberResult removeOwners(String driveId, String[] ownersToRemove) throws Y3Exception
	{
		// Mirror of addOwners with a removeowners root.
		String request = addRemoveRequestContent("removeowners", null, ownersToRemove, null);

		return sendHttpRequest(
				HttpMethod.POST, 
				"/drive/"+driveId, 
				null,
				new ManageMemberResponseHandler(), 
				request
				); 		
	}

	@Override
	public ManageMemberResult programUserKey(String driveId, String[] usersToProgram) throws Y3Exception
	{
		assertConnected();

		// Reuses the member body shape with a programkeys root and the users listed as member
		// entries.
		String request = addRemoveRequestContent("programkeys", null, usersToProgram, null);

		return sendHttpRequest(
				HttpMethod.POST, 
				"/drive/"+driveId, 
				null,
				new ManageMemberResponseHandler(), 
				request
				); 		
	}

	@Override
	public ManageMemberResult revokeUserKey(String driveId, String[] usersToRevoke) throws Y3Exception
	{
		assertConnected();

		// Same shape as programUserKey with a revokekeys root.
		String request = addRemoveRequestContent("revokekeys", null, usersToRevoke, null);

		return sendHttpRequest(
				HttpMethod.POST, 
				"/drive/"+driveId, 
				null,
				new ManageMemberResponseHandler(), 
				request
				); 		
	}

	@Override
	public void activateSafe(String driveId) throws Y3Exception
	{
		assertConnected();

		// The body is an empty activatesafe element posted to the drive path.
		String request = activateSafeRequestContent();

		sendHttpRequest(
				HttpMethod.POST, 
				"/drive/"+driveId, 
				null,
				new EmptyReturnResponseHandler(), 
				request
				); 		
		
	}

	private String activateSafeRequestContent() throws Y3Exception
	{
		try {
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("activatesafe");
			return XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-10000, "Unable to prepare request content");
		}	
	}


	@Override
	public void createDrive(String driveId, String friendlyName, String language, String mailPolicy, String publishPolicy, boolean highConfientiality) throws Y3Exception
	{
		assertConnected();

		// Create passes no download policy, and highConfientiality decides whether the esafe flag
		// is written.
		String request = createUpdateDriveRequestContent(false, driveId, friendlyName, language, mailPolicy, highConfientiality, publishPolicy, null);

		sendHttpRequest(
				HttpMethod.POST, 
				"/drive", 
				null,
				new EmptyReturnResponseHandler(), 
				request
				); 		
	}

	@Override
	public void updateDrive(String driveId, String friendlyName, String preferedLanguage, String mailPolicy, String publishPolicy, String downloadPolicy) throws Y3Exception
	{
		assertConnected();

		// Update always passes false for highConfientiality, so esafe is never sent on update. The
		// drive id travels in the URL rather than the body.
		String request = createUpdateDriveRequestContent(true, driveId, friendlyName, preferedLanguage, mailPolicy, false, publishPolicy, downloadPolicy);

		sendHttpRequest(
				HttpMethod.POST, 
				"/drive/"+driveId, 
				null,
				new EmptyReturnResponseHandler(), 
				request
				); 		
	}

	@Override
	public void deleteDrive(String driveId) throws Y3Exception
	{
		assertConnected();

		// DELETE on the drive path with no body.
		sendHttpRequest(
				HttpMethod.DELETE, 
				"/drive/"+driveId, 
				null,
				new EmptyReturnResponseHandler(), 
				null
				); 		
	}

	@Override
	public String getPathFromUid(String driveId, String uid) throws Y3Exception 
	{
		assertConnected();

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("uid", uid));
		
		// GET on the drive path with uid in the query. The result is whatever the String handler
		// returns from the reply.
		return sendHttpRequest(
				HttpMethod.GET, 
				"/drive/"+driveId, 
				qparams,
				new StringReturnResponseHandler(), 
				null); 		
	}

	private String createUpdateDriveRequestContent(boolean update, String id, String name, String language, String mailPolicy, boolean highConfientiality, String publishPolicy, String dlPolicy) throws Y3Exception
	{
		try {
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode;
			if(update)
				rootNode = doc.createElement("updatedrive");
			else
				rootNode = doc.createElement("createdrive");

			// The id element is written only on create. On update the drive id is already in the
			// URL.
			if(!update)
				XMLUtils.addChildText(doc, rootNode, "id", id);
			// Blank optional values are left out rather than sent empty.
			if(name != null && !"".equals(name))
				XMLUtils.addChildText(doc, rootNode, "name", name);
			if(language != null && !"".equals(language))
				XMLUtils.addChildText(doc, rootNode, "language", language);
			if(mailPolicy != null && !"".equals(mailPolicy))
				XMLUtils.addChildText(doc, rootNode, "mailpolicy", mailPolicy);
			if(publishPolicy != null && !"".equals(publishPolicy))
				XMLUtils.addChildText(doc, rootNode, "publishpolicy", publishPolicy);
			if(dlPolicy != null && !"".equals(dlPolicy))
				XMLUtils.addChildText(doc, rootNode, "downloadpolicy", dlPolicy);
				
			// esafe is written as 1 only when the flag is true, and is otherwise absent.
			if(highConfientiality)
				XMLUtils.addChildText(doc, rootNode, "esafe", "1");
			
			return XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-10000, "Unable to prepare request content");
		}		
	}

	@Override
	public DeleteNodeResult deleteNodeByUid(String driveId, String nodeUid) throws Y3Exception 
	{
		assertConnected();

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("uid", nodeUid));
		
		// DELETE on /node/<driveId> with the node named by uid.
		return sendHttpRequest(
				HttpMethod.DELETE, 
				"/node/"+driveId, 
				qparams,
				new DeleteNodeResponseHandler(), 
				null); 			
	}

	/**
	 * Builds a publish element with an optional message child. Failures become -10000 without the
	 * cause attached.
	 */
	private String publishLeafContent(String message) throws Y3Exception
	{
		try {
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("publish");

			if(message != null && !"".equals(message))
				XMLUtils.addChildText(doc, rootNode, "message", message);
			
			return XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-10000, "Unable to prepare request content");
		}
	}

	@Override
	public void publishLeaf(String driveId, String nodePath, String message) throws Y3Exception
	{
		assertConnected();

		String request = publishLeafContent(message);

		// Normalization comes after the body is built. Leaves are addressed under /leaf/ rather
		// than /node/.
		if(!"".equals(nodePath) && nodePath.indexOf("/") != 0)
			nodePath = "/"+nodePath;
		
		sendHttpRequest(
				HttpMethod.POST, 
				"/leaf/"+driveId+nodePath, 
				null,
				new EmptyReturnResponseHandler(), 
				request); 
	}

	@Override
	public void publishLeafByUid(String driveId, String nodeUid, String message) throws Y3Exception {
		assertConnected();

		String request = publishLeafContent(message);
		
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		// The uid replaces the path, and the body is the same as in publishLeaf.
		qparams.add(new BasicNameValuePair("uid", nodeUid));
		
		sendHttpRequest(
				HttpMethod.POST, 
				"/leaf/"+driveId, 
				qparams,
				new EmptyReturnResponseHandler(), 
				request); 

	}

	@Override
	public LeafContentMetadata getLeafContent(OutputStream destination, String driveId, String leafPath) throws Y3Exception
	{
		// A null version means the request carries no version parameter.
		return getLeafContent(destination, driveId, leafPath, null);
	}

	@Override
	public LeafContentMetadata getLeafContent(OutputStream destination, String driveId, String leafPath, String version) throws Y3Exception
	{
		assertConnected();

		if(!"".equals(leafPath) && leafPath.indexOf("/") != 0)
			leafPath = "/"+leafPath;

		List<NameValuePair> qparams = null;
		if(version != null && !"".equals(version)) {
			qparams = new ArrayList<NameValuePair>();
			qparams.add(new BasicNameValuePair("version", version));
		}
		
		// destination is handed to the response handler. This method neither opens nor closes it.
		return sendHttpRequest(
				HttpMethod.GET, 
				"/leaf/"+driveId+leafPath, 
				qparams,
				new GetLeafContentMetadataAndStreamResponseHandler(destination), 
				null); 		
	}

	@Override
	public LeafContentMetadata getLeafContentByUid(OutputStream destination, String driveId, String leafUid) throws Y3Exception {
		return getLeafContentByUid(destination, driveId, leafUid, null);
	}

	@Override
	public LeafContentMetadata getLeafContentByUid(OutputStream destination, String driveId, String leafUid, String version) throws Y3Exception {
		assertConnected();

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		// uid is always sent, and version is appended only when it is non-blank.
		qparams.add(new BasicNameValuePair("uid", leafUid));

		if(version != null && !"".equals(version)) {
			qparams.add(new BasicNameValuePair("version", version));
		}
		
		return sendHttpRequest(
				HttpMethod.GET, 
				"/leaf/"+driveId, 
				qparams,
				new GetLeafContentMetadataAndStreamResponseHandler(destination), 
				null); 		
	}

	@Override
	public String getDownloadLinkForUid(String driveId, String leafUid, String version) throws Y3Exception {
		assertConnected();
		
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("uid", leafUid));

		if(version != null && !"".equals(version)) {
			qparams.add(new BasicNameValuePair("version", version));
		}
		
		// POST to /link/<driveId> with uid and an optional version. The result is the reply string
		// produced by StringReturnResponseHandler.
		return sendHttpRequest(
				HttpMethod.POST, 
				"/link/"+driveId, 
				qparams,
				new StringReturnResponseHandler(), 
				null); 		

	}

	@Override
	public LeafContentMetadata getLeafContentMetadata(String driveId, String leafPath) throws Y3Exception
	{
		return getLeafContentMetadata(driveId, leafPath, null);
	}

	@Override
	public LeafContentMetadata getLeafContentMetadata(String driveId, String leafPath, String version) throws Y3Exception
	{
		assertConnected();

		if(!"".equals(leafPath) && leafPath.indexOf("/") != 0)
			leafPath = "/"+leafPath;

		List<NameValuePair> qparams = null;
		if(version != null && !"".equals(version)) {
			qparams = new ArrayList<NameValuePair>();
			qparams.add(new BasicNameValuePair("version", version));
		}
		
		// HEAD on the same URL as getLeafContent, so no body is transferred. The handler gets a
		// null stream, and the cast fixes which constructor receives it.
		return sendHttpRequest(
				HttpMethod.HEAD, 
				"/leaf/"+driveId+leafPath, 
				qparams,
				new GetLeafContentMetadataAndStreamResponseHandler((OutputStream)null), 
				null); 		
	}

	@Override
	public LeafContentMetadata getLeafContentMetadataByUid(String driveId, String leafUid) throws Y3Exception
	{
		return getLeafContentMetadataByUid(driveId, leafUid, null);
	}

	@Override
	public LeafContentMetadata getLeafContentMetadataByUid(String driveId, String leafUid, String version) throws Y3Exception {
		assertConnected();

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("uid", leafUid));

		if(version != null && !"".equals(version)) {
			qparams.add(new BasicNameValuePair("version", version));
		}
		
		// Uid variant of the HEAD metadata request.
		return sendHttpRequest(
				HttpMethod.HEAD, 
				"/leaf/"+driveId, 
				qparams,
				new GetLeafContentMetadataAndStreamResponseHandler((OutputStream)null), 
				null); 		
	}


	@Override
	public void assertCanSetLeafContent(String driveId, String leafPath, long size) throws Y3Exception
	{
		assertConnected();

		if(!"".equals(leafPath) && leafPath.indexOf("/") != 0)
			leafPath = "/"+leafPath;

		// Any negative size is sent as -1, so -42 becomes size=-1. Non-negative sizes pass through
		// unchanged.
		if(size < 0)
			size = -1l;
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("size", ""+size));
		// check=1 with a PUT that has no entity and no metadata. The call returns normally unless
		// the handler or the transport raises a Y3Exception.
		qparams.add(new BasicNameValuePair("check", "1"));

		sendHttpRequest(
				HttpMethod.PUT, 
				"/leaf/"+driveId+leafPath, 
				qparams,
				new EmptyReturnResponseHandler(), 
				null); 		
	}

	@Override
	public void assertCanSetLeafContentByUid(String driveId, String leafUid, long size) throws Y3Exception {
		assertConnected();

		if(size < 0)
			size = -1l;
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("uid", leafUid));
		qparams.add(new BasicNameValuePair("size", ""+size));
		qparams.add(new BasicNameValuePair("check", "1"));

		sendHttpRequest(
				HttpMethod.PUT, 
				"/leaf/"+driveId, 
				qparams,
				new EmptyReturnResponseHandler(), 
				null); 		
	}

	
	@Override
	public void setLeafContent(InputStream source, LeafContentMetadata metadata, String driveId, String leafPath, String action, String actionParam) throws Y3Exception
	{
		assertConnected();

		if(!"".equals(leafPath) && leafPath.indexOf("/") != 0)
			leafPath = "/"+leafPath;

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		// actionparam is sent only together with a non-blank action. An actionParam given on its
		// own is dropped.
		if(action != null && !"".equals(action)) {
			qparams.add(new BasicNameValuePair("action", action));
			if(actionParam != null && !"".equals(actionParam)) {
				qparams.add(new BasicNameValuePair("actionparam", actionParam));
			}
		}

		// Uses the seven-argument sendHttpRequest, so source becomes the PUT entity sized by
		// metadata, and metadata's type and MD5 become headers.
		sendHttpRequest(
				HttpMethod.PUT, 
				"/leaf/"+driveId+leafPath, 
				qparams,
				new EmptyReturnResponseHandler(), 
				null, 
				source, 
				metadata);
	}

	@Override
	public void setLeafContentByUid(InputStream source, LeafContentMetadata metadata, String driveId, String leafUid, String action, String actionParam) throws Y3Exception {

		assertConnected();

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		// uid goes first, followed by the same optional action pairs as setLeafContent.
		qparams.add(new BasicNameValuePair("uid", leafUid));

		if(action != null && !"".equals(action)) {
			qparams.add(new BasicNameValuePair("action", action));
			if(actionParam != null && !"".equals(actionParam)) {
				qparams.add(new BasicNameValuePair("actionparam", actionParam));
			}
		}

		sendHttpRequest(
				HttpMethod.PUT, 
				"/leaf/"+driveId, 
				qparams,
				new EmptyReturnResponseHandler(), 
				null, 
				source, 
				metadata);
	}

	@Override
	public void setOriginatingAddr(String addr)
	{
		// A blank value stops the y3-originating-addr header from being sent.
		originatingAddr = addr;
	}
	
	@Override
	public void setBrandingLogo(InputStream stream, LeafContentMetadata metadata, String type) throws Y3Exception {
		assertConnected();
		
		// type is appended directly after "brandinglogo" with no separator added. The stream and
		// metadata are sent as in setLeafContent.
		sendHttpRequest(
				HttpMethod.PUT, 
				"/account/brandinglogo"+type, 
				null,
				new EmptyReturnResponseHandler(), 
				null, 
				stream, 
				metadata);
	}

	@Override
	public void delBrandingLogo(String type) throws Y3Exception {
		assertConnected();

		// Uses the same path rule as setBrandingLogo, with DELETE and no body.
		sendHttpRequest(
				HttpMethod.DELETE, 
				"/account/brandinglogo"+type, 
				null,
				new EmptyReturnResponseHandler(), 
				null);
	}

	@Override
	public void setBrandingColor(KeyValue[] values) throws Y3Exception {
		assertConnected();

		String content = null;
		try {
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode = doc.createElement("customcss");

			Element entry;
			// One entry element per KeyValue, holding key and value children, in array order. A
			// null array fails inside the try and becomes -10000.
			for(KeyValue kv: values) {
				entry = doc.createElement("entry");
				XMLUtils.addChildText(doc, entry, "key", kv.key);
				XMLUtils.addChildText(doc, entry, "value", kv.value);
				rootNode.appendChild(entry);
			}

			content = XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-10000, "Unable to prepare request content");
		}

		sendHttpRequest(
				HttpMethod.POST, 
				"/account/brandingcss", 
				null,
				new EmptyReturnResponseHandler(), 
				content); 		
	}

	@Override
	public GetBrandingResult getBranding(String drive) throws Y3Exception {
		assertConnected();

		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("branding", "1"));
		
		// A null drive becomes "", so the request goes to /drive/ with branding=1.
		drive = (drive == null)?"":drive;
		return sendHttpRequest(
				HttpMethod.GET, 
				"/drive/"+drive, 
				qparams,
				new GetBrandingResponseHandler(),
				null
				); 		

	}

	
	@Override
	public GetItemLinkDetailsResult getItemLinkDetails(String linkId, String email) throws Y3Exception {
		// No token check is made, and both the link uid and the email go in the query.
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("uid", linkId));
		qparams.add(new BasicNameValuePair("email", email));
		
		return sendHttpRequest(
				HttpMethod.GET, 
				"/link", 
				qparams,
				new GetItemLinkDetailsResponseHandler(), 
				null); 		
	}

	@Override
	public LeafContentMetadata getItemLinkContent(OutputStream destination, String linkId, String email) throws Y3Exception {
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("uid", linkId));
		qparams.add(new BasicNameValuePair("email", email));
		// content=1 and the streaming handler set this apart from getItemLinkDetails on the same
		// /link path.
		qparams.add(new BasicNameValuePair("content", "1"));
		
		return sendHttpRequest(
				HttpMethod.GET, 
				"/link", 
				qparams,
				new GetLeafContentMetadataAndStreamResponseHandler(destination), 
				null); 		
		
	}

	@Override
	public GetUserListResult getUserList() throws Y3Exception {
		return sendHttpRequest(
				HttpMethod.GET, 
				"/admin/users", 
				null,
				new GetUserListResponseHandler(),
				null
				); 						
	}

	@Override
	public GetUserListResult getUserList(String emailFrom, int limit) throws Y3Exception {
		// Paged listing: from and limit are always sent, with limit written in decimal.
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("from", emailFrom));
		qparams.add(new BasicNameValuePair("limit", ""+limit));
		
		return sendHttpRequest(
				HttpMethod.GET, 
				"/admin/users", 
				qparams,
				new GetUserListResponseHandler(), 
				null); 		
	}

	/**
	 * email is always written, and the other fields only when non-blank. update chooses updateuser
	 * or createuser as the root element.
	 */
	private String createAddUpdateUserRequestContent(String email, String firstName, String lastName, String role, String pass, boolean update) throws Y3Exception
	{
		try {
			Document doc = null;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			doc = builder.newDocument();

			Element rootNode;
			if(update)
				rootNode = doc.createElement("updateuser");
			else
				rootNode = doc.createElement("createuser");

			XMLUtils.addChildText(doc, rootNode, "email", email);

			if(firstName != null && !"".equals(firstName))
				XMLUtils.addChildText(doc, rootNode, "firstname", firstName);
			if(lastName != null && !"".equals(lastName))
				XMLUtils.addChildText(doc, rootNode, "lastname", lastName);
			if(role != null && !"".equals(role))
				XMLUtils.addChildText(doc, rootNode, "role", role);
			// The password digest is sent in a passwordsha element.
			if(pass != null && !"".equals(pass))
				XMLUtils.addChildText(doc, rootNode, "passwordsha", pass);
			
			return XMLUtils.elementToString(rootNode);
		}
		catch(Exception ex) {
			throw new Y3Exception(-10000, "Unable to prepare request content");
		}	
	}

	@Override
	public void addUser(String email, String firstName, String lastName, String passsha, String role) throws Y3Exception {
		// In the helper's argument order, role comes before the password digest, unlike this
		// method's own parameter order.
		String content = createAddUpdateUserRequestContent(email, firstName, lastName, role, passsha, false);
		
		sendHttpRequest(
				HttpMethod.POST, 
				"/admin/users", 
				null,
				new EmptyReturnResponseHandler(), 
				content); 		
	}

	@Override
	public void updUser(String email, String firstName, String lastName, String role) throws Y3Exception {	
		// Update passes null as the password, so no passwordsha element is ever sent.
		String content = createAddUpdateUserRequestContent(email, firstName, lastName, role, null, true);
		
		sendHttpRequest(
				HttpMethod.POST, 
				"/admin/users", 
				null,
				new EmptyReturnResponseHandler(), 
				content); 		
			
	}

	@Override
	public void delUser(String email) throws Y3Exception{
		// The user to delete is named by email in the query of a bodyless DELETE.
		List<NameValuePair> qparams = new ArrayList<NameValuePair>();
		qparams.add(new BasicNameValuePair("email", email));
		
		sendHttpRequest(
				HttpMethod.DELETE, 
				"/admin/users", 
				qparams,
				new EmptyReturnResponseHandler(), 
				null); 		
	}

	@Override
	public GetEditionResult getEdition() throws Y3Exception {
		// GET on /version with no query and no token check.
		return sendHttpRequest(
				HttpMethod.GET, 
				"/version", 
				null,
				new GetEditionResponseHandler(),
				null
				); 						
	}

	


	/**
	 * Local check only: a non-blank token passes without any request being made. A blank or null
	 * token throws -600.
	 */
	private void assertConnected() throws Y3Exception
	{
		if(token == null || "".equals(token))
			throw new Y3Exception(-600, "No token attached to the client, use login() or attachToken() prior to any server calls");
	}
	
	/**
	 * Plain requests pass no stream and null metadata, so no Content-Type or Content-MD5 header is
	 * added.
	 */
	private <T> T sendHttpRequest(HttpMethod method, String targetPath, List<NameValuePair> qparams, ResponseHandler<T> handler, String rawContent) throws Y3Exception
	{
		return sendHttpRequest(method, targetPath, qparams, handler, rawContent, null, null);
	}

	private <T> T sendHttpRequest(HttpMethod method, String targetPath, List<NameValuePair> qparams, 
			ResponseHandler<T> handler, String rawContent, InputStream inputStream) throws Y3Exception
	{
		// Stream variant that supplies a fresh LeafContentMetadata, so a Content-Type header is
		// always set.
		return sendHttpRequest(method, targetPath, qparams, handler, rawContent, inputStream, new LeafContentMetadata());
	}
	
	private <T> T sendHttpRequest(HttpMethod method, String targetPath, List<NameValuePair> qparams, 
			ResponseHandler<T> handler, String rawContent, InputStream inputStream, LeafContentMetadata metadata) throws Y3Exception
	{		
		HttpClient httpClient = HttpClientFactory.buildHttpClient();

		// targetPath is appended straight to basePath: "/api" plus "/node/d1/docs" gives
		// "/api/node/d1/docs".
		String path = basePath+targetPath;
		// Only spaces are escaped here. A raw space would make the URI parsing inside createURI
		// fail and surface as "Invalid URI". The query is encoded separately.
		path = path.replaceAll(" ", "%20");
		
		URI uri = null;
		try {
			// Port -1 leaves the port out, since any port sits inside host. Query pairs are
			// form-encoded as UTF-8, so from "a b" and limit 50 give from=a+b&limit=50. A null
			// list yields no query at all.
			uri = URIUtils.createURI(
					scheme, 
					host, 
					-1,
					path, 
					qparams == null ? null : URLEncodedUtils.format(qparams, "UTF-8"),
							null);
		}
		catch(Exception ex) {
			throw new Y3Exception(-10000, "Invalid URI", ex);
		}
		
		// toASCIIString percent-encodes any non-ASCII characters still present in the path.
		String destination = uri.toASCIIString();
        HttpUriRequest request = null;

        // Only POST carries the string body and only PUT carries the stream. GET, HEAD and DELETE
        // ignore both.
        if(method == HttpMethod.POST) {
        	request = new HttpPost(destination);
        	if(rawContent != null) {
        		try {
        			// The body is encoded as UTF-8.
        			StringEntity entity = new StringEntity(rawContent, "UTF-8");
        			((HttpPost)request).setEntity(entity);
        		}
        		catch(Exception ex) {
        			throw new Y3Exception(-10000, "Unable to add request content", ex);
        		}    
        	}
        }
        else if(method == HttpMethod.GET)
        	request = new HttpGet(destination);
        else if(method == HttpMethod.HEAD)
        	request = new HttpHead(destination);
        else if(method == HttpMethod.PUT) {
        	request = new HttpPut(destination);
        	// Expect: 100-continue lets the server answer before the stream is sent, so a refused
        	// upload need not read the whole InputStream.
        	request.getParams().setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, true);
    		if(inputStream != null) {
    			try {
    				// metadata.contentLength sets the entity length. HttpCore treats a negative
    				// length as unknown and then uses chunked transfer.
    				InputStreamEntity entity = new InputStreamEntity(inputStream, metadata.contentLength);
    				((HttpPut)request).setEntity(entity);
    			}
    			catch(Exception ex) {
    				throw new Y3Exception(-10000, "Unable to add request input stream", ex);
    			} 
    		}
        }
        else if(method == HttpMethod.DELETE)
        	request = new HttpDelete(destination);
        	
        // Content-Type defaults to application/octet-stream when metadata has none, and
        // Content-MD5 is added only when it is non-blank. Plain POSTs pass null metadata and keep
        // the StringEntity's own type.
        if(metadata != null) {
			request.addHeader("Content-Type", (metadata.contentType == null || "".equals(metadata.contentType))? "application/octet-stream":metadata.contentType);
			if(metadata.contentMD5 != null && !"".equals(metadata.contentMD5))
				request.addHeader("Content-MD5", metadata.contentMD5);	        	
        }
		// Session headers are read from the fields at send time, so changing a field affects every
		// later call.
		if(userName != null)
			request.addHeader("Authorization", userName);
		if(token != null && !"".equals(token))
			request.addHeader("y3-token-id", token);
		if(safeSecret != null && !"".equals(safeSecret))
			request.addHeader("y3-user-secret", safeSecret);
		if(originatingAddr != null && !"".equals(originatingAddr))
			request.addHeader("y3-originating-addr", originatingAddr);
		if(keySerial != null && !"".equals(keySerial))
			request.addHeader("y3-ekey-serial", keySerial);
		
		T response = null;
		try {
			long startTime = System.currentTimeMillis();
			
			if(logger.isDebugEnabled())
				logger.debug("Calling "+method+" "+destination);
	        // The handler converts the response inside execute, so its result or its exception
	        // comes out of this call.
	        response = httpClient.execute(request, handler);
	        
			if(logger.isTraceEnabled())
				logger.trace("[PERF] "+method+" "+destination+" -> "+(System.currentTimeMillis()-startTime)+" ms");
		}
		catch(ClientProtocolException pex) {
			// A handler can wrap a Y3Exception as the cause of a ClientProtocolException. It is
			// unwrapped so callers get the handler's own error code instead of the generic -10000.
			if(pex.getCause() != null && pex.getCause() instanceof Y3Exception)
				throw (Y3Exception)pex.getCause();
			else
				throw new Y3Exception(-10000, "Error during HTTPClient.execute()", pex);
		}
		catch(Exception ex) {
			// Any other failure, such as an I/O error or a runtime exception from a handler,
			// becomes -10000 with the cause attached.
			throw new Y3Exception(-10000, "Error during HTTPClient.execute()", ex);
		}
		
		return response;
	}


}
