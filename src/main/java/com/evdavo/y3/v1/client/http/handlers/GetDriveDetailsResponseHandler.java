package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.GetDriveDetailsResult;
import com.evdavo.y3.v1.model.Member;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Parses drive details: the scalar fields and flags, then the owners, programmed, readytoprogram
 * and pending member lists. A list stays null when its element is absent.
 */
public class GetDriveDetailsResponseHandler extends HttpResponseHandler<GetDriveDetailsResult> {
	private final static Logger logger = Logger.getLogger(GetDriveDetailsResponseHandler.class);

	@Override
	public GetDriveDetailsResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		super.handleResponse(response);
		GetDriveDetailsResult result = new GetDriveDetailsResult();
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
			result.id = XMLUtils.getChildText(rootElement, "id");
			result.name = XMLUtils.getChildText(rootElement, "name");
			result.language = XMLUtils.getChildText(rootElement, "language");
			result.mailpolicy = XMLUtils.getChildText(rootElement, "mailpolicy");
			result.publishPolicy = XMLUtils.getChildText(rootElement, "publishpolicy");
			result.downloadPolicy = XMLUtils.getChildText(rootElement, "downloadpolicy");
			result.isEsafe = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "isesafe"), false);
			result.canDelete = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "candelete"), false);
			result.isEmpty = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "isempty"), false);
			result.isPayer = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "ispayer"), false);
			result.enableManualPublish = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "enablemanualpublish"), true);
			result.enableAuditTrail = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "enableaudittrail"), true);
			result.owners = parseMembers(XMLUtils.getChildByName(rootElement, "owners"));
			result.programmed = parseMembers(XMLUtils.getChildByName(rootElement, "programmed"));
			result.readyToProgram = parseMembers(XMLUtils.getChildByName(rootElement, "readytoprogram"));
			result.pending = parseMembers(XMLUtils.getChildByName(rootElement, "pending"));
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			return null;
		}
		return result;
	}

	private static Member[] parseMembers(Element listElement) {
		if (listElement == null)
			return null;
		NodeList members = listElement.getElementsByTagName("member");
		Member[] result = new Member[members.getLength()];
		for (int i = 0; i < members.getLength(); i++) {
			result[i] = new Member();
			result[i].email = XMLUtils.getChildText(members.item(i), "email");
			result[i].local = XMLUtils.getChildText(members.item(i), "local");
			result[i].status = XMLUtils.getChildText(members.item(i), "status");
		}
		return result;
	}
}
