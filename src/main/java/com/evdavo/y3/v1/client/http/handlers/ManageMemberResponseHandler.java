/*
 * Reads the XML reply to a member-management request and returns a ManageMemberResult listing each
 * member's email and status. The body is parsed into a DOM tree, and every member element found
 * below the root becomes one Member, in document order. A parsing failure is logged and returns
 * null.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.ManageMemberResult;
import com.evdavo.y3.v1.model.Member;

import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ManageMemberResponseHandler extends HttpResponseHandler<ManageMemberResult>{

    /** The logger. */
	private final static Logger logger = Logger.getLogger (ManageMemberResponseHandler.class);

	@Override
	public ManageMemberResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException  {
		super.handleResponse(response);

		ManageMemberResult result = new ManageMemberResult();
		
		HttpEntity entity = response.getEntity();
		try {
		  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		  // Do not resolve external entities or DTDs
		  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		  DocumentBuilder builder = factory.newDocumentBuilder();
		  Document doc = builder.parse(entity.getContent());
		  // This is a descendant search, so member elements at any depth count: three member
		  // entries produce an array of three Members.
		  NodeList members = doc.getDocumentElement().getElementsByTagName("member");
		  Member[] updatedMembers = new Member[members.getLength()];
		  for (int i = 0; i < members.getLength(); i++) {
			  updatedMembers[i] = new Member();
			  // members.item(i) is looked up once per field; the NodeList is live, but nothing
			  // here changes the tree, so both calls return the same node.
			  updatedMembers[i].email = XMLUtils.getChildText (members.item(i), "email");
			  updatedMembers[i].status = XMLUtils.getChildText (members.item(i), "status");
		  }
		  result.members = updatedMembers;
		  
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			// Null signals failure to the caller, and no partial member list is returned.
			return null;
		}

		return result;
	}

}
