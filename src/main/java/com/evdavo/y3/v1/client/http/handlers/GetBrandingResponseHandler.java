package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.GetBrandingResult;
import com.evdavo.y3.v1.model.KeyValue;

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
 * Parses a branding reply: id, logo URLs and the customcss entries. cssValues stays null when
 * there is no customcss element.
 */
public class GetBrandingResponseHandler extends HttpResponseHandler<GetBrandingResult> {
	private final static Logger logger = Logger.getLogger(GetBrandingResponseHandler.class);

	@Override
	public GetBrandingResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		super.handleResponse(response);
		GetBrandingResult result = new GetBrandingResult();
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
			result.bigLogoUrl = XMLUtils.getChildText(rootElement, "biglogourl");
			result.smallLogoUrl = XMLUtils.getChildText(rootElement, "smalllogourl");
			Element cssElement = XMLUtils.getChildByName(rootElement, "customcss");
			if (cssElement != null) {
				NodeList entries = cssElement.getElementsByTagName("entry");
				result.cssValues = new KeyValue[entries.getLength()];
				for (int i = 0; i < entries.getLength(); i++) {
					result.cssValues[i] = new KeyValue();
					result.cssValues[i].key = XMLUtils.getChildText(entries.item(i), "key");
					result.cssValues[i].value = XMLUtils.getChildText(entries.item(i), "value");
				}
			}
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			return null;
		}
		return result;
	}
}
