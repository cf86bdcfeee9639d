/*
 * Decides whether a concern passes a chain of filters. Each FilterChain2 node keeps its own state
 * and a sync filter plugin, which defaults to EzcDefaultSyncFilter. accept runs this node's test
 * and then the next node's, so a concern passes only if every node accepts it. A node is
 * configured from a desk element (configure), a parameter map (configureFromMap), a stored search
 * string (applySearch) or a semicolon list of cookie filter names (applyFilterChain), which also
 * links the nodes. Each configuring path first rereads the server flag from the context.
 */
package com.evdavo.ezcnet;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom2.Element;

public class FilterChain2 {

	protected XmlResponse context = null;

	// Transient, filters based on config settings
	private PluginLoader syncFilter = null;
	private String rule = "";

	public HashMap params = null;
	private int state = 0; // -1 error, 0 from parameters, 1 created, 2 single CID, 3 several CIDs, 4 public,
							// 5 i18n
	public String cid = "";
	public String searchValue = "";
	public String[] ids = null;
	/**
	 * Only reset sets bypass to true, and no shown method sets it back; while it is true,
	 * acceptLocal accepts everything that serverFiltering lets through.
	 */
	public boolean bypass = false;
	String order = "";
	private FilterChain2 next = null;
	private Boolean cookieMode = true;
	// When false, accept() lets every concern through
	private Boolean serverFiltering = true;
	private long createdTime = new Date().getTime();
	private long lastTime = 0L;
	private long accessTime = createdTime;
	private HashMap cache = new HashMap();
	private boolean fromServer = false;
	private boolean ready = false;
	private int level = 0;
	private int limit = 50;

	public FilterChain2() {
	}

	public FilterChain2(XmlResponse inpContext) {
		context = inpContext;
	}

	private void readServerFlag(XmlResponse inpContext) {
		fromServer = inpContext.isEnabled();
	}

	/**
	 * The plugin is created only when none exists, so one installed by applyFilter is kept. With a
	 * null element and empty names, the class falls back to EzcDefaultSyncFilter.
	 */
	private void ensureSyncFilter(XmlResponse inpContext) {
		if (syncFilter == null) {
			syncFilter = new PluginLoader(inpContext, null, "", "", "EzcDefaultSyncFilter");
		}
	}

	/**
	 * Map values must be String[], as in request parameter maps; only the first entry is used, and
	 * a missing key or null entry gives "".
	 */
	private String getFirstValue(Map params, String paramName) {
		String[] myValue = (String[]) params.get(paramName);
		if (myValue == null)
			return "";
		return (myValue[0] == null ? "" : myValue[0]);
	}

	/**
	 * This variant always stores the search string in the workspace.
	 */
	public void applySearch(XmlResponse inpContext, String ticketId, String cookie, UserCredentials workspace) {
		applySearchLogged(inpContext, ticketId, cookie, workspace, true);
	}

	/**
	 * Parses the name="value" pairs of the stored search cookie and configures the filter from them
	 */
	public void applySearchLogged(XmlResponse inpContext, String ticketId, String cookie, UserCredentials workspace,
			Boolean logit) {

		readServerFlag(inpContext);
		String myValue = "";
		HashMap myParams = new HashMap();
		try {
			// If the stored search cannot be read, parsing an empty string leaves an empty map, so
			// cid becomes "" and server filtering stays on.
			myValue = ConfigCode.getCodeValue(ticketId, "search", cookie);
		} catch (Throwable E) {
			Log.logExceptionFor(E, ticketId);
			myValue = "";
		}
		String myName = "";

		int startName = 0;
		int endName = 0;
		int startVal = 0;
		int endVal = 0;
		int startI = 0;
		int lenI = myValue.length();

		// Parses name="value" pairs. For cid="12" order="a", the first pass finds =" at index 3,
		// reads the value from index 5 up to the quote at 7, and resumes at 8; the second pass
		// yields order="a". A value can't contain a quote, a later duplicate name overwrites an
		// earlier one, and parsing stops at the first pair with no =" or no closing quote.
		while (startI < lenI) {
			while ((startI < lenI) && (myValue.charAt(startI) == ' ')) // Sauter les spaces en tetes
				startI++;
			if (startI < lenI) {
				startName = startI;
				endName = myValue.indexOf("=\"", startI); // Cherche =
				// An =" found at index 0 means an empty name, which also ends parsing.
				if (endName <= 0) {
					break;
				}
				startVal = endName + 2; // Saute guillemet
				endVal = myValue.indexOf("\"", startVal); // Cherche guillemet final
				if (endVal < 0) {
					break;
				}
				startI = endVal + 1; // Preparation a nouvelle cle

				myName = myValue.substring(startName, endName);
				String myParamValue = myValue.substring(startVal, endVal);

				myParams.put(myName, new String[] { myParamValue });
			}
		}

		configureFromMap(inpContext, myParams);

		// configure passes false, so a search taken from a desk attribute is not written back to
		// the workspace.
		if (logit) {
			workspace.setValue("search-" + cookie, myValue);
		}

	}

	/**
	 * Precedence: a null desk resets the node; a search attribute is parsed as a stored search;
	 * outside quick mode, cid selects state 2 and cids selects state 2 or 3; anything else
	 * configures the plugin in state 0.
	 */
	public void configure(XmlResponse inpContext, Element aDesk) {
		readServerFlag(inpContext);
		if (aDesk == null) {
			reset();
			return;
		}
		String mySearchAsAttr = aDesk.getAttributeValue("search");
		if ((mySearchAsAttr != null) && !"".equals(mySearchAsAttr)) {
			applySearchLogged(inpContext, inpContext.getConcernId(), mySearchAsAttr, inpContext.getWorkspace(), false);
			return;
		}

		// With isquick="1" the cid and cids shortcuts are skipped, and cid becomes a filter
		// parameter below.
		boolean withinCookieMode = "1".equals(aDesk.getAttributeValue("isquick"));
		String myCid = null;
		String myCids = null;

		if (!withinCookieMode) {
			// Si direct identifie, alors pas besoin de filtrer
			myCid = aDesk.getAttributeValue("cid");
			myCid = myCid == null ? "" : myCid;
			if (!"".equals(myCid)) {
				setCid(myCid);
				return;
			}
			// Si direct identifie, alors pas besoin de filtrer
			myCids = aDesk.getAttributeValue("cids");
			myCids = myCids == null ? "" : myCids;
			if (!"".equals(myCids)) {
				setCids(myCids);
				return;
			}
		}
		// Cas d'un desk

		state = 0; // Param
		// Only the literal "0" turns server filtering off; a missing attribute leaves it on.
		this.serverFiltering = !"0".equals(aDesk.getAttributeValue("serverfiltering"));
		// Cas d'un filter
		cid = aDesk.getAttributeValue("cid");
		cid = cid == null ? "" : cid;
		order = aDesk.getAttributeValue("order");
		order = order == null ? "" : order;

		ensureSyncFilter(inpContext);

		if (syncFilter.getProcessor() != null) {
			syncFilter.getProcessor().processElement(inpContext, aDesk, inpContext.getWorkspace(),
					syncFilter.resolveName());
		}
	}

	/**
	 * @param params HashMap (content) des params du desk
	 */
	public void configureFromMap(XmlResponse inpContext, Map params) {
		readServerFlag(inpContext);

		ensureSyncFilter(inpContext);

		// Cas d'un desk

		state = 0; // Param

		cid = getFirstValue(params, "cid");
		this.serverFiltering = !"0".equals(getFirstValue(params, "serverfiltering"));
		// Cas d'un filter
		order = getFirstValue(params, "order");
		order = order == null ? "" : order;

		if (syncFilter.getProcessor() != null) {
			syncFilter.getProcessor().configure(inpContext, params);
		}
	}

	/**
	 * The plugin is shut down but its reference is kept, so ensureSyncFilter will not replace it.
	 */
	private void reset() {
		cid = "";
		searchValue = "";
		bypass = true;
		this.serverFiltering = true;
		fromServer = false;
		if ((syncFilter != null) && (syncFilter.getProcessor() != null)) {
			syncFilter.getProcessor().shutdown();
		}
	}

	public int getState() {
		return state;
	}

	public void setState(int inpState) {
		state = inpState;
	}

	public void setCid(String inpCid) {
		cid = inpCid;
		setState(2);
	}

	public void setIds(String[] inpArrayIds) {
		ids = inpArrayIds;
		setState(3);
	}

	public void setCids(String inpCids) {
		// "a;b" sets ids to ["a","b"] and state 3; "a" sets cid and state 2; null goes through
		// setCid, giving a null cid in state 2.
		if ((inpCids != null) && (inpCids.indexOf(";") >= 0)) {
			setIds(Constants.SEMICOLON.split(inpCids));
		} else {
			setCid(inpCids);
		}
	}

	/**
	 * @param mode All public published Rfs are allowed
	 */
	public void setMode(String mode) {
		// Any mode other than "i18n", ignoring case and including null, selects public state 4.
		fromServer = false;
		if ("i18n".equalsIgnoreCase(mode)) {
			setState(5);
		} else {
			setState(4);
		}
	}

	public static FilterChain2 create(XmlResponse context) {
		FilterChain2 myFc = new FilterChain2(context);
		myFc.setState(1);
		return myFc;
	}

	/**
	 * Evaluation stops at the first node that rejects, and recursion follows next to the end of
	 * the chain.
	 */
	public Boolean accept(XmlResponse inpContext, Concern aConcern, RoleVisibility inpRecoveredRights) {
		if (!acceptLocal(inpContext, aConcern, inpRecoveredRights))
			return false;
		if (next == null)
			return true;
		return next.accept(inpContext, aConcern, inpRecoveredRights);
	}

	private Boolean acceptLocal(XmlResponse inpContext, Concern aConcern, RoleVisibility inpRecoveredRights) {

		// Checks run in order: server filtering off, bypass, public state 4 or i18n state 5, local
		// marker prefixes, and then the plugin. In state 4, an extraBk1 of "**I18Nx" is rejected;
		// in state 5 it is accepted.
		if (!serverFiltering)
			return true;

		if (bypass)
			return true;

		if (getState() == 4) {
			if (aConcern.isTemplate() || ((aConcern.extraBk1 != null) && aConcern.extraBk1.startsWith("#")))
				return true;
			return false;
		} else if (getState() == 5) {
			if (aConcern.isTemplate() || ((aConcern.extraBk1 != null)
					&& (aConcern.extraBk1.startsWith("#") || aConcern.extraBk1.startsWith("**I18N"))))
				return true;
			return false;
		}

		else if (!fromServer && (aConcern.extraBk1 != null)
				&& (aConcern.extraBk1.startsWith("#") || aConcern.extraBk1.startsWith("**I18N")))
			return true;

		ensureSyncFilter(inpContext);
		// A node with no plugin instance rejects every concern that reaches this point.
		if (syncFilter.getProcessor() == null)
			return false; // no filter

		return syncFilter.getProcessor().isAllowed(inpContext, aConcern, inpRecoveredRights);
	}

	public void applyFilterChain(XmlResponse inpContext, String inpFilterChain, UserCredentials workspace,
			Boolean inpCookieMode, Boolean isUserVerified) {

		this.cookieMode = inpCookieMode;

		readServerFlag(inpContext);

		if ((inpFilterChain == null) || "".equals(inpFilterChain)) {
			this.state = -1;
			Log.logWithWriter(inpContext.getConcernId(),
					"Cookie filter chain undefined (internal error) for user " + workspace.getDisplayName(), 0, null);
			return;
		}

		String[] myFilters = Constants.SEMICOLON.split(inpFilterChain);

		// A non-empty string made only of separators, such as ";", splits into an empty array and
		// is caught here.
		if ((myFilters == null) || (myFilters.length <= 0)) {
			this.state = -1;
			Log.logWithWriter(inpContext.getConcernId(),
					"Cookie filter chain empty (internal error) for user " + workspace.getDisplayName(), 0, null);
			return;
		}

		FilterChain2 myChain = null;
		FilterChain2 myFilter = null;

		// Nodes are built from the last name back to the second, each pointing to the one built
		// before it. For "a;b;c" the result is this(a) then b then c, with c's next null.
		for (int i = myFilters.length - 1; i > 0; i--) {
			myFilter = new FilterChain2(inpContext);
			myFilter.applyFilter(inpContext, myFilters[i], workspace, inpCookieMode);
			myFilter.setNext(myChain);
			myChain = myFilter;
		}

		applyFilter(inpContext, myFilters[0], workspace, inpCookieMode);
		this.setNext(myChain);

	}

	/**
	 * @param inpContext
	 * @param filterName XML cookie filter to recover
	 */
	public void applyFilter(XmlResponse inpContext, String filterName, UserCredentials workspace,
			Boolean inpCookieMode) {

		readServerFlag(inpContext);
		Element cookies = null;
		HashMap params = new HashMap();

		if ((filterName == null) || "".equals(filterName)) {
			this.state = -1;
			Log.logWithWriter(inpContext.getConcernId(),
					"Cookie filter undefined (internal error) for user " + workspace.getDisplayName(), 0, null);
			return;
		}

		try {
			// The filter is the child element of the workspace root named filterName; a missing
			// root or child sets state -1 and returns before the plugin is replaced.
			cookies = workspace.getRootElement();
			if (cookies == null) {
				this.state = -1;
				Log.logWithWriter(inpContext.getConcernId(),
						"Cookies (searching for cookie filter " + filterName + ") not found for user "
								+ workspace.getDisplayName(),
						0, null);
				return;
			}

			cookies = cookies.getChild(filterName);
			if (cookies == null) {
				this.state = -1;
				Log.logWithWriter(inpContext.getConcernId(),
						"Cookie filter " + filterName + " not found for user " + workspace.getDisplayName(), 0, null);
				return;
			}
		} catch (Throwable e) {
			Log.logExceptionFor(e, inpContext.getConcernId());
			// After an exception the element is null, and configure below resets this node into
			// bypass.
			cookies = null;
		}

		// The plugin name comes from the element's replicationrule attribute and its class from
		// the class attribute, defaulting to EzcDefaultSyncFilter. It is set before configure so
		// that ensureSyncFilter keeps it.
		syncFilter = new PluginLoader(inpContext, cookies, "class", "replicationrule", "EzcDefaultSyncFilter");
		this.configure(inpContext, cookies);

		// The plugin gets the filter element again with the workspace passed in, and only while
		// the node is in parameter state 0.
		if ((this.state == 0) && (syncFilter.getProcessor() != null)) {
			syncFilter.getProcessor().processElement(inpContext, syncFilter.getElement(), workspace,
					syncFilter.resolveName());
		}
	}

	public void setNext(FilterChain2 next) {
		this.next = next;
	}

	public Boolean getCookieMode() {
		return cookieMode;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
