/*
 * Converts the XML listing of a node's contents into a GetNodeContentResult by walking the root
 * element's direct children once. The node and leaf elements become Node and Leaf objects,
 * collected in document order into the nodes array. Paging and permission elements such as from,
 * limit and hasmore set scalar fields on the result itself. Parse or read failures are logged and
 * produce null.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.GetNodeContentResult;
import com.evdavo.y3.v1.model.Leaf;
import com.evdavo.y3.v1.model.Node;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GetNodeContentResponseHandler extends HttpResponseHandler<GetNodeContentResult> {
	private final static Logger logger = Logger.getLogger(GetNodeContentResponseHandler.class);

	@Override
	public GetNodeContentResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		super.handleResponse(response);
		GetNodeContentResult result = new GetNodeContentResult();
		// Holds both Node and Leaf objects, since a Leaf is assigned to a Node-typed variable.
		ArrayList<Node> nodeArray = new ArrayList<Node>();
		HttpEntity entity = response.getEntity();
		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			Document doc = builder.parse(entity.getContent());
			Element rootElement = doc.getDocumentElement();

			// Only direct children are examined, so node or leaf elements nested deeper are not
			// listed. Whitespace text nodes are among the children and fall to the final else.
			NodeList children = rootElement.getChildNodes();

			for(int i = 0; i < children.getLength(); i++) {
				org.w3c.dom.Node childNode = children.item(i);
				Node newRespChild = null;
				// Each branch either builds an item and falls through to the shared field reads
				// below, or sets a result field and continues to the next child.
				if ("node".equals(childNode.getNodeName())) {
					newRespChild = new Node();
				} else if ("leaf".equals(childNode.getNodeName())) {
					// Leaf-specific fields are read here, before the common ones; size goes
					// through the long conversion with -1 as its second argument.
					newRespChild = new Leaf();
					((Leaf)newRespChild).lastModified = XMLUtils.getChildText(childNode, "lastmodified");
					((Leaf)newRespChild).version = XMLUtils.getChildText(childNode, "version");
					((Leaf)newRespChild).size = XMLUtils.stringToLong(XMLUtils.getChildText(childNode, "size"), -1);
				} else if ("from".equals(childNode.getNodeName())) {
					result.from = childNode.getTextContent();
					continue;
				} else if ("limit".equals(childNode.getNodeName())) {
					result.limit = XMLUtils.stringToInt(childNode.getTextContent(), -1);
					continue;
				} else if ("hasmore".equals(childNode.getNodeName())) {
					result.hasMore = XMLUtils.stringToBoolean(childNode.getTextContent(), false);
					continue;
				} else if ("isesafe".equals(childNode.getNodeName())) {
					result.isEsafe = XMLUtils.stringToBoolean(childNode.getTextContent(), false);
					continue;
				} else if ("isowner".equals(childNode.getNodeName())) {
					result.isOwner = XMLUtils.stringToBoolean(childNode.getTextContent(), false);
					continue;
				} else if ("canpublish".equals(childNode.getNodeName())) {
					result.canPublish = XMLUtils.stringToBoolean(childNode.getTextContent(), false);
					continue;
				} else if ("publishpolicy".equals(childNode.getNodeName())) {
					result.publishPolicy = childNode.getTextContent();
					continue;
				} else if ("uid".equals(childNode.getNodeName())) {
					// A uid directly under the root sets the result's own uid, whereas a uid
					// inside a node or leaf is read below for that item.
					result.uid = childNode.getTextContent();
					continue;
				} else {
					continue;
				}
				// Reached only for node and leaf children, since every other branch continues.
				newRespChild.name = XMLUtils.getChildText(childNode, "name");
				newRespChild.uid = XMLUtils.getChildText(childNode, "uid");
				newRespChild.localReadersCount = XMLUtils.stringToInt(XMLUtils.getChildText(childNode, "localreaderscount"), -1);
				newRespChild.localWritersCount = XMLUtils.stringToInt(XMLUtils.getChildText(childNode, "localwriterscount"), -1);
				nodeArray.add(newRespChild);
			}

			// Fill the response with all nodes and leaves found
			Node[] respArray = new Node[nodeArray.size()];
			// For example a body holding from, node, leaf and hasmore gives nodes of length 2,
			// holding a Node then a Leaf.
			nodeArray.toArray(respArray);
			result.nodes = respArray;

		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			return null;

		}
		return result;
	}
}
