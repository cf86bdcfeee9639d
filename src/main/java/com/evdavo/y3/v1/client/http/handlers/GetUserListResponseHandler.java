/*
 * Parses the XML body of a user-list response into a GetUserListResult holding one User per user
 * element. The body is built into a DOM tree, and each user element is read for its email, names,
 * role and creation timestamp. Any failure while parsing is logged and turned into a null result.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.GetUserListResult;
import com.evdavo.y3.v1.model.User;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetUserListResponseHandler extends HttpResponseHandler<GetUserListResult>{

    /** The logger. */
	private final static Logger logger = Logger.getLogger (GetUserListResponseHandler.class);

	@Override
	public GetUserListResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException  {
		// Any exception from the base handler propagates before the body is touched.
		super.handleResponse(response);

		GetUserListResult result = new GetUserListResult();
		
		HttpEntity entity = response.getEntity();
		try {
		  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		  // Do not resolve external entities or DTDs
		  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		  DocumentBuilder builder = factory.newDocumentBuilder();
		  Document doc = builder.parse(entity.getContent());
		  // Matches user elements at any depth below the root in document order; with none, users
		  // becomes a zero-length array rather than null.
		  NodeList userList = doc.getDocumentElement().getElementsByTagName ("user");
		  User[] users = new User[userList.getLength()];
		  for (int i = 0; i < userList.getLength(); i++) {
		      Node currentItem = userList.item(i);
		      // Slots are filled in order, so users[i] corresponds to the i-th user element found.
		      users[i] = new User();
		      users[i].email = XMLUtils.getChildText (currentItem, "email");
		      users[i].firstName = XMLUtils.getChildText (currentItem, "firstname");
		      users[i].lastName = XMLUtils.getChildText (currentItem, "lastname");
		      users[i].role = XMLUtils.getChildText (currentItem, "role");
		      users[i].createdTs = XMLUtils.getChildText (currentItem, "createdts");
		  }
		  result.users = users;
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			// A parse error, a missing entity or an unsupported parser feature all end here,
			// discarding the partly built array.
			return null;
		}

		return result;
	}

}
