package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.DeleteNodeResult;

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
 * Parses a deletenoderesult reply into the count of deleted nodes; a missing count reads as 0.
 */
public class DeleteNodeResponseHandler extends HttpResponseHandler<DeleteNodeResult> {
	private final static Logger logger = Logger.getLogger(DeleteNodeResponseHandler.class);

	@Override
	public DeleteNodeResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		super.handleResponse(response);
		DeleteNodeResult result = new DeleteNodeResult();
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
			result.count = XMLUtils.stringToInt(XMLUtils.getChildText(rootElement, "count"), 0);
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			return null;
		}
		return result;
	}
}
