/*
 * Expands the concern-specific [[...]] macros of e-mail templates on top of the expansion done by
 * EmailBuilder. expandMacros handles the macros that need no recipient, and expandConditions those
 * that take the recipient's address. Each handler reads the shared concern and session and builds
 * its replacement, mostly an HTML anchor, list or table rendered by a JDOM XMLOutputter. It passes
 * that HTML through storeLink and substitutes it for the macro with replaceSegment. getDeskBaseUrl
 * fills the recipients from the concern's member and responsible refs, and fillFooter tags the
 * subject for reply matching when the code tables enable it.
 */
package com.evdavo.ezcnet.concern;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.FileAlias;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.Mailer;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.RoleVisibility;
import com.evdavo.ezcnet.EmailAddress;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.ElementVisibility;
import com.evdavo.ezcnet.CodeCache;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.concern.IndexCursor;

import java.util.ArrayList;
import java.util.List;

import org.jdom2.Element;
import org.jdom2.filter.Filters;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

public class ConcernMacroExpander extends EmailBuilder {

	/**
	 * Appended to the concern id in the CONCERNLINK target as "id.suffix"; while it stays empty,
	 * the target is the bare concern id.
	 */
	protected String targetSuffix = "";

	protected Concern concern;
	/**
	 * These expressions are static and shared, so every use calls clone() before evaluate and
	 * never evaluates the shared instance itself.
	 */
	private static XPathExpression memberRefs = XPathFactory.instance().compile("//ref[@type='member']",
			Filters.element());
	private static XPathExpression responsibleRefs = XPathFactory.instance().compile("//ref[@type='ezcaction']/responsible",
			Filters.element());
	/**
	 * Absolute path, so it yields the same refs whether it is evaluated against the document or
	 * its root element.
	 */
	private static XPathExpression summaryRefs = XPathFactory.instance().compile("/concern/tab[@id='summary']/refs[@id='main']//ref",
			Filters.element());
	private static XPathExpression fileRefs = XPathFactory.instance()
			.compile("/concern//ref[@type='files']", Filters.element());

	public ConcernMacroExpander(XmlResponse response, Concern concern) {
		super(response);
		this.concern = concern;
	}

	/**
	 * Same as the other constructor, but also hands the tab type to EmailBuilder.
	 */
	public ConcernMacroExpander(XmlResponse response, Concern concern, String tabtype) {
		super(response, tabtype);
		this.concern = concern;
	}

	/**
	 * Adds the members and action responsibles of the concern as recipients.
	 */
	public void getDeskBaseUrl() {
		List<Element> refs = null;
		try {
			// A copy: the JDOM2 result list is unmodifiable and the responsibles are added to it
			refs = new ArrayList<Element>(memberRefs.clone().evaluate(concern.document));
			// Responsibles are the text of the responsible child of each ezcaction ref, so the
			// text-normalized value of every collected element is an address.
			List<Element> respAddrs = (List<Element>) responsibleRefs.clone().evaluate(concern.document);
			if (respAddrs != null) {
				refs.addAll(respAddrs);
			}
		} catch (Exception ex) {
			Log.logException(ex);
			refs = new ArrayList<Element>();
		}
		// A person who is both a member and a responsible is passed to addRecipient twice.
		for (Element aref : refs) {
			addRecipient(aref.getTextNormalize());
		}
	}

	/**
	 * Replaces [[SUMMARY]] by summary portion of the concern Replaces
	 * [[CONCERNLINK]] by a link to the concern Replaces [[REPORTLINK]] by a
	 * link to the print of the concern
	 */
	@Override
	protected String expandMacros(String content) {
		// Base-class macros are expanded first; a null result is returned unchanged and skips the
		// concern macros.
		content = super.expandMacros(content);
		if (content == null) {
			return content;
		}
		boolean finished = false;
		String expanded = content;
		// Each pass calls the handler once for each macro kind still present, and the loop ends
		// only after a pass finds none. Further occurrences, and macros brought in by a handler's
		// output such as an IFNOTEMPTY field value, are therefore expanded on later passes. The
		// "[[br/]]" marker matches no prefix here, so it survives the loop.
		while (!finished) {
			finished = true;
			if (expanded.contains("[[SUMMARY")) {
				expanded = summarySection(expanded);
				finished = false;
			}
			if (expanded.contains("[[CONCERNLINK")) {
				expanded = concernLink(expanded);
				finished = false;
			}
			if (expanded.contains("[[REPORTLINK")) {
				expanded = reportLink(expanded);
				finished = false;
			}
			if (expanded.contains("[[ADDYDB")) {
				expanded = addYdbFile(expanded);
				finished = false;
			}
			if (expanded.contains("[[ADDYBK")) {
				expanded = addYbkKey(expanded);
				finished = false;
			}
			if (expanded.contains("[[EMAIL_VALIDATION_URL")) {
				expanded = emailValidationLink(expanded);
				finished = false;
			}
			if (expanded.contains("[[WEB_FRONT_URL")) {
				expanded = webFrontLink(expanded);
				finished = false;
			}
			if (expanded.contains("[[IFNOTEMPTY")) {
				expanded = ifNotEmpty(expanded);
				finished = false;
			}
			if (expanded.contains("[[DRIVE")) {
				expanded = driveName(expanded);
				finished = false;
			}
				
		}
		// Line breaks written by the wall message and by [[IFNOTEMPTY]], stored as links to outlive the HTML escaping of the body
		return expanded.replace("[[br/]]", storeLink("<br/>"));
	}

	/**
	 * Expands the recipient dependent macros. Replaces [[ATTACHMENTLINK]] by
	 * links to concern files.
	 * 
	 * @param mail
	 *            recipient address
	 */
	@Override
	protected String expandConditions(String content, String mail, String flag) {
		// The recipient-dependent macros run on the base-class result, and null again
		// short-circuits.
		content = super.expandConditions(content, mail, flag);
		if (content == null) {
			return content;
		}
		boolean finished = false;
		String expanded = content;
		// Same fixed-point loop as expandMacros. The handlers receive the recipient address, so
		// their links and file aliases are built per recipient.
		while (!finished) {
			finished = true;
			if (expanded.contains("[[ATTACHMENTLINK")) {
				expanded = attachmentLink(expanded, mail);
				finished = false;
			}
			if (expanded.contains("[[WEBAPP_FOLDER_LINK")) {
				expanded = isFlagSet(expanded, mail);
				finished = false;
			}
			if (expanded.contains("[[WEBAPP_FILE_LINK")) {
				expanded = webappFileLink(expanded, mail);
				finished = false;
			}
			if (expanded.contains("[[WEBAPP_ITEM_LINK")) {
				expanded = appendBeacon(expanded, mail);
				finished = false;
			}
			if (expanded.contains("[[QS_FILELIST")) {
				expanded = fileListLink(expanded, mail);
				finished = false;
			}
		}
		return expanded;
	}

	/**
	 * [[SUMMARY]]
	 * 
	 * Renders the non empty summary refs of the concern as html table rows
	 */
	protected String summarySection(String content) {
		if (concern.document == null) {
			// Without a document the macro is removed and no table is produced.
			return replaceSegment("[[SUMMARY", "", content);
		} else {
			List<Element> refs = null;
			try {
				refs = (List<Element>) summaryRefs.clone().evaluate(concern.document.getRootElement());
			} catch (Exception ex) {
				Log.logException(ex);
				refs = new ArrayList<Element>();
			}
			String summary = "<table>";
			// Image and date refs always add a row, even with empty text. Other refs are dropped
			// when empty, e.g. label "Owner" with no text adds no row.
			boolean nonEmptyRef = true;
			XMLOutputter output = new XMLOutputter();
			for (Element ref : refs) {
				nonEmptyRef = true;
				// String.valueOf turns a missing label into the text "null" instead of failing.
				String row = "<tr>" + "<td>" + output.escapeElementEntities(String.valueOf(ref.getAttributeValue("label"))) + ": " + "</td>";
				if ("image".equals(ref.getAttributeValue("type"))) {
					// The image source is the default base URL followed by the ref text, escaped
					// as an attribute value.
					row += "<td>" + "<img src=\"" + output.escapeAttributeEntities(getDefaultBaseUrl() + ref.getTextNormalize()) + "\"/>" + "</td></tr>";
				} else if ("date".equals(ref.getAttributeValue("type"))) {
					String val = ref.getTextNormalize();
					if (val == null) {
						val = "";
					}
					if (!"".equals(val)) {
						// A date that fails to parse keeps its original text, because the
						// exception leaves val untouched.
						try {
							java.util.Date aDate = EzcUtils.parseDate(val);
							val = EzcUtils.formatDayMonthYear(aDate);
						} catch (Exception ex) {
						}
					}
					row += "<td>" + output.escapeElementEntities(val) + "</td></tr>";
				} else {
					if (!"".equals(ref.getTextNormalize())) {
						row += "<td>" + output.escapeElementEntities(ref.getTextNormalize()) + "</td></tr>";
					} else {
						nonEmptyRef = false;
					}
				}
				if (nonEmptyRef) {
					summary += row;
				}
			}
			summary += "</table>";

			// The whole table goes through storeLink as one piece so its markup is kept intact.
			return replaceSegment("[[SUMMARY", storeLink(summary), content);
		}
	}

	/**
	 * 
	 * [[CONCERNLINK label=""]]
	 * 
	 * Renders a link to the concern with the given label
	 */
	protected String concernLink(String content) {
		String segment = extractBetween("[[CONCERNLINK", content);
		String label = extractAttribute("label", segment);
		// Label fallback order: the macro's label attribute, then the mailconfig/opentext code,
		// then fixed English text.
		if ("".equals(label)) {
			label = CodeCache.getDefaultCode(session, "mailconfig", "opentext");
			if (label == null || "".equals(label)) {
				label = "Click here to open Easy Concerns";
			}
		}
		String link = "";
		XMLOutputter output = new XMLOutputter();
		link = Mailer.viewerUrl(session);
		// With id "42" and suffix "summary" the target is "42.summary"; with an empty suffix it is
		// just "42".
		String remindParam = String.valueOf(concern.getId()) + ("".equals(targetSuffix) ? "" : "." + targetSuffix);
		// refresh gets a newly generated id each time a link is built, so two links never share
		// it.
		link += "&refresh=" + ConcernProcessor.generateId() + "&target=" + remindParam;
		// Building the anchor as a JDOM element lets the outputter escape the href and label.
		Element anchor = new Element("a");
		anchor.setAttribute("href", link);
		anchor.setText(label);
		link = storeLink(output.outputString(anchor));
		return replaceSegment("[[CONCERNLINK", link, content);
	}

	protected String emailValidationLink(String content) {
		String segment = extractBetween("[[EMAIL_VALIDATION_URL", content);
		// The email and code attributes name field paths in the concern; the macro does not carry
		// the values themselves.
		String emailpath = extractAttribute("email", segment);
		String codepath = extractAttribute("code", segment);
		String email = concern.getFieldTextSafe(session, emailpath);
		String code = concern.getFieldTextSafe(session, codepath);
		String fromLink = concern.getFieldTextSafe(session, "user.user.fromlink");
		// A missing fromlink field is passed on as an empty string, never as null.
		if (fromLink == null)
			fromLink = "";
		String link = Mailer.emailValidationUrl(email, code, fromLink);
		Element anchor = new Element("a");
		anchor.setAttribute("href", link);
		anchor.setText(link);
		XMLOutputter output = new XMLOutputter();
		String lnk = storeLink(output.outputString(anchor));
		return replaceSegment("[[EMAIL_VALIDATION_URL", lnk, content);
	}

	protected String webFrontLink(String content) {
		String link = Mailer.homeUrl();
		Element anchor = new Element("a");
		anchor.setAttribute("href", link);
		anchor.setText(link);
		XMLOutputter output = new XMLOutputter();

		String lnk = storeLink(output.outputString(anchor));
		return replaceSegment("[[WEB_FRONT_URL", lnk, content);
	}

	/**
	 * [[WEBAPP_FOLDER_LINK]]
	 * 
	 * Renders a link to the folder of the concern as html link address
	 * 
	 * @param mail
	 *            recipient address
	 */
	protected String isFlagSet(String content, String mail) {
		// Folder choice: the concern itself when it is a smart folder, its parent when it is a
		// smart template, otherwise an empty folder id.
		String folderId = "";
		if (concern.isSmartFolders()) {
			folderId = concern.getId();
		} else if (concern.isSmartTemplate()) {
			folderId = concern.parentCid;
		}
		String link = "";
		link = Mailer.browseUrl(session.getConcernId(), folderId, mail);

		XMLOutputter output = new XMLOutputter();
		Element anchor = new Element("a");
		anchor.setAttribute("href", link);
		anchor.setText(link);
		link = storeLink(output.outputString(anchor));
		return replaceSegment("[[WEBAPP_FOLDER_LINK", link, content);
	}

	/**
	 * [[WEBAPP_ITEM_LINK target="release"]]
	 * 
	 * Renders a mail link to the concern as html link address
	 * 
	 * @param mail
	 *            recipient address
	 */
	protected String appendBeacon(String content, String mail) {
		String segment = extractBetween("[[WEBAPP_ITEM_LINK", content);
		String link = "";
		EmailAddress address = new EmailAddress(mail);
		String deliveryAddress = address.getAddressOrEmail();
		Element fileElement = null;
		// Smart folders get a folder link. Anything else gets a file link for the release field,
		// or for the main (draft) field when target="draft" in any letter case.
		if (concern.isSmartFolders()) {
			link = com.evdavo.storage.maillink.MailLinks.createFolderLink(deliveryAddress, session.getConcernId(),
					concern.getId(), concern.subject, fromAddress);
		} else {
			String targetTab = extractAttribute("target", segment);
			boolean draft = false;
			if ("draft".equalsIgnoreCase(targetTab)) {
				draft = true;
			}
			String identPath = "data.release.valrelease";
			if (draft) {
				identPath = "data.main.valrelease";
			}
			String valRelease = concern.getFieldTextSafe(session, identPath);
			link = com.evdavo.storage.maillink.MailLinks.createFileLink(deliveryAddress, session.getConcernId(), concern
					.getId(), valRelease, concern.subject, fromAddress);
		}
		// A null link from MailLinks removes the macro, leaving no anchor.
		if (link != null) {
			link = Mailer.linkUrl(link, deliveryAddress);

			XMLOutputter output = new XMLOutputter();
			Element anchor = new Element("a");
			anchor.setAttribute("href", link);
			anchor.setText(link);
			link = storeLink(output.outputString(anchor));
		} else {
			link = "";
		}
		return replaceSegment("[[WEBAPP_ITEM_LINK", link, content);
	}

	/**
	 * [[WEBAPP_FILE_LINK]]
	 * 
	 * Renders a link to the files of the concern as html link address
	 * 
	 * @param mail
	 *            recipient address
	 */
	protected String webappFileLink(String content, String mail) {
		String link = "";
		// The link depends on the drive, the concern and the recipient address.
		link = Mailer.filesUrl(session.getConcernId(), concern.getId(), mail);

		XMLOutputter output = new XMLOutputter();
		Element anchor = new Element("a");
		anchor.setAttribute("href", link);
		anchor.setText(link);
		link = storeLink(output.outputString(anchor));
		return replaceSegment("[[WEBAPP_FILE_LINK", link, content);
	}

	protected String ifNotEmpty(String content) {
		String segment = extractBetween("[[IFNOTEMPTY", content);
		String path = extractAttribute("path", segment);
		String preValue = extractAttribute("prevalue", segment);
		String value = "";
		// A path starting with '*' is a literal value
		if (path != null && path.indexOf("*") == 0) {
			if (path.length() > 1) {
				value = path.substring(1);
			}
		} else {
			value = concern.getFieldTextSafe(session, path);
		}
		if (value == null || "".equals(value)) {
			value = "";
		} else {
			// With prevalue="Note: " and value "Urgent", the result is "Note: Urgent[[br/]]", and
			// expandMacros later turns the marker into a line break.
			value = preValue + value + "[[br/]]";
		}
		return replaceSegment("[[IFNOTEMPTY", value, content);
	}

	protected String fileListLink(String content, String mail) {
		String link = "";
		IndexCursor refcursor = new IndexCursor();
		try {
			// The cursor lists the sub-concerns of this concern; one entry is written for each
			// that has a release file and a link.
			refcursor.refreshConcern(session, concern.getId(), null);
			while (refcursor.getInstance()) {
				Concern subconcern = refcursor.next();
				// Sub-concerns without a release file group, without a file child in it, or whose
				// link comes back null, are skipped silently.
				if (subconcern.isSmartFolders()) {
					continue;
				}
				Element fileElement = null;
				Element filegroupElement = null;
				filegroupElement = subconcern.findElementByPath(session, "data.release.files");
				// Only the first file child of the release group is listed, and its size attribute
				// gives the size shown.
				Element file = filegroupElement == null ? null : filegroupElement.getChild("file");
				String valRelease = subconcern.getFieldTextSafe(session, "data.release.valrelease");
				if (file == null)
					continue;
				String linkLine = com.evdavo.storage.maillink.MailLinks.createFileLink(mail, session.getConcernId(), subconcern
						.getId(), valRelease, subconcern.subject, fromAddress);
				if (linkLine != null) {
					linkLine = Mailer.linkUrl(linkLine, mail);

					XMLOutputter output = new XMLOutputter();
					Element anchor = new Element("a");
					anchor.setAttribute("href", linkLine);
					anchor.setText(linkLine);
					linkLine = storeLink(output.outputString(anchor));
				} else {
					linkLine = "";
					continue;
				}
				link += "<br/>";
				// The subject is escaped because it is concatenated as raw HTML. A missing or
				// unreadable size falls back to -1 before formatting.
				link += "<b>" + new XMLOutputter().escapeElementEntities(String.valueOf(subconcern.subject)) + "</b> " + EzcUtils.formatByteSize(EzcUtils.parseLongOrDefault(file.getAttributeValue("size"), -1L),true);
				link += "<br/>";
				link += linkLine;
				link += "<br/>";
			}
		} catch (Exception ex) {
			Log.logException(ex);
		}

		link = storeLink(link);

		return replaceSegment("[[QS_FILELIST", link, content);
	}
	
	/**
	 * Replaces [[DRIVE]] by the friendly name of the drive, or its id if it
	 * has none.
	 */
	protected String driveName(String content) {
		String driveName = null ;
		try {
			// Any failure looking up the friendly name is ignored and treated like a missing name.
			driveName = DriveManager.getDriveFriendlyName(session.getConcernId()); 
		} catch(Exception e) { }
		if (driveName==null || "".equals(driveName)) {
			driveName = session.getConcernId() ;
		}
		// The drive name is inserted as plain text, not through storeLink.
		return replaceSegment("[[DRIVE", driveName, content);
	}

	/** The recipient's session on this drive: what the recipient may see of the concern. */
	@Override
	protected XmlResponse resolveSession(String mail) {
		// A separate response for the same drive, whose workspace is the recipient's user session,
		// so visibility checks run as the recipient instead of as the sender.
		XmlResponse recipient = new XmlResponse(session.getConcernId(), true);
		recipient.setWorkspace(new EmailAddress(mail).toUserSession());
		return recipient;
	}

	/**
	 * [[ATTACHMENTLINK path=""]]
	 * 
	 * Renders download links to the concern files visible to the recipient
	 * 
	 * @param mail
	 *            recipient address
	 */
	protected String attachmentLink(String content, String mail) {
		String segment = extractBetween("[[ATTACHMENTLINK", content);
		String path = extractAttribute("path", segment);
		String link = "";
		Element fileElement = null;
		List<Element> filegroupsElements = null;
		// An empty path collects every files ref anywhere in the concern; a given path selects
		// exactly one element.
		if ("".equals(path)) {
			try {
				filegroupsElements = (List<Element>) fileRefs.clone().evaluate(concern.document);
			} catch (Exception ex) {
				Log.logException(ex);
				filegroupsElements = new ArrayList<Element>();
			}
		} else {
			try {
				Element fileList = concern.findElementByPath(session, path);
				filegroupsElements = new ArrayList<Element>();
				filegroupsElements.add(fileList);
			} catch (Exception ex) {
				Log.logException(ex);
				filegroupsElements = new ArrayList<Element>();
			}
		}
		List<Element> fileElements = new ArrayList<Element>();
		RoleVisibility visibility = null;
		// The visibility is only built when there is at least one group, since resolving the
		// recipient's session is not needed otherwise.
		if (filegroupsElements.size() > 0) {
			visibility = new RoleVisibility(resolveSession(mail), concern);
		}
		for (Element filegroupElement : filegroupsElements) {
			// Whole file groups are filtered by the recipient's role visibility; the files in a
			// visible group are all included.
			if (visibility.matches(ElementVisibility.getVisibility(filegroupElement))) {
				fileElements.addAll(filegroupElement.getChildren("file"));
			}
		}
		String fileUrl = getBaseUrl() + "EzcFileDownloadServlet?";
		EmailAddress address = new EmailAddress(mail);
		link = "<ul>";
		XMLOutputter output = new XMLOutputter();
		for (Element file : fileElements) {
			String fileName = file.getText();
			String fileId = null;

			// Each file gets an alias created for this recipient's address, and the download URL
			// carries that alias as its id instead of the file's own id.
			fileId = FileAlias.createFileAlias(session, file.getAttributeValue("id"), address.getAddress(), address
					.getAngleAddress());
			link += "<li>";
			String tmplink = fileUrl + "id=" + fileId + "&nodeid=" + session.getConcernId();
			Element anchor = new Element("a");
			anchor.setAttribute("href", tmplink);
			anchor.setText(fileName);
			link += output.outputString(anchor);
			link += "</li>";
		}
		// With no visible files, the result is an empty "<ul></ul>" list.
		link += "</ul>";
		link = storeLink(link);

		return replaceSegment("[[ATTACHMENTLINK", link, content);
	}

	/**
	 * [[REPORTLINK label="" print=""]]
	 * 
	 * Renders a link to the print of the concern as html link address with
	 * label.
	 */
	protected String reportLink(String content) {
		String segment = extractBetween("[[REPORTLINK", content);
		String label = extractAttribute("label", segment);
		String printUid = extractAttribute("print", segment);
		String printIdent = "";
		if ("".equals(printUid)) {
			// Print template fallback: the macro's print attribute, then the root element's print
			// attribute, then an empty string.
			printUid = concern.document == null ? null : concern.document.getRootElement().getAttributeValue("print");
			if (printUid == null) {
				printUid = "";
			}
		}

		printIdent = concern.document == null ? null : concern.document.getRootElement().getAttributeValue("printidfield");
		if (printIdent == null) {
			printIdent = "";
		}
		if (!"".equals(printIdent)) {
			// printidfield names the fields whose concatenated values identify the print.
			printIdent = concern.getConcatenated(session, printIdent);
		}
		if (!"".equals(printIdent)) {
			// Spaces and underscores become hyphens, e.g. "Order 12_A" becomes "Order-12-A".
			printIdent = printIdent.replace(' ', '-');
			printIdent = printIdent.replace('_', '-');
		}

		if ("".equals(label)) {
			label = CodeCache.getDefaultCode(session, "mailconfig", "openpdftext");
			if (label == null || "".equals(label)) {
				label = "Click here to generate a pdf";
			}
		}
		return replaceSegment("[[REPORTLINK", storeLink(new Mailer(session).buildPdfLink(concern.getId(), printUid, printIdent,
				label)), content);
	}

	protected String addYdbFile(String content) {
		String segment = extractBetween("[[ADDYDB", content);
		String draftTxt = extractAttribute("draft", segment);
		String versionPath = extractAttribute("version", segment);
		String filePath = extractAttribute("path", segment);
		// path selects the file group, version names the field holding the version, and draft
		// counts only when it is exactly "1".
		Element file = concern.findElementByPath(session, filePath);
		if (file != null) {
			Element fileContent = file.getChild("file");
			final String EXTENSION = ".ybd";
			if (fileContent != null) {
				String versionValue = concern.getFieldTextSafe(session, versionPath);
				boolean draft = draftTxt.equals("1");
				Element ydbFile = com.evdavo.ezcnet.commands.DriveFiles.buildFileElement(session, concern.getId(), versionValue, draft, file);
				// The element is stored under the file's normalized name plus ".ybd". The macro
				// itself is always removed, whether or not anything was stored.
				storeElement(fileContent.getTextNormalize() + EXTENSION, ydbFile);
			}

		}
		return replaceSegment("[[ADDYDB", "", content);
	}

	protected String addYbkKey(String content) {
		String segment = extractBetween("[[ADDYBK", content);
		String keyPath = extractAttribute("keypath", segment);
		String mailPath = extractAttribute("mailpath", segment);
		// The key element's text and the address read from mailpath build the element stored as
		// "private_key_" + address + ".ybd".
		Element file = concern.findElementByPath(session, keyPath);
		if (file != null) {
			String mail = concern.getFieldTextSafe(session, mailPath);
			final String PREFIX = "private_key_";
			final String EXTENSION = ".ybd";
			Element ydbFile = com.evdavo.ezcnet.commands.DriveFiles.buildPrivateKeyElement(mail, file.getText());
			storeElement(PREFIX + mail + EXTENSION, ydbFile);
		}
		// Like ADDYDB, the macro only triggers the stored element and leaves no text behind.
		return replaceSegment("[[ADDYBK", "", content);
	}

	@Override
	protected String fillFooter(String email, String address) {
		String finalEmail = super.fillFooter(email, address);
		// Subject tagging happens only when the emailintegration/enabled code is exactly "1" and
		// this template type is in the includereplysubject list.
		if (!"1".equals(CodeCache.getDefaultCode(session, "emailintegration", "enabled"))) {
			return finalEmail;
		}
		String types = CodeCache.getCode(session, "formattedemail", "includereplysubject", Boolean.valueOf(false));
		if (EzcUtils.containsItem(types, this.templateType, Boolean.valueOf(false))) {
			// Tag the subject so that replies can be matched to the concern
			subject = subject == null ? "" : subject;
			// For drive "d1" and concern "42" the subject gets " <<!d1.42!>>" appended; a null
			// subject becomes an empty string first.
			subject += " <<!" + session.getConcernId() + "." + concern.getId() + "!>>";
			String user = CodeCache.getDefaultCode(session, "emailintegration", "user");
			// The reply address changes only when an emailintegration user is configured and
			// non-empty.
			if (user != null && !"".equals(user)) {
				setReplyAddress(user);
			}
		}
		return finalEmail;
	}

}
