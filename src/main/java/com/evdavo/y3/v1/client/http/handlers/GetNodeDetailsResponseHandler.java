/*
 * Parses the XML node details response into a GetNodeDetailsResult. Scalar fields and flags come
 * from the root's direct children, each boolean read with its own fallback argument. Then six
 * optional list sections (writers, readers, owners, history, actions, accesses) are each turned
 * into an array only when their container element exists. Members, history entries and accesses
 * are found with getElementsByTagName, which searches all descendants, while actions use a private
 * helper that takes direct children only. Failures anywhere are logged and return null.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.Access;
import com.evdavo.y3.v1.model.Action;
import com.evdavo.y3.v1.model.GetNodeDetailsResult;
import com.evdavo.y3.v1.model.HistoryEntry;
import com.evdavo.y3.v1.model.Member;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetNodeDetailsResponseHandler extends HttpResponseHandler<GetNodeDetailsResult> {
	private final static Logger logger = Logger.getLogger(GetNodeDetailsResponseHandler.class);

	@Override
	public GetNodeDetailsResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		super.handleResponse(response);
		GetNodeDetailsResult result = new GetNodeDetailsResult();
		HttpEntity entity = response.getEntity();
		try {
			// Declared before the try and assigned only inside the matching section's block; a
			// section that is absent leaves its result field unset.
			Member[] writers;
			Member[] readers;
			Member[] owners;
			HistoryEntry[] history;
			Action[] action;
			Access[] access;
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(entity.getContent());
			Element rootElement = doc.getDocumentElement();
			result.uid = XMLUtils.getChildText(rootElement, "uid");
			result.name = XMLUtils.getChildText(rootElement, "name");
			result.type = XMLUtils.getChildText(rootElement, "type");
			result.description = XMLUtils.getChildText(rootElement, "description");
			result.keywords = XMLUtils.getChildText(rootElement, "keywords");
			result.size = XMLUtils.stringToLong(XMLUtils.getChildText(rootElement, "size"), -1);
			result.version = XMLUtils.getChildText(rootElement, "version");
			result.lastModified = XMLUtils.getChildText(rootElement, "lastmodified");
			result.lastModifier = XMLUtils.getChildText(rootElement, "lastmodifier");
			result.createdBy = XMLUtils.getChildText(rootElement, "createdby");
			result.creationDate = XMLUtils.getChildText(rootElement, "creationdate");
			// The visibility and enable flags pass true to stringToBoolean while ispayer passes
			// false, so the fallbacks differ by field.
			result.isVisibleActions = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "isvisibleactions"), true);
			result.isVisibleHistory = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "isvisiblehistory"), true);
			result.isVisibleReaders = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "isvisiblereaders"), true);
			result.isVisibleWriters = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "isvisiblewriters"), true);
			result.isVisibleOwners = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "isvisibleowners"), true);
			result.isVisibleAccesses = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "isvisibleaccesses"), true);
			result.isPayer = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "ispayer"), false);
			result.enableAuditTrail = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "enableaudittrail"), true);
			result.enableManualPublish = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "enablemanualpublish"), true);
			result.enableReaders = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "enablereaders"), true);
			result.enableWriters = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "enablewriters"), true);

			Element writersElement = XMLUtils.getChildByName(rootElement, "writers");
			if (writersElement != null) {
				// Member elements at any depth under writers are counted. The array is sized from
				// the list length, so the loop fills every slot.
				NodeList members = writersElement.getElementsByTagName("member");
				writers = new Member[members.getLength() ];
				for(int i = 0; i < members.getLength(); i++) {
					writers[i] = new Member();
					writers[i].email = XMLUtils.getChildText(members.item(i), "email");
					writers[i].local = XMLUtils.getChildText(members.item(i), "local");
					writers[i].status = XMLUtils.getChildText(members.item(i), "status");
				}
				result.writers = writers;			
			}

			Element readersElement = XMLUtils.getChildByName(rootElement, "readers");
			if (readersElement != null) {
				// Same pattern as writers, with its own lookup and array, so readers and writers
				// never share entries.
				NodeList members = readersElement.getElementsByTagName("member");
				readers = new Member[members.getLength() ];
				for(int i = 0; i < members.getLength(); i++) {
					readers[i] = new Member();
					readers[i].email = XMLUtils.getChildText(members.item(i), "email");
					readers[i].local = XMLUtils.getChildText(members.item(i), "local");
					readers[i].status = XMLUtils.getChildText(members.item(i), "status");
				}
				result.readers = readers;			
			}

			Element ownersElement = XMLUtils.getChildByName(rootElement, "owners");
			if (ownersElement != null) {
				// Owners follow the same member layout of email, local and status.
				NodeList members = ownersElement.getElementsByTagName("member");
				owners = new Member[members.getLength() ];
				for(int i = 0; i < members.getLength(); i++) {
					owners[i] = new Member();
					owners[i].email = XMLUtils.getChildText(members.item(i), "email");
					owners[i].local = XMLUtils.getChildText(members.item(i), "local");
					owners[i].status = XMLUtils.getChildText(members.item(i), "status");
				}
				result.owners = owners;			
			}

			Element historyElement = XMLUtils.getChildByName(rootElement, "history");
			if (historyElement != null) {
				NodeList historyEntries = historyElement.getElementsByTagName("historyentry");
				// An empty history element yields a zero-length array, unlike a missing history
				// element, which leaves the field unset.
				history = new HistoryEntry[historyEntries.getLength() ];
				for(int i = 0; i < historyEntries.getLength(); i++) {
					history[i] = new HistoryEntry();
					history[i].issuer = XMLUtils.getChildText(historyEntries.item(i), "issuer");
					history[i].timestamp = XMLUtils.getChildText(historyEntries.item(i), "timestamp");
					history[i].version = XMLUtils.getChildText(historyEntries.item(i), "version");
					history[i].actionId = XMLUtils.getChildText(historyEntries.item(i), "actionid");
					history[i].details = XMLUtils.getChildText(historyEntries.item(i), "details");
				}
				result.history = history;			
			}

			Element actionsElement = XMLUtils.getChildByName(rootElement, "actions");
			if (actionsElement != null) {
				// Each action element holds a child also named action, which getElementsByTagName
				// would count as an extra entry, so the helper takes only direct children of
				// actions. For example two action elements, each with an inner action, give an
				// array of length 2 rather than 4.
				NodeList actions = getChildElementsByName(actionsElement, "action");
				action = new Action[actions.getLength() ];
				for(int i = 0; i < actions.getLength(); i++) {
					action[i] = new Action();
					// Reads the inner action element's text from the outer one.
					action[i].action = XMLUtils.getChildText(actions.item(i), "action");
				}
				result.actions = action;			
			}

			Element accessesElement = XMLUtils.getChildByName(rootElement, "accesses");
			if (accessesElement != null) {
				// Unlike actions, access entries are looked up through all descendants.
				NodeList accesses = accessesElement.getElementsByTagName("access");
				access = new Access[accesses.getLength() ];
				for(int i = 0; i < accesses.getLength(); i++) {
					access[i] = new Access();
					access[i].timestamp = XMLUtils.getChildText(accesses.item(i), "timestamp");
					access[i].user = XMLUtils.getChildText(accesses.item(i), "user");
					access[i].version = XMLUtils.getChildText(accesses.item(i), "version");
				}
				result.accesses = access;			
			}

		} catch (Exception ex) {
			// Catching Exception also covers IO errors from parse, so callers get null rather than
			// an exception.
			logger.error("Error handling response", ex);
			return null;

		}
		return result;
	}

	/**
	 * Collects the element children of parent whose name equals name exactly, skipping text,
	 * comments and deeper descendants, and wraps them in a NodeList.
	 */
	private static NodeList getChildElementsByName(final Element parent, final String name) {
		final List<Node> nodes = new ArrayList<Node>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE && name.equals(child.getNodeName())) {
				nodes.add(child);
			}
		}
		// The list is a snapshot taken at call time, not live like getElementsByTagName. item
		// returns null for an index out of range, as the NodeList contract expects.
		return new NodeList() {
			public Node item(int index) {
				return index >= 0 && index < nodes.size() ? nodes.get(index) : null;
			}

			public int getLength() {
				return nodes.size();
			}
		};
	}
}
