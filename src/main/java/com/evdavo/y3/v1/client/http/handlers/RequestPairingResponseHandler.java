/*
 * Reads the XML reply to a pairing request into a RequestPairingResult with three values: the
 * request id, its PIN and a security code. Each value is the text of a same-named child of the
 * root element. Parse failures are logged and produce null.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.RequestPairingResult;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RequestPairingResponseHandler extends HttpResponseHandler<RequestPairingResult>{

    /** The logger. */
	private final static Logger logger = Logger.getLogger (RequestPairingResponseHandler.class);

	@Override
	public RequestPairingResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException  {
		super.handleResponse(response);

		RequestPairingResult result = new RequestPairingResult();
		
		HttpEntity entity = response.getEntity();
		try {
		  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		  // Do not resolve external entities or DTDs
		  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		  DocumentBuilder builder = factory.newDocumentBuilder();
		  Document doc = builder.parse(entity.getContent());
		  // All three lookups are made on the root element, so the expected response is a flat
		  // element with id, pin and securitycode children.
		  Element rootElement = doc.getDocumentElement();
		  result.requestId = XMLUtils.getChildText (rootElement, "id");
		  result.requestPin = XMLUtils.getChildText (rootElement, "pin");
		  result.securityCode = XMLUtils.getChildText (rootElement, "securitycode");
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			// Any exception, including an unsupported parser feature or a body that is not XML,
			// discards the result and returns null.
			return null;
		}

		return result;
	}

}
