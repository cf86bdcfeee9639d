package com.evdavo.ezcnet.concern;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.CodeCache;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EmailAddress;
import com.evdavo.ezcnet.EmailSendingEngine;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.RegisteredUsers;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.cache.Messages;
import com.evdavo.ezcnet.cache.UrlUtils;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.account.Subscriber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class EmailBuilder {
    protected boolean greetings = false;
    protected boolean footer = false;
    protected boolean beacon = false;
    protected boolean htmlView = false;
    protected boolean optOut = false;
    protected boolean urgent = false;
    
    // The flags with the "disable" prefix override the matching
    // include flags.
    private boolean disableGreetings = false;
    private boolean disableFooter = false;
    private boolean disableBeacon = false;
    private boolean disableHtmlView = false;

    private String lastTemplate = null;

    protected String template;
    protected String subject;
    protected String pretext;
    protected String copyright;
    protected String templateType = "TEMPLATE";

    protected String footerText = "";
    private String body;

    protected String subjectTemplate;
    protected String[] subjectArgs;
    protected String pretextTemplate;
    protected String[] pretextArgs;
    protected String bodyTemplate;
    protected String[] bodyArgs;
    protected String footerTemplate;
    protected String[] footerArgs;
    protected String copyrightTemplate;
    protected String[] copyrightArgs;

    protected String displayName;

    private List recipients;

    protected String fromAddress;
    protected String replyAddress;

    protected XmlResponse session;

    // Mapping to avoid HTML "spoiling" of links.
    // Also used for various special macros.
    // Becomes an id mapping to actual stored value (value must be a string)
    // at expand time, and retrieved from this id when building
    // the final result after expanding the various fields
    private HashMap linkMap = new HashMap();
    // Incremented for each stored value to keep ids unique
    private int linkCounter = 1;

    // Serialized XML elements attached to the email, by key
    private HashMap elements = new HashMap();
    private String elementKey;

    /**
     * Instantiates builder with the default template.
     * 
     * @param session
     */
    public EmailBuilder(XmlResponse session) {
	this(session, TemplateLoader.loadDefaultTemplate());
    }

    /**
     * Instantiates builder with supplied template.
     * 
     * @param template
     *            The HTML templateText (as a String)
     */
    public EmailBuilder(XmlResponse session, String template) {
	this.template = template;
	this.session = session;
	recipients = new ArrayList();

	footer = isFlagSet("formattedemail", "includefooter");
	greetings = isFlagSet("formattedemail", "includegreatings");
	htmlView = isFlagSet("formattedemail", "includehtmlview");
	beacon = isFlagSet("formattedemail", "includebeacon");
	disableBeacon = isFlagSet("formattedemail", "disablebeacon");
	disableFooter = isFlagSet("formattedemail", "disablefooter");
	disableGreetings = isFlagSet("formattedemail", "disablegreatings");
	disableHtmlView = isFlagSet("formattedemail", "disablehtmlview");
    }

    /**
     * Reads a system code asking whether or not to include (default = false)
     * 
     * @param section
     * @param key
     */
    private boolean isFlagSet(String section, String key) {
	Object rawValue = CodeCache.getCode(session, section, key, false);
	return "1".equals(rawValue);
    }

    /**
     * Replaces the specified string (if present) with the supplied string.
     * Replacements are applied to the HTML of the email directly, and are
     * applied to all mailings.
     * 
     * @param search
     * @param replace
     */
    public void replaceInTemplate(String search, String replace) {
	if (template == null)
	    return;

	template = template.replace(search, replace);
    }

    /**
     * Adds an email address to the list of mail recipients. Duplicates (based
     * on exact match) are ignored.
     * 
     * @param putativeAddress
     */
    public void addRecipient(String putativeAddress) {
	if (recipients.contains(putativeAddress))
	    return;
	if ("".equals(putativeAddress))
	    return;
	if (session.getWorkspaceKey() != null && !"".equals(session.getWorkspaceKey())) {
	    EmailAddress email = new EmailAddress(putativeAddress);
	    EmailAddress externalAccount = new EmailAddress(session.getWorkspaceKey());
	    if (email.getAngleAddress().equals(externalAccount.getAngleAddress())) {
		Log.logWithWriter(
			session.getConcernId(),
			"Rejected recipient "
				+ putativeAddress
				+ " as it's the same as the external email session "
				+ session.getWorkspaceKey(), 3, null);
		return;
	    }
	}
	recipients.add(putativeAddress);    
    }

    /**
     * Shorthand to add multiple addresses to the recipients.
     * 
     * @param emailList
     *            The list of addresses to add
     */
    public void addRecipients(List emailList) {
	if (emailList == null)
	    return;
	
	ListIterator iterator = emailList.listIterator();

	while (iterator.hasNext()) {
	    String s = (String) iterator.next();
	    addRecipient(s);
	}
    }

    /**
     * Sets the body of the email.
     * 
     * @param body
     */
    public void setBody(String body) {
	this.body = expandMacros(body);
    }

    /**
     * Sets the footer. Using this call automatically sets the includeFooter
     * flag.
     * 
     * @param footerText
     *            The footer (as a String)
     */
    public void setFooterText(String footerText) {
	this.footerText = footerText;
	this.footer = true;
    }

    /**
     * Expands mail HTML-based macros in the supplied text.
     * 
     * @param text
     *            The body to be expanded
     */
    protected String expandMacros(String text) {
	if (text == null)
	    return text;

	// Loop until no macro remains
	boolean done = false;

	while (!done) {
	    done = true;

	    if (text.contains("[[URL")) {
		text = expandUrl(text);
		done = false;
	    }

	    if (text.contains("[[FROM")) {
		text = expandFrom(text);
		done = false;
	    }

	    if (text.contains("[[COMMA")) {
		text = expandComma(text);
		done = false;
	    }

	    if (text.contains("[[HTML")) {
		text = expandHtml(text);
		done = false;
	    }
	    
		if (text.contains("[[SPACER")) {
		    text = expandSpacer(text);
		    done = false;
		}
	}

	return text;
    }

    /**
     * Expands general conditions macros in the supplied text.
     * 
     * @param text
     *            The body to be expanded
     */
    protected String expandConditions(String text, String email, String locale) {
	if (text == null)
	    return text;

	// Loop until no macro remains
	boolean done = false;

	while (!done) {
	    done = true;

	    if (text.contains("[[GENERAL_CONDITIONS")) {
		text = expandGeneralConditions(text, email, locale);
		done = false;
	    }
	}

	return text;
    }

    /**
     * Restores the string-identified subject and body macros with their
     * original (HTML-equivalent) versions.
     * 
     * @param text
     */
    protected String restoreAllLinks(String text) {
	return restoreLinks(restoreLinks(text));
    }

    /**
     * Sends email according to built specifications
     */
    public void send() {
	String deliveryId = EzcUtils.computeCid(EzcUtils.currentTimestamp());
	String originalTemplate = template;

	ListIterator iterator = recipients.listIterator();

	while (iterator.hasNext()) {
	    String email = (String) iterator.next();
	    EmailAddress emailAddress = new EmailAddress(email);
	    
	    if ("NOTIFICATION".equals(templateType)) {
		RegisteredUsers regUser = new RegisteredUsers(session);
		if (!regUser.isOptedIn(emailAddress.getAddressOrEmail()))
		    continue;
	    }
	    
	    String messageId = ConcernProcessor.generateId();
	    String language = null;
	    if (displayName != null && !"".equals(displayName))
		language = displayName;
	    else
		language = AccountManager.getPreferredLanguage(session, emailAddress.getAddressOrEmail(), session.getConcernId());
	    
	    // Never pass in-place modified template or it is impossible to restore links
	    this.template = originalTemplate;
	    
	    // Set here to take locale into account
	    if (bodyTemplate != null) {
		setBody(Messages.translateWithArgs(bodyTemplate, language, bodyArgs));
	    }
	    if (copyrightTemplate != null) {
		setCopyright(Messages.translateWithArgs(copyrightTemplate, language, copyrightArgs));
	    }
	    if (subjectTemplate != null) {
		setSubject(Messages.translateWithArgs(subjectTemplate, language, subjectArgs));
	    }
	    if (pretextTemplate != null) {
		setPretext(Messages.translateWithArgs(pretextTemplate, language, pretextArgs));
	    }
	    // Built after the translations, which fill the subject, pretext and copyright of the template
	    String out = addGreetings(email, fillFooter(this.template, language));
	    
	    String localBodyUnescaped = expandConditions(body, email, language);
	    String localBody2 = EzcUtils.escapeHtml(localBodyUnescaped, true);	   
	    String localBody = restoreAllLinks(localBody2);
	    
	    
	    if (!disableBeacon && beacon) {
		out = appendBeacon(out, messageId);
	    }
	    
	    if (optOut) {
		out = appendOptOut(out, messageId, email);
	    }
	    
	    out = out.replace("[[!BODY!]]", localBody);
	    out = removePlaceholders(out);
	    String key = elementKey;
	    String xmlElement = null;
	    if (key != null && !"".equals(key)) {
		xmlElement = (String) elements.get(key);
	    }
	    
	    MailSender.sendMail(session, this, messageId, deliveryId, subject, out, email,
		    fromAddress, replyAddress, templateType, urgent, key,
		    xmlElement);
	}
	
	EmailSendingEngine.wakeUpEngine();
    }
    
    private String appendOptOut(String out, String messageId, String email) {
	String url = getDeskBaseUrl();
	url = url + "email-optout/";
	url = UrlUtils.appendParam(url, "node", session.getConcernId());
	url = UrlUtils.appendParam(url, "mail", messageId);
	url = UrlUtils.appendParam(url, "optout", "1");
	String rep = "<div>Don't want to receive automatic email notification?<a href=\"" + url + "\" target=\"_blank\">Click here</a>." + "</div>";
	out = out.replace("[[!OPTOUT!]]",rep);
	return out;
    }

    private String appendBeacon(String out, String messageId) {
	String url = getDeskBaseUrl();
	url = url + "email-image/footer.png";
	url = UrlUtils.appendParam(url, "n", session.getConcernId());
	url = UrlUtils.appendParam(url, "m", messageId);
	String rep = "<img src=\"" + url + "\"/>";
	out = out.replace("[[!BEACON!]]",rep);
	return out;
    }

    protected String getDefaultBaseUrl() {
	String ezcApiUrl = ConfigCode.getEmailLinkUrl();
	if (ezcApiUrl == null || "".equals(ezcApiUrl))
	    return "";
	
	String candidate = EzcUtils.addTrailingSlash(ezcApiUrl);
	
	if (!session.getConcernIdOrDefault().equals("DEFAULT"))
	    candidate = candidate + "desks/" + session.getConcernId() + "/";
	return candidate;
    }
    
    protected String getBaseUrl() {
	String deskUrl = getDeskBaseUrl();
	if (deskUrl == null || "".equals(deskUrl))
	    return getDefaultBaseUrl();
	
	String candidate = EzcUtils.addTrailingSlash(deskUrl);
	if (!session.getConcernIdOrDefault().equals("DEFAULT"))
	    candidate = candidate + "desks/" + session.getConcernId() + "/";
	return candidate;
    }

    private String getDeskBaseUrl() {
	String base = ConfigCode.getBackendUrl();
   	if (base == null || "".equals(base))
	    return null;
	return EzcUtils.addTrailingSlash(base);
    }

    /**
     * Fills the footer placeholders with the proper values.
     * (runs for each recipient)
     * 
     * @param out 
     * @param locale The message locale
     */
    protected String fillFooter(String out, String locale) {
	String url = "";

	if (footerTemplate != null) {
	    footerText = Messages.translateWithArgs(footerTemplate, locale, footerArgs);
	}
	
	// HTML version of footerText
	if (!disableFooter && footer)
	    out = out.replace("[[!FOOTER!]]", footerText);
	else 
	    out = out.replace("[[!FOOTER!]]", "");
	
	String concernId = session.getConcernId();
	String baseUrl = ConfigCode.getBackendUrl();
	url = EzcUtils.addTrailingSlash(baseUrl) + "desks/" + concernId;

	// Replaces desk placeholder
	out = out.replace("[[!DESK_URL!]]", url);

	return out;
    }

    /**
     * Runs separately for each mail address.
     * 
     * @param emailAddress
     * @param out
     */
    protected String addGreetings(String emailAddress, String out) {
	String displayName = "";

	if (!disableGreetings && greetings) {
	    EmailAddress e = new EmailAddress(emailAddress);
	    displayName = EzcUtils.escapeHtml(String.valueOf(e.getDisplayName()), true);
	    displayName = "Dear " + displayName + ",<br/>";
	    out = out.replace("[[!GREETINGS!]]", displayName);
	} else
	    out = out.replace("[[!GREETINGS!]]", "");

	return out;
    }

    /**
     * Removes all remaining placeholders from the body for this email.
     * 
     * @param out
     */
    protected String removePlaceholders(String out) {
	out = out.replace("[[!BODY!]]", "");
	out = out.replace("[[!FOOTER!]]", "");
	out = out.replace("[[!GREETINGS!]]", "");
	out = out.replace("[[!DESK_URL!]]", "");
	out = out.replace("[[!PREHEADER!]]", "");
	out = out.replace("[[!BEACON!]]", "");
	out = out.replace("[[!PRETEXT!]]", "");
	out = out.replace("[[!OPTOUT!]]", "");
        out = out.replace("[[!COPYRIGHT!]]", "");
	return out;
    }

    /**
     * Resolves a session for the supplied concernId.
     * This implementation returns null.
     * 
     * @param concernId
     */
    protected XmlResponse resolveSession(String concernId) {
	return null;
    }

    /**
     * Expands the content for the URL macro to contain links properly.
     * 
     * @param text
     *            The string with any URL macros to be replaced.
     */
    protected String expandUrl(String text) {
	String segment = extractBetween("[[URL", text);
	String labelText = extractAttribute("label", segment);
	String targetUrl = extractAttribute("href", segment);

	if ("".equals(labelText))
	    labelText = targetUrl;

	Element link = new Element("a");
	link.setAttribute("href", targetUrl);
	link.setText(labelText);
	XMLOutputter outputter = new XMLOutputter();
	String rawElement = outputter.outputString(link);
	String id = storeLink(rawElement);
	text = replaceSegment("[[URL", id, text);
	return text;
    }

    /**
     * Expands HTML macros into the body of the email.
     * 
     * @param text
     */
    protected String expandHtml(String text) {
	String segment = extractBetween("[[HTML", text);

	String id = storeLink(segment);
	text = replaceSegment("[[HTML", id, text);

	return text;
    }

    /**
     * Expands spacer macros into the body of the email.
     * 
     * @param text
     */
    protected String expandSpacer(String text) {
	String id = storeLink("&nbsp;");
	text = replaceSegment("[[SPACER", id, text);

	return text;
    }

    /**
     * Expands conditions including specific user data fetched from profile.
     * 
     * @param text
     * @param email
     * @param locale
     */
    protected String expandGeneralConditions(String text, String email, String locale) {
	String segment = "";
	Subscriber subscriber = null;
	try {
	    subscriber = AccountManager.getProfile(email);
	} catch (Exception e) {
	    Log.logException(e);
	}
	if (subscriber != null) {
	    segment += "<table>";
	    // First name
	    segment += "<tr><td>" + Messages.translate("conditions.specific.firstname", locale) + ":" + "</td><td>"
		    + EzcUtils.nullToEmpty(subscriber.firstname) + "</td></tr>";
	    // Last name
	    segment += "<tr><td>" + Messages.translate("conditions.specific.lastname", locale) + ":" + "</td><td>"
		    + EzcUtils.nullToEmpty(subscriber.lastname) + "</td></tr>";
	    // Address
	    segment += "<tr><td>" + Messages.translate("conditions.specific.address", locale) + ":" + "</td><td>"
		    + EzcUtils.nullToEmpty(subscriber.address) + "</td></tr>";
	    // Zip
	    segment += "<tr><td>" + Messages.translate("conditions.specific.zip", locale) + ":" + "</td><td>"
		    + EzcUtils.nullToEmpty(subscriber.zipcode) + "</td></tr>";
	    // City
	    segment += "<tr><td>" + Messages.translate("conditions.specific.city", locale) + ":" + "</td><td>"
		    + EzcUtils.nullToEmpty(subscriber.city) + "</td></tr>";
	    // Country
	    segment += "<tr><td>" + Messages.translate("conditions.specific.country", locale) + ":" + "</td><td>"
		    + EzcUtils.nullToEmpty(subscriber.country) + "</td></tr>";
	    if (subscriber.company != null && !"".equals(subscriber.company)) {
		segment += "<tr><td>" + Messages.translate("conditions.specific.company", locale) + ":" + "</td><td>"
			    + EzcUtils.nullToEmpty(subscriber.company) + "</td></tr>";
		segment += "<tr><td>" + Messages.translate("conditions.specific.rcsnumber", locale) + ":" + "</td><td>"
			    + EzcUtils.nullToEmpty(subscriber.rcsNumber) + "</td></tr>";
	    }
	    String vatType = "";
	    if (subscriber.vatType != null && !"".equals(subscriber.vatType)) {
		vatType = Messages.translate("conditions.specific.vattype." + subscriber.vatType, locale);
	    }
	    segment += "<tr><td>" + Messages.translate("conditions.specific.vattype", locale) + ":" + "</td><td>" + EzcUtils.nullToEmpty(vatType) + "</td></tr>";
	    if ("business".equals(subscriber.vatType)) {
		segment += "<tr><td>" + Messages.translate("conditions.specific.vatnumber", locale) + ":" + "</td><td>"
			+ EzcUtils.nullToEmpty(subscriber.vatNumber) + "</td></tr>";
	    }
	    segment += "</table>";
	}

	String id = storeLink(segment);
	text = replaceSegment("[[GENERAL_CONDITIONS", id, text);

	return text;
    }

    /**
     * Expands the content for the FROM macro to contain fromAddress.
     * 
     * @param text
     *            The string with any FROM macros to be replaced.
     */
    protected String expandFrom(String text) {
	String emailFromProp = fromAddress;
	if (emailFromProp == null || "".equals(emailFromProp)) {
	    emailFromProp = session.getWorkspace().getEmail();
	}

	String emailFrom = "";

	if (emailFromProp != null && !"".equals(emailFromProp)) {
	    EmailAddress address = new EmailAddress(emailFromProp);
	    // Show personal name if present, else the address
	    if (address.getPersonalName() != null
		    && !"".equals(address.getPersonalName())) {
		emailFrom = address.getPersonalName();
	    } else {
		emailFrom = address.getAddressOrEmail();
	    }
	}

	text = replaceSegment("[[FROM", emailFrom, text);
	return text;
    }

    /**
     * Expands the COMMA macro into a comma.
     * 
     * @param text
     *            The string with any COMMA macros to be replaced.
     */
    protected String expandComma(String text) {
	text = replaceSegment("[[COMMA", ",", text);
	return text;
    }


    /**
     * Stores a value and returns a placeholder id (which will be replaced later).
     * 
     * @param link
     *            The HTML representing the link to be stored.
     */
    protected String storeLink(String link) {
	String id = "EZCUNIQUELINKID" + EzcUtils.padLeft(String.valueOf(linkCounter++),6);
	linkMap.put(id, link);
	return id;
    }

    /**
     * Restores stored values in place of their placeholder ids
     * and returns the restored string.
     * 
     * @param text
     *            The string in which to restore the links..
     */
    protected String restoreLinks(String text) {
	Set keySet = linkMap.keySet();
	Iterator iter = keySet.iterator();
	String key;

	while (iter.hasNext()) {
	    key = (String) iter.next();
	    text = text.replace(key, (String) linkMap.get(key));
	}

	return text;
    }

    /**
     * Stores an xml element attached to the email
     * 
     * @param key
     * @param element
     */
    public void storeElement(String key, Element element) {
	if (element == null)
	    return;
	if (key == null || "".equals(key))
	    return;
	XMLOutputter outputter = new XMLOutputter();
	String rawElement = outputter.outputString(element);
	String id = Base64Codec.encode(rawElement);
	elements.put(key, id);
	elementKey = key;
    }

    /**
     * Extracts the specified attribute from the supplied tag
     * 
     * @param name
     *            The name of the attribute for which to return the value
     * @param tag
     *            The complete tag segment
     */
    protected String extractAttribute(String name, String tag) {
	if (tag == null)
	    return "";

	name = name + "=\"";
	int nameStart = tag.indexOf(name);
	int nameEnd = tag.indexOf("\"", nameStart + name.length());

	if ((nameStart < 0) || (nameEnd < 0))
	    return "";

	return tag.substring(nameStart + name.length(), nameEnd);
    }

    /**
     * Returns index of marker in text
     * 
     * @param marker
     *            The starting text marker
     * @param text
     *            The text in which to find the segment
     */
    protected int findMarker(String marker, String text) {
	int markerPosition = text.indexOf(marker);

	return markerPosition;
    }

    /**
     * Returns index of marker end in text
     * 
     * @param marker
     *            The ending text marker
     * @param text
     *            The text in which to find the segment
     */
    protected int findMarkerEnd(String marker, String text) {
	int markerStart = findMarker(marker, text);
	int markerEnd = text.indexOf("/]]", markerStart + 1);

	return markerEnd;
    }

    /**
     * Returns the segment starting with marker and ending marker end.
     * 
     * @param marker
     *            The starting text marker
     * @param text
     *            The text in which to find the segment
     */
    protected String extractBetween(String marker, String text) {
	int markerStart = findMarker(marker, text);
	int markerEnd = findMarkerEnd(marker, text);

	String segment = text.substring(markerStart + marker.length(),
		markerEnd).trim();
	return segment;
    }

    /**
     * Replaces the segment between marker and marker end (+3) with replacement
     * in text.
     * 
     * @param marker
     *            The starting text marker
     * @param replacement
     *            The text to replace the segment between markers
     * @param text
     *            The text in which to find the segment
     */
    protected String replaceSegment(String marker, String replacement,
	    String text) {
	int markerStart = findMarker(marker, text);
	int markerEnd = findMarkerEnd(marker, text);

	text = text.substring(0, markerStart) + replacement
		+ text.substring(markerEnd + "/]]".length());

	return text;
    }

    /**
     * Sets the subject of the email.
     * 
     * @param aSubject
     *            The subject (as a String)
     */
    public void setSubject(String aSubject) {
	aSubject = expandMacros(aSubject);
	replaceInTemplate("[[!SUBJECT!]]", aSubject);
	this.subject = aSubject;
    }

    public void setSubjectTemplate(String subjectTemplate, String... subjectArgs) {
	this.subjectTemplate = subjectTemplate;
	this.subjectArgs = subjectArgs;
    }
    
    public void setBodyTemplate(String bodyTemplate, String... bodyArgs) {
	this.bodyTemplate = bodyTemplate;
	this.bodyArgs = bodyArgs;
    }
    
    public void setPretextTemplate(String pretextTemplate, String... pretextArgs) {
	this.pretextTemplate = pretextTemplate;
	this.pretextArgs = pretextArgs;
    }
    
    public void setFooterTemplate(String footerTemplate, String... footerArgs) {
	this.footerTemplate = footerTemplate;
	this.footerArgs = footerArgs;
    }
    
    public void setCopyrightTemplate(String copyrightTemplate, String... copyrightArgs) {
	this.copyrightTemplate = copyrightTemplate;
	this.copyrightArgs = copyrightArgs;
    }
    
    public void setDefaultTemplates() {
	this.setPretextTemplate("email-pretext", null);
	this.setFooterTemplate("email-footer", null);
	this.setCopyrightTemplate("email-copyright", null);
    }
    
    public void setFromAddress(String fromAddress) {
	this.fromAddress = fromAddress;
    }

    /**
     * Sets the greetings flag.
     * 
     * @param greetings
     */
    public void setGreetings(boolean greetings) {
	this.greetings = greetings;
    }

    /**
     * Sets the footer flag.
     * 
     * @param footer
     */
    public void setFooter(boolean footer) {
	this.footer = footer;
    }

    /**
     * Sets the mail tracker flag (default false)
     * 
     * @param useBeacon
     */
    public void setBeacon(boolean useBeacon) {
	this.beacon = useBeacon;
    }

    /**
     * Sets the mail template (default TEMPLATE)
     * 
     * @param templateType
     */
    public void setTemplateType(String templateType) {
	this.templateType = templateType;
    }

    public void setReplyAddress(String replyAddress) {
	this.replyAddress = replyAddress;
    }

    /**
     * Sets the mail urgency (default false)
     * 
     * @param urgent
     */
    public void setUrgent(boolean urgent) {
	this.urgent = urgent;
    }

    public void setHtmlView(boolean useHtmlView) {
	this.htmlView = useHtmlView;
    }

    /**
     * Sets the mail pretext
     * 
     * @param pretext
     */
    public void setPretext(String pretext) {
	replaceInTemplate("[[!PRETEXT!]]", pretext);
	this.pretext = pretext;
    }
    
    public void setDownloadPretext() {
	String url = null;
	try {
	    url = ConfigCode.getCodeValue("SMARTFOLDERS", "mailconfig", "downloadtext");
	} catch (Throwable e) {
	    url = null;
	}
	if (url == null || "".equals(url)) {
	    url = "http://www.filebox.example";
	}
	setPretext("Download your free application at <a href=\"" + url + "\">www.filebox.example</a>");
    }

    public void setOptOut(boolean isOptOut) {
	this.optOut = isOptOut;
    }
    
    /**
     * Sets the mail copyright
     * 
     * @param copyright
     */
    public void setCopyright(String copyright) {
	replaceInTemplate("[[!COPYRIGHT!]]", copyright);
	this.copyright = copyright;
    }
    
    /** 
     * Sets the language used instead of the recipient's preferred language
     * 
     * @param displayName
     */
    public void setDisplayName(String displayName) {
	this.displayName = displayName;
    }
    
    /**
     * Sets the session-specific defaults
     * 
     * @param session
     */
    public void setSessionDefaults(XmlResponse session) {
	setDownloadPretext();
    }

}
