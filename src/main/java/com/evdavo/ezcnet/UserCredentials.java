/*
 * Holds a user's identity, roles and a cookie XML payload, and builds these from a stored session
 * token in authenticate. The payload is kept two ways. parseDocument, getRootElement, writeXml and
 * setValue re-parse cookieXml on every call. saveValue and mergeElements edit a lazily parsed
 * cached tree, and saveSession then serializes that tree into cookieXml and writes it, Base64
 * encoded, into the session store under sessionId. Admin checks combine the user id, the role list
 * and the root flag.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.kvstorage.Backoff;
import com.evdavo.storage.kvstorage.FastBackoff;
import com.evdavo.storage.session.SessionTokens;
import com.evdavo.storage.session.SessionInfo;

import java.io.PrintWriter;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class UserCredentials 
{
	public String userId="";
	public String roles="";
	public String username="";
	public String email="";
	private String token="";
	public Boolean root=false;
	public Boolean masked=false;
	public String cookieXml="";
	public String status="";
	public String externalProvider="";
	public String authSource = "";
	public String organization = "";
	public String nickname = "";
	public String sessionId = "";
	/**
	 * authenticate replaces this with the session's validity, falling back to 1800.
	 */
	public int timeout = 600;
	private String domain="";
	private boolean sessionEnabled = false;
	/**
	 * Built once from cookieXml by ensureDocument and never re-read, so a later setValue change to
	 * cookieXml is overwritten by the next saveSession.
	 */
	private Document cachedDocument = null;
	private Element cachedRoot = null;
	/**
	 * Counts serializations in saveSession, including those that never reach the store; getVersion
	 * exposes it.
	 */
	private long version = 0;
	
	/*
	 *  cookie structure usage:
	 *  <cookie>
	 *     <customname>string</customname>
	 *     .................
	 * 
	 *  </cookie>
	 */
		
	public Document parseDocument()
	{
		// Returns null for a null or empty payload, and also when parsing throws, since the
		// exception is only logged.
		Document document=null;
		
		if(cookieXml==null)
		{
			return document;
		}
		
		if("".equals(cookieXml))
		{
			return document;
		}
		
		try		
		{
			document = XmlParser.parse(new StringReader(cookieXml));
		}
		catch(Throwable x)
		{
			Log.logException(x);
		}
					
		return document;
	}	
	
	public Element getRootElement()
	{
		Document document=parseDocument();
		return (document==null) ? null : document.getRootElement();
	}
	
	public void writeXml(PrintWriter out)
	{
		Element root=null;
		
		try
		{
			root=getRootElement();
			
			if(root==null)
			{
				// A missing or unparsable payload is written as an empty cookie element.
				root=new Element("cookie");
			}
		
			XMLOutputter outp=new XMLOutputter();
            outp.output(root, out);
		}
		catch(Throwable x)
		{
			Log.logException(x);
		}
	}
	
	public void setValue(String customTag, String value)	
	{
		try
		{
			Document document=parseDocument();
		   
			Element root=null;
				
			// Without a parsed payload, a new document gets a fresh cookie root. An existing child
			// with the tag is updated in place rather than duplicated, and only the first matching
			// child changes.
			if(document==null)
			{
				document=new Document();
			}
			else
			{
				root=document.getRootElement();
			}
			
			if(root==null)
			{
				root=new Element("cookie");
				document.setRootElement(root);
			}
			
			Element target=root.getChild(customTag);
			
			if(target==null)
			{
				target=new Element(customTag);
				root.addContent(target);
			}
			
			target.setText(value);
			
			if(document==null) return;
		
			XMLOutputter outp=new XMLOutputter();
		        
			// Re-serializes the whole document into cookieXml; this path does not touch the
			// session store or the version.
			cookieXml=outp.outputString(document);
		}
		catch(Throwable x)
		{
			Log.logException(x);
		}
	}
		
	public String getUsername()
	{			
		// A null or empty username falls back to the user id.
		return ((username==null) ? userId : (("".equals(username)) ? userId : username));		
	}
	
	public boolean isAnonymous() {
		return "anonymous".equalsIgnoreCase(getUserId());
	}
	
	public void setUsername(String username)
	{			
		this.username=(username==null) ? "" : username;		
	}
	
	public static UserCredentials createAdmin()
	{
		UserCredentials admin =  new UserCredentials();
		admin.setUserId("admin");
		admin.setRoles("admin;superuser");
		admin.setUsername("admin");
		admin.setRoot(true);
		
		return admin;
	}
		
	public String getEmail()
	{
		return (email==null) ? "" : email; 		
	}	
	
	public void setEmail(String email)
	{
		this.email=(email==null) ? "" : email;		
	}	
		
	public String getRoles()
	{
		// A user whose id is admin, in any case, and who has no roles reports the single role
		// admin.
		if("admin".equalsIgnoreCase(userId))
		{
			if(roles==null)
			{
				return "admin";
			}
		
			if("".equals(roles))
			{
				return "admin";
			}
		}
		return (roles==null) ? "" : roles; 		
	}
	
	public void setRoles(String roles)
	{
		this.roles=roles; 		
	}
	
	public void addRole(String role)
	{
		roles=EzcUtils.mergeItems(roles, role);	
	}
	
	public String getUserId()
	{
		return userId==null ? "" : userId;
	}
	
	public void setUserId(String userId)
	{
		// Ids are stored lowercased, and null becomes empty.
		this.userId=(userId==null) ? "" : userId.toLowerCase();
	}
	
	public String[] getRoleArray()
	{
		String rolesList=getRoles();
		String[] roleArray=Constants.SEMICOLON.split(rolesList);
		return roleArray;
	}
	
	public boolean isAdmin()
	{
		boolean res=false;
		
		// The ids root and admin count as admin without any role. Otherwise, one role equal to
		// admin, ignoring case, in the list split by Constants.SEMICOLON is enough.
		if("root".equalsIgnoreCase(userId))
		{
			return true;
		}
		
		if("admin".equalsIgnoreCase(userId))
		{
			return true;
		}		
					
		String[] roleArray=getRoleArray();
		
		if(roleArray==null) return res;
		
		for(int i=0; i<roleArray.length; i++)
		{
			if(roleArray[i]==null) continue;
			
			if(roleArray[i].equalsIgnoreCase("admin")) 
			{
				return true;
			}		
		}
		
		return res;
	}
	
	public void setDomain(String domain)
	{
		this.domain=domain==null ? "" : domain;
	}
	
	public Element toElement()
	{
		return toElementWithPassword(null);
	}	

	public Element toElementWithPassword(String password)
	{
		Element element=new Element("credentials");

		Element uid=new Element("userid");
		uid.setText(getUserId());
		element.addContent(uid);

		Element uname=new Element("username");
		uname.setText(getUsername());
		element.addContent(uname);
			
		Element proles=new Element("roles");
		proles.setText(getRoles());
		element.addContent(proles);
			
		Element pemail=new Element("email");
		pemail.setText(getEmail());
		element.addContent(pemail);		
	
		// The pwd child appears only when a password is passed, and root only when the flag is
		// true; status and externalprovider are always added.
		if(password!=null)
		{
			Element ppwd=new Element("pwd");
			ppwd.setText(password);
			element.addContent(ppwd);
		}
		
		if(root)
		{
			Element proot=new Element("root");
			proot.setText("1");
			element.addContent(proot);
		}
		
		Element pstatus=new Element("status");
		pstatus.setText(getStatus());
		element.addContent(pstatus);
				
		Element pprov=new Element("externalprovider");
		pprov.setText(getExternalProvider());
		element.addContent(pprov);
		
		return element;	
	}
	
	public static String hashSha1(String data)
	{
		String res="";
		MessageDigest md=null;		
		try
		{
			md=MessageDigest.getInstance("SHA-1");
			
			// Hashes the UTF-8 bytes and returns the 20-byte digest as 40 lowercase hex
			// characters. If hashing throws, for example on null data, the exception is logged and
			// an empty string is returned.
			md.update(data.getBytes("UTF-8")); 
			
			byte[] b64=md.digest();
			
		    res=toHex(b64);
		}
		catch(Throwable x)
		{
			Log.logException(x);
		}
		finally
		{
			md.reset();
		}
		return res;
	}
		
	private static String toHex(byte[] bytes) 
	{
		StringBuffer hx = new StringBuffer(2*bytes.length);
				
		for (int i=0; i < bytes.length; i++) 
		{
			// Masking with 0xff undoes sign extension: byte -1 becomes 255, whose high nibble
			// y>>>4 and low nibble y&0xF both index f, giving ff.
			int y=(int) bytes[i] &0x00ff;
	
			hx.append("0123456789abcdef".charAt(y>>>4)).append("0123456789abcdef".charAt(y&0xF));
		}
		
		return hx.toString(); 
	}
		
	public static UserCredentials authenticateWithDefaults(String ezcUrl, String username, String masterPwd,
			String psp, Element extraHeadersEl, String tzone, String fullName) {
			
		return authenticate(ezcUrl, username, masterPwd, psp, extraHeadersEl, "", tzone, fullName);
	}
		
	public static UserCredentials authenticate(String ezcUrl, String username, String masterPwd,
			String psp, Element extraHeadersEl, String extraUid, String tzone, String fullName) {
		
			
		UserCredentials user = null;
		// Used only to tag logged exceptions and as the concern of the XmlResponse passed to
		// mergeElements.
		String concernId = (ezcUrl == null ? "" : ezcUrl);
		long timeoutTen = 10 * 60 * 1000L;
		int timeoutDefault = 30 * 60;
		
		try {
			if (username == null)
				return null;

			if ("".equals(username))
				return null;
			
			String domain = "";
			// A username such as u@h is split into username u and domain h. The at sign must be
			// neither first nor last, or no split happens.
			int pos = username.indexOf('@');
			if (pos > 0 && username.length() > pos + 1) {
				domain = username.substring(pos + 1);
				username = username.substring(0, pos);
			}

			if (psp == null || "".equals(psp))
				return null;

			// An empty token or the LOGOUT marker yields null before any store lookup.
			if ("LOGOUT".equalsIgnoreCase(psp))
				return null;
			
			SessionInfo sess = new SessionInfo();
			XmlResponse xmlResponse = new XmlResponse("DEFAULT", true);
			// Any non-zero result from reading the session means no credentials are returned.
			int res1 = SessionTokens.readSession(xmlResponse, psp, sess);
			if (res1 != 0) { /* If error detected */
				return null;
			} 
			user = new UserCredentials();
			user.setSessionEnabled(true);
			user.setSessionId(psp);
			// Session fields map onto credentials as follows: user id, the Base64-decoded username
			// from the email field, email from the external uid, roles from the provider, and the
			// cookie payload.
			user.setUserId(sess.getUserId());
			user.setUsername(Base64Codec.decodeString(sess.getEmail()));
			user.setEmail(sess.getExtUid());
			user.setRoles(sess.getProvider());
			// Order matters here. The session id is set and the payload loaded before
			// mergeElements, so the cached tree starts from the stored payload and any merged
			// change is written back to the same session.
			user.loadXml(sess.getPayload());
			user.mergeElements(new XmlResponse(concernId, true), extraHeadersEl);
			// This token makes getSessionKey return #OK# plus the domain instead of #.
			user.setToken("#OK#");
			user.timeout = EzcUtils.parseIntOrDefault(sess.getValidity(), 30 * 60);
			user.setDomain(domain);
					
		} catch (Throwable e) {
			// Exceptions after the object is created still return the partly filled user.
			Log.logExceptionFor(e, concernId);
		}
		
		return user;
	}
	
	public static UserCredentials authenticateRequest(HttpServletRequest request, String ezcUrl, String username, String masterPwd,
			String psp, Element extraHeadersEl, String extraUid, String fullName) {
		
		return DefaultUserResolver.getInstance().resolveUser(request, ezcUrl, username, masterPwd, psp, extraHeadersEl, extraUid, fullName);
		
	}
		
	public String getSessionKey()
	{
		if(token==null)
		{
			return "#";
		}
		
		if(token=="")
		{
			return "#";
		}
		
		// Masked keys swap each # for *, so #OK# becomes *OK*, and drop the domain; otherwise a
		// domain h gives #OK#@h.
		if(masked)
		{
			return token.replace('#','*');
		}
		
		return token+("".equals(domain) ? "" : ("@"+domain));
	}
			
	public void setToken(String token) 
	{
		this.token = token;
	}
	
	public Boolean getRoot() {
		return root;
	}
	
	public void setRoot(Boolean root) {
		this.root = root;
	}
	
	public String getStatus() {
		return status;
	}

	public String getExternalProvider() {
		return externalProvider;
	}
	
	public String getDisplayName() {
		
		return getUsername()+" ("+getUserId()+")"+("".equals(getEmail()) ? "" : (" <"+getEmail()+">"));
	}
	
	public static Boolean checkAdmin(XmlResponse xmlResponse) {
		try {
			// Checks run in order. User id root passes, non-admins fail, admins of DEFAULT pass,
			// and admins with the root flag pass. Remaining admins pass only if the DEFAULT
			// concern's trustlocaladmin code is 1. Any exception, such as one from a missing
			// workspace, yields false.
			if ("root".equalsIgnoreCase(xmlResponse.getWorkspace().getUserId())) 
			{     
				return true;
			}
			
			if (!xmlResponse.getWorkspace().isAdmin()) {
				return false;
			}

			/* Admins of the DEFAULT concern are always trusted */
			if ("DEFAULT".equals(xmlResponse.getConcernId())) {
				return true;
			}

			if (xmlResponse.getWorkspace().isAdmin() && xmlResponse.getWorkspace().getRoot()) {
				return true;
			}

			return "1".equals(ConfigCode.getCodeValue("DEFAULT", "trustlocaladmin"));
		} catch (Throwable e) {
			return false;
		}
	}

	public static Boolean isTrustedAdmin(XmlResponse xmlResponse) {
		// Stricter than checkAdmin: it needs both admin status and the root flag, with no concern
		// or configuration exceptions.
		if (xmlResponse.getWorkspace().isAdmin() && xmlResponse.getWorkspace().getRoot()) {
			return true;
		}

		return false;
	}
	
	public boolean hasRole(String role) {
	
		if (role==null || "".equals(role))
			return false;
		
		// isAdmin answers for admin, so the ids root and admin hold that role even with an empty
		// role list. Other roles need a non-empty list and a match by EzcUtils.containsItem.
		if (role.equals("admin"))
			return isAdmin();
	
		if (roles==null || "".equals(roles))
			return false;
		
		return EzcUtils.containsItem(this.roles, role, false);
	}	
	
	public void saveValue(XmlResponse xmlResponse, String name, String value) {
		// Nothing is stored unless sessions are enabled and the value actually changed, which
		// avoids a store round trip.
		if (!sessionEnabled || !setChildValue(name, value))
			return;

		saveSession(xmlResponse);
	}
	
	private void ensureDocument() {
		
		if (cachedDocument != null) {
			return;
		}
		
		// An empty payload gets a new document with a cookie root. A payload whose parse fails or
		// yields nothing leaves an empty document with no root.
		if(cookieXml==null || "".equals(cookieXml)) {
			cachedDocument = new Document();
			Element cookieRoot = new Element("cookie");
			cachedDocument.setRootElement(cookieRoot);
			return;
		}
		
		try {
			cachedDocument = XmlParser.parse(new StringReader(cookieXml));
		} catch(Throwable x) {
			Log.logException(x);
		}
		
		if (cachedDocument == null) {
			cachedDocument = new Document();
		}
		
	}
	
	private void ensureRootElement() {
		if (cachedRoot != null) {
			return;
		}
		
		ensureDocument();
		// Cached after the first call, so the root is looked up only once per object.
		cachedRoot = cachedDocument.getRootElement();
		if (cachedRoot == null) {
			cachedRoot = new Element("cookie");
			cachedDocument.setRootElement(cachedRoot);
		}
	}
	
	private Boolean setChildValue(String name, String value) {
		try {
			
			ensureRootElement();
			
			Element target = cachedRoot.getChild(name);
			if (target == null) {
				target = new Element(name);
				cachedRoot.addContent(target);
			} else if (target.getTextNormalize().equals(value)) {
				return false;
			}
			
			target.setText(value);
			return true;
		}
		catch(Throwable x) {
			Log.logException(x);
		}
		
		return false;
	}
	
	private Boolean mergeChild(Element toadd) {
		ensureRootElement();
		
		String toaddName = toadd.getName();
		
		Element target = cachedRoot.getChild(toaddName);
		if (target == null) {
			// Clones are added because a JDOM element can belong to only one parent; this leaves
			// the caller's element in place.
			Element p = toadd.clone();
			cachedRoot.addContent(p);
			return true;
		}
		
		XMLOutputter out = new XMLOutputter();
		// Children are compared by their serialized XML, so attributes and nested content count,
		// not just text.
		String existing = out.outputString(target);
		if (existing == null) {
			existing = "";
		}
		
		String toaddValue = out.outputString(toadd);
		if (toaddValue == null) {
			toaddValue = "";
		}
		
		if (toaddValue.equals(existing)) {
			return false;
		}
		
		// Replacement removes the first child with that name and appends the clone, so the changed
		// element moves to the end of the cookie.
		cachedRoot.removeChild(toaddName);
		Element p = toadd.clone();
		cachedRoot.addContent(p);
		return true;
	}
	
	private void saveSession(XmlResponse xmlResponse) {	
		try 
		{
			// Only the cached tree is serialized; without one, cookieXml is left as it is.
			if (cachedDocument == null)
				return;
			
			XMLOutputter outp = new XMLOutputter();
			cookieXml = outp.outputString(cachedDocument);
			
			if (cookieXml == null) {
				cookieXml = "";
			}
			
			// cookieXml and version are updated before the session id check, so in-memory state
			// changes even when no store write follows.
			++version;
			
			if (sessionId == null) {
				return;
			}
			
			if ("".equals(sessionId))
				return;
				
			int res = 0;
			SessionInfo sess = new SessionInfo();
			Backoff backoff = new FastBackoff();
			
			// Each attempt re-reads the stored session, replaces only its payload with the Base64
			// of cookieXml, and writes it. The loop repeats only while the write returns -300 and
			// the backoff still allows another attempt. A failed read ends silently, and any other
			// write error is logged after the loop.
			do {
				if(!backoff.advance()) {
					Log.logMessageLevel(xmlResponse, "Gave up saving session token after too many retries for session id "+sessionId, 0);
					return;
				}
				
				res=SessionTokens.readSession(xmlResponse, sessionId, sess);
				
				if (res!= 0) { /* If error detected */
					return;
				}
		        
				if ((cookieXml != null) && (!"".equals(cookieXml))) 
				{
					sess.setPayload(Base64Codec.encode(cookieXml));
				} else {
					sess.setPayload("");
				}
				
				res = SessionTokens.writeSession(xmlResponse, sessionId, sess);
				
				if (res == 0) {
					break;
				}
				
			} while(res == -300); /* retry while the write is rejected with -300 */
			
			if (res != 0) {
				Log.logMessageLevel(xmlResponse, "Error saving session token for session id "+sessionId, 0);
				return;
			}
				
		} catch(Throwable x) {
		Log.logException(x);
		}
	}	
	
	public String getDomain() {
		return domain;
	}
	
	public void setSessionEnabled(boolean sessionEnabled) {
		this.sessionEnabled = sessionEnabled;
	}
	
	private void loadXml(String cookieArg) {
		
		if((cookieArg==null) || (cookieArg=="")) 
		{
			return;
		}
		
		if((cookieArg==null) || "".equals(cookieArg)) {
			cookieXml = "";
			return;
		}
		
		// The payload is Base64-decoded into cookieXml, replacing the old one. In authenticate
		// this runs before the cached tree is built, so that tree is parsed from the decoded
		// payload.
		cookieXml = Base64Codec.decodeString(cookieArg);
	}
	
	public boolean mergeElements(XmlResponse xmlResponse, Element elementArg) {
		Boolean modified = false;
		
		try {
			if (elementArg == null) {
				return false;
			}
			
			ensureRootElement();
			
			@SuppressWarnings("unchecked")
			List<Element> children = elementArg.getChildren();
			
			// Each direct child of the argument is merged by name into the cookie root. The
			// session is saved once, after all children, and only if at least one changed.
			for (Element child : children) {
				if (child == null)
					continue;
	
				if (mergeChild(child)) {
					modified = true;
				}
			}
		} catch (Throwable e) {
			Log.logException(e);
		}
		
		if (modified)
			saveSession(xmlResponse);
		
		return modified;
	}

	public String getPlaceholder() {
		return "";
	}
	
	public String getVersion() {
		// Empty when sessions are disabled, so only session-backed users report a version.
		if (!sessionEnabled)
			return "";
		
		return ""+version;
	}
	
	public String getSessionId() {
		return sessionId;
	}
	
	public void setSessionId(String sid) {
		sessionId = sid;
	}
	
	public UserCredentials copy() {
		// Copies identity and the session id only. Token, domain, cookie payload, flags and
		// timeout keep their defaults, so the copy has sessions disabled and getSessionKey returns
		// #.
		UserCredentials cop = new UserCredentials();
		cop.setUserId(getUserId());
		cop.setRoles(getRoles());
		cop.setUsername(getUsername());
		cop.setEmail(getEmail());
		cop.setSessionId(getSessionId());
		
		return cop;
	}
	
	@Override
	public Object clone() {
		return copy();
	}

}
