package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.DriveSecret;
import com.evdavo.y3.v1.model.FinalizePairingResult;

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
 * Parses a finalize reply: one DriveSecret per drivesecret element, then the optional backup key
 * (secretbase64 and secretserial), which stay null when absent.
 */
public class FinalizePairingResponseHandler extends HttpResponseHandler<FinalizePairingResult> {
	private final static Logger logger = Logger.getLogger(FinalizePairingResponseHandler.class);

	@Override
	public FinalizePairingResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		super.handleResponse(response);
		FinalizePairingResult result = new FinalizePairingResult();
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
			NodeList secrets = rootElement.getElementsByTagName("drivesecret");
			result.secrets = new DriveSecret[secrets.getLength()];
			for (int i = 0; i < secrets.getLength(); i++) {
				result.secrets[i] = new DriveSecret();
				result.secrets[i].driveId = XMLUtils.getChildText(secrets.item(i), "driveid");
				result.secrets[i].secret = XMLUtils.getChildText(secrets.item(i), "secret");
			}
			if (XMLUtils.getChildByName(rootElement, "secretbase64") != null) {
				result.secretBase64 = XMLUtils.getChildText(rootElement, "secretbase64");
				result.secretSerial = XMLUtils.getChildText(rootElement, "secretserial");
			}
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			return null;
		}
		return result;
	}
}
