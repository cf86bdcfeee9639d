package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.Drive;
import com.evdavo.y3.v1.model.GetDriveListResult;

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
 * Parses the drive list, one Drive per drive element in document order.
 */
public class GetDriveListResponseHandler extends HttpResponseHandler<GetDriveListResult> {
	private final static Logger logger = Logger.getLogger(GetDriveListResponseHandler.class);

	@Override
	public GetDriveListResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		super.handleResponse(response);
		GetDriveListResult result = new GetDriveListResult();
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
			NodeList drives = rootElement.getElementsByTagName("drive");
			result.drives = new Drive[drives.getLength()];
			for (int i = 0; i < drives.getLength(); i++) {
				result.drives[i] = new Drive();
				result.drives[i].id = XMLUtils.getChildText(drives.item(i), "id");
				result.drives[i].name = XMLUtils.getChildText(drives.item(i), "name");
				result.drives[i].status = XMLUtils.getChildText(drives.item(i), "status");
				result.drives[i].relation = XMLUtils.getChildText(drives.item(i), "relation");
				result.drives[i].customLogUrl = XMLUtils.getChildText(drives.item(i), "customlogourl");
			}
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			return null;
		}
		return result;
	}
}
