package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.GetEditionResult;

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
 * Parses the edition reply: name, the three flags and the installation id.
 */
public class GetEditionResponseHandler extends HttpResponseHandler<GetEditionResult> {
	private final static Logger logger = Logger.getLogger(GetEditionResponseHandler.class);

	@Override
	public GetEditionResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		super.handleResponse(response);
		GetEditionResult result = new GetEditionResult();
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
			result.editionName = XMLUtils.getChildText(rootElement, "editionname");
			result.isEnterprise = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "isenterprise"), false);
			result.esafeSupport = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "esafesupport"), false);
			result.needInit = XMLUtils.stringToBoolean(XMLUtils.getChildText(rootElement, "needinit"), false);
			result.installationId = XMLUtils.getChildText(rootElement, "installationid");
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			return null;
		}
		return result;
	}
}
