/*
 * Holds the state of one document access: the response context, the primary, target and snapshot
 * nodes, the user's groups, the include and exclude rules, and plain display fields. Dotted paths
 * are parsed here and resolved by ConcernProcessor against the root path, and readValue and
 * readJoinedValue turn the results, or quoted literals, into strings. Groups are built lazily from
 * the user settings on the first hasGroup or isLoaded call. The version is kept as a "version"
 * attribute on the version holder element.
 */
package com.evdavo.ezcnet;

import java.util.ArrayList;
import java.util.HashMap;

import org.jdom2.Element;

public class DocumentAccess {

	private String rootPath = "";

	public String getCaption() {
		return caption;
	}

	public Element getParsedElement() {
		return parsedElement;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setParsedElement(Element parsedElement) {
		this.parsedElement = parsedElement;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public String getHint() {
		return hint;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setLocked(Boolean locked) {
		this.locked = locked;
	}

	public Concern primaryNode;
	public Concern targetNode;
	public Concern snapshotNode; // Snapshot of targetNode
	private Concern parentNode;
	/**
	 * Must be set before loadGroups runs, because it reads the user id and roles from here; the
	 * one-argument constructor leaves it null.
	 */
	public UserCredentials settings;
	public Boolean flagged = false;

	public Element infoElement;
	public Element detailElement;

	private String label = "";
	private String source = "";
	private String name;
	private boolean admin = false;
	/**
	 * Keys and values are the same upper-cased strings; the map stays null until loadGroups first
	 * runs.
	 */
	private HashMap groups = null;
	private boolean loaded = false;
	private boolean ready = false;
	private String token;
	private Element versionHolder;
	private String description = "";
	private boolean active = false;
	private String placeholder = "";
	private String subtitle = "";

	private XmlResponse context = null;
	private Boolean resultFlag = false;
	private String extra = "";
	private String includeRules = "";
	private String excludeRules = "";
	private Boolean locked = false;
	public Element docElement = null;
	private String version = "";
	private String template = "";
	private Boolean hidden = false;
	private long timestamp = 0;
	private Element parsedElement = null;

	private String caption = "";
	private String hint = "";
	private String alias = "";
	private long lastModified = 0;
	private boolean dirty = false;

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	public void setLastModified(long lastModified) {
		this.lastModified = lastModified;
	}

	public long getLastModified() {
		return lastModified;
	}

	public String getDescription() {
		return description == null ? "" : description;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Settings and the root path are set before the nodes, because path lookups use getRootPath().
	 * theTargetNode must be non-null, since its history becomes the version holder.
	 */
	public DocumentAccess(XmlResponse theContext, Concern theTargetNode) {
		context = theContext;
		token = ConcernProcessor.generateId();
		setSettings(context.getWorkspace());
		setRootPath(context.getConcernId());
		setPrimaryNode(theTargetNode);
		setTargetNode(theTargetNode);
		setVersionHolder(getTargetNode().getHistory());
	}

	/**
	 * Leaves settings, root path, nodes and version holder unset, so setSettings must come before
	 * any group check.
	 */
	public DocumentAccess(XmlResponse theContext) {
		context = theContext;
		token = ConcernProcessor.generateId();
	}

	/**
	 * Rebuilds the set in place from "all", the user id, each role and, for an owner, "owner". The
	 * admin flag is raised here when "admin" is present but is never cleared here, which is why
	 * revokeAdmin clears it first.
	 */
	public void loadGroups() {
		if (groups != null) {
			groups.clear();
		} else {
			groups = new HashMap();
		}
		addGroup("all");
		addGroup(settings.getUserId());
		addGroups(settings.getRoles());
		// The drive's owners hold the group "owner", as in RoleVisibility.
		if (context != null && context.getSafeManager() != null && context.getSafeManager().isOwner(settings)) {
			addGroup("owner");
		}
		if (this.hasGroup("admin")) {
			admin = true;
		}
		loaded = true;
	}

	/**
	 * Needs the map created by loadGroups. The raw and angle forms from EmailAddress are stored
	 * upper-cased so that lookups ignore case; null or empty input adds nothing but still marks
	 * the set loaded.
	 */
	public void addGroup(String theGroup) {
		loaded = true;
		if (theGroup == null) {
			return;
		}
		if (theGroup.equals("")) {
			return;
		}
		EmailAddress email = new EmailAddress(theGroup);
		String adr = email.getRawAddress();
		if (!"".equals(adr)) {
			groups.put(adr.toUpperCase(), adr.toUpperCase());
		}
		adr = email.getAngleAddress();
		if (!"".equals(adr)) {
			groups.put(adr.toUpperCase(), adr.toUpperCase());
		}
	}

	/**
	 * Each semicolon-separated entry is trimmed and passed to addGroup, so "sales; dev" adds
	 * "sales" and "dev".
	 */
	public void addGroups(String theGroups) {
		loaded = true;
		if (theGroups == null) {
			return;
		}
		if (theGroups.equals("")) {
			return;
		}
		String[] grps = Constants.SEMICOLON.split(theGroups);
		for (int i = 0; i < grps.length; i++) {
			addGroup(grps[i].trim());
		}
	}

	/**
	 * The first call builds the groups, which sets loaded; later calls report whatever setLoaded
	 * or the add methods last set.
	 */
	public boolean isLoaded() {
		if (groups == null)
			loadGroups();
		return loaded;
	}

	public void setLoaded(boolean flag) {
		loaded = flag;
	}

	/**
	 * Null, empty and "none" never match. A semicolon list matches when any entry matches. The
	 * first call builds the groups lazily, as isLoaded does.
	 */
	public boolean hasGroup(String theGroup) {
		if (groups == null)
			loadGroups();
		if (theGroup == null) {
			return false;
		}
		if (theGroup.equals("")) {
			return false;
		}
		if (theGroup.equalsIgnoreCase("none")) {
			return false;
		}
		// A list matches on its first matching entry: "guest;admin" is true when the set holds
		// "ADMIN".
		if (theGroup.indexOf(";") < 0) {
			return matchesGroup(theGroup);
		} else {
			String[] grps = Constants.SEMICOLON.split(theGroup.toUpperCase());
			for (int i = 0; i < grps.length; i++) {
				if (matchesGroup(grps[i].trim()))
					return true;
			}
			return false;
		}
	}

	/**
	 * Tries the raw, angle and wildcard-domain forms in turn, upper-cased, and skips any form that
	 * is empty.
	 */
	private boolean matchesGroup(String theGroup) {
		EmailAddress email = new EmailAddress(theGroup);
		String adr = email.getRawAddress();
		if (!"".equals(adr) && groups.containsKey(adr.toUpperCase())) {
			return true;
		}
		adr = email.getAngleAddress();
		if (!"".equals(adr) && groups.containsKey(adr.toUpperCase())) {
			return true;
		}
		adr = email.getWildcardDomain();
		if (!"".equals(adr) && groups.containsKey(adr.toUpperCase())) {
			return true;
		}
		return false;
	}

	public boolean isReady() {
		return ready;
	}

	public boolean isAdmin() {
		return admin;
	}

	public void grantAdmin() {
		admin = true;
		loadGroups(); // Reloads the groups, admin flag stays set
	}

	public void revokeAdmin() {
		admin = false;
		loadGroups(); // Reloads the groups, admin is set again only by an admin group
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String theLabel) {
		label = theLabel;
	}

	public String getName() {
		return name;
	}

	public void setName(String theName) {
		name = theName;
	}

	public void setInfoElement(Element theInfoElement) {
		infoElement = theInfoElement;
	}

	public Element getDetailElement() {
		return detailElement;
	}

	public void setDetailElement(Element theDetailElement) {
		detailElement = theDetailElement;
	}

	public Concern getPrimaryNode() {
		return primaryNode;
	}

	public void setPrimaryNode(Concern theTargetNode) {
		primaryNode = theTargetNode;
	}

	public Concern getTargetNode() {
		return targetNode;
	}

	public void setTargetNode(Concern theTargetNode) {
		targetNode = theTargetNode;
	}

	public UserCredentials getSettings() {
		return settings;
	}

	public void setSettings(UserCredentials theSettings) {
		settings = theSettings;
	}

	public String getTargetName() {
		if (this.targetNode != null)
			return this.targetNode.getId();
		else
			return null;
	}

	public void setReady(boolean flag) {
		this.ready = flag;
	}

	public Element getVersionHolder() {
		return versionHolder;
	}

	public void setVersionHolder(Element theVersionHolder) {
		versionHolder = theVersionHolder;
	}

	public String getRootPath() {
		return rootPath == null ? "" : rootPath;
	}

	public void setRootPath(String thePrefixPath) {
		rootPath = thePrefixPath;
	}

	public void setParentNode(Concern parentNode) {
		this.parentNode = parentNode;
	}

	public String getSubtitle() {
		return subtitle == null ? "" : subtitle;
	}

	public XmlResponse getContext() {
		return context;
	}

	/**
	 * Needs at least three dot segments, else returns null. With four or more, a first segment of
	 * "master" or "request" picks the source and shifts the three selectors by one; any other
	 * first segment stays a selector and master is assumed. Any segment after the three selectors
	 * makes the last segment the condition. Example: "request.a.b.c.d" gives non-master, selectors
	 * a, b, c and condition d; "a.b.c.d" gives master, a, b, c and condition d; "master.a.b.c"
	 * gives no condition.
	 */
	public Element findElement(String theQualifierPath) {
		Element elt = null;
		String[] segments = EzcUtils.splitByDelimiter(theQualifierPath, ".");
		boolean fromMaster = true;
		int gPathIndex= 0;
		String condition = null;
		if (segments.length < 3)
			return elt; // At least Ref.selector.condition
		if (segments.length >= 4) {
			fromMaster = "master".equalsIgnoreCase(segments[0]);
			boolean fromRequest = "request".equalsIgnoreCase(segments[0]);
			if (fromMaster || fromRequest) {
				gPathIndex = 1;
			} else {
				fromMaster = true;
				gPathIndex = 0;
			}
		}
		if (segments.length <= gPathIndex + 3) {
			condition = null; // No call after function, returns element
		} else {
			condition = segments[segments.length-1];
		}
		elt = ConcernProcessor.findElement(getRootPath(), this, fromMaster,
				segments[gPathIndex + 0], segments[gPathIndex + 1], segments[gPathIndex + 2], condition);
		return elt;
	}

	/**
	 * Parses the path the same way findElement does. Each reference yields its normalized text;
	 * with a condition it yields the text of the child of that name, or "" when that child is
	 * missing, so the list keeps one entry per reference.
	 */
	public ArrayList findValues(String theQualifierPath) {
		ArrayList refs = new ArrayList();
		ArrayList sourceRefs = null;
		Element sourceRef = null;
		String[] segments = Constants.DOT.split(theQualifierPath, 0);
		boolean fromMaster = true;
		int gPathIndex = 0 ;
		String condition = null;
		if (segments.length < 3)
			return refs; // At least Ref.selector.condition
		if (segments.length >= 4) { // ezcRequests.getextDefault.lvl.bbb
			fromMaster = "master".equalsIgnoreCase(segments[0]);
			boolean fromRequest = "request".equalsIgnoreCase(segments[0]);
			if (fromMaster || fromRequest) {
				gPathIndex = 1;
			} else {
				fromMaster = true;
				gPathIndex = 0;
			}
		}
		
		if (segments.length <= gPathIndex + 3) {
			condition = null; // No call after function, returns element
		} else {
			condition = segments[segments.length-1];
		}
		sourceRefs = ConcernProcessor.findRefs(getRootPath(), this, fromMaster,
				segments[gPathIndex + 0], segments[gPathIndex + 1], segments[gPathIndex + 2]);
		for (int i = 0; i < sourceRefs.size(); i++) {
			if (condition==null) {
				refs.add(((Element) sourceRefs.get(i)).getTextNormalize());				
			} else {
				sourceRef = ((Element) sourceRefs.get(i)).getChild(condition);
				if (sourceRef == null) {
					refs.add("");
				} else {
					refs.add(sourceRef.getTextNormalize());					
				}				
			}
		}
		return refs;
	}

	/**
	 * With four or more segments the first is always dropped, and it selects master only when it
	 * is "master"; fewer than three segments give an empty list. Each reference's text is split on
	 * semicolons and trimmed, and blank items are dropped, so "a; ;b" adds "a" and "b".
	 */
	public ArrayList findItems(String theQualifierPath) {
		ArrayList refs = new ArrayList();
		ArrayList sourceRefs = null;
		String[] segments = Constants.DOT.split(theQualifierPath);
		if (segments.length >= 4) {
			boolean fromMaster = "master".equalsIgnoreCase(segments[0]);
			sourceRefs = ConcernProcessor.findRefs(getRootPath(), this,
					fromMaster, segments[1], segments[2], segments[3]);
		} else {
			if (segments.length == 3) {
				sourceRefs = ConcernProcessor.findRefs(getRootPath(), this,
						true, segments[0], segments[1], segments[2]);
			}
		}
		if (sourceRefs == null) {
			return refs; // Less than 3 segments
		}
		for (int i = 0; i < sourceRefs.size(); i++) {
			String data = ((Element) sourceRefs.get(i)).getTextNormalize();
			String[] items = Constants.SEMICOLON.split(data);
			if (items != null && items.length>0) {
				for (int j = 0; j < items.length; j++) {
					if (items[j] != null && items[j].trim().length() > 0) {
						refs.add(items[j].trim());
					}
				}
			}
		}
		return refs;
	}

	public String getValue(String theFunctionName) {
		return readValue(theFunctionName, true) ; 
	}

	public String readValue(String theFunctionName, Boolean theNormalizeFlag) {
		return readValue(theFunctionName, theNormalizeFlag, false); 
	}

	public String readValue(String theFunctionName,
			Boolean theNormalizeFlag, Boolean theOnlyValueFlag) {
		return readValue(theFunctionName, theNormalizeFlag, theOnlyValueFlag, false); 
	}

	/**
	 * After trimming, a leading quote marks a literal: "'abc'" and "'abc" both give "abc". In all
	 * mode the first findValues entry, or "", is used; otherwise a missing element throws an
	 * unchecked exception naming the path. The colon option keeps only the text after the first
	 * colon, so "code:val:x" becomes "val:x".
	 */
	public String readValue(String theFunctionName,
			Boolean theNormalizeFlag, Boolean theOnlyValueFlag, Boolean theAllFlag) {
		String content = "";
		Element elt = null;
		theFunctionName = theFunctionName.trim();
		if (theFunctionName.indexOf("'")==0) {
			int qIndex =theFunctionName.indexOf("'",1);
			if (qIndex <0) {
				content = theFunctionName.substring(1);
			} else {
				content = theFunctionName.substring(1, qIndex);
			}
			return content;
		}		
		if (theAllFlag) {
			ArrayList list = findValues(theFunctionName);
			content = list.size() <= 0 ? "" : (String) list.get(0);
		} else {
			elt = findElement(theFunctionName);
			if (elt == null) {
				throw throwUnchecked(new Exception("Field not found: " + theFunctionName));
			}
			if (theNormalizeFlag) {
				content = elt.getTextNormalize();
			} else {
				content = elt.getTextTrim();
			}
		}
		if (theOnlyValueFlag) {
			int colonIndex = content.indexOf(":");
			if (colonIndex >= 0) {
				content = content.substring(colonIndex + 1);
			}
		}
		return content;
	}

	public String readJoined(String theFunctionName)  {
		return readJoinedValue(theFunctionName, true, false);
	}

	/**
	 * Reads the first findValues entry of each part instead of one element, so a part with no
	 * references gives "" rather than an exception.
	 */
	public String readJoinedAll(String theFunctionName)  {
		return readJoinedValue(theFunctionName, true, false, true); 
	}
	
	public String readJoinedValue(String theFunctionName, Boolean theNormalizeFlag)  {
		return readJoinedValue(theFunctionName, theNormalizeFlag, false); 
	}
	public String readJoinedValue(String theFunctionName, Boolean theNormalizeFlag, Boolean theOnlyValueFlag)  {
		return readJoinedValue(theFunctionName, theNormalizeFlag, theOnlyValueFlag, false); 
	}
	/**
	 * Concatenates readValue of each "+"-separated part with no separator, so "'Dr.
	 * '+master.a.b.c" gives "Dr. " followed by the field's text.
	 */
	public String readJoinedValue(String theFunctionName,
			Boolean theNormalizeFlag, Boolean theOnlyValueFlag, Boolean theAllFlag)
			 {
		String content = "";
		String val;
		String[] functions = EzcUtils.splitByDelimiter(theFunctionName, "+");
		if (functions == null) {
			return content;
		}
		for (int i = 0; i < functions.length; i++) {
			val = readValue(functions[i], theNormalizeFlag,
					theOnlyValueFlag, theAllFlag);
			content += val;
		}
		return content;
	}

	public Boolean getResultFlag() {
		return resultFlag;
	}

	public void setResultFlag(Boolean theResultFlag) {
		resultFlag = theResultFlag;
	}

	/**
	 * With no include rule added the rules string is empty, so any non-empty value fails.
	 */
	public Boolean matchesInclude(String theValOrEmail) {
		return matchesAllTokens(theValOrEmail, this.includeRules);
	}

	public Boolean matchesExclude(String theValOrEmail) {
		return matchesAllTokens(theValOrEmail, this.excludeRules);
	}

	private Boolean containsToken(String theValOrEmail, String theRulesPattern) {
		theValOrEmail = theValOrEmail + ";";
		theRulesPattern = theRulesPattern + ";";
		int idx = theRulesPattern.indexOf(theValOrEmail);
		while (idx >= 0) {
			String before = theRulesPattern.substring(0, idx).trim();
			if (before.length() == 0 || before.endsWith(";") || theValOrEmail.equals(";")) {
				return true;
			}
			idx = theRulesPattern.indexOf(theValOrEmail, idx + 1);
		}
		return false;
	}

	/**
	 * A null or empty value passes; otherwise each trimmed, semicolon-separated token must be a
	 * whole rule entry.
	 */
	private Boolean matchesAllTokens(String theValOrEmail, String theRulesPattern) {
		if (theValOrEmail == null || "".equals(theValOrEmail)) {
			return true;
		}
		String[] tokens = Constants.SEMICOLON.split(theValOrEmail);
		if (tokens == null) {
			return true;
		}
		for (int i = 0; i < tokens.length; i++) {
			tokens[i] = tokens[i].trim();
			if (!containsToken(tokens[i], theRulesPattern)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The first rule replaces the empty string; later ones are appended after a ";".
	 */
	public void addInclude(String theInclude) {
		includeRules = "".equals(includeRules) ? theInclude : includeRules + ";"
				+ theInclude;
	}

	public void addExclude(String theExclude) {
		excludeRules = "".equals(excludeRules) ? theExclude : excludeRules
				+ ";" + theExclude;
	}

	public void setSource(String theSource) {
		source = theSource;
	}

	/**
	 * A null version is ignored; when a holder exists the value is also written to its "version"
	 * attribute, which getVersion reads back.
	 */
	public void setVersion(String theVersion) {
		if (theVersion == null)
			return;
		version = theVersion;
		if (versionHolder != null) {
			version = theVersion;
			versionHolder.setAttribute("version", version);
		}
	}

	/**
	 * Refreshes the version field from the attribute, with a missing attribute read as ""; with no
	 * holder it returns "" and leaves the field as it is.
	 */
	public String getVersion() {
		if (versionHolder == null)
			return "";
		version = versionHolder.getAttributeValue("version");
		version = version == null ? "" : version;
		return version;
	}

	/**
	 * Does nothing when protected; getVersion is called first to refresh the field. A value
	 * without a dot is read as the minor number, and a part that fails to parse is logged and
	 * keeps its value, so "2.x" reads as 2 and 0. The minor part is padded to four digits:
	 * "1.0009" becomes "1.0010", or "2.0000" with the major flag, and "7" becomes "0.0008".
	 */
	public void incrementVersion(Boolean theMajorFlag, boolean theProtectedFlag) {
		if (theProtectedFlag)
			return;
		int major = 0;
		int minor = 0;
		getVersion();
		if (!"".equals(version)) {
			if (version.indexOf('.') < 0) {
				try {
					minor = Integer.parseInt(version);
				} catch (Throwable thr) {
					Log.logExceptionFor(thr, this.getRootPath());
				}
			} else {
				String[] vPair = Constants.DOT.split(version);
				if (vPair.length >= 2) {
					try {
						major = Integer.parseInt(vPair[0]);
						minor = Integer.parseInt(vPair[1]);
					} catch (Throwable e) {
						Log.logExceptionFor(e, this.getRootPath());
					}
				}
			}
		}
		if (theMajorFlag) {
			minor = 0;
			major = major + 1;
		} else {
			minor = minor + 1;
		}
		String minorString = new Integer(minor).toString();

		while (minorString.length() < 4) {
			minorString = "0" + minorString;
		}
		String majorString = new Integer(major).toString();
		setVersion(majorString + "." + minorString);

	}

	public String getTemplate() {
		return template == null ? "" : template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	public void setTimestamp(long post) {
		this.timestamp = post;
	}

	public Concern getSnapshotNode() {
		return snapshotNode;
	}

	public void refreshSnapshot() {
		if (this.targetNode == null)
			return;
		this.snapshotNode = targetNode.copy();

	}

	// Rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thr) throws T {
		throw (T) thr;
	}

}
