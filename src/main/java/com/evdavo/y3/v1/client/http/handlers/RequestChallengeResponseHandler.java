/*
 * Parses the XML body of a challenge response and hands back its root element as the challenge,
 * leaving the element's contents for the caller to read. Any failure while building the DOM tree
 * is logged and returns null.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.v1.model.RequestChallengeResult;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;

public class RequestChallengeResponseHandler extends HttpResponseHandler<RequestChallengeResult>{

    /** The logger. */
	private final static Logger logger = Logger.getLogger (RequestChallengeResponseHandler.class);

	@Override
	public RequestChallengeResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException  {
		super.handleResponse(response);

		RequestChallengeResult result = new RequestChallengeResult();
		
		HttpEntity entity = response.getEntity();
		try {
		  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		  // Do not resolve external entities or DTDs
		  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		  DocumentBuilder builder = factory.newDocumentBuilder();
		  Document doc = builder.parse(entity.getContent());
		  // The whole element is stored rather than extracted text, so its children, attributes
		  // and owner document stay reachable through result.challenge.
		  result.challenge = doc.getDocumentElement();
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			// Also reached when the response has no entity, since getContent then throws inside
			// the try.
			return null;
		}

		return result;
	}

}
