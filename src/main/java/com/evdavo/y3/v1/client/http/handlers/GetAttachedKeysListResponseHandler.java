package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.EKey;
import com.evdavo.y3.v1.model.GetAttachedKeysListResult;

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
 * Parses the attached keys list, one EKey per ekey element; an empty list gives a zero-length
 * array.
 */
public class GetAttachedKeysListResponseHandler extends HttpResponseHandler<GetAttachedKeysListResult> {
	private final static Logger logger = Logger.getLogger(GetAttachedKeysListResponseHandler.class);

	@Override
	public GetAttachedKeysListResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		super.handleResponse(response);
		GetAttachedKeysListResult result = new GetAttachedKeysListResult();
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
			NodeList keys = rootElement.getElementsByTagName("ekey");
			result.keys = new EKey[keys.getLength()];
			for (int i = 0; i < keys.getLength(); i++) {
				result.keys[i] = new EKey();
				result.keys[i].serial = XMLUtils.getChildText(keys.item(i), "serial");
				result.keys[i].name = XMLUtils.getChildText(keys.item(i), "name");
				result.keys[i].isBackup = XMLUtils.getChildText(keys.item(i), "isbackup");
			}
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			return null;
		}
		return result;
	}
}
