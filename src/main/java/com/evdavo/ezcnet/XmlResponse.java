/*
 * Holds the outcome of one request on a concern as a JDOM document rooted at an info element.
 * Status, warning, display, command responses and finally a trace element all gather under that
 * root before writeTo or writeToWriter serializes it. The same object carries per-request context:
 * the user workspace, locale, time zone, desk name, version tracking, free-form attributes, and
 * the safe manager created at construction unless the response is built as lightweight. Text
 * printed to the log is mirrored into traceWriter and copied into the trace element at output
 * time. The static helpers route status and errors through a DocumentAccess's context and do
 * nothing when it has none.
 */
package com.evdavo.ezcnet;

import com.evdavo.ezcnet.cache.Messages;
import com.evdavo.ezcnet.lock.SafeManager;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.drive.DriveManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.servlet.ServletOutputStream;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class XmlResponse {

	private StringBuffer buffer = null;

	/**
	 * Contains concern Id related with this response
	 */
	private String concernId = null;

	/**
	 * Credentials of the current user's workspace
	 */
	private UserCredentials workspace = null;

	/**
	 * Standard logging object
	 */
	private StringWriter traceWriter = null;
	/**
	 * Named after the concern id, or DEFAULT when that is empty; initialize gives it traceWriter
	 * as its mirror, and writeTrace reads traceWriter.
	 */
	private LogWriter	log = null;

	/**
	 * Jdom2 objects to build the response
	 */
	private Writer writer = null;
	private Document document = null;
	/**
	 * The single info element that every status, warning, display, trace and command response is
	 * added to.
	 */
	private Element root = null;
	
	
	/**
	 * Response status for this operation and last error context
	 */
	private Boolean responded = false;
	/**
	 * Set through setErrorContext and printed only in the trace line that setStatusWithMessage
	 * builds when it gets no message; a status of 0 clears both fields.
	 */
	private String errorContext = null;
	private String errorDetail = null;

	/**
	 * Identifies the user desk
	 */
	private String uniqueDeskId = null;	
	private String deskName = "";
	/**
	 * True only after setDeskName received a non-empty name; getDeskNameFromWorkspace returns an
	 * empty string until then.
	 */
	private Boolean deskNameSet = false;
	
	/**
	 * Holds locale information
	 */
	private Locale locale = Locale.getDefault();
	private TimeZone timeZone = TimeZone.getDefault();
	private String userId = "";
	private String sessionKey = "";
	private String pathTrail = "";
	private String labelTrail = "";
	
	
	
	/**
	 * Extensible attributes
	 */
	private HashMap attributes = new HashMap();
	
	/**
	 * Track and update latest concern versions
	 */
	private String lastVersion = "";
	/**
	 * lastVersion and maxVersion are compared as plain strings, so for example "2_a" stays ahead
	 * of "10_a" because '2' sorts after '1'.
	 */
	private String maxVersion = "";
	
	private Boolean dirty = false;
	private String workspaceKey = null;

	/**
	 * Holds the safe manager
	 */
	private SafeManager safeManager = null;
	
	public boolean strict = false;

	// Lightweight response for the parent workspace, created on demand
	private XmlResponse parentResponse = null;
	
	private boolean traceEnabled = false;
	
	// Holds the xml body of the response
	private Element body = null;
	
	private Boolean resolved = false;
	
	private boolean committed = false;

	private String commandName = null;

	public Element getBody() {
		return body;
	}

	public void setBody(Element body) {
		this.body = body;
	}

	public String getCommandName() {
		return commandName;
	}

	public String getUniqueDeskId() {
		// The result is cached after the first call. A failed or null lookup caches an empty
		// string, so the code is not fetched again.
		if (uniqueDeskId != null) { return uniqueDeskId; }
		try {
			uniqueDeskId = CodeCache.getCode(this, "uniquedeskid", "n/a", false);
		} catch (Throwable e) { 
			Log.logExceptionFor(e, concernId);
			uniqueDeskId = ""; }
		uniqueDeskId = uniqueDeskId == null ? "" : uniqueDeskId;
		return uniqueDeskId;
	}

	public UserCredentials getWorkspace() { 
		// With no workspace set, each call returns a new anonymous credentials object that is
		// never stored, so changes made to it are lost.
		if (workspace == null) {
			UserCredentials anonymous = new UserCredentials();
			anonymous.setUserId("anonymous");
			return anonymous;
		}
		return workspace;
	}

	public void setWorkspace(UserCredentials workspace) {
		this.workspace = workspace;
	}

	public int executeQuery(DocumentAccess data) {

		// Local variable definition
		int result = -200;

		// The target node takes this response's concern id before storing. result keeps -200 ("DB
		// Storage error" in describeError) if storeConcern throws.
		data.getTargetNode().setNodeId(concernId);
		try {
			// Gets the stored snapshot of the concern
			Concern storedConcern = data.getSnapshotNode();

			// Avoid updating templates
			if (storedConcern != null && storedConcern.isTemplate()) {
				// Dropping a template snapshot means storeConcern receives null instead of the
				// stored template.
				storedConcern = null;
			}

			// Update stored concern with changed data
			result = ConcernStore.storeConcern(data.getContext(), data.getTargetNode(), storedConcern);
		} catch (Throwable e) {
			logError(e);
		}

		return result;

	}

	public XmlResponse(String concernId) {
		initialize(concernId, false);
	}

	public XmlResponse(String concernId, Boolean onlyCache) {
		initialize(concernId, onlyCache);
	}
	
	private void initialize(String concernId, Boolean onlyCache) {
		// A null id becomes an empty string, and the empty id is logged under DEFAULT.
		this.concernId = concernId == null ? "" : concernId;
		String baseConcernId = "".equals(this.concernId)?"DEFAULT":this.concernId;

		// Creates writer and printwriter
		buffer = new StringBuffer();
		traceWriter = new StringWriter();
		log= new LogWriter(baseConcernId, 0, new StringWriter());
		log.setMirror(traceWriter);
		// Start building a new status document
		document = new Document();
		root = new Element("info");
		document.setRootElement(root);
		
		// A lightweight response skips the storage mode and safe manager setup
		if (!onlyCache) {
		
			// Gets storage mode string (if any)
			String storageModeString = CodeCache.getCode(this,"storage", "mode", false);
			storageModeString = storageModeString == null ? "" : storageModeString;
	
			try {
				// Initializes the safe manager
				safeManager = SafeManager.create(this);
	
			} catch (Exception e) {
				// A failing SafeManager.create leaves the response usable with a null safe
				// manager; RoleVisibility checks for that null before the owner test.
				Log.logMessageLevel(this, "Could not load safeManager", 0);
				safeManager = null;
			}
		}
	}
	
	/**
	 * Indicates if a response has been written to the original XML
	 * @return true if an information is written as part of the INFO XML response
	 */
	public Boolean isResponded() {
		return responded;
	}

	/**
	 * Updates trace information with the stacktrace
	 * @param e is the exception
	 */
	public void logError(Throwable e) {
		if (log != null) {
			e.printStackTrace(log);
		}
		
		// Write into global log
		Log.logExceptionFor(e, concernId);
	}

	/**
	 * Gets trace printwriter to allow user message
	 * @return PrintWriter
	 */
	public PrintWriter getLog() {
		return log;
	}

	/**
	 * Writes a message line into the response trace
	 * @param line the message to write
	 */
	public void logLine(String line) {
		if (log != null) {
			log.println(line);
		}
	}

	public Element beginResponse() {
		// beginResponse and getRoot both mark the response as written, which stops writeTo from
		// replacing the status with its status argument.
		responded = true;
		return root;
	}

	/**
	 * Returns the current INFO document root. Using this method forces the XmlResponse to be considered written
	 * @return the root element
	 */
	public Element getRoot() {
		responded = true;
		return root;
	}

	/**
	 * Sets an error status code
	 * @param docaccess global data holder
	 * @param status current status code
	 * @return current status code
	 */
	static public int applyStatus(DocumentAccess docaccess, int status) {

		if (docaccess == null || docaccess.getContext() == null) {
			return status;
		}

		// Adds status code and message to the response
		return docaccess.getContext().setStatus(status);
	}

	/**
	 * Writes an error status information
	 * @param status the status code
	 * @return status submitted
	 */
	public int setStatus(int status) {
		return setStatusWithMessage(status, null);
	}

	public int setStatusWithMessage(int status, String statusMessage) {

		// Remove last error context if any
		if (status == 0) {
			// A success status discards any error context left over from an earlier failure.
			clearErrorContext();
		}

		// Gets current status node if any
		Element statusElt = beginResponse().getChild("status");
		// Only one status element is kept; later calls rewrite its text.
		if (statusElt == null) {
			statusElt = new Element("status");
			statusElt.setText(Integer.toString(status));	
			// Adds status element to the response
			root.addContent(statusElt);
		} else {
			statusElt.setText(Integer.toString(status));
		}

		// Prepares trace information
		if (status != 0) {
			// With context "save" and no detail, status -500 logs "E: save: ; error -500(Access
			// denied) ". An empty message logs nothing, and any other message is logged as it is.
			if (statusMessage == null) {
				// Adds message into trace
				getLog().println("E: " + (errorContext == null ? "" : errorContext+":")
					+ " ; error "+status+"("+ describeError(status) +") "
					+ (errorDetail == null ? "" : errorDetail));
			} else if (!"".equals(statusMessage)) {
				// Adds message into trace
				getLog().println(statusMessage);
			}
		}

		return status;
	}

	public void addWarning(int warningCode, String warningMessage) {
		
		// Gets current warning node if any
		Element warningElt = beginResponse().getChild("warning");
		// Only one warning element exists, so each call overwrites the id and text of the previous
		// warning.
		if (warningElt == null) {
			warningElt = new Element("warning");
			root.addContent(warningElt);
		}
		warningElt.setAttribute("id", Integer.toString(warningCode));	
		warningElt.setText(warningMessage);
	}
	
	public void addDisplay(String displayedZoneName, String displayedZoneMessage) {
		try {
			// Unlike addWarning, this does not call beginResponse, so adding a display alone does
			// not mark the response as written.
			Element displayElt = root.getChild("display");
			if (displayElt == null) {
				displayElt = new Element("display");
				root.addContent(displayElt);
			}
			displayElt.setText(displayedZoneMessage==null?"":displayedZoneMessage);	
			displayElt.setAttribute("label", displayedZoneName==null?"":displayedZoneName);
		} catch (Throwable e) {
			Log.logExceptionFor(e, concernId);
		}
	}

	public int reportError(int errorNumber, String context, String description) {
		// Adds status code and message to the response
		if (errorNumber != 0) {
			// Adds message into trace
			getLog().println(errorNumber + " : " + context + " , " + description + " (" + describeError(errorNumber) + ")");
		}
		// The empty message stops setStatusWithMessage from logging a second line after the one
		// printed above.
		return setStatusWithMessage(errorNumber,"");
	}
	static public int reportErrorTo(DocumentAccess docaccess, int errorNumber, String context, String description) {
		// Without a context nothing is recorded, and the error number is simply returned to the
		// caller.
		if (docaccess == null || docaccess.getContext() == null) {
			return errorNumber;
		}

		// Adds status code and message to the response
		return docaccess.getContext().reportError(errorNumber, context, description);
	}

	static public int applyStatus(DocumentAccess docaccess, int errorNumber, String context, String description) {
		return reportErrorTo(docaccess, errorNumber, context, description);
	}

	public void setErrorContext(String context, String detail) {
		errorContext = context;
		errorDetail = detail;
	}
	public void clearErrorContext() {
		errorContext = null;
		errorDetail = null;
	}

	public void setAttribute(String name, Object value) {
		// A null value removes the name, so getAttribute then returns null for it.
		if (value == null) {
			if (attributes.containsKey(name)) {
				attributes.remove(name);
			}
		} else {
			attributes.put(name, value);
		}
	}
	
	public Object getAttribute(String name) {
		if (!attributes.containsKey(name)) { return null; }
		return attributes.get(name);
	}

	static public void clearErrorOf(DocumentAccess docaccess) {
		if (docaccess == null || docaccess.getContext() == null) {
			return;
		}
		docaccess.getContext().clearErrorContext();
	}

	static public void setErrorContextOf(DocumentAccess docaccess, String context, String detail) {
		if (docaccess == null || docaccess.getContext() == null) {
			return;
		}
		docaccess.getContext().setErrorContext(context, detail);
	}

	public String describeError(int errorNumber) {
		// Codes not listed below describe as an empty string.
		String errorDescription = "";
		switch(errorNumber) {
		case 0:   errorDescription = "OK";break;
		case -100:errorDescription = "Duplicate concern identifier";break;
		case -110:errorDescription = "Concern not found";break;
		case -120:errorDescription = "Template is not installed on the server or license is invalid";break;
		case -200:errorDescription = "DB Storage error";break;
		case -500:errorDescription = "Access denied";break;
		case -501:errorDescription = "Authentication failed";break;
		case -510:errorDescription = "Bad concern state";break;
		case -520:errorDescription = "No changes requested";break;
		case -600:errorDescription = "Dab template name";break;
		case -610:errorDescription = "Missing tab id ( <tab id=\"myid\">... )";break;
		case -611:errorDescription = "Missing refs id ( <refs id=\"myid\">... )";break;
		case -612:errorDescription = "Missing ref id ( <ref id=\"myid\">... )";break;
		case -615:errorDescription = "Missing header";break;
		case -620:errorDescription = "Missing action name";break;
		case -700:errorDescription = "Action not existing in the current concern's state";break;
		case -720:errorDescription = "Invalid custom code processor class name";break;
		case -730:errorDescription = "Invalid custom function name";break;
		case -740:errorDescription = "Invalid custom function parameter";break;
		case -750:errorDescription = "Invalid field path / field not found";break;
		case -751:errorDescription = "Invalid jasper directory path";break;
		case -752:errorDescription = "Invalid temporary report file path";break;
		case -753:errorDescription = "Invalid reporting directory";break;
		case -754:errorDescription = "Missing basedir, please set config code";break;
		case -755:errorDescription = "Invalid export path";break;

		case -800:errorDescription = "Mail send error";break;

		case -999:errorDescription = "Internal error";break;
		}
		return errorDescription;
	}

	private void writeTrace() {
		// Create a trace node in the document with the trace buffer from tracewriter
		Element traceElt = root.getChild("trace");
		if (traceElt == null) {
			traceElt = new Element("trace");
			traceElt.setText(traceWriter.toString());
			root.addContent(traceElt);
		} else {
			traceElt.setText(traceWriter.toString());
		}
	}

	@SuppressWarnings("unchecked")
	public void copyCommandResponsesTo(XmlResponse response) {
		Element commandResponses = root.getChild("commandresponse");
		if (commandResponses == null) {
			return;
		}
		// Each child is cloned because a JDOM element can only belong to one parent; the target
		// creates its commandresponse container on demand.
		List<Element> responses = commandResponses.getChildren();
		for (Element response2 : responses) {
			// Copies each command response into the target response
			response.addCommandResponse(response2.clone());
		}
	}

	public void addCommandResponse(Element refinfo) {
		Element commandResponses = root.getChild("commandresponse");
		if (commandResponses == null) {
			commandResponses = new Element("commandresponse");
			root.addContent(commandResponses);
		}
		commandResponses.addContent(refinfo);
	}
	
	public void addContent(Element subnode) {
		// The clone leaves the caller's element attached where it was.
		root.addContent(subnode.clone());
	}

	public void replaceContent(Element subnode) {
		if (subnode == null) {
			return;
		}

		String nodeName = subnode.getName();
		// Every root child with the same name is removed first, so the root holds exactly one
		// element of that name afterwards.
		root.removeChildren(nodeName);
		root.addContent(subnode.clone());
	}

	public String getConcernId() {
		return concernId;
	}

	public String decodeValue(String localizedValue) {
		return Messages.translate(localizedValue, null);
	}

	public String getFriendlyName() {
		// Falls back to the concern id when no friendly-name code is set.
		String friendlyName = CodeCache.getCode(this, "workspacefriendlyname", null, false);
		String displayName = friendlyName == null ? getConcernId() : friendlyName;
		return displayName;
	}

	public String getConcernIdOrDefault() {
		if (concernId == null) { return "DEFAULT"; }
		if ("".equals(concernId)) { return "DEFAULT"; }
		return concernId;
	}

	public void writeTo(ServletOutputStream outputStream, int status, String traceLevelString, String posLatStatus, String posLongStatus) {
		// Passing empty strings, not nulls, means the popupstatus, chained and corelation
		// attributes are still written, with empty values.
		writeToWithAttributes(outputStream, status, traceLevelString, "", "", "", posLatStatus, posLongStatus);
	}
	
	public void writeToWithAttributes(ServletOutputStream outputStream, int status, String traceLevelString, String popupStatus, String chainStatus, String correlationStatus, String posLatStatus, String posLongStatus) {

		boolean outputStarted = false;
		try {
			
			//Prepares response if not already done
			if (isResponded() == false) {
				// The status argument is only applied when nothing has been written yet; otherwise
				// the status already set is kept.
				setStatus(status);	
			}
			// Each null argument leaves its root attribute out.
			if (traceLevelString != null) {
				root.setAttribute("ezc1", traceLevelString);
			}
			if (posLatStatus != null) {
				root.setAttribute("ezc4", posLatStatus);
			}	
			if (posLongStatus != null) {
				root.setAttribute("ezc5", posLongStatus);
			}
			
			if (popupStatus != null) {
				root.setAttribute("popupstatus", popupStatus);
			}	
			if (chainStatus != null) {
				root.setAttribute("chained", chainStatus);
			}	
			if (correlationStatus != null) {
				root.setAttribute("corelation", correlationStatus);
			}	

			// Flushing and closing before writeTrace makes the trace element hold every line
			// logged up to this point.
			this.log.flush();
			this.log.close();
			// Create a trace node in the document with the trace buffer
			writeTrace();
				
			XMLOutputter out = new XMLOutputter();
				outputStarted = true;
				out.output(document, outputStream);
				
		} catch (Throwable e) {
			Log.logExceptionFor(e, concernId);
			try {
				// The fallback document with status -1 is written only if the failure came before
				// serialization began, so it is never mixed with partial output.
				if (!outputStarted) {
					outputStream.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<info><status>-1</status></info>");
				}
			} catch (Throwable e1) {
				e1.printStackTrace();
			}
		}
	}

	public void writeToWriter(PrintWriter outputWriter, int status) {

		boolean outputStarted = false;
		try {

			//Prepares response if not already done
			if (isResponded() == false) {
				// Same steps as writeToWithAttributes, without the root attributes, writing to a
				// PrintWriter instead of a servlet stream.
				setStatus(status);
			}

			this.log.flush();
			this.log.close();
			// Create a trace node in the document with the trace buffer
			writeTrace();
				
			XMLOutputter out = new XMLOutputter();
				outputStarted = true;
				 out.output(document, outputWriter);
				
		} catch (Throwable e) {
			Log.logExceptionFor(e, concernId);
			try {
				if (!outputStarted) {
					outputWriter.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
							+ "<info><status>-1</status></info>");
				}
			} catch (Throwable e2) {
				e2.printStackTrace();
			}
		}
	}

	public String getDeskNameFromWorkspace() {
		if (!deskNameSet) { return ""; }
		return getWorkspace().getDisplayName();
	}

	public String getDeskName() {
		return deskName == null ? "" : deskName;
	}

	public void setDeskName(String deskName) {
		// A null name keeps the old desk name but clears the flag. An empty name takes the
		// workspace display name without setting the flag.
		deskNameSet = false;
		if (deskName == null) { return; }
		if ("".equals(deskName)) {
			this.deskName = getWorkspace().getDisplayName();
		} else {
			deskNameSet = true;
			this.deskName = deskName;
		}
	}
	
	public Locale getLocale() { 
		return locale == null ? Locale.getDefault() : locale; 
	}
	
	public void setLocale(Locale locale) { this.locale = locale; }

	public TimeZone getTimeZone () { return timeZone; }
	
	public void setTimeZone(String currentTimeZone) { 
		if (currentTimeZone == null || "".equals(currentTimeZone)) {
			timeZone = TimeZone.getDefault();
			return;
		}
		// For an unknown zone id, java.util.TimeZone returns GMT rather than failing.
		timeZone = TimeZone.getTimeZone(currentTimeZone);
	}

	public String getUserId () { return userId; }
	public void setUserId(String userIdString) { this.userId = userIdString; }
	public String getSessionKey() { return sessionKey; }
	public void setSessionKey(String sessionKey) { this.sessionKey = sessionKey; }

	public String getLastVersion() {
		return lastVersion;
	}
	public void updateLastVersion(String version_branch, boolean isSnapshot) {
		// The first version is always taken. A snapshot version replaces the stored one even when
		// it sorts lower; other versions replace it only when they sort higher.
		if ("".equals(lastVersion)) {
			lastVersion = version_branch;
		} else if (isSnapshot) {
			lastVersion = version_branch;
		} else {
			if (lastVersion.compareTo(version_branch) < 0) {
				lastVersion = version_branch;
			}
		}
	}
	public void resetLastVersion() {
		lastVersion = "";
	}
	public void resetMaxVersion() {
		maxVersion = "";
	}
	public String getMaxVersion() {
		return maxVersion;
	}
	public void updateMaxVersion(String version_branch) {
		// Keeps the highest version seen as a string, with no snapshot override.
		if ("".equals(maxVersion)) {
			maxVersion = version_branch;
		} else if (maxVersion.compareTo(version_branch) < 0) {
			maxVersion = version_branch;
		}
	}

	public Boolean isEnabled() {
		return true;
	}

	public void setDirty(Boolean isDirty) {
		dirty = isDirty;
	}

	public String getWorkspaceKey() { return workspaceKey; }
	
	public void appendPath(String name, String label) {
		// Builds parallel trails, for example appendPath("a","A") then appendPath("b","B") gives
		// "/a/b" and "/A/B".
		pathTrail += "/" + name;
		labelTrail += "/" + label;
	}

	public SafeManager getSafeManager() {
		return safeManager;
	}
	
	public XmlResponse getParentResponse() {
		// When this concern already is the user's own drive, it serves as its own parent.
		if (isSameAsParent()) {
			return this;
		}
		// Built once as a lightweight response for the drive of the workspace email, using a copy
		// of the workspace. With no workspace it stays null and null is returned.
		if (parentResponse == null && workspace != null) {
			parentResponse = new XmlResponse(getParentName(), true);
			parentResponse.setWorkspace(getWorkspace().copy());
		}
		return parentResponse;
	}
	public String getParentName() {
		if (workspace == null) {
			return null;
		}
		return DriveManager.toDriveId(getWorkspace().getEmail());
	}
	public boolean isSameAsParent() {
		String parentId = getParentName();
		if (parentId == null) {
			return false;
		}
		return concernId.equals(parentId);
	}

	public static XmlResponse createFromKey(String xmlResponseKey) {
		// The key is used as the drive source and as user id, email and username of the new
		// lightweight response; a key without a drive id gives null.
		String parentDriveId = DriveManager.toDriveId(xmlResponseKey);
		if (parentDriveId == null) {
			return null;
		}
		XmlResponse xmlResponse = new XmlResponse(parentDriveId, true);
		UserCredentials credentials = new UserCredentials();
		credentials.setUserId(xmlResponseKey);
		credentials.setEmail(xmlResponseKey);
		credentials.setUsername(xmlResponseKey);
		xmlResponse.setWorkspace(credentials);
		return xmlResponse;
	}

	public boolean isCommitted() {
		return committed;
	}

	public void setCommitted(boolean committed) {
		this.committed = committed;
	}
}
