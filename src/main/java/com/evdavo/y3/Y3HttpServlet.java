/*
 * Serves a REST API by sending the five handled HTTP verbs down one path: dispatchRequest
 * authenticates the request token, parses the path into resource, subject, uid and sub-path,
 * rejects unauthenticated calls outside a fixed set of open endpoints, writes token cookies, and
 * hands unversioned or v1 requests to routeRequest. routeRequest chooses a branch by resource,
 * verb, subject, query parameters or the XML root element name, calls a SmartFoldersClient built
 * from the authentication result, and answers with XML, plain text or a bare 200 status. A
 * Y3Exception becomes an HTTP error through Y3ErrorMapper, other exceptions become code -999, and
 * a request matching no branch gets -720. Signed pairing requests are checked by
 * findMatchingNames, which compares the signature with an HMAC-SHA1 of the Date header keyed by
 * each account's safe secret.
 */
package com.evdavo.y3;

import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.lock.MasterSafeManager;
import com.evdavo.ezcnet.lock.MasterLock;
import com.evdavo.ezcnet.auth.Authentication;
import com.evdavo.ezcnet.auth.Authenticator;
import com.evdavo.y3.exceptions.Y3Exception;
import com.evdavo.y3.smartfolders.SmartFoldersClient;
import com.evdavo.y3.xml.XmlSerializer;
import com.evdavo.y3.v1.model.KeyValue;
import com.evdavo.y3.v1.model.LeafContentMetadata;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * HTTP servlet for REST requests
 *
 */
public class Y3HttpServlet extends HttpServlet  implements Servlet
{
	/**
	 * Like the other four verb handlers, this only passes a verb name to dispatchRequest, so every
	 * routing decision is made in one place; the string must match the literals that routeRequest
	 * compares against.
	 */
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) {
		dispatchRequest(req, resp, "GET");
		return ;
	}
	
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
		dispatchRequest(req, resp, "POST");
		return ;
	}
	
	/**
	 * DELETE is answered only for account branding logos, drives, nodes and admin users; other
	 * resources fall through to error -720.
	 */
	protected void doDelete(HttpServletRequest req, HttpServletResponse resp) {
		dispatchRequest(req, resp, "DELETE");
		return ;
	}
	
	/**
	 * HEAD goes through the same dispatch, but only the leaf branch answers it, with metadata
	 * headers and no body; HEAD on any other resource ends in error -720.
	 */
	protected void doHead(HttpServletRequest req, HttpServletResponse resp) {
		dispatchRequest(req, resp, "HEAD");
		return ;
	}
	
	/**
	 * PUT is answered only for account branding logos, node creation and leaf uploads or checks.
	 */
	protected void doPut(HttpServletRequest req, HttpServletResponse resp) {
		dispatchRequest(req, resp, "PUT");
		return ;
	}
	
	/**
	 * Authentication runs before path parsing, and its result is kept even when it fails, because
	 * open endpoints still run and the client is built from its fields.
	 */
	private void dispatchRequest(HttpServletRequest req, HttpServletResponse resp, String httpVerb) {
		Authentication authResult = Authenticator.authenticateToken(req, resp);
		RequestPathParser pathParser = new RequestPathParser(req);
		// A path that cannot be parsed is rejected with the parser's own error code before
		// authentication is enforced, so unauthenticated callers also receive path errors.
		if(!pathParser.parsePath()){
			sendErrorResponse(resp, new Y3Exception(pathParser.getErrCode()));
			return ;
		}
		
		//Exception list
		if(!authResult.isAuthenticated()) {
			if((!"".equals(pathParser.resource) && !"link".equals(pathParser.resource) && !"version".equals(pathParser.resource) && 
					!("admin".equals(pathParser.resource) && "users".equalsIgnoreCase(pathParser.subject)) &&
					!("account".equals(pathParser.resource) && ("create".equalsIgnoreCase(pathParser.subject)
							|| "validate".equalsIgnoreCase(pathParser.subject)
							|| "resetpassword".equalsIgnoreCase(pathParser.subject)
							|| "resetpasswordfinalize".equalsIgnoreCase(pathParser.subject)
							|| "resendvalidationemail".equalsIgnoreCase(pathParser.subject)
							|| "unblock".equalsIgnoreCase(pathParser.subject)
							|| "getexternal".equalsIgnoreCase(pathParser.subject)
							|| "setexternal".equalsIgnoreCase(pathParser.subject)
							|| "create".equalsIgnoreCase(pathParser.subject)
							)
					) && !"logos".equals(pathParser.resource) 
					&& !("pairing".equals(pathParser.resource) && ("requestlist".equalsIgnoreCase(pathParser.subject) 
							|| "finalizeattach".equalsIgnoreCase(pathParser.subject)
							|| "genkeys".equalsIgnoreCase(pathParser.subject)
							|| "respond".equalsIgnoreCase(pathParser.subject)))))
			{
				// The error code comes from the failed authentication, so the HTTP status reflects
				// why authentication failed once sendErrorResponse maps it.
				sendErrorResponse(resp, new Y3Exception(authResult.errCode));
				return ;
			}
		} else if(authResult.isAuthenticated()) {
			//Save cookies			
			EzcUtils.setCookie(req,resp,"y3-token-id",authResult.tokenId);
			// The token id cookie is written on every authenticated request, but the secret cookie
			// only when the authentication carries a non-empty secret, so no empty secret cookie
			// is written.
			if(authResult.userSecret != null && !"".equals(authResult.userSecret))
				EzcUtils.setCookie(req,resp,"y3-user-secret",authResult.userSecret);
		}

		// Only a missing version or exactly "v1" is routed; any other value, for example "v2",
		// gets error -720 without any client call.
		if(pathParser.version == null || "v1".equals(pathParser.version))
		{
			routeRequest(req, resp, httpVerb, authResult, pathParser);
		} else {
			sendErrorResponse(resp, new Y3Exception(-720));
		}
	}
	
	
	/**
	 * The whole body sits in one try block, so a Y3Exception from the client, the XML helpers or
	 * an explicit throw reaches sendErrorResponse with its own code. Each branch returns after
	 * writing its answer, and a branch that matches the resource but no verb, subject or root name
	 * falls out to the final -720.
	 */
	private void routeRequest(HttpServletRequest req, HttpServletResponse resp, String httpVerb, Authentication authResult, RequestPathParser pathParser) {
		// Built per request from the authentication fields, so open endpoints called without valid
		// authentication use whatever token, secret, origin and serial the failed authentication
		// holds.
		SmartFoldersClient sfClient = new SmartFoldersClient(authResult.tokenId, authResult.userSecret, authResult.origin, authResult.serial);
		// strParam and root are scratch variables reused by many branches and carry no state from
		// one branch to another.
		String strParam = null;
		Element root = null;
		
		try {			
			// POST with an empty resource drives device pairing. The query parameter present
			// selects the step, tested in the order challenge, token, refresh, encodeduserlock,
			// unlock, and each step returns, so a request carrying several parameters is handled
			// by the first. With none of them the request ends in -720.
			if("".equals(pathParser.resource) && "POST".equals(httpVerb)) {		//Device pairing
				if(pathParser.getParameter("challenge") != null) { //Standard pairing: Fetch challenge
					// The challenge is fetched for the authenticated user id and returned as XML.
					writeXmlResponse(resp, XmlSerializer.challengeToXml(sfClient.fetchChallenge(authResult.userId)));
					return ;
				} else if(pathParser.getParameter("token") != null) { //Standard pairing: Fetch token
					// The body must contain a challenge element and a challengeresponse text; JDOM
					// clone gives the client a detached copy of the challenge that is not tied to
					// the request document.
					root = readXmlRequest(req);
					writeTextResponse(resp, sfClient.exchangeChallenge((Element)root.getChild("challenge").clone(), root.getChildText("challengeresponse")).value.getText());
					return ;
				} else if(pathParser.getParameter("refresh") != null) { //Refresh token
					root = null;
					// If anything in the challenge-based refresh throws, including a parse error
					// or a missing challenge element, the catch falls back to a refresh without a
					// challenge and writes the authentication's tokenId as plain text.
					try {
						root = readXmlRequest(req);
						writeTextResponse(resp, sfClient.requestTokenRefreshWithChallenge((Element)root.getChild("challenge").clone(), root.getChildText("challengeresponse")).value.getText());
					} catch(Exception ex) {
						sfClient.requestTokenRefresh();
						writeTextResponse(resp, authResult.tokenId);
					}
					return ;
				} else if(pathParser.getParameter("encodeduserlock") != null) { //Fetch encrypted secret
					// The encoded user lock comes from the query string rather than the body and
					// is passed with the caller's serial.
					writeTextResponse(resp, sfClient.fetchEncryptedSecret(pathParser.getParameter("encodeduserlock"), authResult.serial).value.getText());
					return ;
				} if(pathParser.getParameter("unlock") != null) { //Unlock safe
					root = readXmlRequest(req);
					// The drive and challengeresponse values are read from the XML body and passed
					// with the caller's serial.
					writeTextResponse(resp, sfClient.unlockSafe(root.getChildText("drive"), root.getChildText("challengeresponse"), authResult.serial).value.getText());
					return ;
				}
			} else if("link".equals(pathParser.resource)) {
				// A GET with content=1 streams the item straight into the response output stream;
				// any other content value returns the link details as XML. Both forms take uid and
				// email from query parameters and are open without authentication.
				if("GET".equals(httpVerb)) {
					if("1".equals(pathParser.getParameter("content"))) {
						sfClient.downloadItemLink(resp.getOutputStream(), pathParser.getParameter("uid"), pathParser.getParameter("email"), resp);
					} else {
						writeXmlResponse(resp, XmlSerializer.itemLinkToXml(sfClient.getItemLinkDetails(pathParser.getParameter("uid"), pathParser.getParameter("email"))));
					}
					return ;
				} else if("POST".equals(httpVerb)) {//Download link
					// A POST builds a download link from the path's subject and uid plus an
					// optional version parameter, and returns it as text.
					strParam = sfClient.getDownloadLinkForUid(pathParser.subject, pathParser.uid, pathParser.getParameter("version"));
					writeTextResponse(resp, strParam);
					return ;
				}
			} else if("pairing".equals(pathParser.resource) && "POST".equals(httpVerb)) {
				if("request".equalsIgnoreCase(pathParser.subject)) { //Post request for pairing
					root = readXmlRequest(req);
					// The XML root element's name selects the request kind: opening, attach or
					// auth, and any other name gives -740. The drive children are collected as a
					// list, and backup is true only when its text is exactly "1".
					if("opening".equals(root.getName())) {
						writeXmlResponse(resp, XmlSerializer.requestPairingToXml(sfClient.requestDriveOpening(EzcUtils.getChildTexts(root, "drive"), root.getChildText("label"))));
						return ;
					} else if("attach".equals(root.getName())) {
						writeXmlResponse(resp, XmlSerializer.requestPairingToXml(sfClient.requestAttachment(root.getChildText("label"), root.getChildText("pem"), "1".equals(root.getChildText("backup")))));
						return ;
					} else if("auth".equals(root.getName())) {
						writeXmlResponse(resp, XmlSerializer.pairingRequestToXml(sfClient.requestStrongAuthentication()));
						return ;
					} else {
						throw new Y3Exception(-740);
					}
				} else if("requestlist".equalsIgnoreCase(pathParser.subject)) { //Post with signature
					// The raw body is read as a string and used directly as the signature for
					// findMatchingNames, not parsed as XML; the accounts whose secrets produced
					// that signature are passed to createShare.
					strParam = readBodyString(req); //Content has been signed          
					List<String> result = findMatchingNames(req, strParam, authResult.serial);
					writeXmlResponse(resp, XmlSerializer.pairingRequestToXml(sfClient.createShare(authResult.serial, result)));
					return ; 	  
				} else if("respond".equalsIgnoreCase(pathParser.subject)) { //Post respond with signature					
					root = readXmlRequest(req);
					// The returned account list is ignored; the call serves only to throw -501
					// when no account signature matches, so the pairing code is resolved only
					// after that check passes.
					findMatchingNames(req, root.getChildText("signature"), authResult.serial);
					
					writeTextResponse(resp, sfClient.resolvePairingCode(root.getChildText("requestid"), root.getChildText("response"), authResult.serial, "1".equals(root.getChildText("iskey")), root.getChildText("request")).responseText);
					return ; 	  
				} else if("finalize".equalsIgnoreCase(pathParser.subject)) { //Finalize pairing
					// Unlike the other pairing steps, finalize reads requestid and requestpin from
					// query parameters instead of the body.
					writeXmlResponse(resp, XmlSerializer.finalizePairingToXml(sfClient.finalizePairing(pathParser.getParameter("requestid"), pathParser.getParameter("requestpin"))));
					return ;
				} else if("finalizeattach".equalsIgnoreCase(pathParser.subject)) { //Finalize attach pairing
					root = readXmlRequest(req);
					writeXmlResponse(resp, XmlSerializer.finalizePairingToXml(sfClient.finalizeAttachPairing(root.getChildText("code"), root.getChildText("secret"), root.getChildText("name"), root.getChildText("controlcode"))));
					return ;
				} else if("genkeys".equalsIgnoreCase(pathParser.subject)) { //Generate key pair (pairing)
					// The kl query parameter is passed through unparsed, and the generated key
					// pairs are returned as XML.
					writeXmlResponse(resp, XmlSerializer.keyPairsToXml(sfClient.generateKeys(pathParser.getParameter("kl"))));
					return ;
				} else if("status".equalsIgnoreCase(pathParser.subject)) { //Get pairing status
					// Pairing status is looked up from the requestid and seccode query parameters.
					writeXmlResponse(resp, XmlSerializer.pairingStatusToXml(sfClient.getPairingStatus(pathParser.getParameter("requestid"), pathParser.getParameter("seccode"))));
					return ;
				}
			} else if("account".equals(pathParser.resource) && "POST".equals(httpVerb)) {
				if("create".equalsIgnoreCase(pathParser.subject)) {
					root = readXmlRequest(req);
					String linkId = root.getChildText("linkid");
					// A non-empty linkid selects the client overload that takes the link id first;
					// without one, the account is created from the same fields minus the link.
					// Both forms answer with a bare 200.
					if(linkId != null && !"".equals(linkId)) {
						sfClient.createUserAccount(linkId, root.getChildText("email"), root.getChildText("firstname"), root.getChildText("lastname"), root.getChildText("passwordsha"), root.getChildText("language"));
					} else {
						sfClient.createUserAccount(root.getChildText("email"), root.getChildText("firstname"), root.getChildText("lastname"), root.getChildText("passwordsha"), root.getChildText("language"));
					}
					setOkStatus(resp);
					return ;
				} else if("update".equalsIgnoreCase(pathParser.subject)) {
					root = readXmlRequest(req);
					// Twelve child texts are passed in a fixed order; a missing element arrives as
					// null, because JDOM getChildText returns null for an absent child.
					sfClient.updateUserAccount(root.getChildText("firstname"), root.getChildText("lastname"), root.getChildText("passwordsha"), root.getChildText("language"), root.getChildText("company")	, root.getChildText("vatnumber")
							, root.getChildText("address"), root.getChildText("zip"), root.getChildText("city"), root.getChildText("country"), root.getChildText("vattype"), root.getChildText("rcsnumber"));
					setOkStatus(resp);
					return ;
				} else if("payment".equalsIgnoreCase(pathParser.subject)) {
					// The payment request returns a string that is written back as plain text.
					String url = sfClient.paymentRequest();
					writeTextResponse(resp, url);
					return ;					
				} else if("voucher".equalsIgnoreCase(pathParser.subject)) {
					root = readXmlRequest(req);					
					// The voucher is the whole text of the root element; trial comes from a query
					// parameter and is true only for "1".
					sfClient.useVoucher((String)root.getText(), "1".equals(pathParser.getParameter("trial")));
					setOkStatus(resp);
					return ;
				} else if("validate".equalsIgnoreCase(pathParser.subject)) {
					root = readXmlRequest(req);					
					sfClient.validateUserAccount(root.getChildText("email"), root.getChildText("code"));
					setOkStatus(resp);
					return ;
				} else if("resendvalidationemail".equalsIgnoreCase(pathParser.subject)) {
					root = readXmlRequest(req);					
					// The external flag is true only when its text is exactly "1".
					sfClient.resentValidationEmail(root.getChildText("email"), "1".equals(root.getChildText("external")));
					setOkStatus(resp);
					return ;
				} else if("resetpassword".equalsIgnoreCase(pathParser.subject)) {
					root = readXmlRequest(req);					
					sfClient.resetPassword(root.getChildText("email"));
					setOkStatus(resp);
					return ;
				} else if("resetpasswordfinalize".equalsIgnoreCase(pathParser.subject)) {
					root = readXmlRequest(req);					
					// Finalizing a reset uses the two-argument resetPassword overload with the uid
					// and the password hash.
					sfClient.resetPassword(root.getChildText("uid"), root.getChildText("passwordsha"));
					setOkStatus(resp);
					return ;
				} else if("unblock".equalsIgnoreCase(pathParser.subject)) {
					root = readXmlRequest(req);					
					sfClient.unblockAccount(root.getChildText("email"), root.getChildText("uid"));
					setOkStatus(resp);
					return ;					
				} else if("migratepk".equalsIgnoreCase(pathParser.subject)) {
					// The raw body is passed as the key text, without XML parsing.
					strParam = readBodyString(req);
					sfClient.migratePEMKey(strParam);
					setOkStatus(resp);
					return ;
				} else if("configuration".equalsIgnoreCase(pathParser.subject)) {
					// Usage details are included only when usagedetails=1.
					writeXmlResponse(resp, XmlSerializer.userConfigurationToXml(sfClient.getUserConfiguration("1".equals(pathParser.getParameter("usagedetails")))));
					return ;
				} else if("listpk".equalsIgnoreCase(pathParser.subject)) {
					writeXmlResponse(resp, XmlSerializer.attachedKeysListToXml(sfClient.getAttachedKeysList()));
					return ;
				} else if("getexternal".equalsIgnoreCase(pathParser.subject)) {
					// The raw body string is the lookup input here, not an XML document.
					writeXmlResponse(resp, XmlSerializer.externalPairingToXml(sfClient.getExternalAccountPairing(readBodyString(req))));
					return ;
				} else if("setexternal".equalsIgnoreCase(pathParser.subject)) {
					root = readXmlRequest(req);					
					// The root name selects update, which answers with a bare 200, or complete,
					// which returns the client's text result; any other name gives -720.
					if("update".equals(root.getName())) {
						sfClient.setExternalAccountPairing(root.getChildText("uuid"), root.getChildText("email"), root.getChildText("firstname")
								, root.getChildText("lastname"), root.getChildText("language"));
						setOkStatus(resp);
						return ;
					} else if("complete".equals(root.getName())) {
						strParam = sfClient.completeExternalAccountPairing(root.getChildText("uuid"), root.getChildText("code"));						
						writeTextResponse(resp, strParam);
						return ;
					} else {
						throw new Y3Exception(-720);
					}					
				} else if("brandingcss".equalsIgnoreCase(pathParser.subject)) {
					root = readXmlRequest(req);
					// Each child of the root becomes one KeyValue from its key and value children,
					// in document order, and the child element names are not checked. Three
					// children give an array of three pairs; a child without key or value yields a
					// null field.
					List<Element> childList = (List<Element>)root.getChildren();
					KeyValue[] values = new KeyValue[childList.size()];
					int idx = 0;
					for(Element child : childList) {
						KeyValue kv = new KeyValue();
						kv.key = child.getChildText("key");
						kv.value = child.getChildText("value");
						values[idx++] = kv;							
					}
					sfClient.setBrandingColor(values);
					setOkStatus(resp);
					return ;
				}
			} else if("account".equals(pathParser.resource) && "PUT".equals(httpVerb)) {
				// The request body is streamed to the client with metadata taken from the request
				// headers; the subject selects the "big" or "small" logo.
				if("brandinglogobig".equalsIgnoreCase(pathParser.subject)) {
					
					sfClient.setBrandingLogo(req.getInputStream(), buildLeafMetadata(req), "big");
					setOkStatus(resp);
					return ;
				} else if("brandinglogosmall".equalsIgnoreCase(pathParser.subject)) {
					
					sfClient.setBrandingLogo(req.getInputStream(), buildLeafMetadata(req), "small");
					setOkStatus(resp);
					return ;
				} 
			} else if("account".equals(pathParser.resource) && "DELETE".equals(httpVerb)) {
				if("brandinglogobig".equalsIgnoreCase(pathParser.subject)) {
					// Deletion takes only the logo size; no body is read.
					sfClient.delBrandingLogo("big");
					setOkStatus(resp);
					return ;
				} else if("brandinglogosmall".equalsIgnoreCase(pathParser.subject)) {
					sfClient.delBrandingLogo("small");
					setOkStatus(resp);
					return ;
				} 
			} else if("drive".equals(pathParser.resource)) {
				// The GET tests run in order: branding parameter, then uid parameter, then drive
				// details for any subject, and finally the drive list when there is no subject and
				// the path is root. For example, drive/X?branding&uid=1 returns branding, not a
				// path.
				if("GET".equals(httpVerb) && pathParser.subject != null && pathParser.getParameter("branding") != null) {
					writeXmlResponse(resp, XmlSerializer.brandingToXml(sfClient.getBranding(pathParser.subject)));
					return ;					
				} if("GET".equals(httpVerb) && pathParser.subject != null && pathParser.getParameter("uid") != null) {
					strParam = sfClient.getPathFromUid(pathParser.subject, pathParser.getParameter("uid"));
					writeTextResponse(resp, strParam);
					return ;
				} if("GET".equals(httpVerb) && pathParser.subject != null) {
					writeXmlResponse(resp, XmlSerializer.driveDetailsToXml(sfClient.getDriveDetails(pathParser.subject)));
					return ;
				} else if("GET".equals(httpVerb) && pathParser.isRoot()) {
					writeXmlResponse(resp, XmlSerializer.driveListToXml(sfClient.getDriveList()));
					return ;
				} else if("POST".equals(httpVerb) && pathParser.subject == null && pathParser.isRoot()) {
					root = readXmlRequest(req);
					if("createdrive".equals(root.getName())) {
						String driveId = root.getChildText("id"); 
						String driveName = root.getChildText("name");
						String driveLanguage = root.getChildText("language");
						String strEsafe = root.getChildText("esafe");
						
						String mailPolicy = root.getChildText("mailpolicy");
						String publishPolicy = root.getChildText("publishpolicy");
						boolean esafe = "1".equals(strEsafe);
						sfClient.createDrive(driveId, driveName, driveLanguage, mailPolicy, publishPolicy, esafe);
						setOkStatus(resp);
						return ;
					} else {
						throw new Y3Exception(-720);
					}
				} else if("POST".equals(httpVerb) && pathParser.subject != null && pathParser.isRoot()) {
					root = readXmlRequest(req);
					// The four member actions share one parsing step that collects the text of
					// each member under members. For example, two member elements give a two-item
					// array; if members is missing, userEmails stays null and null is passed to
					// the client.
					if("addowners".equals(root.getName()) || "removeowners".equals(root.getName()) || "programkeys".equals(root.getName()) || "revokekeys".equals(root.getName())) {
						String[] userEmails = null;
					    Element eltMembers = root.getChild("members");
					    if (eltMembers != null) {
					      List<Element> members = eltMembers.getChildren("member");
					      if (members != null) {
					    	  userEmails = new String[members.size()];
					    	  for (int i = 0; i < members.size(); i++)
					    		  userEmails[i] = ((Element) members.get(i)).getText();
					      }
					    }
					    if( "addowners".equals(root.getName())) {
							writeXmlResponse(resp, XmlSerializer.manageMembersToXml(sfClient.addOwners(pathParser.subject, userEmails)));
							return ;							
					    } else if( "removeowners".equals(root.getName())) {
							writeXmlResponse(resp, XmlSerializer.manageMembersToXml(sfClient.removeOwners(pathParser.subject, userEmails)));
							return ;							
					    } else if( "programkeys".equals(root.getName())) {
							writeXmlResponse(resp, XmlSerializer.manageMembersToXml(sfClient.programUserKey(pathParser.subject, userEmails)));
							return ;							
					    } else if( "revokekeys".equals(root.getName())) {
							writeXmlResponse(resp, XmlSerializer.manageMembersToXml(sfClient.revokeUserKey(pathParser.subject, userEmails)));
							return ;							
					    }
					    return ;
					} else if("activatesafe".equals(root.getName())) {
						// Only the root name matters for activatesafe; any other content in the
						// body is ignored.
						sfClient.activateSafe(pathParser.subject);
						setOkStatus(resp);
						return ;
					} else if("updatedrive".equals(root.getName())) {
						String driveName = root.getChildText("name");
						String driveLanguage = root.getChildText("language");
												
						String mailPolicy = root.getChildText("mailpolicy");
						String publishPolicy = root.getChildText("publishpolicy");
						String downloadPolicy = root.getChildText("downloadpolicy");
						
						// Unlike createDrive, the update also carries a download policy, and it
						// takes no id or esafe value.
						sfClient.updateDrive(pathParser.subject, driveName, driveLanguage, mailPolicy, publishPolicy, downloadPolicy);
						setOkStatus(resp);
						return ;
					} else {
						throw new Y3Exception(-720);
					}
				} else if("DELETE".equals(httpVerb) && pathParser.subject != null && pathParser.isRoot()) {
					// Deleting a drive requires a subject and a root path; anything else falls
					// through to -720.
					sfClient.deleteDrive(pathParser.subject);
					setOkStatus(resp);
					return ;
				}
			} else if("node".equals(pathParser.resource)){
				// Nodes are addressed either by subject plus subPath or by subject plus uid, and
				// in each verb the path form is tested first. The details parameter switches from
				// listing to details, and limit goes through parseIntOrDefault with -1 as the
				// default.
				if("GET".equals(httpVerb) && pathParser.hasPathWithoutUid()) {
					if (pathParser.getParameter("details") != null) {
						writeXmlResponse(resp, XmlSerializer.nodeDetailsToXml(sfClient.getNodeDetails(pathParser.subject, pathParser.subPath)));
					} else{
						writeXmlResponse(resp, XmlSerializer.nodeContentToXml(sfClient.getNodeContent(pathParser.subject, pathParser.subPath, pathParser.getParameter("from"), EzcUtils.parseIntOrDefault(pathParser.getParameter("limit"),-1), pathParser.getParameter("order"))));
					}
					return ;
			    } else if("GET".equals(httpVerb) && pathParser.hasUid()) {
					if (pathParser.getParameter("details") != null) {
						writeXmlResponse(resp, XmlSerializer.nodeDetailsToXml(sfClient.getNodeDetailsByUid(pathParser.subject, pathParser.uid)));
					} else {
						writeXmlResponse(resp, XmlSerializer.nodeContentToXml(sfClient.getNodeContentByUid(pathParser.subject, pathParser.uid, pathParser.getParameter("from"), EzcUtils.parseIntOrDefault(pathParser.getParameter("limit"),-1), pathParser.getParameter("order"))));
					}
					return ;
			    } else if("PUT".equals(httpVerb) && pathParser.hasPathWithoutUid()) {
					sfClient.createNode(pathParser.subject, pathParser.subPath);
					setOkStatus(resp);
					return ;					
				} else if("POST".equals(httpVerb) && (pathParser.hasPathWithoutUid() || pathParser.hasUid())) {
					root = readXmlRequest(req);
					if("rename".equals(root.getName())) {
					    // The new name is the root element's own text.
					    String newName = root.getText();
					    if(pathParser.hasPathWithoutUid())
					    	sfClient.renameNode(pathParser.subject, pathParser.subPath, newName);
					    else
					    	sfClient.renameNodeByUId(pathParser.subject, pathParser.uid, newName);
				    	setOkStatus(resp);
					    return ;
					} else if("finalizequickshare".equals(root.getName())) {
						String timestamp = root.getChildText("timestamp");
						String message = root.getChildText("message");
						String recipients = root.getChildText("recipients");
						
						// With a path, finalizeQuickSharing receives the timestamp and the raw
						// recipients string. With a uid, the timestamp is unused, the recipients
						// are normalized and split into items, and the addReadersByUId result is
						// discarded in favour of a bare 200.
						if(pathParser.hasPathWithoutUid())
							sfClient.finalizeQuickSharing(pathParser.subject, pathParser.subPath, timestamp, recipients, message);
						else
							sfClient.addReadersByUId(pathParser.subject, pathParser.uid, EzcUtils.splitItems(EzcUtils.normalizeEmailList(recipients)), message);
						setOkStatus(resp);
						return ;
					} else if("addmembers".equals(root.getName())) {
						String memberType = root.getChildText("type"); 
						String message = root.getChildText("message");
						
						String[] userEmails = null;
					    Element eltMembers = root.getChild("members");
					    if (eltMembers != null) {
					      List<Element> members = eltMembers.getChildren("member");
					      if (members != null) {
					    	  userEmails = new String[members.size()];
					    	  for (int i = 0; i < members.size(); i++)
					    		  userEmails[i] = ((Element) (members.get(i))).getText();
					      }
					    }
					    // The member type must be readers or writers, otherwise -740; for example
					    // type=writers with a uid calls addWritersByUId.
					    if("readers".equals(memberType) || "writers".equals(memberType)) {
					    	if(pathParser.hasPathWithoutUid()) {
							    if("readers".equals(memberType)) {
									writeXmlResponse(resp, XmlSerializer.manageMembersToXml(sfClient.addReaders(pathParser.subject, pathParser.subPath, userEmails, message)));
							    } else {
									writeXmlResponse(resp, XmlSerializer.manageMembersToXml(sfClient.addWriters(pathParser.subject, pathParser.subPath, userEmails, message)));
							    }
							} else {
							    if("readers".equals(memberType)) {
									writeXmlResponse(resp, XmlSerializer.manageMembersToXml(sfClient.addReadersByUId(pathParser.subject, pathParser.uid, userEmails, message)));
							    } else {
									writeXmlResponse(resp, XmlSerializer.manageMembersToXml(sfClient.addWritersByUId(pathParser.subject, pathParser.uid, userEmails, message)));
							    }
							}
							return ;
					    } else {
					    	throw new Y3Exception(-740);
					    }
					} else if("removemembers".equals(root.getName())) {
						String memberType = root.getChildText("type"); 
						
						String[] userEmails = null;
					    Element eltMembers = root.getChild("members");
					    if (eltMembers != null) {
					      List<Element> members = eltMembers.getChildren("member");
					      if (members != null) {
					    	  userEmails = new String[members.size()];
					    	  for (int i = 0; i < members.size(); i++)
					    		  userEmails[i] = ((Element) (members.get(i))).getText();
					      }
					    }
					    
					    // Removal follows the same type and addressing rules as addmembers, but
					    // passes no message.
					    if("readers".equals(memberType) || "writers".equals(memberType)) {
					    	if(pathParser.hasPathWithoutUid()) {
							    if("readers".equals(memberType)) {
									writeXmlResponse(resp, XmlSerializer.manageMembersToXml(sfClient.removeReaders(pathParser.subject, pathParser.subPath, userEmails)));
							    } else {
									writeXmlResponse(resp, XmlSerializer.manageMembersToXml(sfClient.removeWriters(pathParser.subject, pathParser.subPath, userEmails)));
							    }
							} else {
							    if("readers".equals(memberType)) {
									writeXmlResponse(resp, XmlSerializer.manageMembersToXml(sfClient.removeReadersByUId(pathParser.subject, pathParser.uid, userEmails)));
							    } else {
									writeXmlResponse(resp, XmlSerializer.manageMembersToXml(sfClient.removeWritersByUId(pathParser.subject, pathParser.uid, userEmails)));
							    }
							}
							return ;
					    } else {
					    	throw new Y3Exception(-740);
					    }
					}  else {
						throw new Y3Exception(-720);
					}
				} else if("DELETE".equals(httpVerb) && (pathParser.hasPathWithoutUid() || pathParser.hasUid())) {
					// Either addressing form returns the deletion result as XML.
					if(pathParser.hasPathWithoutUid()) {
						writeXmlResponse(resp, XmlSerializer.deleteNodeResultToXml(sfClient.deleteNode(pathParser.subject, pathParser.subPath)));
					} else {
						writeXmlResponse(resp, XmlSerializer.deleteNodeResultToXml(sfClient.deleteNodeByUid(pathParser.subject, pathParser.uid)));
					}
					return ;
				}
			} else if("leaf".equals(pathParser.resource)){
				// Leaf content is streamed directly into the response output stream, with an
				// optional version parameter.
				if("GET".equals(httpVerb) && pathParser.hasPathWithoutUid()) {
					sfClient.fetchLeafContent(resp.getOutputStream(), pathParser.subject, pathParser.subPath, resp, pathParser.getParameter("version"));
					return ;
				} else if("GET".equals(httpVerb) && pathParser.hasUid()) {
					sfClient.fetchLeafContentByUid(null, resp.getOutputStream(), pathParser.subject, pathParser.uid, resp, pathParser.getParameter("version"));
					return ;
			    } else if("HEAD".equals(httpVerb) && pathParser.hasPathWithoutUid()) {
					// Headers come from the stored metadata: Content-Type falls back to
					// application/octet-stream when empty, Content-Length is set only when
					// non-negative so -1 leaves it unset, and Content-MD5 is set only when
					// present. No body is written.
					LeafContentMetadata metadata = sfClient.getLeafContentMetadata(pathParser.subject, pathParser.subPath, pathParser.getParameter("version"));
					if(metadata.contentType != null && !"".equals(metadata.contentType))
						resp.setHeader("Content-Type", metadata.contentType);
					else
						resp.setHeader("Content-Type", "application/octet-stream");
					if(metadata.contentLength >= 0)
						resp.setContentLengthLong(metadata.contentLength);
					if(metadata.contentMD5 != null && !"".equals(metadata.contentMD5))
						resp.setHeader("Content-MD5", metadata.contentMD5);
					setOkStatus(resp);
					return ;
			    } else if("HEAD".equals(httpVerb) && pathParser.hasUid()) {
					// Same header rules as the path form, with the metadata looked up by uid.
					LeafContentMetadata metadata = sfClient.getLeafContentMetadataByUid(pathParser.subject, pathParser.uid, pathParser.getParameter("version"));
					if(metadata.contentType != null && !"".equals(metadata.contentType))
						resp.setHeader("Content-Type", metadata.contentType);
					else
						resp.setHeader("Content-Type", "application/octet-stream");
					if(metadata.contentLength >= 0)
						resp.setContentLengthLong(metadata.contentLength);
					if(metadata.contentMD5 != null && !"".equals(metadata.contentMD5))
						resp.setHeader("Content-MD5", metadata.contentMD5);
					setOkStatus(resp);
					return ;
			    } else if("PUT".equals(httpVerb) && pathParser.hasPathWithoutUid()) {
					// uploadid together with partnumber uploads one part; check only asserts that
					// content of the given size (default -1) can be written; otherwise the whole
					// body becomes the content. None of these branches calls setOkStatus, so the
					// status is left to the client call and the container.
					if(pathParser.getParameter("uploadid") != null && pathParser.getParameter("partnumber") != null) {
						sfClient.uploadPart(null, req.getInputStream(), buildLeafMetadata(req), pathParser.subject, pathParser.subPath, pathParser.getParameter("uploadid"),pathParser.getParameter("partnumber"));
						return ;
					} else if(pathParser.getParameter("check") != null) {
						sfClient.assertCanSetLeafContent(pathParser.subject, pathParser.subPath, EzcUtils.parseIntOrDefault(pathParser.getParameter("size"),-1));
						return ;
					} else {
						sfClient.setLeafContent(req.getInputStream(), buildLeafMetadata(req), pathParser.subject, pathParser.subPath, pathParser.getParameter("action"), pathParser.getParameter("actionparam"));
						return ;
					}
			    } else if("PUT".equals(httpVerb) && pathParser.hasUid()) {
		  			// The uid form has no part upload, only the check and the whole-content write.
		  			if(pathParser.getParameter("check") != null) {
		  				sfClient.assertCanSetLeafContentByUid(pathParser.subject, pathParser.uid, EzcUtils.parseIntOrDefault(pathParser.getParameter("size"),-1));
						return ;
		  			} else {
						sfClient.setLeafContentByUid(req.getInputStream(), buildLeafMetadata(req), pathParser.subject, pathParser.uid, pathParser.getParameter("action"), pathParser.getParameter("actionparam"));
						return ;
		  			}
		  		} else if("POST".equals(httpVerb) && (pathParser.hasPathWithoutUid() || pathParser.hasUid())) {
		  			// The uploads parameter starts a multipart upload and returns as text the
		  			// value that beginUpload or beginUploadByUid produces.
		  			if(pathParser.getParameter("uploads") != null) {
		  				writeTextResponse(resp, pathParser.hasPathWithoutUid() ? sfClient.beginUpload(null, buildLeafMetadata(req), pathParser.subject, pathParser.subPath) : sfClient.beginUploadByUid(null, buildLeafMetadata(req), pathParser.subject, pathParser.uid));
						return ;
		  			} if(pathParser.getParameter("uploadid") != null) {
		  				// As for the S3 uploads, the completion states the whole length in y3-upload-length
		  				LeafContentMetadata metadata = buildLeafMetadata(req);
		  				// Overrides the length that buildLeafMetadata took from the request
		  				// itself; a header of "1048576" gives 1048576, and a missing or unparsable
		  				// header gives -1.
		  				metadata.contentLength = EzcUtils.parseLongOrDefault(req.getHeader("y3-upload-length"), -1L);
		  				sfClient.completeUpload(null, metadata, pathParser.subject, pathParser.subPath, pathParser.getParameter("uploadid"), pathParser.getParameter("action"), pathParser.getParameter("actionparam"));
						return ;
		  			} else {
						root = readXmlRequest(req);
						// Any other POST must carry a publish root, whose message child is passed
						// along; other names give -720.
						if("publish".equals(root.getName()) ){
							strParam = root.getChildText("message");
							if(pathParser.hasPathWithoutUid())
								sfClient.publishLeaf(pathParser.subject, pathParser.subPath, strParam);
							else
								sfClient.publishLeafByUid(pathParser.subject, pathParser.uid, strParam);
							setOkStatus(resp);
							return ;
						} else {
							throw new Y3Exception(-720);
						}
		  			}
		  		}
			} else if("logos".equals(pathParser.resource)){
				// Logos answer only GET in path form and are reachable without authentication.
				if("GET".equals(httpVerb) && pathParser.hasPathWithoutUid()) {
					sfClient.getLeafContentForDrive(resp.getOutputStream(), pathParser.subject, pathParser.subPath, resp);
					return ;
				}
			} else if("admin".equals(pathParser.resource) && "users".equalsIgnoreCase(pathParser.subject)) {
				// GET lists users with from and limit (default -1). POST reads all five fields
				// before checking the root name, updateuser ignores the password hash, and an
				// unknown root name falls out to -720. DELETE takes the email from the query
				// string.
				if("GET".equals(httpVerb)) {
					writeXmlResponse(resp, XmlSerializer.userListToXml(sfClient.getUserList(pathParser.getParameter("from"), EzcUtils.parseIntOrDefault(pathParser.getParameter("limit"),-1))));
					return ;		
				} else if("POST".equals(httpVerb)) {
					root = readXmlRequest(req);
					String email = root.getChildText("email");
					String firstName = root.getChildText("firstname");
					String lastName = root.getChildText("lastname");
					String role = root.getChildText("role");
					String passwordSha = root.getChildText("passwordsha");
					if("createuser".equals(root.getName()) ){						
						sfClient.addUser(email, firstName, lastName, passwordSha, role);
						setOkStatus(resp);
						return ;
					} else if("updateuser".equals(root.getName())) {
						sfClient.updUser(email, firstName, lastName, role);
						setOkStatus(resp);
						return ;
					}					
				} else if("DELETE".equals(httpVerb)) {					
					sfClient.delUser(pathParser.getParameter("email"));
					setOkStatus(resp);
					return ;
				}				
			} else if("version".equals(pathParser.resource) && "GET".equals(httpVerb)) {
				// The edition is returned as XML and is open without authentication.
				writeXmlResponse(resp, XmlSerializer.editionToXml(sfClient.getEdition()));
				return ;				
			}
		} catch(Y3Exception y3Ex) { //Make HTTP return code
			sendErrorResponse(resp, y3Ex);
			return ;
		} catch(Exception e) {
			// Exceptions other than Y3Exception are logged and replaced by the generic code -999,
			// so the client sees only the mapped status.
			Log.logException(e);
			sendErrorResponse(resp, new Y3Exception(-999));
			return ;
		}
		
		// Reached only when no branch returned or threw.
		sendErrorResponse(resp, new Y3Exception(-720));
		return ;
	}
	
	/**
	 * Both the status and the message are derived from the error code through Y3ErrorMapper and
	 * logged before sending. An IOException from sendError is rethrown unchecked, and since this
	 * method is called outside routeRequest's try as well, it then propagates to the container.
	 */
	private void sendErrorResponse(HttpServletResponse resp, Y3Exception comEzcEx) {
		int httpRC = Y3ErrorMapper.getHttpStatus(comEzcEx.getErrCode());
		String httpMsg = Y3ErrorMapper.getHttpMessage(comEzcEx.getErrCode());
		
		Log.logWithWriter("Y3HttpServlet", "Responding with error." 
				+ " Local Error (" + comEzcEx.getErrCode() + " - " + comEzcEx.getErrMsg() + ") HttpResponse (" + httpRC + " - " + httpMsg + ")", 0, null);
		
		try {
			// Tomcat 9 sends no reason phrase, so the message also travels in the y3-error header.
			resp.setHeader("y3-error", httpMsg);
			resp.sendError(httpRC, httpMsg);
		} catch(IOException ioEx) {
			throw new RuntimeException(ioEx);
		}
	}
	
	/**
	 * The 200 status and UTF-8 are set first, so a null element yields a 200 with no body and no
	 * content type. The XML is serialized in compact format to a string before writing, so
	 * Content-Length can count UTF-8 bytes: "<a>é</a>" is 8 characters but 9 bytes.
	 */
	private void writeXmlResponse(HttpServletResponse resp, Element rootElmt) {
		byte[] dataOut;
		setOkStatus(resp);
		resp.setCharacterEncoding("UTF-8");
		if(rootElmt != null) {
			resp.setContentType("text/xml");
			StringWriter strOut = new StringWriter();
			XMLOutputter xo = new XMLOutputter();
			xo.setFormat(Format.getCompactFormat());
			try {
				xo.output(rootElmt, strOut);
				dataOut = strOut.toString().getBytes("UTF-8");
				resp.setContentLength(dataOut.length);
				OutputStream os = resp.getOutputStream();
				os.write(dataOut);
				os.flush();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * The encoding must be set before getWriter for the writer to use UTF-8, which keeps the byte
	 * count in Content-Length consistent with what is written. A null string throws
	 * NullPointerException, which routeRequest turns into error -999.
	 */
	private void writeTextResponse(HttpServletResponse resp, String res) {
		setOkStatus(resp);
		resp.setCharacterEncoding("UTF-8");
		resp.setContentType("text/plain");
		try {
			resp.setContentLength(res.getBytes("UTF-8").length);
			Writer out = resp.getWriter();
			out.write(res);
			out.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Metadata comes from the request headers; getContentLength returns -1 when the length is
	 * unknown, and absent Content-Type or Content-MD5 headers give null.
	 */
	private LeafContentMetadata buildLeafMetadata(HttpServletRequest req) {
		LeafContentMetadata metadata = new LeafContentMetadata();
		metadata.contentType = req.getHeader("Content-Type");
		metadata.contentLength = req.getContentLength();
		metadata.contentMD5 = req.getHeader("Content-MD5");
		return metadata;
	}
	
	/**
	 * Besides the 200 status, it stamps the Date header with the current time in milliseconds; the
	 * XML and text writers call it before writing their bodies.
	 */
	private void setOkStatus(HttpServletResponse resp) {
		resp.setDateHeader("Date", new Date().getTime());
		resp.setStatus(HttpServletResponse.SC_OK);
	}
	
	/**
	 * IOUtils.toString without a charset decodes with the platform default encoding. Any read
	 * failure is logged and turned into error -720.
	 */
	private String readBodyString(HttpServletRequest req) throws Y3Exception {
		String bodyStr;
		try {
			bodyStr = IOUtils.toString(req.getInputStream());
		} catch (Exception e) {
			Log.logException(e);
			throw new Y3Exception(-720);
		}
		return bodyStr;
	}
	
	/**
	 * Returns the root element, whose name many branches use to choose an action; a parse failure
	 * becomes -720 without logging, unlike readBodyString.
	 */
	private Element readXmlRequest(HttpServletRequest req) throws Y3Exception {
		Document document;
		try {
			document = XmlParser.parse(req.getInputStream());
		} catch (Exception e) {
			throw new Y3Exception(-720);
		}
		return document.getRootElement();
	}
	
	/**
	 * Requires a non-empty Date header and serial, otherwise -501, and a failed account lookup
	 * gives -999. Each account for the serial is kept only if its safe secret loads, is not empty
	 * or the literal "null", and its HMAC-SHA1 of the Date header, base64 encoded, equals the
	 * signature. For example, with accounts A and B where only A's secret reproduces the
	 * signature, the result is [A]; no match gives -501.
	 */
	private List<String> findMatchingNames(HttpServletRequest req, String signature, String serial) throws Y3Exception {
		//Get date and find signature match
		String checkDate = req.getHeader("Date");
		String[] accountIds = null;
		if(checkDate == null || "".equals(checkDate) || serial == null || "".equals(serial)) {
			throw new Y3Exception(-501);
		}

		try {
			accountIds = MasterLock.findAccountsForSerial(serial);
		} catch (Exception localEzcEx) {
			throw new Y3Exception(-999);
		}

		if(accountIds == null || accountIds.length == 0) {
			throw new Y3Exception(-501);
		}

		//Keep every account of this serial whose signature matches.
		String key, computedSignature;
		List<String> resultMatchedAccounts =  new ArrayList<String>();
		for(String accId : accountIds) {			
			computedSignature = null;
			key = null;
			try {
				key = MasterSafeManager.loadFromId(accId).getSafeSecret(null, serial);
			} catch (Exception e) {
				//Unable to extract key, not added.
				continue;
			}

			if(key == null || "".equals(key) || "null".equals(key)) {
				//No usable key, not added.
				continue;
			}

			// The signed message is exactly the Date header string as received, so the client must
			// sign the same header value character for character.
			computedSignature = EzcUtils.hmacSha1Base64(key, checkDate);
			if(computedSignature == null || signature == null || !signature.equals(computedSignature)) {
				//Signature did not match
				continue ;
			}
			resultMatchedAccounts.add(accId);
		}

		if(resultMatchedAccounts == null || resultMatchedAccounts.size() == 0) {
			throw new Y3Exception(-501);
		}

		return resultMatchedAccounts;
	}

}
