/*
 * Decides what the current user may see or do in a concern by matching semicolon-separated role
 * lists against a set of addresses and role names built for that user. load works in one of two
 * modes. In the default mode it fills allowedRefs from the user's id, the user's roles, owner
 * status and the concern's ref elements. In the other mode it only fills refValues with the
 * addresses listed under each role. matches, isVisible, isAllowed and isConcernVisible read
 * allowedRefs, so they need an instance built with buildRefValues false; allowedRefs keys and
 * lookups are upper-cased, so matching ignores case.
 */
package com.evdavo.ezcnet;

import java.util.HashMap;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPath;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

public class RoleVisibility {

	public UserCredentials workspace = null;
	public Concern concern = null;
	public XmlResponse response = null;
	/**
	 * Keys and values are the same upper-cased raw or angle address forms; only the keys are read
	 * by matchesSingle.
	 */
	private HashMap allowedRefs = null;
	/**
	 * Maps a role name, as written in the concern, to the merged list of normalized addresses
	 * found under refs with that role.
	 */
	private HashMap refValues = null;
	private boolean admin = false;
	/**
	 * Accumulates every non-empty role attribute seen by collectRoles, whether or not the user
	 * holds it.
	 */
	private String roleList = "";

	/**
	 * Selects the refs directly under /concern/tab/refs that carry a role attribute; allRolesXPath
	 * then finds any element with a role attribute inside one cloned ref.
	 */
	private static XPathExpression rolesInRefsXPath = XPathFactory.instance()
													.compile("/concern/tab/refs/ref[@role]", Filters.element());
	private static XPathExpression allRolesXPath = XPathFactory.instance()
													.compile("//*[@role]", Filters.element());

	/**
	 * Builds the object
	 * @param response
	 * @param concern
	 * @param buildRefValues true means it builds refvalues instead of roles
	 */
	public RoleVisibility(XmlResponse response, Concern concern, Boolean buildRefValues) {
		this.response = response;
		workspace = this.response.getWorkspace();
		this.concern = concern;
		load(buildRefValues);
	}
	public RoleVisibility(XmlResponse response, Concern concern) {
		this.response = response;
		workspace = this.response.getWorkspace();
		this.concern = concern;
		load(false);
	}
	/**
	 * The order of steps matters: "all", the user id, the user's roles and "owner" must be in
	 * allowedRefs before the admin check and collectRoles, because both decide through matches
	 * against what is already stored.
	 */
	public void load(Boolean buildRefValues) {
		if (buildRefValues) {
			if (refValues != null) { refValues.clear(); }
			else refValues = new HashMap();
			collectRefValues();
			return;
		}
		if (allowedRefs != null) { allowedRefs.clear(); }
		else allowedRefs = new HashMap();
		addRole("all");
		addRole(workspace.getUserId());
		addRoles(workspace.getRoles());
		// The drive's owners (SafeManager.isOwner, the safe_owner codes) hold the role "owner".
		if (response.getSafeManager() != null && response.getSafeManager().isOwner(workspace)) { addRole("owner"); }
		if (matches("admin")) { admin = true; }
		collectRoles();
	}

	public boolean isVisible(Element element) {
		String roles = getVisibility(element);
		return matches(roles);
	}
	/**
	 * A null element yields "none", which matches always rejects; an element with no visible
	 * attribute up to its grandparent yields "all", which is looked up like the "all" entry that
	 * load registers.
	 */
	public static String getVisibility(Element element) {
		// look for visible info on the element or its ancestors
		if (element == null) {
			return "none";
		}
		String roles = findAttribute(element, "visible");
		if (roles == null) { roles = "all"; }
		return roles;
	}
	/**
	 * Looks only at the element, then its parent, then its grandparent; an attribute higher up the
	 * tree is not found.
	 */
	private static String findAttribute(Element element, String attrName) {
		if (element == null) {
			return null;
		}
		String attrValue = element.getAttributeValue(attrName);
		if (attrValue != null) {
			return attrValue;
		}
		Element parent = element.getParentElement();
		Element grandparent = null;
		if (parent != null) {
			grandparent = parent.getParentElement();
		}

		if (parent != null) { attrValue = parent.getAttributeValue(attrName); }
		if (attrValue == null && grandparent != null) {
			attrValue = grandparent.getAttributeValue(attrName);
		}

		return attrValue;
	}

	/**
	 * Both address forms are stored so that a role written either way finds the entry; null or
	 * empty input adds nothing.
	 */
	public void addRole(String email) {
		if (email == null) { return; }
		if (email.equals("")) { return; }
		EmailAddress address = new EmailAddress(email);
		String rawAddress = address.getRawAddress();
		if (!"".equals(rawAddress)) {
			allowedRefs.put(rawAddress.toUpperCase(), rawAddress.toUpperCase());
		}
		String angleAddress = address.getAngleAddress();
		if (!"".equals(angleAddress)) {
			allowedRefs.put(angleAddress.toUpperCase(), angleAddress.toUpperCase());
		}
	}

	public void putRefValue(String key, String value) {
		String list = "";
		if (refValues.containsKey(key)) {
			list = (String)refValues.get(key);
		}
		list = EzcUtils.mergeItems(list, value);
		refValues.put(key, list);
	}
	
	public void addRoles(String roles) {
		if (roles == null) { return; }
		if (roles.equals("")) { return; }
		String[] items = Constants.SEMICOLON.split(roles);
		for (int indexItem = 0; indexItem < items.length; indexItem++) {
			addRole(items[indexItem].trim());
		}
	}

	public boolean matches(String role) {
		if (role == null) { return false; }
		if (role.equals("")) { return false; }
		if (role.equalsIgnoreCase("none")) { return false; }
		if (role.indexOf(";") < 0) { return matchesSingle(role); }
		String[] items = Constants.SEMICOLON.split(role.toUpperCase());
		for (int indexItem = 0; indexItem < items.length; indexItem++) {
			if (matchesSingle(items[indexItem].trim())) { return true; }
		}
		return false;
	}
	/**
	 * Tries the raw form, the angle form and the wildcard-domain form of the role in turn,
	 * skipping any form that comes back empty.
	 */
	private boolean matchesSingle(String role) {
		EmailAddress address = new EmailAddress(role);
		String rawAddress = address.getRawAddress();
		if (!"".equals(rawAddress)) {
			if (allowedRefs.containsKey(rawAddress.toUpperCase())) {
				return true;
			}
		}
		String angleAddress = address.getAngleAddress();
		if (!"".equals(angleAddress)) {
			if (allowedRefs.containsKey(angleAddress.toUpperCase())) {
				return true;
			}
		}
		String domainWildcard = address.getWildcardDomain();
		if (!"".equals(domainWildcard)) {
			if (allowedRefs.containsKey(domainWildcard.toUpperCase())) {
				return true;
			}
		}
		return false;
	}
	
	public boolean isAdmin() { return admin; }
	
	/**
	 * scans the concern to collect all roles that are already defined.
	 * stores the results in allowedRefs HashMap
	 */
	private void collectRoles() {
		try {
			// get list of roles (and ancestors) assuming the leaf's text value contains the email address
			List<Element> refList = rolesInRefsXPath.clone().evaluate(concern.document);
			for (Element ref : refList) {
				String role = ref.getAttributeValue("role");
				if (role == null) { role = ""; }
				if (!"".equals(role)) {
					roleList = EzcUtils.addItem(roleList, role);
				}
				// A ref with no child elements holds its addresses as text; if that text matches
				// the user, the ref's role names are added to allowedRefs. A later ref can
				// therefore match a role added by an earlier one, but not the other way round.
				if (ref.getChildren().size() <= 0) {
					String emailAddresses = ref.getTextTrim();
					if (matches(emailAddresses)) {
						addRoles(role);
					}
					continue;
				}
				// The ref is cloned because a JDOM element can have only one parent; wrapping the
				// clone in its own Document keeps the // search inside this ref.
				Document refdoc = new Document(ref.clone());
				// get list of descendants and their own roles
				List<Element> allrolesList = allRolesXPath.clone().evaluate(refdoc);
				for (Element singleNode : allrolesList) {

					// if node defines a role and that role is matched by the user
					String nestedEmailAddress = singleNode.getTextTrim();
					if (matches(nestedEmailAddress)) {
						// The outer ref's role is added, not the role attribute of the matching
						// descendant; the clone's root itself carries a role, so its own direct
						// text is also tested.
						addRoles(role);
					}
				}
			}
		} catch (Throwable e) {
			response.logError(e);
		}
	}
	/**
	 * Same ref walk as collectRoles, but it records addresses per role instead of testing them
	 * against the user. Refs with an empty role are skipped.
	 */
	private void collectRefValues() {
		try {
			XPath rolesXPath = XPath.newInstance("/concern/tab/refs/ref[@role]");

			// get list of roles (and ancestors) assuming the leaf's text value contains the email address
			List refList = rolesXPath.selectNodes(concern.document);
			for (Object singleNode1 : refList) {
				Element ref = (Element)singleNode1;
				String role = ref.getAttributeValue("role");
				if (role == null) { role = ""; }
				String emailsList = "";
				if (!"".equals(role)) {
					if (ref.getChildren().size() <= 0) {
						emailsList = EmailAddress.normalizeAddress(ref.getTextTrim());
					} else {
						Document newdoc = new Document(ref.clone());
						XPath allrolesXPath = XPath.newInstance("//*[@role]");
						List allrolesList = allrolesXPath.selectNodes(newdoc);
						for (Object emailNode : allrolesList) {
							emailsList = EzcUtils.mergeItems(emailsList, EmailAddress.normalizeAddress(((Element)emailNode).getTextTrim()));						
						}
					}
					putRefValue(role, emailsList);
				}
			}
		} catch (Throwable e) {
			response.logError(e);
		}
	}

	/**
	 * Indicates if the matched roles allow an action
	 * @param allowedRoles is the list of roles ; all to make it always true
	 * @return true if allowed, false if permission denied
	 */
	public Boolean isAllowed(String allowedRoles) {
		// Admins pass any role list; others need at least one item of allowedRoles to match.
		if (isAdmin()) { return true; }
		if (matches(allowedRoles)) { return true; }
		return false;		
	}
	
	public Boolean isConcernVisible() {
		try {
			// banned check
			String roles = concern.document.getRootElement().getAttributeValue("banned");
			roles = roles == null ? "" : roles;
			Boolean isBanned = "".equals(roles) ? false : isAdmin() ? false : isAllowed(roles);
			if (isBanned) { return false; }

			// visible check
			roles = concern.document.getRootElement().getAttributeValue("visible");
			roles = roles == null ? "" : roles;

			// permission check (in)directly
			return "".equals(roles) ? true : isAllowed(roles);
		} catch (Throwable e) {
			Log.logExceptionFor(e, response.getConcernId());
		}
		// Any failure while reading the root attributes is logged and the concern is treated as
		// not visible.
		return false;
	}
}
