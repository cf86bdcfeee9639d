package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.GetExternalAccountPairingResult;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Parses an externalpairing reply into its state, email and names.
 */
public class GetExternalAccountPairingResponseHandler extends HttpResponseHandler<GetExternalAccountPairingResult> {
	private final static Logger logger = Logger.getLogger(GetExternalAccountPairingResponseHandler.class);

	@Override
	public GetExternalAccountPairingResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		super.handleResponse(response);
		GetExternalAccountPairingResult result = new GetExternalAccountPairingResult();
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
			result.state = XMLUtils.getChildText(rootElement, "state");
			result.email = XMLUtils.getChildText(rootElement, "email");
			result.firstName = XMLUtils.getChildText(rootElement, "firstname");
			result.lastName = XMLUtils.getChildText(rootElement, "lastname");
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			return null;
		}
		return result;
	}
}
