/*
 * Parses a pairing status XML response into a GetPairingStatusResult holding the status text, a
 * remaining validity number and the attach pin. Any failure reading or parsing the body is logged
 * and returns null.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.GetPairingStatusResult;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class GetPairingStatusResponseHandler extends HttpResponseHandler<GetPairingStatusResult> {
	private final static Logger logger = Logger.getLogger(GetPairingStatusResponseHandler.class);

	@Override
	public GetPairingStatusResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		super.handleResponse(response);
		GetPairingStatusResult result = new GetPairingStatusResult();
		HttpEntity entity = response.getEntity();
		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities from the response
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			// A response without an entity fails here inside the try, so the method returns null.
			Document doc = builder.parse(entity.getContent());
			Element rootElement = doc.getDocumentElement();
			
			result.status = XMLUtils.getChildText(rootElement, "status");
			// The validity element is stored as remainingValidity and converted to a long with 0
			// as the fallback argument, unlike the -1 passed for numeric fields in the other
			// handlers.
			result.remainingValidity = XMLUtils.stringToLong(XMLUtils.getChildText(rootElement, "validity"), 0);
			result.attachPin = XMLUtils.getChildText(rootElement, "attachpin");
			
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			return null;

		}
		return result;
	}
}
