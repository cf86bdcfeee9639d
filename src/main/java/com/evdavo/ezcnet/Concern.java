/*
 * Holds one workflow document, a "concern", as a JDOM tree plus flat string copies of its header
 * fields, and keeps the two in step. loadFrom and readHeader pull root attributes and header
 * children into the fields; writeHeader, writeTimestamps, toXml and the setters push values back
 * into the tree. changeState rewrites a template from its statechangelist, recomputeTodo and
 * buildSummary derive to-do role lists and a trimmed summary XML, and inheritFieldsAndCheck walks
 * the parent chain through ConcernStore to merge inherited refs. Refs are addressed by
 * "tab.refs.ref[.field]" paths, and static helpers build CHANGE actions for ConcernProcessor or
 * rebuild a concern from a compact summary element.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.kvstorage.StoredObject;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import org.jdom2.Attribute;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPath;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

/**
 * Extends StoredObject, whose value copy carries over. toXml serializes only the JDOM document, so
 * a public field changed directly or through setField reaches the stored XML only after
 * writeHeader or writeTimestamps copies it into the header.
 */
@SuppressWarnings("rawtypes")
public class Concern extends StoredObject
{	
	/**
	 * Created on demand by setNodeId, setId and normalizeFields, and getNodeId and getId return ""
	 * while it is still null. equals and hashCode compare this pair and nothing else.
	 */
	private KeyValue2 identity;
	// Node id (key) and cid (value)
	private String templateFlag = "0";	
	public String template = "";
	public String dbState = "";
	public String state = "";
	public String createdTs = "";
	public String modifiedTs = "";
	public String systemTs = "";
	public String treeTs = "";
	public long revision = 0;
	public long spareCounter = 0;
	public String publishedTs = "";
	public String analysedTs = "";
	public String closedTs = "";
	public String subject = "";
	public String customerBk = "";
	public String supplierBk = "";
	public String managerBk = "";
	public String productBk = "";
	public String processBk = "";
	public String partBk = "";
	public String locationBk = "";
	public String issuerBk = "";
	public String descrBk = "";
	public String catBk = "";
	public String parentCid = "";
	public String keywords = "";
	public String extraBk1 = "";
	public String extraBk2 = "";
	public String extraBk3 = "";
	public String extraBk4 = "";
	public String extraBk5 = "";
	public String classifBk = "";
	public String orangeTs = "";
	public String redTs = "";
	public String description = "";
	public String image = "";
	/**
	 * loadFrom sets it to -1 when the changecounter attribute cannot be parsed. setChangeCounter
	 * keeps it equal to the root attribute.
	 */
	private long changeCounter = 0;
	public String todoRoles = "";
	public String futureTodoRoles = "";
	/**
	 * Only a default for concerns built without a header. readHeader overwrites it, and
	 * normalizeFields turns a missing priority child into "".
	 */
	public String priority = "2:Major";
	public String actionType = "";
	public String actionName = "";
	public String actionText = "";
	public String actionSource = "";
	public String actionTarget = "";
	/**
	 * True only when the loaded action element carries resync="1".
	 */
	private boolean resync = false;
	public boolean dirty = false;
	public String pendingNotes = "";
	public String pendingRemarks = "";
	/**
	 * The live JDOM tree, which most methods read and edit in place. load keeps the Document
	 * object it is given rather than a copy of it.
	 */
	public Document document;
	/**
	 * Filled by buildSummary, which sets it to null when it skips the concern.
	 */
	public String summaryXml = "";
	/**
	 * Used for the header, action and tab lookups. It stays null unless setNamespace is called,
	 * and copy passes it on to the copy.
	 */
	private Namespace namespace = null;
	/**
	 * Holds the ref list evaluated last by inheritFieldsAndCheck or pushInheritedFields. The
	 * istatus walk removes refs from it as they stop inheriting, and clearMatches drops it.
	 */
	private List matchedRefs = null;
	// Refs to update: <ref .. version="**UPDATE**" />
	private static XPathExpression updateRefsPath = XPathFactory.instance().compile("/concern/tab/refs//*[@version='**UPDATE**']", Filters.element());
	private static XPathExpression refFilesPath = XPathFactory.instance().compile("/concern/tab/refs/ref//file", Filters.element());
	/**
	 * Each compiled expression is static and shared by all instances. The methods that use one
	 * evaluate a clone() of it rather than the shared object.
	 */
	private static XPathExpression filesRefsPath = XPathFactory.instance().compile("/concern//ref[@type='files']", Filters.element());
	
	private String configValue = null;  // value of the iconfig ref
	private String configCheckValue = null;  // value of the iconfigcheck ref
	/**
	 * These three paths select refs by the presence of an attribute: iconfigcheck refs under the
	 * summary tab's utils refs, and iconfig and istatus refs under the workflow tab's access refs.
	 * The inheritance methods evaluate them in the order iconfig, iconfigcheck, istatus.
	 */
	private static XPathExpression configCheckPath = XPathFactory.instance().compile("/concern/tab[@id='summary']/refs[@id='utils']/ref[@iconfigcheck]", Filters.element());
	private static XPathExpression configPath = XPathFactory.instance().compile("/concern/tab[@id='workflow']/refs[@id='access']/ref[@iconfig]", Filters.element());
	private static XPathExpression statusPath = XPathFactory.instance().compile("/concern/tab[@id='workflow']/refs[@id='access']/ref[@istatus]", Filters.element());
	/**
	 * Matches an element at any depth whose role attribute is present and not empty. collectTokens
	 * uses it.
	 */
	private static XPathExpression rolePath = XPathFactory.instance().compile("//*[@role and not(@role='')]", Filters.element());
	

	/**
	 * Joins the cid and extraBk2 with no separator, so cid "c1" with extraBk2 "x" gives "c1x".
	 */
	@Override
	public String toString()
	{
		return identity.getValue() + extraBk2;
	}






	/**
	 * Called only from fromString. The node id is set before load so that the identity already
	 * exists when loadFrom stores the cid.
	 */
	private Concern(Document document, String aNodeId)
	{
		identity = new KeyValue2();
		setNodeId(aNodeId);
		load(document);
	}

	/**
	 * Takes the node id from the root's nodeid attribute and falls back to defaultNodeId. Returns
	 * null when parsing fails or when both ids are null or empty. A loadFrom failure is only
	 * logged, so a Concern is still returned in that case.
	 */
	public static Concern fromString(String xmlString, String defaultNodeId)
	{
		Concern res = null;
		Document aDoc = parseXml(xmlString);
		if(aDoc != null) 
		{
			String aNodeId = aDoc.getRootElement().getAttributeValue("nodeid");
			if(aNodeId != null && ! "".equals(aNodeId))
				res = new Concern(aDoc, aNodeId);
			else if(defaultNodeId != null && ! "".equals(defaultNodeId))
				res = new Concern(aDoc, defaultNodeId); 
		}

		return res;
	}

	/**
	 * loadElement clones the element into a new Document, so the caller's tree is never attached
	 * or modified.
	 */
	public Concern(Element headerAndOrContent, String aNodeId)
	{
		identity = new KeyValue2();
		setNodeId(aNodeId);
		loadElement(headerAndOrContent);
	}

	/**
	 * Leaves identity, document and namespace unset. copy fills them in; any other caller must run
	 * load or loadElement before using the methods that read the document.
	 */
	public Concern()
	{
	}
	
	/**
	 * Copies field by field and clones the document, so edits to the copy's tree do not reach this
	 * one. spareCounter, pendingNotes, pendingRemarks, summary-independent configValue,
	 * configCheckValue and matchedRefs are not copied and keep their defaults in the copy.
	 */
	public Concern copy()
	{
		Concern result = new Concern();
		result.identity = new KeyValue2(identity.getKey(), identity.getValue());
		result.templateFlag = this.templateFlag;
		result.template = this.template;
		result.dbState = this.dbState;
		result.state = this.state;
		result.createdTs = this.createdTs;
		result.modifiedTs = this.modifiedTs;
		result.treeTs = this.treeTs;
		result.systemTs = this.systemTs;
		result.revision = this.revision;
		result.publishedTs = this.publishedTs;
		result.analysedTs = this.analysedTs;
		result.closedTs = this.closedTs;
		result.subject = this.subject;
		result.customerBk = this.customerBk;
		result.supplierBk = this.supplierBk;
		result.managerBk = this.managerBk;
		result.productBk = this.productBk;
		result.processBk = this.processBk;
		result.partBk = this.partBk;
		result.locationBk = this.locationBk;
		result.issuerBk = this.issuerBk;
		result.descrBk = this.descrBk;
		result.catBk = this.catBk;
		result.parentCid = this.parentCid;
		result.keywords = this.keywords;
		result.extraBk1 = this.extraBk1;
		result.extraBk2 = this.extraBk2;
		result.extraBk3 = this.extraBk3;
		result.extraBk4 = this.extraBk4;
		result.extraBk5 = this.extraBk5;
		result.classifBk = this.classifBk;
		result.orangeTs = this.orangeTs;
		result.redTs = this.redTs;
		result.todoRoles = this.todoRoles;
		result.futureTodoRoles = this.futureTodoRoles;
		result.priority = this.priority;
		result.actionType = this.actionType;
		result.actionName = this.actionName;
		result.actionText = this.actionText;
		result.actionSource = this.actionSource;
		result.actionTarget = this.actionTarget;
		result.resync = this.resync;
		result.dirty = this.dirty;
		result.document = this.document.clone();
		result.summaryXml = this.summaryXml;
		result.changeCounter = this.changeCounter;
		result.description = description;
		result.image = image;
		
		//Taken from StoredObject
		result.setValue(this.getValue());
		result.setNamespace(this.namespace);
		
		return result;
	}

	public Namespace getNamespace()
	{
		return (namespace);
	}

	public boolean load(Document xmlDoc)
	{
		return loadFrom(null, xmlDoc, false);
	}

	public boolean loadElement(Element headerAndOrContent)
	{
		return loadFrom(headerAndOrContent, null, true);
	}
	
	/**
	 * Shared loader. Fields are filled from the root attributes, the action child and the header
	 * child, and normalizeFields then replaces any nulls. Returns false and logs on any failure;
	 * fields read before the failure keep their new values.
	 */
	public boolean loadFrom(Element headerAndOrContent, Document xmlDoc, Boolean fromHeaderOnly)
	{
		boolean res = false;

		String aTrueTs = "";

		try
		{
			// When a Document is given, its root replaces the element argument.
			if(xmlDoc != null)
				headerAndOrContent = xmlDoc.getRootElement();
			// setId must come before readHeader, which reads the cid of a template.
			setId(headerAndOrContent.getAttributeValue("id"));
			aTrueTs = headerAndOrContent.getAttributeValue("dbstate");
			dbState = aTrueTs == null ? "" : aTrueTs;
			aTrueTs = headerAndOrContent.getAttributeValue("template");
			template = aTrueTs == null ? "" : aTrueTs;
			aTrueTs = headerAndOrContent.getAttributeValue("systemts");
			// A missing systemts becomes "0", not "" as for the other attributes.
			systemTs = aTrueTs == null ? "0" : aTrueTs;
			aTrueTs = headerAndOrContent.getAttributeValue("istemplate");
			templateFlag = aTrueTs == null ? "0" : aTrueTs;
			String strCounter = headerAndOrContent.getAttributeValue("changecounter");
			// Stays -1 when the attribute is absent or not a number, because the parse error is
			// swallowed.
			changeCounter = -1;
			if(strCounter != null || ! "".equals(strCounter))
			{
				try
				{
					changeCounter = Long.parseLong(strCounter);
				}
				catch (Throwable convEx)
				{
				}
			}
			// Both lookups use the namespace field, which the constructors leave null.
			Element headerElem = headerAndOrContent.getChild("header", namespace);
			Element actionElem = headerAndOrContent.getChild("action", namespace);
			if(actionElem != null)
			{
				actionType = actionElem.getAttributeValue("type");
				actionName = actionElem.getAttributeValue("name");
				actionText = actionElem.getTextTrim();
				actionSource = actionElem.getAttributeValue("source");
				actionTarget = actionElem.getAttributeValue("target");				
				aTrueTs = actionElem.getAttributeValue("resync");
				aTrueTs = aTrueTs == null ? "0" : aTrueTs;
				// Any value other than "1", a missing attribute included, clears resync.
				resync = "1".equals(aTrueTs);
			}
		
			if(headerElem != null)
				readHeader(headerElem, namespace);
			// Runs after readHeader, so fields read as null from missing header children end up
			// "".
			normalizeFields();
			
			
			// A Document is kept as given. An element is cloned first, because an element that
			// already has a parent cannot become the root of another document in JDOM.
			if(xmlDoc != null)
				document = xmlDoc;
			else
			{
				document = new Document();
				document.setRootElement(headerAndOrContent.clone());
			}
			
			//Get rid of state dependancies at load time
			if(fromHeaderOnly)
				applyRules((DocumentAccess) null);

			res = true;
		}
		catch(Throwable t)
		{
			Log.logException(t);
		}
		return(res);
	}

	/**
	 * Keeps the field and the root systemts attribute equal, so the document must already be
	 * loaded.
	 */
	public void setSystemTs(String aSystemTs)
	{
		systemTs = aSystemTs;
		document.getRootElement().setAttribute("systemts", aSystemTs);
	}
	
	/**
	 * Changes only the field. writeTimestamps copies it into the header's treets child.
	 */
	public void resetTreeTs()
	{
		treeTs=systemTs;
	}

	/**
	 * Returns null for null input and, after logging, for any parse failure. Parsing goes through
	 * SaxBuilderPool.
	 */
	public static Document parseXml(String xmlRepresentation)
	{
		Document res = null;

		if(xmlRepresentation == null)
			return (res);

		try
		{
			res = SaxBuilderPool.parse(new StringReader(xmlRepresentation));
		}
		catch(Throwable parseEx)
		{
			Log.logException(parseEx);
			res = null;
		}
		
		return res;
	}

	/**
	 * With a null browser it does nothing, so each applyRules((DocumentAccess) null) call leaves
	 * the document untouched. With a browser it rebuilds the to-do role lists first and then the
	 * header's lastuser and lastaction.
	 */
	public void applyRules(DocumentAccess actionBrowser)
	{
		if(actionBrowser != null)
		{
			recomputeTodo(actionBrowser);
			updateLastAction(actionBrowser.getContext());
		}

	}
	
	/**
	 * Writes nodeid and dbstate onto the live root before output, so serializing also changes the
	 * document. Only the root element is written, without an XML declaration.
	 */
	public String toXml()
	{
		XMLOutputter outp = new XMLOutputter();
		document.getRootElement().setAttribute("nodeid", identity.key);
		// The delete mark (#DELETE, #REFRESH) is kept with the stored concern
		if ("".equals(dbState)) document.getRootElement().removeAttribute("dbstate");
		else document.getRootElement().setAttribute("dbstate", dbState);
		return (outp.outputString(document.getRootElement()));
	}	

	/**
	 * Resets the action to PUBLISH and writes the "**DELETED**" marker to both the field and the
	 * root attribute. isDeleted tests the same marker. Errors are only logged.
	 */
	public void markDeleted()
	{
		try
		{
			resetAction();
			dbState = "**DELETED**";
			document.getRootElement().setAttribute("dbstate", dbState);
			applyRules((DocumentAccess) null);
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
	}

	public boolean isDeleted()
	{
		return("**DELETED**".equals(dbState));
	}

	/**
	 * Rewrites a loaded template as a non-template concern. The template name is the cid up to the
	 * first slash, for example "t1/open" gives "t1", and the cid is replaced by the nodeId
	 * argument. The root attributes are written, createdTs is cleared and the header is rewritten.
	 * An error goes to the response when one is given.
	 */
	public void initFromTemplate(XmlResponse xmlResponse, String nodeId)
	{
		try
		{
			String docId = getId();

			dirty = true;
			// A cid without a slash is used whole as the template name.
			int firstSlash = docId.indexOf("/");
			if(firstSlash < 0)
				template = docId;
			else
				template = docId.substring(0, firstSlash);
			setTemplate(false);
			setId(nodeId);
			resetAction();
			Element rootElem = document.getRootElement();
			rootElem.setAttribute("istemplate", templateFlag);
			rootElem.setAttribute("template", template);
			rootElem.setAttribute("id", getId());
			createdTs = "";
			writeHeader();
			applyRules((DocumentAccess) null);
		}
		catch(Throwable t)
		{
			if(xmlResponse != null)
				xmlResponse.logError(t);
			Log.logException(t);
		}
	}

	public String getField(String name)
	{
		return(getFieldFor(name, false));
	}
	
	/**
	 * Maps a lower-case header field name to its field. Unknown, null or empty names give "".
	 * Timestamps come back trimmed; other values come back as stored.
	 */
	public String getFieldFor(String name, boolean forRaw)
	{
		if(name == null)
			return("");
		if(name.equals(""))
			return("");
		
		// extrabk2 has special cases only when forRaw is true: smart templates return subject, and
		// EzcDrive and EzcUser templates return extraBk3. In every other case extraBk2 is
		// returned.
		if(name.equals("extrabk2"))
		{
			if(isSmartTemplate() && forRaw)
				return(subject);
			if(isEzcDrive()  && forRaw)
				return(extraBk3);
			if(isEzcUser()  && forRaw)
				return(extraBk3);
			else
				return(extraBk2);
		}
		if(name.equals("modifiedts"))
			return(modifiedTs.trim());
		if(name.equals("systemts"))
			return(systemTs.trim());
		if(name.equals("createdts"))
			return(createdTs.trim());
		if(name.equals("treets"))
			return(treeTs.trim());
		if(name.equals("publishedts"))
			return(publishedTs.trim());
		if(name.equals("analysedts"))
			return(analysedTs.trim());
		if(name.equals("closedts"))
			return(closedTs.trim());
		if(name.equals("subject"))
			return(subject);
		if(name.equals("customerbk"))
			return(customerBk);
		if(name.equals("supplierbk"))
			return(supplierBk);
		if(name.equals("managerbk"))
			return(managerBk);
		if(name.equals("productbk"))
			return(productBk);
		if(name.equals("partbk"))
			return(partBk);
		if(name.equals("locationbk"))
			return(locationBk);
		if(name.equals("issuerbk"))
			return(issuerBk);
		if(name.equals("catbk"))
			return(catBk);
		if(name.equals("processbk"))
			return(processBk);
		if(name.equals("descrbk"))
			return(descrBk);
		if(name.equals("description"))
			return(description);
		if(name.equals("image"))
			return(image);
		if(name.equals("classifbk"))
			return(classifBk);
		if(name.equals("priority"))
			return(priority);
		if(name.equals("parentcid"))
			return(parentCid);
		if(name.equals("keywords"))
			return(keywords);	
		if(name.equals("extrabk1"))
			return(extraBk1);
		if(name.equals("extrabk3"))
			return(extraBk3);
		if(name.equals("extrabk4"))
			return(extraBk4);
		if(name.equals("extrabk5"))
			return(extraBk5);		
		if(name.equals("yts"))
			return(orangeTs);
		if(name.equals("rts"))
			return(redTs);
		if(name.equals("state"))
			return(state);
		
		return("");
	}

	/**
	 * A null value is stored as "". Null or empty names are ignored, and so are names not listed
	 * here, including "state" and "systemts", which getFieldFor can read. Only the field changes;
	 * writeHeader copies it into the header.
	 */
	public void setField(String name, String value)
	{
		if(name == null)
			return;
		if(name.equals(""))
			return;
		
		value = value == null ? "" : value;
		
		if(name.equals("createdts"))
			createdTs = value;
		else if(name.equals("modifiedts"))
			modifiedTs = value;
		else if(name.equals("treets"))
			treeTs = value;
		else if(name.equals("publishedts"))
			publishedTs = value;
		else if(name.equals("analysedts"))
			analysedTs = value;
		else if(name.equals("closedts"))
			closedTs = value;
		else if(name.equals("subject"))
			subject = value;
		else if(name.equals("customerbk"))
			customerBk = value;
		else if(name.equals("supplierbk"))
			supplierBk = value;
		else if(name.equals("managerbk"))
			managerBk = value;
		else if(name.equals("productbk"))
			productBk = value;
		else if(name.equals("partbk"))
			partBk = value;
		else if(name.equals("locationbk"))
			locationBk = value;
		else if(name.equals("issuerbk"))
			issuerBk = value;
		else if(name.equals("catbk"))
			catBk = value;
		else if(name.equals("processbk"))
			processBk = value;
		else if(name.equals("descrbk"))
			descrBk = value;
		else if(name.equals("description"))
			description = value;
		else if(name.equals("image"))
			image = value;
		else if(name.equals("classifbk"))
			classifBk = value;
		else if(name.equals("priority"))
			priority = value;
		else if(name.equals("parentcid"))
			parentCid = value;
		else if(name.equals("keywords"))
			keywords = value;
		else if(name.equals("extrabk1"))
			extraBk1 = value;
		else if(name.equals("extrabk2"))
			extraBk2 = value;
		else if(name.equals("extrabk3"))
			extraBk3 = value;
		else if(name.equals("extrabk4"))
			extraBk4 = value;
		else if(name.equals("extrabk5"))
			extraBk5 = value;
		else if(name.equals("yts"))
			orangeTs = value;
		else if(name.equals("rts"))
			redTs = value;
	}

	/**
	 * Sets the text of an existing header child to the field value. A missing child is created
	 * only for extrabk1, parentcid and keywords, so other missing fields stay absent. The child
	 * lookup uses no namespace.
	 */
	private void copyChildText(Element parent, String childName)
	{
		Element childElem = parent.getChild(childName);
		
		if(childElem != null)
			childElem.setText(getField(childName));
		else
		{
			if("extrabk1".equalsIgnoreCase(childName))
				childElem = new Element("extrabk1");
			else if("parentcid".equalsIgnoreCase(childName))
				childElem = new Element("parentcid");
			else if("keywords".equalsIgnoreCase(childName))
				childElem = new Element("keywords");
			
			if(childElem != null)
			{
				childElem.setText(getField(childName));
				parent.addContent(childElem);
			}
		}
	}
	
	/**
	 * The header element must exist. Every name in Constants.FULL_FIELDS, plus "state", goes
	 * through copyChildText.
	 */
	public void writeHeader()
	{
		Element headerElem = document.getRootElement().getChild("header", namespace);
		
		for(int i = 0; i < Constants.FULL_FIELDS.length; i++)
			copyChildText(headerElem, Constants.FULL_FIELDS[i]);
		copyChildText(headerElem, "state");

	}

	/**
	 * Unlike writeHeader, it accepts a missing header. It writes only the three timestamp
	 * children.
	 */
	public void writeTimestamps()
	{
		Element headerElem = document.getRootElement().getChild("header", namespace);
		if(headerElem != null)
		{
			copyChildText(headerElem, "createdts");
			copyChildText(headerElem, "modifiedts");
			copyChildText(headerElem, "treets");
		}
	}

	/**
	 * getChildTextNormalize returns null for a missing child. normalizeFields replaces those nulls
	 * after this method.
	 */
	private void readHeader(Element fullElem, Namespace namespace)
	{
		state = fullElem.getChildTextTrim("state", namespace);

		// A template's state comes from its cid: the part after the first slash, upper-cased. For
		// example "t1/review" gives "REVIEW", while "t1" or "t1/" gives "OPEN". The result is
		// written back to the header, which must then have a state child.
		if("1".equals(templateFlag))
		{
			state = "OPEN";
			String cid = getId();
			int firstSlash = cid.indexOf("/");
			if(firstSlash >= 0 && (firstSlash + 1 < cid.length()))
				state = cid.substring(firstSlash + 1).toUpperCase();
			fullElem.getChild("state", namespace).setText(state);
		}
		createdTs = fullElem.getChildTextNormalize("createdts", namespace);
		modifiedTs = fullElem.getChildTextNormalize("modifiedts", namespace);
		treeTs = fullElem.getChildTextNormalize("treets", namespace);
		publishedTs = fullElem.getChildTextNormalize("publishedts", namespace);
		analysedTs = fullElem.getChildTextNormalize("analysedts", namespace);
		closedTs = fullElem.getChildTextNormalize("closedts", namespace);
		subject = fullElem.getChildTextNormalize("subject", namespace);
		customerBk = fullElem.getChildTextNormalize("customerbk", namespace);
		supplierBk = fullElem.getChildTextNormalize("supplierbk", namespace);
		managerBk = fullElem.getChildTextNormalize("managerbk", namespace);
		productBk = fullElem.getChildTextNormalize("productbk", namespace);
		partBk = fullElem.getChildTextNormalize("partbk", namespace);
		locationBk = fullElem.getChildTextNormalize("locationbk", namespace);
		issuerBk = fullElem.getChildTextNormalize("issuerbk", namespace);
		catBk = fullElem.getChildTextNormalize("catbk", namespace);
		processBk = fullElem.getChildTextNormalize("processbk", namespace);
		descrBk = fullElem.getChildTextNormalize("descrbk", namespace);
		description = fullElem.getChildTextNormalize("description", namespace);
		image = fullElem.getChildTextNormalize("image", namespace);
		classifBk = fullElem.getChildTextNormalize("classifbk", namespace);
		priority = fullElem.getChildTextNormalize("priority", namespace);
		parentCid = fullElem.getChildTextNormalize("parentcid", namespace);
		keywords = fullElem.getChildTextNormalize("keywords", namespace);
		extraBk1 = fullElem.getChildTextNormalize("extrabk1", namespace);
		extraBk2 = fullElem.getChildTextNormalize("extrabk2", namespace);
		extraBk3 = fullElem.getChildTextNormalize("extrabk3", namespace);
		extraBk4 = fullElem.getChildTextNormalize("extrabk4", namespace);
		extraBk5 = fullElem.getChildTextNormalize("extrabk5", namespace);
		orangeTs =fullElem.getChildTextNormalize("yts",namespace);
		redTs = fullElem.getChildTextNormalize("rts",namespace);  
	}

	/**
	 * Replaces every null string field with "", priority included, so later comparisons and
	 * concatenations can rely on non-null values.
	 */
	private void normalizeFields()
	{
		if(identity == null)
			identity = new KeyValue2();
		state = state == null ? "" : state;
		createdTs = createdTs == null ? "" : createdTs;
		modifiedTs = modifiedTs == null ? "" : modifiedTs;
		treeTs = treeTs == null ? "" : treeTs;
		publishedTs = publishedTs == null ? "" : publishedTs;
		analysedTs = analysedTs == null ? "" : analysedTs;
		closedTs = closedTs == null ? "" : closedTs;
		subject = subject == null ? "" : subject;
		customerBk = customerBk == null ? "" : customerBk;
		supplierBk = supplierBk == null ? "" : supplierBk;
		managerBk = managerBk == null ? "" : managerBk;
		productBk = productBk == null ? "" : productBk;
		processBk = processBk == null ? "" : processBk;
		partBk = partBk == null ? "" : partBk;
		locationBk = locationBk == null ? "" : locationBk;
		issuerBk = issuerBk == null ? "" : issuerBk;
		descrBk = descrBk == null ? "" : descrBk;
		description = description == null ? "" : description;
		image = image == null ? "" : image;
		classifBk = classifBk == null ? "" : classifBk;
		catBk = catBk == null ? "" : catBk;
		parentCid = parentCid == null ? "" : parentCid;
		keywords = keywords == null ? "" : keywords;
		extraBk1 = extraBk1 == null ? "" : extraBk1;
		extraBk2 = extraBk2 == null ? "" : extraBk2;
		extraBk3 = extraBk3 == null ? "" : extraBk3;
		extraBk4 = extraBk4 == null ? "" : extraBk4;
		extraBk5 = extraBk5 == null ? "" : extraBk5;
		orangeTs=orangeTs == null ? "" : orangeTs;
		redTs=redTs == null ? "" : redTs;
		priority = priority == null ? "" : priority;
		actionType = actionType == null ? "" : actionType;
		actionName = actionName == null ? "" : actionName;
		actionText = actionText == null ? "" : actionText;
		actionSource = actionSource == null ? "" : actionSource;
		actionTarget = actionTarget == null ? "" : actionTarget;
	}

	/**
	 * Changes only the fields. setPublishAction also writes the action type into the action
	 * element.
	 */
	public void resetAction()
	{
		actionType = "PUBLISH";		
		actionName = "";
		actionText = "";
		actionSource = "";
		actionTarget = "";
	}
	
	public boolean isTemplate()
	{
		return("1".equals(templateFlag));
	}
	
	public void setTemplate(boolean aFlag)
	{
		templateFlag = aFlag ? "1" : "0";
	}

	/**
	 * Returns a detached copy, or a new empty element, so the caller can change it freely. It
	 * carries the root's version, or "" when that is absent. On error an empty history element is
	 * returned.
	 */
	public Element getHistory()
	{
		Element res = null;

		try
		{
			Element docHistory = document.getRootElement().getChild("history");
			
			if(docHistory == null)
				res = new Element("history");
			else
				res = docHistory.clone();
			
			String aVersion = document.getRootElement().getAttributeValue("version");
			res.setAttribute("version", aVersion == null ? "" : aVersion);
		}
		catch(Throwable anyEx)
		{
			Log.logException(anyEx);
			res = new Element("history");
		}
		
		return(res);		
	}

	/**
	 * Replaces the history's children with clones of the given element's content. The given
	 * version goes to both the history element and the root. A null argument is ignored.
	 */
	public void setHistory(Element historyElement)
	{
		if(historyElement == null)
			return;
		
		try
		{
			Element docHistory = document.getRootElement().getChild("history");
			
			if(docHistory == null)
			{
				docHistory = new Element("history");
				document.getRootElement().addContent(docHistory);
			}
			docHistory.setContent(historyElement.cloneContent());
			
			String aVersion = historyElement.getAttributeValue("version");
			aVersion = (aVersion == null ? "" : aVersion);
			docHistory.setAttribute("version", aVersion);
			setVersion(aVersion);
		}
		catch(Throwable anyEx)
		{
			Log.logException(anyEx);
		}
	}

	public void setVersion(String aVersion)
	{
		document.getRootElement().setAttribute("version", aVersion);		
	}
		
	public String getVersion()
	{
		String res = document.getRootElement().getAttributeValue("version");
		return(res == null ? "" : res);		
	}	
	
	public String getNodeId()
	{
		return(identity == null ? "" : identity.getKey());
	}
	
	public void setNodeId(String aNodeId)
	{
		if(identity == null)
			identity = new KeyValue2();
		identity.setKey(aNodeId);
	}
	
	public boolean isResync()
	{
		return(resync);
	}
	
	public void setId(String cid)
	{
		if(identity == null)
			identity = new KeyValue2();
		identity.setValue(cid);
	}
	
	public String getId()
	{
		return(identity == null ? "" : identity.getValue());
	}	
			

	/**
	 * Both applyState and applyStateChange end in changeState.
	 */
	public int applyState(XmlResponse response, String nextState)
	{
		return(applyStateChange(response, nextState, true));
	}
	
	public int applyStateChange(XmlResponse response, String nextState, Boolean template)
	{
		return(changeState(response, nextState));
	}
	
	/**
	 * Specializes a template for a state. It finds the statechange whose state attribute equals
	 * the upper-cased state, removes the whole statechangelist, then applies each child command.
	 * Returns 0 on success or for OPEN, -730 when there is no list and the state is not OPEN, -510
	 * when no entry matches, -740 when a command fails, and -999 on other failures. Because the
	 * list is removed, a later call for another non-OPEN state returns -730.
	 */
	public int changeState(XmlResponse response, String nextState)
	{
		int errorCode = -999;
		
		try
		{
			String upperState = nextState.toUpperCase();

			Element stateChangeListElem = document.getRootElement().getChild("statechangelist");
			if(stateChangeListElem == null)
			{
				// Without a list, OPEN is accepted as it is and only logged.
				if("OPEN".equalsIgnoreCase(upperState))
				{
					if(response != null)
						response.getLog().println("I: No <statechangelist> defined, defining all states except OPEN is recommended, template=" + getId());					
					return(0);
				}
				else
					return(-730);
			}
			
			Element matchingListElem = null;
			
			List<?> aList = stateChangeListElem.getChildren("statechange");
			Iterator<?> iter = aList.iterator();
			while(iter.hasNext())
			{
				Element listElem = (Element)iter.next();
				if(upperState.equals(listElem.getAttributeValue("state")))
				{
					matchingListElem = listElem;
					break;
				}
			}
			// An OPEN request without a matching entry still strips the list.
			if(matchingListElem == null)
			{
				if("OPEN".equalsIgnoreCase(upperState))
				{
					document.getRootElement().removeChildren("statechangelist");					
					return(0);						
				}
				if(response != null)
					response.getLog().println("E:Bad State in BuildTemplateForState, Template=" + getId() + ", requested state="+upperState);
				return(-510);
			}
			
			// An entry defined for OPEN is ignored and the list is dropped.
			if("OPEN".equalsIgnoreCase(upperState)) 
			{
			
				// Case of OPEN state : statechangelist is not an obligation
				if(response != null)
					response.getLog().println("I: <statechange> defined for state OPEN cannot be applied, template=" + getId());
				document.getRootElement().removeChildren("statechangelist");
				return(0);						
			}
			
			// Detached first so that its commands survive the removal of the list below.
			matchingListElem.detach(); // Disconnect it from <statechangelist>
			
			if(! document.getRootElement().removeChildren("statechangelist"))
			{
				if(response != null)
					response.getLog().println("E:Can't remove Element in BuildTemplateForState, Template=" + getId() + ", Element=" + "statechangelist");
				return(-999);
			}
			
			// From here on, any error leaves -740, because processChange rethrows every failure.
			errorCode = -740;
			aList = matchingListElem.getChildren();
			iter = aList.iterator();
			while(iter.hasNext())
			{
				Element listElem = (Element)iter.next();
				String sCommand = listElem.getName().toLowerCase();
				sCommand = sCommand == null ? "" : sCommand;
				String anXpath = null;
				// Commands named tab_*, refs_* or ref_* have their prefix rewritten to xml_, so
				// ref_update becomes xml_update, and their target path is built from the id
				// attribute. Any other command must carry an explicit xpath attribute.
				if(sCommand.startsWith("tab_") || sCommand.startsWith("refs_") || sCommand.startsWith("ref_"))
				{
					sCommand = sCommand.replace("tab_", "xml_");
					sCommand = sCommand.replace("refs_", "xml_");
					sCommand = sCommand.replace("ref_", "xml_");
				
					String intId = listElem.getAttributeValue("id");
					intId = (intId == null ? "" : intId);
					
					// Each non-empty part of the id adds a step named by the matching entry of
					// Constants.TABLE_TYPES. For parts a and b this gives "/concern/" +
					// TABLE_TYPES[0] + "[@id='a']/" + TABLE_TYPES[1] + "[@id='b']". An empty part
					// adds no step but still uses up its index.
					String [] pathParts = Constants.DOT.split(intId);
					anXpath = "/concern";
					for(int i = 0; i < pathParts.length; i++)
					{
						String subPath = pathParts[i];
						if(subPath != null && ! "".equals(subPath))
							anXpath = anXpath + "/" + Constants.TABLE_TYPES[i]+ "[@id='" + subPath + "']";						
					}					
				}
				else
				{	
					anXpath = listElem.getAttributeValue("xpath");
					anXpath = (anXpath == null ? "" : anXpath);
				}
				
				List attribs = listElem.getAttributes();			
				List content = null;
				
				// Content is passed only when the command has child elements or non-blank text.
				// Otherwise it is null, and xml_update then keeps the target's existing content.
				if(listElem.getChildren().size() > 0 || ! "".equals(listElem.getTextTrim()))
					content = listElem.cloneContent();
				processChange(sCommand, anXpath, attribs, content, upperState);
			}
			errorCode = 0;
		}
		catch(Throwable xe)
		{
			if(response != null)
				response.logError(xe);
			Log.logException(xe);
		}

		return(errorCode);
	}

	/**
	 * Applies one command to the single element matched by anXpath. Zero or several matches, or a
	 * failed removal, throw an error, and every error is rethrown unchecked through sneakyThrow so
	 * that changeState can report it. An unknown command name does nothing.
	 */
	@SuppressWarnings("unchecked")
	private void processChange(String sCommand, String anXpath, List attribs, Collection content, String stateCode)
	{
		try
		{
			List<?> aList = XPath.newInstance(anXpath).selectNodes(document);
			if(aList.size() > 1)
				throw new Exception("E:processChangeCommand: more than 1 node returned by xpath expression, template=" + getId() + ", state=" + stateCode + ", xpath=" + anXpath);
			if(aList.size() <= 0)
				throw new Exception("E:processChangeCommand: bad xpath expression, template=" + getId() + ", state=" + stateCode + ", xpath=" + anXpath);
			
			Element targetElem = (Element)aList.iterator().next();
			if ("xml_add".equalsIgnoreCase(sCommand))
			{
				// xml_add appends the cloned content to the target.
				targetElem.addContent(content);				
			}
			else if ("xml_update".equalsIgnoreCase(sCommand))
			{				
				// xml_update copies each attribute of the command except xpath and id onto the
				// target. An empty value removes the attribute, so name="" deletes name. Content
				// that is given then replaces all of the target's children.
				for (int i = 0; i < attribs.size(); i++)
				{
					Attribute attribute = (Attribute) attribs.get(i);
					String attrName = attribute.getName();
					if(attrName == null)
						throw new Exception("E:processChangeCommand: bad attribute, template=" + getId() + ", state=" + stateCode + ", xpath=" + anXpath
								+ ", command=" + sCommand);
					if ("xpath".equalsIgnoreCase(attrName))
						continue;
					if ("id".equalsIgnoreCase(attrName))
						continue;
					String attrValue = attribute.getValue();
					attrValue = (attrValue == null ? "" : attrValue);
					if("".equals(attrValue))
						targetElem.removeAttribute(attrName);
					else
						targetElem.setAttribute(attrName, attrValue);
				}
				
				if(content != null) 
					targetElem.setContent(content);
			}
			else if ("xml_remove".equalsIgnoreCase(sCommand))
			{
				// xml_remove detaches the target from its parent by position.
				int parentPos = targetElem.getParent().indexOf(targetElem);
				if(parentPos >= 0)
					targetElem.getParent().removeContent(parentPos);						
				else
					throw new Exception("E:processChangeCommand: error locating node to delete, template=" + getId() + ", state=" + stateCode + ", xpath=" + anXpath
							+ ", command=" + sCommand);
			}
		}
		catch(Throwable t)
		{
			throw sneakyThrow(t);
		}
	}

	/**
	 * Does nothing without a document. A missing action element is created without a namespace.
	 */
	public void setPublishAction()
	{
		if(document == null)
			return;
		
		actionType = "PUBLISH";
		actionName = "";
		Element anElem = document.getRootElement().getChild("action", namespace);
		if(anElem == null)
		{
			anElem = new Element("action");
			document.getRootElement().addContent(anElem);
		}
		anElem.setAttribute("type", actionType);
		anElem.setAttribute("name", actionName);
	}

	/**
	 * Fills the header's lastuser and lastaction from the newer of two sources: the last child of
	 * history, by its modifiedts, or the last post in the teamwork chat ref, by its createdts. The
	 * timestamps are compared as strings, and the chat post wins a tie. Errors are logged to the
	 * response, so it must be non-null.
	 */
	@SuppressWarnings("unchecked")
	private void updateLastAction(XmlResponse xmlResponse)
	{
		try
		{
			String chatTs = null;
			
			if(document == null || document.getRootElement() == null)
				return;
			Element headerElem = document.getRootElement().getChild("header");

			Element historyElem = document.getRootElement().getChild("history");

			// Define HistoryElement as last element of <history>
			Element historyElement = lastChild(historyElem);
			
			Element chatElement = null; // container of chat references
			try
			{
			   // Guarded on its own, so a failed chat lookup still lets history decide.
			   List<?> aList = XPath.newInstance("/concern/tab[@id='teamwork']/refs[@id='chat']/ref[@id='chat']").selectNodes(document);
			   if(aList != null && aList.size() > 0)
			   {
				   chatElement = (Element)aList.get(0);			   			   
			   }
			}
			catch(Throwable doPbl)
			{
				xmlResponse.logError(doPbl);
			}

			Element lastPost = lastChild(chatElement);
			
			String historyTs = null;
			if(historyElement != null)
				historyTs = historyElement.getAttributeValue("modifiedts");
			if(lastPost != null)
				chatTs = lastPost.getAttributeValue("createdts");
				
			// With neither timestamp nothing is written. With only one, that source is used. A
			// chat post is recorded with the action name "#CHAT".
			if(chatTs == null && historyTs == null)
			{
				// Do nothing
			}
			else if(chatTs == null)
				setLastAction(headerElem, historyElement.getAttributeValue("userid"), historyTs, historyElement.getAttributeValue("actionid"));
			else if(historyTs == null)
				setLastAction(headerElem, lastPost.getAttributeValue("userid"), chatTs, "#CHAT");
			else{
				if(chatTs.compareTo(historyTs)< 0)
					setLastAction(headerElem, historyElement.getAttributeValue("userid"), historyTs, historyElement.getAttributeValue("actionid"));
				else
					setLastAction(headerElem, lastPost.getAttributeValue("userid"), chatTs, "#CHAT");
			}
		}
		catch(Throwable setLastAction)
		{
			xmlResponse.logError(setLastAction);
		}	
	}

	/**
	 * Creates lastuser and lastaction when they are missing. The header must exist.
	 */
	private void setLastAction(Element headerElem, String actionUser, String actionDate, String actionName)
	{
		Element aUserElement = headerElem.getChild("lastuser");
		if(aUserElement == null)
		{
			aUserElement = new Element("lastuser");
			headerElem.addContent(aUserElement);
		}
		aUserElement.setText(actionUser);
		
		aUserElement = headerElem.getChild("lastaction");
		if(aUserElement == null)
		{
			aUserElement = new Element("lastaction");
			headerElem.addContent(aUserElement);
		}
		aUserElement.setText(actionName);
	}
	
	/**
	 * Returns the last child element, or null for a null parent or a parent without element
	 * children.
	 */
	private Element lastChild(Element aParentElement)
	{
		Element res = null;
		
		if(aParentElement != null)
		{
			List aList = aParentElement.getChildren();
			if(aList != null && aList.size() > 0)
				res = (Element)aList.get(aList.size() - 1);						
		}
		
		return(res);
	}
	
	@SuppressWarnings("unchecked")
	private void collectRoles(DocumentAccess actionBrowser)
	{
		try
		{
			//Collect every role for which some unchecked element
			
			List <Element> tabList = document.getRootElement().getChildren("tab");
			for(Iterator it = tabList.iterator(); it.hasNext();)
			{
				Element tabElement = (Element)it.next();
				String tabVisible = tabElement.getAttributeValue("visible");
				tabVisible = tabVisible == null ? "all" : ("".equals(tabVisible) ? "all" : tabVisible);
				String tabEnabled = tabElement.getAttributeValue("enabled");
				tabEnabled = tabEnabled == null ? "admin" : ("".equals(tabEnabled) ? "admin" : tabEnabled);
				String tabTodo = tabElement.getAttributeValue("todo");
				tabTodo = tabTodo == null ? "none" : ("".equals(tabTodo) ? "none" : tabTodo);												
				List<Element> refsList = tabElement.getChildren("refs");
				Iterator rit = refsList.iterator();
				// Only the first <refs> of each tab is scanned
				if(rit.hasNext())
				{
					Element refsElement = (Element)rit.next();
					String refsVisible = refsElement.getAttributeValue("visible");
					refsVisible = refsVisible == null ? tabVisible : ("".equals(refsVisible) ? tabVisible : refsVisible);
					String refsEnabled = refsElement.getAttributeValue("enabled");
					refsEnabled = refsEnabled == null ? tabEnabled : ("".equals(refsEnabled) ? tabEnabled : refsEnabled);
					String refsTodo = refsElement.getAttributeValue("todo");
					refsTodo = refsTodo == null ? tabTodo : ("".equals(refsTodo) ? tabTodo : refsTodo);
					// The ref lookup uses the namespace of the browser's target node, which must
					// therefore be set.
					List<Element> aList = refsElement.getChildren("ref", actionBrowser.targetNode.getNamespace());
					for(Iterator reit = aList.iterator(); reit.hasNext();)
					{
						Element refElement = (Element)reit.next();
						
						String refVisible = refElement.getAttributeValue("visible");
						refVisible = refVisible == null ? refsVisible : ("".equals(refVisible) ? refsVisible : refVisible);						
						String refEnabled = refElement.getAttributeValue("enabled");
						refEnabled = refEnabled == null ? refsEnabled : ("".equals(refEnabled) ? refsEnabled : refEnabled);
						String refTodo = refElement.getAttributeValue("todo");
						refTodo = refTodo == null ? refsTodo : ("".equals(refTodo) ? refsTodo : refTodo);						
						
						String refType = refElement.getAttributeValue("type");
						// A ref is managed when man="1" or its type is ezcsignature, ignoring
						// case.
						Boolean managed = "1".equals(refElement.getAttributeValue("man")) || "ezcsignature".equalsIgnoreCase(refType);
						
						if(! EzcUtils.isChecked(refElement) && managed && ! "none".equals(refVisible) && ! "none".equals(refTodo))
						{
							String constraint = refElement.getAttributeValue("constraint");
							if(checkConstraint(actionBrowser.getContext(), constraint))
								futureTodoRoles = EzcUtils.addItem(futureTodoRoles, refTodo);
							else
								todoRoles = EzcUtils.addItem(todoRoles, refTodo);
						}
					}
				}
			}
		}
		catch(Throwable t)
		{
			actionBrowser.getContext().logError(t);
		}
	}

	private void recomputeTodo(DocumentAccess actionBrowser)
	{
		if(isTemplate())
			return;
		
		todoRoles = "none";
		futureTodoRoles = "none";

		
		// Collect roles from every unchecked required ref
		collectRoles(actionBrowser);		
		
		//Collect roles from document action list
		Element headerElem = null;		
		Element docRootElement = document.getRootElement();		
		headerElem = docRootElement.getChild("header");
		if(headerElem != null)
		{
			Element actionsElem = headerElem.getChild("actions");
			headerElem.getChildren().iterator();
			if(actionsElem != null)
			{
				List<Element> actionsList = actionsElem.getChildren("action");
				for(Iterator it = actionsList.iterator(); it.hasNext();)
				{
					Element actionElement = (Element)it.next();
					String actionRole = actionElement.getAttributeValue("todo");
					actionRole = actionRole == null ? "" : actionRole;
					actionRole = "".equals(actionRole) ? "none" : actionRole;
					String actionVisible = actionElement.getAttributeValue("visible");

					if(! "none".equals(actionRole) && ! "none".equals(actionVisible))
					{
						String constraint = actionElement.getAttributeValue("constraint");
						
						// A blocked action is tagged constrained="1" and counted as future work.
						// Nothing here removes the tag.
						if(checkConstraint(actionBrowser.getContext(), constraint))
						{
							actionElement.setAttribute("constrained", "1");
							futureTodoRoles = EzcUtils.addItem(futureTodoRoles, actionRole);
						}
						else
							todoRoles = EzcUtils.addItem(todoRoles, actionRole);						
					}
				}
			}
		}
		
		Element fakeActionRefs = new Element("fake"); // Fake elem to call addActions
		//Collect visibility attributes from action refs
		addActions(actionBrowser.getContext(), fakeActionRefs, true);


		Element todoRoleList = new Element("todorolelist");
		todoRoleList.setText(todoRoles);
		docRootElement.removeChildren("todorolelist");
		docRootElement.addContent(todoRoleList);
		
		Element futureTodoRoleList = new Element("futuretodorolelist");
		futureTodoRoleList.setText(futureTodoRoles);
		docRootElement.removeChild("futuretodorolelist");
		docRootElement.addContent(futureTodoRoleList);
	}

	/**
	 * Builds summaryXml as a smaller concern. It holds a header, a hidden summary tab with copies
	 * of summary.main and summary.utils, role and action refs, optional signature refs, and the
	 * current role lists. Any lookup error is logged through the browser's context.
	 */
	public void buildSummary(DocumentAccess actionBrowser)
	{
		// Don't build summary for templates, nor when extrabk1 starts with # or **
		if(isTemplate() || (extraBk1 != null && (extraBk1.startsWith("#") || extraBk1.startsWith("**"))))
		{
			summaryXml = null;
			return;
		}
		
		Element docRootElement = document.getRootElement();
		Document summaryDoc = new Document();
		
		// Every root attribute is copied, so the summary keeps the id, nodeid, version and other
		// attributes of the full concern.
		List <Attribute> attrList = docRootElement.getAttributes();
		
		//Summary root element is concern, plus issummary="1"
		Element rootElement = new Element("concern");
		rootElement.setAttribute("issummary", "1");
		if(attrList != null)
			for(int i = 0; i < attrList.size(); i++)
			{
				Attribute anAttr = attrList.get(i);
				if(anAttr != null)
					rootElement.setAttribute(anAttr.getName(), anAttr.getValue());
			}
		summaryDoc.setRootElement(rootElement);
		
		
		// Header is restricted to non processing elements, and actions lose their content
		
		Element summaryHeaderElement = new Element("header");
		rootElement.addContent(summaryHeaderElement);
		
		Element headerElement = docRootElement.getChild("header");
		if(headerElement != null)
		{
			List<?> headerList = headerElement.getChildren();
			
			for(Iterator hit = headerList.iterator(); hit.hasNext();)
			{
				Element hElement = (Element)hit.next();
				String hName = hElement.getName();
				
				if("processing".equals(hName)) // Exclude 
					continue;
				
				Element newElem = (Element)hElement.clone();
				if("actions".equals(hName))
				{
					List<Element> aList = newElem.getChildren("action");
					for(Iterator ait = aList.iterator(); ait.hasNext();)
					{
						Element anElement = (Element)ait.next();
						anElement.getAttributeValue("constrained");
						
						anElement.removeContent();
					}
				}
				else
				{
					// Suppress class and get attributes
					newElem.removeAttribute("get");
					newElem.removeAttribute("class");
				}
				
				summaryHeaderElement.addContent(newElem);
			}
		}
		
		Element tabElement = new Element("tab");
		tabElement.setAttribute("id", "summary");
		tabElement.setAttribute("visible", "none");
		rootElement.addContent(tabElement);
		
		try
		{
			List<?> aList = XPath.newInstance("/concern/tab[@id='summary']/refs[@id='main']").selectNodes(document);
			if(aList != null && aList.size() > 0)
			{
				Element mainElement = (Element)aList.get(0);			   			   
				mainElement = mainElement.clone();
				tabElement.addContent(mainElement);
			}
		}
		catch(Throwable t)
		{
			actionBrowser.getContext().logError(t);
		}

		try
		{
			List<?> aList = XPath.newInstance("/concern/tab[@id='summary']/refs[@id='utils']").selectNodes(document);
			if(aList != null && aList.size() > 0)
			{
				Element utilsElement = (Element)aList.get(0);			   			   
				utilsElement = utilsElement.clone();
				tabElement.addContent(utilsElement);
			}
		}
		catch(Throwable t)
		{
			actionBrowser.getContext().logError(t);
		}
		
		Element refsRoles = new Element("refs");
		refsRoles.setAttribute("id", "roles");
		tabElement.addContent(refsRoles);		
		addRoles(actionBrowser.getContext(), refsRoles);
		
		Element refsActions = new Element("refs");
		refsActions.setAttribute("id", "actions");
		tabElement.addContent(refsActions);
		addActions(actionBrowser.getContext(), refsActions, false);
		
		// Signature refs are added only when the compatibility/signatures code is "1".
		if("1".equals(CodeCache.getCode(actionBrowser.getContext(), "compatibility", "signatures", true)))
		{
			Element refsSignatures = new Element("refs");
			refsSignatures.setAttribute("id", "signatures");
			tabElement.addContent(refsSignatures);		
			addSignatures(actionBrowser.getContext(), refsSignatures);
		}
		
		// These lists are the values left by the last recomputeTodo.
		Element rolesElement = new Element("todorolelist");
		rolesElement.setText(todoRoles);
		rootElement.addContent(rolesElement);

		rolesElement = new Element("futuretodorolelist");
		rolesElement.setText(futureTodoRoles);
		rootElement.addContent(rolesElement);
		
		XMLOutputter outp = new XMLOutputter();		
		summaryXml = outp.outputString(summaryDoc);
	}

	/**
	 * Emits one ref per address, with ids ct0, ct1 and so on in document order. A role ref without
	 * child elements contributes its own text. A ref with children contributes the text of every
	 * element in its copy that has a role attribute, the copy's root included, all under the outer
	 * ref's role. The counter also advances for empty texts that addRoleRef skips, so ids can have
	 * gaps.
	 */
	@SuppressWarnings("unchecked")
	private void addRoles(XmlResponse xmlResponse, Element refsRoles)
	{
		try
		{
			List <Element>aList = (List<Element>)XPath.newInstance("/concern/tab/refs/ref[@role]").selectNodes(document);
			
			int idx = 0;
			for(Iterator it = aList.iterator(); it.hasNext();)
			{
				Element refElement = (Element)it.next();
				String role = refElement.getAttributeValue("role");
				role = role == null ? "" : role;
				if (! "".equals(role))
				{					
					if(refElement.getChildren().size() <= 0)
						addRoleRef(xmlResponse, refsRoles, role, refElement.getTextTrim(), idx++);
					else
					{
						Document fd = new Document(refElement.clone());
						List <Element>bList = (List<Element>)XPath.newInstance("//*[@role]").selectNodes(fd);
						
						for(Iterator bit = bList.iterator(); bit.hasNext();)
						{
							Element aRef = (Element)bit.next();
							addRoleRef(xmlResponse, refsRoles, role, aRef.getTextTrim(), idx++);
						}
					}
				}
			}
		}
		catch(Throwable roleDoc)
		{
			xmlResponse.logError(roleDoc);
		}	
	}
		
	/**
	 * Null or empty addresses add nothing. The id comes from the counter the caller passes in.
	 */
	private void addRoleRef(XmlResponse xmlResponse, Element refsRoles, String role, String address, int idx)
	{
		if(address == null || "".equals(address))
			return;
		Element addedRef = new Element("ref");
		addedRef.setAttribute("id", "ct" + idx);
		addedRef.setAttribute("role", role);
		addedRef.setText(address);
		refsRoles.addContent(addedRef);
	}
	
	@SuppressWarnings("unchecked")
	private void addActions(XmlResponse xmlResponse, Element refsActions, boolean ignoreChecks)
	{
		try
		{
			List <Element>aList = (List<Element>)XPath.newInstance("/concern/tab/refs/ref[@type='ezcaction']").selectNodes(document);				
			Boolean checked = false;
			String todoUser = "";
			String currentTab = "";
			String currentTabVisible = "";
			
			//Collect every ezc action
			int idx = 0;
			for(Iterator it = aList.iterator(); it.hasNext();)
			{
				Element refElement = (Element)it.next();
				String actionName = refElement.getTextNormalize();
				
				if("**DELETED**".equals(actionName))
					continue;
				Element refsElement = null;
				Element tabElement = null;
				refsElement = refElement.getParentElement();
				if(refsElement != null)
					tabElement = refsElement.getParentElement();
								
				// Visibility falls back from ref to refs to tab, and is "all" when every level is
				// empty.
				String refVisible = refElement.getAttributeValue("visible");
				refVisible = refVisible == null ? "" : refVisible;
				if("".equals(refVisible) && (refsElement != null))
				{
					refVisible = refsElement.getAttributeValue("visible");
					refVisible = refVisible == null ? "" : refVisible;
				}
				if("".equals(refVisible) && (tabElement != null))
				{
					refVisible = tabElement.getAttributeValue("visible");
					refVisible = refVisible == null ? "" : refVisible;					
				}
				refVisible = "".equals(refVisible) ? "all" : refVisible;				
				Element detailed = (Element)refElement.clone();
				
				// An action counts as checked only when the text of its checked child is exactly
				// "1".
				checked = Boolean.valueOf("1".equals(detailed.getChildTextNormalize("checked")));
				
				if(! checked)
				{
					String todo = detailed.getChildTextNormalize("responsible");
					todo = todo == null ? "" : todo;
				
					if(todo.length()>0 && ignoreChecks)	
						todoRoles= EzcUtils.addItem(todoRoles, todo);
				}
					
				detailed.setAttribute("visible", refVisible);
				detailed.setAttribute("id", "ct" + idx++);
				
				if(refsElement != null && tabElement != null)
				{
					String actionRefId = refElement.getAttributeValue("id");
					String refsId = refsElement.getAttributeValue("id");
					String tabId = tabElement.getAttributeValue("id");
					
					detailed.setAttribute("target", tabId + "." + refsId + "." + actionRefId);
				}

				// Remove childs not to be transmitted
				boolean keepDetailedInfo = "1".equals(CodeCache.getCode(xmlResponse, "keepdetail", "n/a", false));
				if(! keepDetailedInfo)
					detailed.removeChildren("detail");
																			
				boolean keepCoractions = "1".equals(CodeCache.getCode(xmlResponse, "keepcoractions", "n/a", false));
				if(! keepCoractions)
					detailed.removeChildren("coractions");
				detailed.removeChildren("checked");
				detailed.removeChildren("files");
									
				// Add classif
				String classif = getField("classifbk");
            	if(classif != null && ! "".equals(classif))
				{
					Element classifElement = new Element("cclassif");
					classifElement.setText(getField("classifbk"));
					detailed.addContent(classifElement);
				}
	            
				refsActions.addContent(detailed);
			}	
		}
		catch(Throwable t)
		{
			xmlResponse.logError(t);
		}
	}

	@SuppressWarnings("unchecked")
	private void addSignatures(XmlResponse xmlResponse, Element refsSignatures)
	{
		try
		{
			List <Element>aList = (List<Element>)XPath.newInstance("/concern/tab/refs/ref[(@type='ezcsignature') and @todo]").selectNodes(document);
			
			//Collect every pending signature
			int idx = 0;
			for(Iterator it = aList.iterator(); it.hasNext();)
			{
				Element refElement = (Element)it.next();
				String refStatus = "";
				
				Element statusElement = refElement.getChild("status");
				if(statusElement != null)
				{
					refStatus = statusElement.getTextNormalize();
					refStatus = refStatus == null ? "" : refStatus;
				}
				
				String constraint = refElement.getAttributeValue("constraint");
				
				// checkConstraint returns true on an error, so a signature whose constraint cannot
				// be evaluated is left out.
				if(! "SIGNED".equalsIgnoreCase(refStatus) && ! checkConstraint(xmlResponse, constraint))				
				{
					Element detailed = (Element)refElement.clone();
					detailed.setAttribute("id", "ct" + idx++);
					detailed.removeAttribute("constraint");
					detailed.removeAttribute("cancel");
					detailed.removeAttribute("label");
					detailed.removeAttribute("rlabel");
					refsSignatures.addContent(detailed);
				}
			}	
		}
		catch(Throwable t)
		{
			xmlResponse.logError(t);
		}
	}
			
	

	/**
	 * Generates and signs the license. On success it replaces the response content with the
	 * license element and logs both the element's serialized form and that form with all
	 * whitespace removed. Returns the code from generateLicense.
	 */
	@SuppressWarnings("unchecked")
	public int printLicense(XmlResponse xmlResponse, String licence)
	{
		int res = generateLicense(licence);
		XMLOutputter outp = new XMLOutputter();
		if(res == 0)
		{
			Element licElem = document.getRootElement().getChild("license");
			licElem = licElem == null ? new Element("license") : licElem;
			xmlResponse.replaceContent(licElem);
			xmlResponse.getLog().println(licElem);
			try
			{
				String licenseText = outp.outputString(licElem);
				StringBuffer buff = new StringBuffer();
				for(int i = 0; i < licenseText.length(); i++)
				{
					char aChar = licenseText.charAt(i);
					if(! Character.isWhitespace(aChar))
						buff.append(aChar);
				}
				xmlResponse.getLog().println(buff.toString());
			}
			catch(Throwable t)
			{
				Log.logException(t);
			}
		}
		return(res);
	}

	@SuppressWarnings("unchecked")
	public int generateLicense(String licence)
	{
		/*
		 * <license> <auto></auto> <manual></manual> <domains></domains> <expire></expire> 
		 *	<misc></misc> <signature></signature> 
		 * </license>
		 */
		return(updateLicense(licence, 1));
		
		
	}
	/**
	 * Creates any missing license, auto, manual, domains, expire, misc and signature elements.
	 * flag 1 generates a signature; any other flag verifies the stored one. Returns 0 on success,
	 * -501 for a bad signature or an expired license, and -999 when an exception is logged.
	 */
	@SuppressWarnings("unchecked")	
	public int updateLicense(String licence, int flag)
	{
		int res = -999;

		try
		{
			Element licElement = document.getRootElement().getChild("license");
			if(licElement == null)
			{
				licElement = new Element("license");
				document.getRootElement().addContent(licElement);
			}

			Element autoElement = licElement.getChild("auto");
			if(autoElement == null)
			{
				autoElement = new Element("auto");
				licElement.addContent(autoElement);
			}

			// Only generation rebuilds auto from the current refs, actions and states.
			// Verification checks the stored text.
			if(flag == 1)
			{
				autoElement.removeContent();
				writeRefsSummary(autoElement);
			}

			Element manualElement = licElement.getChild("manual");
			if(manualElement == null)
			{
				manualElement = new Element("manual");
				licElement.addContent(manualElement);
			}

			Element domainsElement = licElement.getChild("domains");
			if(domainsElement == null)
			{
				domainsElement = new Element("domains");
				licElement.addContent(domainsElement);
			}

			Element expireElement = licElement.getChild("expire");
			if(expireElement == null)
			{
				expireElement = new Element("expire");
				licElement.addContent(expireElement);
			}
			// The expiry is replaced only when generating with a non-empty licence string.
			if(flag == 1 && licence != null && ! "".equals(licence))
			{
				expireElement.setText(licence);
			}
					
					
			Element miscElement = licElement.getChild("misc");
			if(miscElement == null)
			{
				miscElement = new Element("misc");
				licElement.addContent(miscElement);
			}

			XMLOutputter outp = new XMLOutputter();
		
			// The whole misc element is serialized and then stripped of whitespace, so its markup
			// is covered by the signature whatever its formatting.
			String miscString = outp.outputString(miscElement);
			// Whitespace is dropped from the misc part
			StringBuffer buff = new StringBuffer();
			for(int i = 0; i < miscString.length(); i++)
			{
				char aChar = miscString.charAt(i);
				if(! Character.isWhitespace(aChar))
					buff.append(aChar);
			}
			miscString = buff.toString();

			Element sigElement = licElement.getChild("signature");
			if(sigElement == null)
			{
				sigElement = new Element("signature");
				licElement.addContent(sigElement);
			}
		
			// Read before generation clears it. Verification compares against this stored value.
			String signatureString = sigElement.getTextNormalize();

			if(flag == 1) //generate
				sigElement.removeContent();

			// Each part is labelled. For example domains "d", auto "a", an empty manual, an empty
			// misc element and expire "e" give "domainsdautoamanualmisc<misc/>expiree", which is
			// then hashed with SHA-1.
			String sigText = "domains" + domainsElement.getTextNormalize() + "auto" + autoElement.getTextNormalize() + "manual"
					+ manualElement.getTextNormalize() + "misc" + miscString + "expire" + expireElement.getTextNormalize();
					
			
			sigText = EzcUtils.sha1Hex(sigText);
			if(flag == 1)
			{
				sigElement.setText(EzcUtils.signWithServerKey(sigText));
				res = 0;
			} 
			else //verify
			{
				// After a valid signature, an empty expiry means PERMANENT. An eight-character
				// expiry is padded with six zeros to fourteen characters. Otherwise the license
				// holds while the value from ConcernProcessor.offsetTimestamp(-30) sorts no later
				// than the expiry.
				if(! EzcUtils.verifyWithDefaultKey(signatureString, sigText))
					res = -501;
				else
				{
					String lic = expireElement.getTextNormalize();
					lic = lic == null ? "" : lic;
					lic = "".equals(lic) ? "PERMANENT" : lic;
					if(lic.length() == 8)
						lic = lic + "000000";
					if("PERMANENT".equalsIgnoreCase(lic))
						res = 0;
					else
					{
						String gDate = ConcernProcessor.offsetTimestamp(-30);
						if(gDate.compareTo(lic) <= 0)
							res = 0;
						else
								res = -501;
					}
				}
			}
		}
		catch(Throwable t)
		{
			Log.logException(t);
		}

		return(res);
	}
	
	/**
	 * Lists the document's structure into auto as semicolon-terminated items. Every ref adds
	 * "ref:tab.refs.ref:type;" with type "text" when missing or empty, so info.main.title without
	 * a type adds "ref:info.main.title:text;". Every named action anywhere adds "act:name:act;",
	 * and every statechange adds "state:name;". When an error is logged, the partial text is still
	 * stored.
	 */
	@SuppressWarnings( { "unchecked" })
	private void writeRefsSummary(Element autoElement)
	{		
		StringWriter sw = new StringWriter();
		
		try
		{
			List <Element>tabList = document.getRootElement().getChildren("tab");
			for(Iterator tabit = tabList.iterator(); tabit.hasNext();)
			{
				Element tabElement = (Element)tabit.next();
				String tabId = tabElement.getAttributeValue("id");
				List <Element> refsList = tabElement.getChildren("refs");
				for(Iterator refsit = refsList.iterator(); refsit.hasNext();)
				{
					Element refsElement = (Element)refsit.next();
					String refsId = refsElement.getAttributeValue("id");
					List <Element> refList = refsElement.getChildren("ref");
					ListIterator refit = refList.listIterator();
					while(refit.hasNext())
					{
						Element refElement = (Element)refit.next();
						String refId = refElement.getAttributeValue("id");
						String refType = refElement.getAttributeValue("type");
						refType = refType == null ? "" : refType;
						
						refType = "".equals(refType) ? "text" : refType;
						
						sw.append("ref:" + tabId + "." + refsId + "." + refId + ":" + refType + ";");
					}
				}
			}
			
			List <Element> aList = (List<Element>)XPath.newInstance("//action[@name]").selectNodes(document);			
			for(Iterator it = aList.iterator(); it.hasNext();)
			{
				Element actionElement = (Element)it.next();
				String actionName = actionElement.getAttributeValue("name");
				actionName = actionName == null ? "" : actionName;
				if(! "".equals(actionName))					
					sw.append("act:" + actionName + ":" + "act" + ";");
			}

			aList = (List<Element>)XPath.newInstance("//statechange[@state]").selectNodes(document);			
			for(Iterator it = aList.iterator(); it.hasNext();)
			{
				Element stateElement = (Element)it.next();
				String stateName = stateElement.getAttributeValue("state");
				stateName = stateName == null ? "" : stateName;
				if(! "".equals(stateName))					
					sw.append("state:" + stateName + ";");
			}			
		}
		catch(Throwable t)
		{
			Log.logException(t);
		}

		autoElement.setText(sw.toString());
	}

	/**
	 * Depends only on identity, matching equals, so concerns with equal identities are equal
	 * whatever their content.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((identity == null) ? 0 : identity.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if(this == obj)
			return true;
		if(obj == null)
			return false;
		if(! (obj instanceof Concern))
			return false;
		Concern other = (Concern) obj;
		if(identity == null)
		{
			if(other.identity != null)
				return false;
		}
		else if(!identity.equals(other.identity))
			return false;
		return true;
	}
	
	/**
	 * Resolves the path with findElementIn. A path with fewer than three dot-separated parts
	 * returns null. With more than three parts only the last one is used as the field, so
	 * "a.b.c.x.y" looks up field y. A field lookup can add an empty child to the document.
	 */
	public Element findElementByPath(XmlResponse xmlResponse, String fieldPath)
	{
		Element res = null;
		String [] pieces = EzcUtils.splitByDelimiter(fieldPath, ".");
		String tab;
		String refs;
		String ref;
		String subField;
		
		if(pieces.length < 3)
			return(res);
		
		tab = pieces[0];
		refs = pieces[1];
		ref = pieces[2];
		
		subField = null;
		if(pieces.length > 3)
			subField = pieces[pieces.length-1];

		res = findElementIn(xmlResponse, tab, refs, ref, subField);
		
		return(res);
		
	}
	
	/**
	 * Joins the non-empty texts of all refs returned by findRefs with single spaces, so texts "a",
	 * "" and "b" give "a b". This includes idrep matches and excludes replicas. With a fourth
	 * part, the text of that child of each ref is used instead. Errors are logged to the response.
	 */
	public String getFieldValues(XmlResponse xmlResponse, String fieldPath)
	{
		String res = "";
		try
		{
			if(fieldPath == null || "".equals(fieldPath))
				return(res);
			
			String [] pieces = Constants.DOT.split(fieldPath);
			if(pieces.length < 3)
				return("");
			String tab;
			String refs;
			String ref;
	
			tab = pieces[0];
			refs = pieces[1];
			ref = pieces[2];
	
			List <Element> refList = findRefs(xmlResponse, tab, refs, ref);
			if(refList == null)
				return("");
			
			for(int i = 0; i < refList.size(); i++)
			{
				Element aRef = (Element)refList.get(i);
				
				String value = "";
				
				if(pieces.length > 3)
					value = aRef.getChildTextNormalize(pieces[3]);
				else
					value = aRef.getTextNormalize();
				
				if(value != null && ! "".equals(value))
				{						
					if("".equals(res))
						res = value;
					else
						res = res + " " + value;
				}
			}
		}
		catch(Throwable t)
		{
			xmlResponse.logError(t);
		}
		
		return(res);			
	}
	
	/**
	 * Errors, a missing field included, propagate from getFieldTextRaw. getFieldTextSafe logs them
	 * to the response and returns "".
	 */
	public String getFieldTextRaw(XmlResponse xmlResponse, String fieldPath)
	{	
		return(getFieldTextWith(xmlResponse, fieldPath, true, false));
	}
	
	public String getFieldTextSafe(XmlResponse xmlResponse, String fieldPath)
	{
		try
		{
			return(getFieldTextWith(xmlResponse, fieldPath, true, false));
		}
		catch(Throwable t)
		{
			xmlResponse.logError(t);
			return("");
		}
	}

	/**
	 * A path that starts with a quote is a literal, so "'abc'" and "'abc" both give abc. Otherwise
	 * a missing element throws. The text is normalized or trimmed, and with noPrefix everything up
	 * to the first colon is dropped, so "12:Open" becomes "Open". Every exception is rethrown
	 * unchecked.
	 */
	public String getFieldTextWith(XmlResponse xmlResponse, String fieldPath, Boolean alwaysNormalized, Boolean noPrefix)
	{
		try
		{
			
			fieldPath = fieldPath.trim();
			if(fieldPath.indexOf("'") == 0)
			{
				int nextQuote = fieldPath.indexOf("'", 1);
				if(nextQuote < 0)
					return(fieldPath.substring(1));				
				return(fieldPath.substring(1, nextQuote));				
			}			
			Element aBehavior = findElementByPath(xmlResponse, fieldPath);
			if(aBehavior == null)
				throw new Exception("Field not found: "+fieldPath);
				
			String res = "";
			
			String value = "";
			if(alwaysNormalized)
				value = aBehavior.getTextNormalize();
			else
				value = aBehavior.getTextTrim();
			if(noPrefix)
			{
				int columnPos =value.indexOf(":");
				if(columnPos >= 0)
					value = value.substring(columnPos + 1);
			}
			
			if(value != null)
			{				
				res=value;
			}
			
			
			return(res);
		}
		catch(Throwable t)
		{
			throw sneakyThrow(t);
		}
	}
	
	/**
	 * Both methods use normalized text. getConcatenated logs failures; getConcatenatedQuiet
	 * returns "" without logging.
	 */
	public String getConcatenated(XmlResponse xmlResponse, String accessPathList)
	{
		try
		{
			return(getConcatenatedText(xmlResponse, accessPathList, Boolean.valueOf(true), Boolean.valueOf(false)));
			
		}
		catch(Throwable z)
		{
			xmlResponse.logError(z);
			return("");
		}
	}
	
	public String getConcatenatedQuiet(XmlResponse moduleStatus, String accessList)
	{
		try
		{
			return(getConcatenatedText(moduleStatus, accessList, Boolean.valueOf(true), Boolean.valueOf(false)));			
		}
		catch(Throwable z)
		{
			return("");
		}
	}
	
	/**
	 * Concatenates the text of each "+"-separated part with no separator. A part can be a path or
	 * a quoted literal, so "a.b.c+'/'+d.e.f" joins two values with a slash. The first failing part
	 * aborts the whole call with an exception.
	 */
	public String getConcatenatedText(XmlResponse xmlResponse, String accessPathList, Boolean alwaysNormalized, Boolean noPrefix)
	{	
		String res = "";
		String [] pieces =  EzcUtils.splitByDelimiter(accessPathList, "+");
		if(pieces == null)
			return(res);
	
		for(int i = 0; i < pieces.length; i++)
		{
			res += getFieldTextWith(xmlResponse, pieces[i], alwaysNormalized, noPrefix);			
		}
		
		return(res);
	}	

	public Element findElement(XmlResponse xmlResponse, String tabId, String refsId, String refId)
	{
		return(findElementIn(xmlResponse, tabId, refsId, refId, null));
	}

	/**
	 * Takes the first ref whose tab, refs and ref ids match, ignoring case. header.keys.X returns
	 * the header's X child directly and ignores fieldId. With a fieldId, the ref's child of that
	 * name is returned; a missing one is created and added to the document first, while an empty
	 * fieldId yields null. A null id returns null.
	 */
	@SuppressWarnings("unchecked")
	public Element findElementIn(XmlResponse xmlResponse, String tabId, String refsId, String refId, String fieldId)
	{
		Element res = null;
		Element refElement = null;
		Element refsElement = null;
		Element tabElement = null;
		String docTabType = "tab";
		String selectedTabType = tabId;
		if((tabId == null) | (refsId == null) | (refId == null))
			return(res);
				
		try
		{
			Element rootElement = document.getRootElement();
			if("header".equalsIgnoreCase(tabId) && "keys".equalsIgnoreCase(refsId))
			{
				Element headerElement = rootElement.getChild("header");
				if(headerElement == null)
					return(null);
				return(headerElement.getChild(refId));
			}
				
			// selectedTabType equals tabId, which is non-null here, so the id search always runs.
			if(selectedTabType != null)
			{
				List <Element> aList = rootElement.getChildren(docTabType, getNamespace());
				Iterator <Element> iter = aList.iterator();
				tabElement = null;
				while(iter.hasNext())
				{
					tabElement = (Element)iter.next();
					if(tabId.equalsIgnoreCase(tabElement.getAttributeValue("id")))					
						break;
					tabElement = null;
				}
			}
			else
				tabElement = rootElement.getChild(docTabType);
			
			if(tabElement == null)
				return(res);
			
			List <Element> aList = tabElement.getChildren("refs");
			Iterator <Element> iter = aList.iterator();
			refsElement = null;
			while(iter.hasNext())
			{
				refsElement = (Element)iter.next();
				if(refsId.equalsIgnoreCase(refsElement.getAttributeValue("id")))					
					break;
				refsElement = null;
			}
			if(refsElement == null)
				return(res);
			
			aList = refsElement.getChildren("ref");
			iter = aList.iterator();
			refElement = null;
			while(iter.hasNext())
			{
				refElement = (Element)iter.next();
				if(refId.equalsIgnoreCase(refElement.getAttributeValue("id")))					
					break;
				refElement = null;
			}
			if(refElement == null)
				return(res);
	                    
			res = refElement;
	              
		}
		catch(Throwable t)
		{
			if(xmlResponse != null)
				xmlResponse.logError(t);
			else
				Log.logException(t);
		}
		// Runs after the try block, so a child is added only when the ref was found.
		if(res != null && fieldId != null)
		{
			Element aChild = res.getChild(fieldId);
			if(aChild == null && ! "".equals(fieldId))
			{
				aChild = new Element(fieldId);
				res.addContent(aChild);
			}
			res = aChild;
		}

	    return(res);
	}
	
	/**
	 * Returns every ref in the matched refs whose id or idrep equals refId, ignoring case, and
	 * skips replicas marked rep="1". Returns an empty list when the tab or refs is missing. Errors
	 * are logged to the response, which must then be non-null.
	 */
	@SuppressWarnings("unchecked")
	public ArrayList findRefs(XmlResponse xmlResponse, String tabId, String refsId, String refId)
	{
		ArrayList res = new ArrayList();
		Element refElement = null;
		Element refsElement = null;
		Element tabElement = null;
		String docTabType = "tab";
		String selectedTabType = tabId;
		if((tabId == null) | (refsId == null) | (refId == null))
			return(res);				
		try
		{
			Element docRootElement = document.getRootElement();
			
			if(selectedTabType != null)
			{
				List <Element> aList = docRootElement.getChildren(docTabType);
				Iterator <Element> iter = aList.iterator();
				while(iter.hasNext())
				{
					tabElement = (Element)iter.next();
					if(tabId.equalsIgnoreCase(tabElement.getAttributeValue("id")))					
						break;
					tabElement = null;
				}

			}			
			else
				tabElement = docRootElement.getChild(docTabType, getNamespace());

				
			if(tabElement == null)
				return(res);
			
			List <Element> aList = tabElement.getChildren("refs");
			Iterator <Element> iter = aList.iterator();
			refsElement = null;
			while(iter.hasNext())
			{
				refsElement = (Element)iter.next();
				if(refsId.equalsIgnoreCase(refsElement.getAttributeValue("id")))					
					break;
				refsElement = null;
			}
			if(refsElement == null)
				return(res);
			
			refElement = null;
			List <Element> refList = refsElement.getChildren("ref");
			for(Iterator <Element> eRefs = refList.iterator(); eRefs.hasNext();)
			{
				refElement = (Element)eRefs.next();
				String id = refElement.getAttributeValue("id");
				String idrep = refElement.getAttributeValue("idrep");
				String rep = refElement.getAttributeValue("rep");
				
				if(refId.equalsIgnoreCase(id) || refId.equalsIgnoreCase(idrep))
					if(! "1".equals(rep)) // Skip replica
						res.add(refElement);
			}
		}
		catch(Throwable t)
		{
			xmlResponse.logError(t);
		}
		
	    return(res);
	}
	
	/**
	 * Replaces the "**UPDATE**" placeholder version on each matched element under any tab's refs
	 * with the given version.
	 */
	public void updateVersionAttrs(XmlResponse xmlResponse, String aVersion)
	{
		try
		{
			List <Element> aList = (List<Element>)updateRefsPath.clone().evaluate(document);
			if(aList != null)
			{
				for(Iterator<Element> it = aList.iterator(); it.hasNext();)
				{
					Element refElement = it.next();
					refElement.setAttribute("version", aVersion);
				}
			}
		}
		catch(Throwable t)
		{
			xmlResponse.logError(t);
		}		
	}

	public void setNamespace(Namespace aNamespace)
	{
		namespace = aNamespace;
	}
	
	public long getChangeCounter()
	{
		return(changeCounter);
	}
	
	/**
	 * Keeps the field and the root changecounter attribute equal, so a document must be loaded.
	 */
	public void setChangeCounter(long counter)
	{
		changeCounter = counter;
		document.getRootElement().setAttribute("changecounter", Long.toString(counter));
	}
	
	/**
	 * Returns true when any part of the constraint still points to unfinished work. Each part,
	 * split by Constants.SEMICOLON and trimmed, is an id path: one id selects every ref under a
	 * tab, two select every ref of one refs, three select a single ref, and more fall back to the
	 * whole tab. Null or empty gives false. An error is logged and gives true.
	 */
	@SuppressWarnings("unchecked")
	public Boolean checkConstraint(XmlResponse xmlResponse, String constraint)
	{
		try
		
		{
			if(constraint == null || "".equals(constraint))
				return(false);
			String constraints[] = Constants.SEMICOLON.split(constraint);
			
			String firstElement;
			
			for(int i = 0; i < constraints.length; i++)
			{
				firstElement = constraints[i].trim();
				if(! "".equals(firstElement))
				{
					String xpath = "";
						
					String[] elemPath = Constants.DOT.split(firstElement);
					firstElement = elemPath[0];
					switch(elemPath.length)
					{
						case 1: //All refs in a tab
							xpath = "/concern/tab[@id='" + elemPath[0] + "']//ref";
							break;
							
						case 2: //All refs in a refs
							xpath = "/concern/tab[@id='" + elemPath[0] + "']/refs[@id='" + elemPath[1] + "']/ref";							
							break;
							
						case 3: //Single ref
							xpath = "/concern/tab[@id='" + elemPath[0] + "']/refs[@id='" + elemPath[1] + "']/ref[@id='" + elemPath[2] + "']";
							break;
						
						default:
							xpath = "/concern/tab[@id='" + elemPath[0] + "']//ref";
							break;
					}
						
					List <Element> elems = (List<Element>)XPath.newInstance(xpath).selectNodes(document);
					if(elems != null)
					{
						for(Iterator <Element> eit = elems.iterator(); eit.hasNext();)
						{
							Element actionElement = (Element)eit.next();
						
							// Replicas never block.
							if("1".equals(actionElement.getAttributeValue("rep"))) // Skip replica
								continue;
							
							// For a single ref, an unchecked signature element blocks. At any
							// depth, an unchecked managed element blocks.
							if(elemPath.length >= 3 && EzcUtils.isSignatureElement(actionElement) && ! EzcUtils.isChecked(actionElement))
								return(true);							
							else if(EzcUtils.isManaged(actionElement) && ! EzcUtils.isChecked(actionElement))
								return(true);							
						}
					}
				}				
			}
			
			return(false);
		}
		catch(Throwable pc)
		{
			xmlResponse.logError(pc);
			return(true);
		}
	}	

	/**
	 * Returns "R" when the reference time sorts after the red bound, otherwise "O" when it sorts
	 * after the orange bound, otherwise "G". The reference time is closedTs, or the current
	 * timestamp while that is empty. An unset bound is replaced by a fixed fallback string. The
	 * comparison is lexicographic, so all values must share one fixed-width digit format.
	 */
	public String getTrafficLight()
	{	String orangeBound ="";
	String redBound ="";
	String refDate ="";
	
		refDate=closedTs;
		if(refDate==null || "".equals(refDate) )
		refDate = EzcUtils.currentTimestamp();
		
		redBound=redTs;
		if(redBound==null || "".equals(redBound) )
			redBound="25000101000000"; 

		orangeBound=orangeTs;
		if(orangeBound==null || "".equals(orangeBound) )
			orangeBound="25000101000000"; 
		
	if(refDate.compareTo(redBound) >0){
		return("R");
	}else if(refDate.compareTo(orangeBound) > 0){
		return ("O");
	}
	return ("G");
	}
	
	/**
	 * Writes a file entry for each file child of each files-type ref anywhere under the root, when
	 * RoleVisibility accepts that ref's visibility. The id, modifiedts, userid, size and filepath
	 * attributes become child elements, written as plain text.
	 */
	@SuppressWarnings("unchecked")
	public void writeFiles(XmlResponse xmlResponse,PrintWriter destination )
	{	
		
		List fileRefElements=null;
		try
		{
			fileRefElements = (List<Element>)filesRefsPath.clone().evaluate(document);
		}catch(Exception e){
			Log.logException(e);
			fileRefElements = new ArrayList();
		}
		
		List fileList= new ArrayList();
		
		RoleVisibility roleVisibileBrowser=null;
		Iterator refsIterator;

		

		// The visibility checker is built only when there is at least one files ref, since the
		// loop below uses it only then.
		if(fileRefElements.size() >0){
			roleVisibileBrowser = new RoleVisibility(xmlResponse, this);
			
		}
		for(refsIterator= fileRefElements.iterator(); refsIterator.hasNext();){
			Element refsElement=(Element) refsIterator.next();
			
			if(roleVisibileBrowser.matches(ElementVisibility.getVisibility(refsElement)))
				fileList.addAll(refsElement.getChildren("file"));
		}
			
		//Concerns files
		for(Iterator<Element>fileIterator = fileList.iterator();fileIterator.hasNext();){
			Element fileElement=fileIterator.next();
			destination.write("<file>");
			destination.write("<id>"+fileElement.getAttributeValue("id")+"</id>");
			destination.write("<modifiedts>"+fileElement.getAttributeValue("modifiedts")+"</modifiedts>");
			destination.write("<userid>"+fileElement.getAttributeValue("userid")+"</userid>");
			destination.write("<size>"+fileElement.getAttributeValue("size")+"</size>");
			destination.write("<filepath>"+fileElement.getAttributeValue("filepath")+"</filepath>");
			destination.write("</file>");

		}
	}
	 
	 /**
	  * Both methods run the inheritance without stopping at trashed ancestors.
	  */
	 public int inheritAll(XmlResponse xmlResponse)
	 {
		 return(inheritFields(xmlResponse, false));
	 }
	
	 public int inheritFields(XmlResponse xmlResponse, boolean lightMode)
	 {
		 return(inheritFieldsAndCheck(xmlResponse, false, lightMode));
	 }
	 
	 
	/**
	 * Applies ref "istatus" instructions on parent tree
	 * 
	 * @param xmlResponse
	 * @return false if a document of the parent chain is trashed or the update fails
	 */
	public boolean silentUpdateAndCheckTrashed(XmlResponse xmlResponse)
	{
		return(silentUpdate(xmlResponse, false));
	}

	/**
	 * Maps the inheritance result to a boolean: 0 gives true, -150 gives false, and any other code
	 * gives false with a logged message.
	 */
	public boolean silentUpdate(XmlResponse xmlResponse, boolean lightMode)
	{
		int globalStatus=inheritFieldsAndCheck(xmlResponse, true, lightMode);

		if( globalStatus == 0){
			return(true);
		}else if(globalStatus == -150){
			return(false);
		}else{
			Log.logMessageLevel(xmlResponse, "silentUpdateInheritedAndCheckTrashed failed with error " + globalStatus + " on  cid " + this.getId(), 0);
			return(false);
		}
	}
	
	/**
	 * Makes three passes over this document. iconfig refs take their config code's value, and
	 * iconfigcheck refs take one of two texts chosen by a config check. istatus refs are then
	 * walked up the parent chain, merging the same tab.refs.ref of each ancestor as an e-mail
	 * list. Returns 0, -150 when checkTrashed is set and a concern in the chain is TRASHED, -700
	 * when a cid repeats, or -999 after logging.
	 */
	@SuppressWarnings("unchecked")
	public int inheritFieldsAndCheck(XmlResponse xmlResponse, boolean checkTrashed, boolean lightMode)
	{
		 try
		 {
			int errorCode = 0;			

			String statusName;
			
			matchedRefs = (List<Element>)configPath.clone().evaluate(document);
			
			for(Iterator<Element> it = matchedRefs.iterator(); it.hasNext();)
			{
				Element elem = (Element)it.next();
				statusName = elem.getAttributeValue("iconfig");
				if(statusName != null && ! "".equals(statusName))
				{
					String codeValue = ConfigCode.getCodeValue(xmlResponse, statusName);
					elem.setText(codeValue);
					// The text of the last matched ref is kept for pushInheritedFields.
					configValue = elem.getText();
					configValue = configValue == null ? "" : configValue;													
				}
			}
			
			
			matchedRefs = (List<Element>)configCheckPath.clone().evaluate(document);
			
			for(Iterator<Element> it = matchedRefs.iterator(); it.hasNext();)
			{
				Element elem = (Element)it.next();
				statusName = elem.getAttributeValue("iconfigcheck");
				if(statusName != null && ! "".equals(statusName))
				{
					String[] fields = EzcUtils.splitByDelimiter(statusName, ",");
					String ifCond = null;
					String okValue = "1";
					String okResp = null;
					String nokResp = null;
					String configGroup = null;
					String configTag = null;
					// The attribute holds "cond,ok,nok" or "cond,okValue,ok,nok", where cond is
					// "group" or "group:tag". For "mail:on,yes,no" the text becomes "yes" when the
					// code value is "1", else "no". With "mail:on,Y,yes,no" the code value is
					// compared with "Y" instead.
					if(fields.length == 4)
					{	
						ifCond = fields[0];
						okValue = fields[1];
						okResp = fields[2];
						nokResp = fields[3];							
					}
					else
					{
						ifCond = fields[0];
						okResp = fields[1];
						nokResp = fields[2];														
					}	
					
					String[] configFields = EzcUtils.splitByDelimiter(ifCond, ":");
					if(configFields.length == 1)
					{
						configGroup = configFields[0];
						configTag = null;
					}
					else if(configFields.length == 2)
					{
						configGroup = configFields[0];
						configTag = configFields[1];						
					}
						
					String codeVal = ConfigCode.getCodeValue(xmlResponse, configGroup, configTag, false);

					boolean codeValue = okValue.equals(codeVal);
					
					String outValue = codeValue ? okResp : nokResp;
					elem.setText(outValue);
					configCheckValue = elem.getText();
					configCheckValue = configCheckValue == null ? "" : configCheckValue;
				}
			}			
			
			
			
			// Starts with this concern and goes on while a concern is available and some refs
			// still inherit.
			matchedRefs = (List<Element>) statusPath.clone().evaluate(document);
			Concern currentConcern = this;
			List <String> collectedIds = new ArrayList<String>();
			
			HashMap <String, String> collectedStatus = new HashMap <String, String>();
						

			while(currentConcern != null && matchedRefs != null && matchedRefs.size() > 0)
			{
				// A trashed concern ends the walk only when checkTrashed is set.
				if("TRASHED".equals(currentConcern.state))
				{
					errorCode = -150;
					if(checkTrashed)
						return(errorCode);					
				}
				
				// The cids seen so far detect a cycle in the parent links.
				collectedIds.add(currentConcern.getId());

				List <Element> matchedRefsToBeDeleted = new LinkedList<Element>();
				
				for(Iterator<Element> it = matchedRefs.iterator(); it.hasNext();)
				{
					Element elem = (Element)it.next();
					statusName = elem.getAttributeValue("istatus");
					statusName = statusName == null ? "" : statusName;
					String lookupXpath = elem.getAttributeValue("lpath");
					lookupXpath = lookupXpath == null ? "" : lookupXpath;
				
					elem.getTextTrim();

					Element refsElement = elem.getParentElement();
					Element tabElement = refsElement.getParentElement();
					Element targetElement;
					
					String uniqueRefPath = tabElement.getAttributeValue("id") + "." + refsElement.getAttributeValue("id") + "." + elem.getAttributeValue("id");										
									
					// Nothing is merged from this concern itself. For each ancestor, the ref text
					// becomes the value merged so far, merged with the lpath lookup and, unless
					// lightMode is set, with the ancestor's own ref text. With parent value A and
					// grandparent value B, the result merges A and B.
					if(currentConcern != this)
					{						
						String prevValue = null;
						prevValue = collectedStatus.containsKey(uniqueRefPath) ? (String)collectedStatus.get(uniqueRefPath) : "";
						targetElement = currentConcern.findElement(xmlResponse, tabElement.getAttributeValue("id"), refsElement.getAttributeValue("id"),
								elem.getAttributeValue("id"));
		
						Element lookupElement = "".equals(lookupXpath) ? null : currentConcern.findElementByPath(xmlResponse, lookupXpath);
						
						// A ref missing from an ancestor stops inheriting from that level on.
						if(targetElement == null)
						{
							// A submitted concern may loose some elements
							matchedRefsToBeDeleted.add(elem);
						}
						else
						{
							elem.removeContent();
							String targetValue = targetElement.getTextTrim();										
							
							String mergedValue = EzcUtils.mergeEmailLists(prevValue, lookupElement == null ? "" : lookupElement.getTextTrim());
							if(! lightMode)
								mergedValue = EzcUtils.mergeEmailLists(mergedValue, targetValue);
							collectedStatus.put(uniqueRefPath, mergedValue);
							
							elem.setText(mergedValue);
						}
					}
					
					String refStatus = statusName;
					Boolean isDeleted = false;
					// The istatus attribute is an access path list read on the current concern.
					// When it yields "1", the ref stops inheriting beyond this concern; values
					// already merged at this level are kept.
					if(! "".equals(refStatus))
					{
						refStatus = currentConcern.getConcatenatedQuiet(xmlResponse, refStatus);												
							
						isDeleted = "1".equals(refStatus);						
					}
					
					if(isDeleted)
					{
						matchedRefsToBeDeleted.add(elem);						
					}
				}
				
				for(Element elem: matchedRefsToBeDeleted)
					matchedRefs.remove(elem);

				
				// An empty parentCid ends the walk. A null result from
				// ConcernStore.loadConcernPlain also ends it.
				if("".equals(currentConcern.parentCid))
					currentConcern = null;
				else
				{
					if(collectedIds.contains(currentConcern.parentCid))
					{
						errorCode = -700;
						Log.logMessageLevel(xmlResponse, "Same cid found twice in parent chain " + currentConcern.parentCid, 0);
						return(errorCode);
					}
					currentConcern = ConcernStore.loadConcernPlain(xmlResponse, currentConcern.parentCid);
				}
			}		
			
			return(0);
		 }
		 catch(Throwable fixEx)
		 {
			 xmlResponse.logError(fixEx);
			 return(-999);
		 }
	 }
	
	public void clearMatches()
	{
		matchedRefs = null;
	}
	
	
	/**
	 * Pushes this concern's inherited values down to a target. The target's iconfig and
	 * iconfigcheck refs get this concern's stored configValue and configCheckValue, which
	 * inheritFieldsAndCheck must have set first. Each istatus ref of this concern that the
	 * target's istatus expression does not cut off overwrites the target's matching ref with a
	 * merge of this ref's text and the lpath value read from this concern. A null target gives 0;
	 * errors give -999.
	 */
	@SuppressWarnings("unchecked")
	public int pushInheritedFields(XmlResponse xmlResponse, Concern targetConcern)
	{
		if(targetConcern == null)
			return(0);
	
		 try
		 {
			String statusName;
			
			matchedRefs = (List<Element>)configPath.clone().evaluate(targetConcern.document);
			
			for(Iterator<Element> it = matchedRefs.iterator(); it.hasNext();)
			{
				Element elem = (Element)it.next();
				statusName = elem.getAttributeValue("iconfig");
				if(statusName != null && ! "".equals(statusName))
				{
					elem.setText(this.configValue);
					targetConcern.configValue = this.configValue;
				}
			}		
			
			
			matchedRefs = (List<Element>)configCheckPath.clone().evaluate(targetConcern.document);
			
			for(Iterator<Element> it = matchedRefs.iterator(); it.hasNext();)
			{
				Element elem = (Element)it.next();
				statusName = elem.getAttributeValue("iconfigcheck");
				if(statusName != null && ! "".equals(statusName))
				{
					elem.setText(this.configCheckValue);
					targetConcern.configCheckValue = this.configCheckValue;
				}
			}
			
			
			matchedRefs = (List<Element>)statusPath.clone().evaluate(document);
			
			for(Iterator<Element> it = matchedRefs.iterator(); it.hasNext();)
			{					
				Element elem = (Element)it.next();
				statusName = elem.getAttributeValue("istatus");
				statusName = statusName == null ? "" : statusName;
				String lookupXpath = elem.getAttributeValue("lpath");
				lookupXpath = lookupXpath == null ? "" : lookupXpath;
				
				String refStatus = statusName;
				Boolean isDeleted = false;
				if(! "".equals(refStatus))
				{
					refStatus = targetConcern.getConcatenatedQuiet(xmlResponse, refStatus);						
						
					isDeleted = "1".equals(refStatus);						
				}		
				
				if(! isDeleted)
				{									
					Element refsElement = elem.getParentElement();
					Element tabElement = refsElement.getParentElement();
					
					Element targetElement = targetConcern.findElement(xmlResponse, tabElement.getAttributeValue("id"), refsElement.getAttributeValue("id"),
							elem.getAttributeValue("id"));
					
					if(targetElement != null)
					{
						targetElement.removeContent();
							
						String lookupValue = lookupXpath;
						lookupValue = "".equals(lookupValue) ? "" : getFieldTextRaw(xmlResponse, lookupValue);							
						targetElement.setText(EzcUtils.mergeItems(elem.getTextTrim(), lookupValue));
					}					
				}
			}
			
			return(0);
		 }
		 catch(Throwable fixEx)
		 {
			 xmlResponse.logError(fixEx);
			 return(-999);
		 }
	}	


	/**
	 * Collects addresses as lower-cased keys mapped to "1". An element counts when its role
	 * attribute, split by Constants.SEMICOLON, lists the given role; its text tokens are parsed
	 * with EmailAddress. Duplicate addresses are kept once. A null or empty role gives an empty
	 * map, and so does an error after it is logged.
	 */
	@SuppressWarnings("unchecked")
	public HashMap collectTokens(XmlResponse xmlResponse, String role)
	{
		HashMap tokenMap = new HashMap();
		
		if(role == null || "".equals(role))
			return(tokenMap);
		
		try
		{
			List <Element>aList = (List<Element>)rolePath.clone().evaluate(document);
			if(aList != null)
			{
				for(Iterator <Element> it = aList.iterator(); it.hasNext();)
				{
					Element refElement = it.next();
					String roles = refElement.getAttributeValue("role");
					if(roles == null || "".equals(roles))
						continue;
					String [] rolesList = Constants.SEMICOLON.split(roles);						
					for(String aRole: rolesList)
					{
						if(aRole == null || "".equals(aRole))
							continue;
						
						if(aRole.equals(role))
						{
							String tokens = refElement.getTextNormalize();
							String [] tokensList = Constants.SEMICOLON.split(tokens);
							for(String aToken : tokensList)
							{
								if (!"".equals(aToken))
								{
									EmailAddress anEmail = new EmailAddress(aToken);
									String anAddress = anEmail.getAddressOrEmail();
									if(anAddress != null && ! "".equals(anAddress))
									{
										anAddress = anAddress.toLowerCase();
										if(! tokenMap.containsKey(anAddress))
											tokenMap.put(anAddress, "1");
									}
								}
							}								
						}
					}										
				}
			}		
		}
		catch(Throwable ct)
		{
			xmlResponse.logError(ct);
			return(new HashMap());
		}
		
		return(tokenMap);
	}




	/**
	 * A prefix test, so SMARTFOLDERS templates also count as smart. The checks below need the
	 * exact name.
	 */
	public boolean isSmartTemplate()
	{
		if(template == null)
			return(false);
		return(template.startsWith("#TEMPLATE#SMART"));
	}

	public boolean isSmartFolders() {
		if(template == null)
			return(false);
		return("#TEMPLATE#SMARTFOLDERS".equals(template));
	}

	public boolean isEzcDrive() {
		if(template == null)
			return(false);
		return("#TEMPLATE#EZCDRIVE".equals(template));
	}
		
	public boolean isEzcUser() {
		if(template == null)
			return(false);
		return("#TEMPLATE#EZCUSER".equals(template));
	}
	
	/**
	 * Same as getFieldFor with forRaw true, so extrabk2 can resolve to subject or extraBk3.
	 */
	public String getFieldNormalized(String key)
	{
		return(getFieldFor(key, true));
	}

	private static String nonNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * Builds a compact element with cid, title, state, parent and the four access lists, plus
	 * draft and release entries from the first file of data.main.files and data.release.files.
	 * fromSummary reads this form back. A missing field throws and stops the build after logging,
	 * leaving the element partly filled.
	 */
	public Element toSummaryElement() {
		Element result = new Element("concern");
		try {
			EzcUtils.addChildElement(result, "cid", getId());
			EzcUtils.addChildElement(result, "name", getFieldTextRaw(null, "info.main.title"));
			EzcUtils.addChildElement(result, "state", state);
			EzcUtils.addChildElement(result, "parent", parentCid);
			EzcUtils.addChildElement(result, "lreaders", getFieldTextRaw(null, "workflow.access.lreaders"));
			EzcUtils.addChildElement(result, "ireaders", getFieldTextRaw(null, "workflow.access.ireaders"));
			EzcUtils.addChildElement(result, "lwriters", getFieldTextRaw(null, "workflow.access.lwriters"));
			EzcUtils.addChildElement(result, "iwriters", getFieldTextRaw(null, "workflow.access.iwriters"));

			// findElementByPath creates an empty files child here when it is missing.
			Element filesValue = findElementByPath(null, "data.main.files");
			Element fileElement = filesValue != null ? filesValue.getChild("file") : null;
			if (fileElement != null) {
				Element draftElement = new Element("draft");
				EzcUtils.addChildElement(draftElement, "id", nonNull(fileElement.getAttributeValue("id")));
				EzcUtils.addChildElement(draftElement, "size", nonNull(fileElement.getAttributeValue("size")));
				EzcUtils.addChildElement(draftElement, "modifiedts", nonNull(fileElement.getAttributeValue("modifiedts")));
				EzcUtils.addChildElement(draftElement, "version", getFieldTextRaw(null, "data.main.valrelease"));
				result.addContent(draftElement);
			}

			Element releaseFilesValue = findElementByPath(null, "data.release.files");
			Element releaseFileElement = releaseFilesValue != null ? releaseFilesValue.getChild("file") : null;
			if (releaseFileElement != null) {
				Element releaseElement = new Element("release");
				EzcUtils.addChildElement(releaseElement, "id", nonNull(releaseFileElement.getAttributeValue("id")));
				EzcUtils.addChildElement(releaseElement, "size", nonNull(releaseFileElement.getAttributeValue("size")));
				EzcUtils.addChildElement(releaseElement, "modifiedts", nonNull(releaseFileElement.getAttributeValue("modifiedts")));
				EzcUtils.addChildElement(releaseElement, "version", getFieldTextRaw(null, "data.release.valrelease"));
				result.addContent(releaseElement);
			}
		} catch (Exception e) {
			Log.logException(e);
		}
		return result;
	}

	/**
	 * Rebuilds a concern from a toSummaryElement element using the cached template for the tree
	 * and the summary state. It overlays title, parent reference, access lists and file entries,
	 * runs the header's processing and postprocessing checks, finishes through ConcernProcessor
	 * and writes the header. Returns null when cid or state is missing, no template is found, a
	 * step returns non-zero, or an exception is logged.
	 */
	public static Concern fromSummary(XmlResponse response, Element summary, String treeId) {
		if (summary == null || treeId == null || "".equals(treeId)) {
			return null;
		}

		try {
			String cid = nonNull(summary.getChildText("cid"));
			String summaryState = nonNull(summary.getChildText("state"));
			if ("".equals(cid) || "".equals(summaryState)) {
				return null;
			}

			Concern result = ConcernProcessor.getCachedTemplate(
				response.getConcernId(), treeId, summaryState, cid, response, false);
			if (result == null) {
				return null;
			}

			Element rootElement = null;
			if (result.document != null) {
				// The template is rebound to the response's node and marked summarized="1".
				result.setNodeId(response.getConcernId());
				rootElement = result.document.getRootElement();
				if (rootElement != null) {
					rootElement.setAttribute("nodeid", response.getConcernId());
					rootElement.setAttribute("summarized", "1");
				}
			}

			String title = nonNull(summary.getChildText("name"));
			String parentCid = nonNull(summary.getChildText("parent"));
			String lreaders = nonNull(summary.getChildText("lreaders"));
			String ireaders = nonNull(summary.getChildText("ireaders"));
			String lwriters = nonNull(summary.getChildText("lwriters"));
			String iwriters = nonNull(summary.getChildText("iwriters"));

			String draftVersion = "";
			Element draftFileElement = null;
			Element draftElement = summary.getChild("draft");
			if (draftElement != null) {
				// Each file entry takes the title as its text, with id, size and modifiedts from
				// the summary.
				draftFileElement = new Element("file");
				draftFileElement.setText(title);
				draftFileElement.setAttribute("id", nonNull(draftElement.getChildText("id")));
				draftFileElement.setAttribute("size", nonNull(draftElement.getChildText("size")));
				draftFileElement.setAttribute("modifiedts", nonNull(draftElement.getChildText("modifiedts")));
				draftVersion = nonNull(draftElement.getChildText("version"));
			}

			String releaseVersion = "";
			Element releaseFileElement = null;
			Element releaseElement = summary.getChild("release");
			if (releaseElement != null) {
				releaseFileElement = new Element("file");
				releaseFileElement.setText(title);
				releaseFileElement.setAttribute("id", nonNull(releaseElement.getChildText("id")));
				releaseFileElement.setAttribute("size", nonNull(releaseElement.getChildText("size")));
				releaseFileElement.setAttribute("modifiedts", nonNull(releaseElement.getChildText("modifiedts")));
				releaseVersion = nonNull(releaseElement.getChildText("version"));
			}

			Element titleValue = result.findElementByPath(null, "info.main.title");
			if (titleValue != null && !"".equals(title)) {
				titleValue.setText(title);
			}

			Element refValue = result.findElementByPath(null, "info.main.reference");
			if (refValue != null && !"".equals(parentCid)) {
				// Replaces the template's empty cid, which would otherwise be read first
				refValue.removeChildren("cid");
				EzcUtils.addChildElement(refValue, "cid", parentCid);
			}

			Element lreadersValue = result.findElementByPath(null, "workflow.access.lreaders");
			if (lreadersValue != null && !"".equals(lreaders)) {
				lreadersValue.setText(lreaders);
			}

			Element ireadersValue = result.findElementByPath(null, "workflow.access.ireaders");
			if (ireadersValue != null && !"".equals(ireaders)) {
				ireadersValue.setText(ireaders);
			}

			Element lwritersValue = result.findElementByPath(null, "workflow.access.lwriters");
			if (lwritersValue != null && !"".equals(lwriters)) {
				lwritersValue.setText(lwriters);
			}

			Element iwritersValue = result.findElementByPath(null, "workflow.access.iwriters");
			if (iwritersValue != null && !"".equals(iwriters)) {
				iwritersValue.setText(iwriters);
			}

			if (draftFileElement != null) {
				Element filesValue = result.findElementByPath(null, "data.main.files");
				if (filesValue != null) {
					filesValue.addContent(draftFileElement);
					Element valReleaseValue = result.findElementByPath(null, "data.main.valrelease");
					if (valReleaseValue != null && !"".equals(draftVersion)) {
						valReleaseValue.setText(draftVersion);
					}
				}
			}

			if (releaseFileElement != null) {
				Element filesValue = result.findElementByPath(null, "data.release.files");
				if (filesValue != null) {
					filesValue.addContent(releaseFileElement);
					Element valReleaseValue = result.findElementByPath(null, "data.release.valrelease");
					if (valReleaseValue != null && !"".equals(releaseVersion)) {
						valReleaseValue.setText(releaseVersion);
					}
				}
			}

			// This browser serves the custom checks, finish and the final header write, which goes
			// through its target node.
			DocumentAccess browser = new DocumentAccess(response, result);
			if (rootElement != null) {
				Element header = rootElement.getChild("header", result.getNamespace());
				if (header != null) {
					Element processing = header.getChild("processing");
					if (processing != null) {
						int rc = applyCustomChecks(browser, processing);
						if (rc != 0)
							return null;
					}
					Element postprocessing = header.getChild("postprocessing");
					if (postprocessing != null) {
						int rc = applyCustomChecks(browser, postprocessing);
						if (rc != 0)
							return null;
					}
				}
			}

			int error = ConcernProcessor.finish(browser.getRootPath(), browser);
			if (error != 0)
				return null;

			browser.targetNode.writeHeader();

			return result;
		} catch (Exception e) {
			Log.logException(e);
			return null;
		}
	}

	/**
	 * Runs the children of a processing element in order. A condition child evaluates a plugin and
	 * stores the answer in the context. A custom child runs its processor when the signature
	 * include and exclude tests pass and, if it names a condition, that stored answer is "1". A
	 * condition must therefore come before the custom children that use it. Returns the first
	 * non-zero processor code, otherwise 0.
	 */
	@SuppressWarnings("unchecked")
	private static int applyCustomChecks(DocumentAccess browser, Element processingElement) {
		List<Element> cstList = processingElement.getChildren();
		for(Iterator<Element> it = cstList.iterator(); it.hasNext();)
		{
			Element anElement = it.next();
			String aClass = anElement.getAttributeValue("class");
			aClass = aClass == null ? "" : aClass;
			String aProfile = anElement.getAttributeValue("id");
			aProfile = aProfile == null ? "" : aProfile;
			String aCall = anElement.getTextNormalize();
			
			if("custom".equals(anElement.getName()))
			{
				String opt1 = anElement.getAttributeValue("requiredsignature");
				opt1 = opt1 == null ? "" : opt1;
				String opt2 = anElement.getAttributeValue("requiredcancelledsignature");
				opt2 = opt2 == null ? "" : opt2;
				String cond = anElement.getAttributeValue("condition");
				cond = cond == null ? "" : cond;
				
				if(("".equals(cond) && browser.matchesInclude(opt1) && browser.matchesExclude(opt2))
						|| (! "".equals(cond) && ((browser.matchesInclude(opt1) && browser.matchesExclude(opt2)) && getCondition(browser, cond))))
				{					
					int errorCode = ConcernProcessor.runProcessor(browser.getRootPath(), browser, aClass , aProfile, aCall);
					if (errorCode != 0)
						return errorCode;
					browser.setReady(true);
				}
				continue;
			}			
			
			if("condition".equals(anElement.getName()))
			{
				aProfile = anElement.getAttributeValue("get");
				evaluateCondition(browser, anElement.getAttributeValue("class"), 
						aProfile, anElement.getAttributeValue("condition"));
				continue;
			}			
		}
			
		return 0;
	}

	/**
	 * Loads the plugin named by aClass with the prefix derived from the profile and asks
	 * describeAccess. Stores "1" or "0" under "CONDITION:" plus the condition name. Does nothing
	 * when the condition or profile is empty or the plugin fails to load.
	 */
	private static void evaluateCondition(DocumentAccess browser, String aClass, String aProfile, String condition)
	{
		ImportHandler importPlugin = null;
		Boolean res = false;			
		if(condition == null || "".equals(condition))
			return;
		if(aProfile == null || "".equals(aProfile))
			return;
		
		try
		{
			PluginLoader aPlugin = new PluginLoader(browser.getContext(), aClass, ConcernProcessor.getPrefix(aProfile));
			if(aPlugin.getErrorCode() == 0)
				importPlugin = (ImportHandler) aPlugin.getProcessor();
		}
		catch(Throwable t)
		{
			browser.getContext().logError(t);
		}
		
		if(importPlugin != null)
		{
			res = "1".equals(importPlugin.describeAccess(browser,  aProfile, ""));
			browser.getContext().setAttribute("CONDITION:"+condition, res ? "1" : "0");
		}
	}	

	/**
	 * A condition that was never evaluated reads as false.
	 */
	private static Boolean getCondition(DocumentAccess browser, String condition)
	{
		return "1".equals((String)browser.getContext().getAttribute("CONDITION:"+condition));
	}	

	/**
	 * Replaces every slash and backslash with a colon, so "a/b\c" becomes "a:b:c". Null or empty
	 * gives "".
	 */
	public static String toPath(String refPath)
	{
		if(refPath == null || "".equals(refPath))
			return("");
		
		//Escape with ":"
		refPath = refPath.replaceAll("/", ":");
		refPath = refPath.replaceAll("\\\\", ":");
		
		return(refPath);		
	}

	/**
	 * Returns -740 for a null concern, an empty name, or a name containing a slash, backslash or
	 * colon. Otherwise it sends a RENAME action with the name in workflow.access.to.
	 */
	public static int rename(XmlResponse xmlResponse, Concern currentConcern, String targetName)
	{
		if(currentConcern == null || targetName == null || "".equals(targetName))		
			return(-740);
		
		if(targetName.indexOf("/") >= 0 || targetName.indexOf("\\") >= 0 || targetName.indexOf(":") >= 0)
			return(-740);

		int errorStatus = -999;
		try
		{
			Element toTab = new Element("tab");
			toTab.setAttribute("id", "workflow");
			Element refs = new Element("refs");
			refs.setAttribute("id", "access");
			Element ref = new Element("ref");
			ref.setAttribute("id", "to");
			ref.setText(targetName);
			refs.addContent(ref);
			toTab.addContent(refs);
			errorStatus = sendAction(xmlResponse, currentConcern, toTab, "RENAME");
		}
		catch(Exception e)
		{
			Log.logException(e);
			errorStatus = -999;
		}
		return(errorStatus);
	}

	/**
	 * Joins the user names with EzcUtils.addItemOrNull into workflow.access.to and puts the
	 * message in tobody. Sends ADD_READERS when targetList is "readers" and ADD_WRITERS for any
	 * other value. Invalid arguments give -740.
	 */
	public static int addToAccess(XmlResponse xmlResponse, Concern currentConcern, String targetList, String[] userNames, String msgBody)
	{
		if(currentConcern == null || targetList == null || "".equals(targetList) || userNames == null || userNames.length == 0)		
			return(-740);

		int errorStatus = -999;
		try
		{
			Element toTab = new Element("tab");
			toTab.setAttribute("id", "workflow");
			Element refs = new Element("refs");
			refs.setAttribute("id", "access");
			Element ref = new Element("ref");
			ref.setAttribute("id", "to");
			String toContent = "";
			for(String aName: userNames)
				toContent = EzcUtils.addItemOrNull(toContent, aName);
			ref.setText(toContent);
			Element refBody = new Element("ref");
			refBody.setAttribute("id", "tobody");
			refBody.setText(msgBody == null ? "" : msgBody);
			refs.addContent(ref);
			refs.addContent(refBody);
			toTab.addContent(refs);
			errorStatus = sendAction(xmlResponse, currentConcern, toTab, "readers".equals(targetList) 
					? "ADD_READERS" : "ADD_WRITERS");
		}
		catch(Exception e)
		{
			Log.logException(e);
			errorStatus = -999;
		}
		return(errorStatus);
	}

	/**
	 * Same as addToAccess but without a message, sending REMOVE_READERS or REMOVE_WRITERS.
	 */
	public static int removeFromAccess(XmlResponse xmlResponse, Concern currentConcern, String targetList, String[] userNames)
	{
		if(currentConcern == null || targetList == null || "".equals(targetList) || userNames == null || userNames.length == 0)		
			return(-740);

		int errorStatus = -999;
		try
		{
			Element toTab = new Element("tab");
			toTab.setAttribute("id", "workflow");
			Element refs = new Element("refs");
			refs.setAttribute("id", "access");
			Element ref = new Element("ref");
			ref.setAttribute("id", "to");
			String toContent = "";
			for(String aName: userNames)
				toContent = EzcUtils.addItemOrNull(toContent, aName);
			ref.setText(toContent);
			refs.addContent(ref);
			toTab.addContent(refs);
			errorStatus = sendAction(xmlResponse, currentConcern, toTab, "readers".equals(targetList) 
					? "REMOVE_READERS" : "REMOVE_WRITERS");
		}
		catch(Exception e)
		{
			Log.logException(e);
			errorStatus = -999;
		}
		return(errorStatus);
	}

	/**
	 * Sends PUBLISH with an empty to list and the message in tobody.
	 */
	public static int publish(XmlResponse xmlResponse, Concern currentConcern, String msgBody)
	{
		if(currentConcern == null)		
			return(-740);

		int errorStatus = -999;
		try
		{
			Element toTab = new Element("tab");
			toTab.setAttribute("id", "workflow");
			Element refs = new Element("refs");
			refs.setAttribute("id", "access");
			Element ref = new Element("ref");
			ref.setAttribute("id", "to");
			ref.setText("");
			refs.addContent(ref);
			Element refBody = new Element("ref");
			refBody.setAttribute("id", "tobody");
			refBody.setText(msgBody);			
			refs.addContent(refBody);
			toTab.addContent(refs);
			errorStatus = sendAction(xmlResponse, currentConcern, toTab, "PUBLISH");
		}
		catch(Exception e)
		{
			Log.logException(e);
			errorStatus = -999;
		}
		return(errorStatus);
	}

	/**
	 * Wraps the tab in a concern element that carries only the cid and istemplate="0", adds a
	 * CHANGE action with the given name, and hands it to ConcernProcessor.processCommands for the
	 * response's node. Any exception gives -999.
	 */
	private static int sendAction(XmlResponse xmlResponse, Concern currentConcern, Element tabElement, String actionName)
	{
		int errorStatus = -999;		

		try
		{			
			Element updatedElement = new Element("concern");
			updatedElement.setAttribute("id", currentConcern.getId());
			updatedElement.setAttribute("istemplate", "0");
			if(tabElement != null)
				updatedElement.addContent(tabElement);
			Element action = new Element("action");
			action.setAttribute("type", "CHANGE");
			action.setAttribute("name", actionName);
			updatedElement.addContent(action);
			errorStatus = ConcernProcessor.processCommands(xmlResponse.getConcernId(), updatedElement, xmlResponse);
		}
		catch (Throwable e)
		{
			Log.logException(e);
			errorStatus = -999;
		}
		return(errorStatus);
	}

	/**
	 * Tests whether the login is an item of workflow.access.lreaders; errors give false. isWriter
	 * does the same with lwriters.
	 */
	public static boolean isReader(XmlResponse xmlResponse, Concern targetConcern, String login)
	{
		String readers = "workflow.access.lreaders";

		try
		{
			readers = targetConcern.getFieldTextSafe(xmlResponse, readers);
			return(EzcUtils.containsItem(readers, login, false));
		}
		catch(Exception ex)
		{
			Log.logException(ex);
			return(false);
		}
	}

	public static boolean isWriter(XmlResponse xmlResponse, Concern targetConcern, String login)
	{
		String readers = "workflow.access.lwriters";

		try
		{
			readers = targetConcern.getFieldTextSafe(xmlResponse, readers);
			return(EzcUtils.containsItem(readers, login, false));
		}
		catch(Exception ex)
		{
			Log.logException(ex);
			return(false);
		}
	}

    /**
     * Returns the first action in header/actions whose name equals actionName, or null when the
     * header, the actions element or a match is missing.
     */
    public static Element findAction(Concern concern, String actionName) {
        Element headerElem = concern.document.getRootElement().getChild("header");
        if (headerElem == null) {
            return null;
        }

        Element actionsElem = headerElem.getChild("actions");
        if (actionsElem == null) {
            return null;
        }

        for (Object o : actionsElem.getChildren("action")) {
            final Element action = (Element) o;
            if (actionName.equals(action.getAttributeValue("name")))
                return action;
        }

        return null;
    }

	/**
	 * Delegates to copy, so the same fields are carried over.
	 */
	@Override
	public Object clone()
	{
		return copy();
	}

	// Rethrows any throwable unchanged, without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
