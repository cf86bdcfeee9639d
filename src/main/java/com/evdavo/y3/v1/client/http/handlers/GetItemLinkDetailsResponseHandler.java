/*
 * Turns the XML body of an item-link details response into a GetItemLinkDetailsResult. The base
 * handler's handleResponse runs first. The body is then parsed into a DOM, and the root's direct
 * children fill the result's fields one by one. The entries under an optional customcss element
 * become a KeyValue array. Any failure while reading or parsing the body is logged and yields null
 * instead of an exception.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.GetItemLinkDetailsResult;
import com.evdavo.y3.v1.model.KeyValue;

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
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetItemLinkDetailsResponseHandler extends HttpResponseHandler<GetItemLinkDetailsResult> {
	private final static Logger logger = Logger.getLogger(GetItemLinkDetailsResponseHandler.class);

	@Override
	public GetItemLinkDetailsResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		// The base handler sees the response first; the body stream is only read after it returns.
		super.handleResponse(response);
		GetItemLinkDetailsResult result = new GetItemLinkDetailsResult();
		// Collects the customcss entries. It stays empty when that element is missing, so
		// cssValues becomes a zero-length array rather than null.
		ArrayList<KeyValue> kvArray = new ArrayList<KeyValue>();
		HttpEntity entity = response.getEntity();
		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			// If the response carries no entity, this call fails inside the try and the method
			// returns null.
			Document doc = builder.parse(entity.getContent());
			Element rootElement = doc.getDocumentElement();
			
			result.linkVersion = XMLUtils.getChildText(rootElement, "linkversion");
			result.createdTS = XMLUtils.getChildText(rootElement, "createdts");
			result.id = XMLUtils.getChildText(rootElement, "id");
			result.userId = XMLUtils.getChildText(rootElement, "userid");
			result.drive = XMLUtils.getChildText(rootElement, "drive");
			result.driveType = XMLUtils.getChildText(rootElement, "drivetype");
			result.uid = XMLUtils.getChildText(rootElement, "uid");
			result.version = XMLUtils.getChildText(rootElement, "version");
			result.itemType = XMLUtils.getChildText(rootElement, "itemtype");
			result.validUntil  = XMLUtils.getChildText(rootElement, "validuntil");
			result.itemName = XMLUtils.getChildText(rootElement, "itemname");
			// Item size is the only field converted from text; -1 is the second argument handed to
			// stringToInt alongside the raw text.
			result.itemSize = XMLUtils.stringToInt(XMLUtils.getChildText(rootElement, "itemsize"), -1);
			result.parentUid = XMLUtils.getChildText(rootElement, "parentuid");
			result.linkStatus = XMLUtils.getChildText(rootElement, "linkstatus");
			result.userStatus = XMLUtils.getChildText(rootElement, "userstatus");
			result.bigLogoUrl = XMLUtils.getChildText(rootElement, "biglogourl");
			result.sender = XMLUtils.getChildText(rootElement, "sender");
			result.userProvider = XMLUtils.getChildText(rootElement, "userprovider");
			result.userRights = XMLUtils.getChildText(rootElement, "userrights");

			Element css = XMLUtils.getChildByName(rootElement, "customcss");
			if (css != null) {
				// getElementsByTagName searches all descendants, so entry elements nested at any
				// depth under customcss are collected, in document order.
				NodeList children = css.getElementsByTagName("entry");
				for(int i = 0; i < children.getLength(); i++) {
					Node childNode = children.item(i);
					KeyValue kv = new KeyValue();
					kv.key = XMLUtils.getChildText(childNode, "key");
					kv.value = XMLUtils.getChildText(childNode, "value");
					kvArray.add(kv);
				}
			}
			// Copying into a presized array keeps the entry order; for example three entry
			// elements give cssValues of length 3.
			KeyValue[] resArray = new KeyValue[kvArray.size()];
			kvArray.toArray(resArray);
			result.cssValues = resArray;
			
		} catch (Exception ex) {
			// Catching Exception also swallows the IOException from parse, so callers see null,
			// not a thrown error, for a malformed or unreadable body.
			logger.error("Error handling response", ex);
			return null;

		}
		return result;
	}
}
