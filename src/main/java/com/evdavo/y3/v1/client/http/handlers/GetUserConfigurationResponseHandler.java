/*
 * Turns the XML body of a user-configuration response into a GetUserConfigurationResult. After the
 * base handler has run, the body is parsed into a DOM tree and read top-down: profile fields from
 * the root's children, then the current subscription with its usage counters, then any upcoming
 * subscriptions, then every key/value pair. Any exception during parsing is logged and yields null
 * instead of a partly filled result.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.utils.XMLUtils;
import com.evdavo.y3.v1.model.GetUserConfigurationResult;
import com.evdavo.y3.v1.model.KeyValue;
import com.evdavo.y3.v1.model.Subscription;
import com.evdavo.y3.v1.model.SubscriptionUsage;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GetUserConfigurationResponseHandler extends HttpResponseHandler<GetUserConfigurationResult>{

    /** The logger. */
	private final static Logger logger = Logger.getLogger (GetUserConfigurationResponseHandler.class);

	@Override
	public GetUserConfigurationResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException  {
		// The base handler runs first and its return value is discarded; an exception it throws
		// ends this method before the body is read.
		super.handleResponse(response);

		GetUserConfigurationResult result = new GetUserConfigurationResult();
		// A list is used because the number of keyvalue elements is only known after the DOM
		// query; it is copied to an exact-size array at the end.
		ArrayList<KeyValue> kvArray = new ArrayList<>();
		
		HttpEntity entity = response.getEntity();
		try {
		  DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		  // Do not resolve external entities or DTDs
		  factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		  factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		  // If the underlying parser does not support one of these features, setFeature throws
		  // ParserConfigurationException, which the catch below turns into a null result.
		  factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		  DocumentBuilder builder = factory.newDocumentBuilder();
		  // Parsing reads the entity's content stream; a response with no entity fails here with
		  // an exception and also ends as null.
		  Document doc = builder.parse(entity.getContent());
		  Element rootElement = doc.getDocumentElement();

		  // Parse User config info
		  result.firstName = XMLUtils.getChildText (rootElement, "firstname");
		  result.lastName = XMLUtils.getChildText (rootElement, "lastname");
		  result.language = XMLUtils.getChildText (rootElement, "language");
		  result.address = XMLUtils.getChildText (rootElement, "address");
		  result.city = XMLUtils.getChildText (rootElement, "city");
		  result.company = XMLUtils.getChildText (rootElement, "company");
		  result.country = XMLUtils.getChildText (rootElement, "country");
		  result.rcsnumber = XMLUtils.getChildText (rootElement, "rcsnumber");
		  result.vatnumber = XMLUtils.getChildText (rootElement, "vatnumber");
		  result.vattype = XMLUtils.getChildText (rootElement, "vattype");
		  result.zip = XMLUtils.getChildText (rootElement, "zip");
		  result.complete = XMLUtils.getChildText (rootElement, "complete");

		  // Parse User subscription info
		  Element subscriptionElement = XMLUtils.getChildByName (rootElement, "subscription");
		  if (subscriptionElement != null) {
			  // Subscription info
			  Subscription subscription = new Subscription();
			  subscription.subscriptionid = XMLUtils.getChildText (subscriptionElement, "subscriptionid");
			  subscription.validityFrom = XMLUtils.getChildText (subscriptionElement, "validityfrom");
			  subscription.validityTo = XMLUtils.getChildText (subscriptionElement, "validityto");
			  // Only the current subscription reads istrial, with false passed as the second
			  // argument to stringToBoolean.
			  subscription.isTrial = XMLUtils.stringToBoolean(XMLUtils.getChildText(subscriptionElement, "istrial"), false);
			  result.subscription = subscription;

			  // Subscription usage info
			  Element usageElement = XMLUtils.getChildByName (subscriptionElement, "usage");
			  if (usageElement != null) {
				  // getElementsByTagName matches descendants at any depth in document order, so
				  // two subscriptionusage entries under usage give an array of length 2 in the
				  // order they appear.
				  NodeList usageElts = usageElement.getElementsByTagName("subscriptionusage");
				  SubscriptionUsage[] subUsage = new SubscriptionUsage[usageElts.getLength()];
				  for (int i = 0; i < usageElts.getLength(); i++) {
					  Node childNode = usageElts.item(i);
					  SubscriptionUsage u = new SubscriptionUsage();
					  u.key = XMLUtils.getChildText(childNode, "key");
					  u.current = XMLUtils.getChildText(childNode, "current");
					  u.maximum = XMLUtils.getChildText(childNode, "maximum");
					  u.remaining = XMLUtils.getChildText(childNode, "remaining");
					  subUsage[i] = u;
				  }
				  // Left unset when the subscription has no usage element, while a usage element
				  // with no entries gives a zero-length array.
				  result.subscription.usage = subUsage;
			  }
		  }

		  // Parse next subscriptions info
		  Element nextElement = XMLUtils.getChildByName (rootElement, "nextsubscriptions");
		  if (nextElement != null) {
			  NodeList subs = nextElement.getElementsByTagName("subscription");
			  // Upcoming subscriptions carry only an id and validity dates; istrial and usage are
			  // not read for them.
			  Subscription[] nextSubs = new Subscription[subs.getLength()];
			  for (int i = 0; i < subs.getLength(); i++) {
				  Node childNode = subs.item(i);
				  Subscription subscription = new Subscription();
				  subscription.subscriptionid = XMLUtils.getChildText (childNode, "subscriptionid");
				  subscription.validityFrom = XMLUtils.getChildText (childNode, "validityfrom");
				  subscription.validityTo = XMLUtils.getChildText (childNode, "validityto");
				  nextSubs[i] = subscription;
			  }
			  // Absent nextsubscriptions leaves this field unset, whereas an empty
			  // nextsubscriptions element gives a zero-length array.
			  result.nextSubscriptions = nextSubs;
		  }

		  // Parse User Metadata
		  NodeList children = rootElement.getElementsByTagName ("keyvalue");
		  for (int i = 0; i < children.getLength(); i++) {
			  Node childNode = children.item(i);
			  KeyValue kv = new KeyValue();
			  kv.key = XMLUtils.getChildText (childNode, "key");
			  kv.value = XMLUtils.getChildText (childNode, "value");
			  kvArray.add(kv);
		  }
		  // keyValues is set on every successful parse; with no keyvalue elements it is a
		  // zero-length array.
		  KeyValue resArray[] = new KeyValue[kvArray.size()];
		  kvArray.toArray(resArray);
		  result.keyValues = resArray;
		} catch (Exception ex) {
			logger.error("Error handling response", ex);
			// Fields already copied into result are dropped, so callers get either a fully parsed
			// result or null.
			return null;
		}

		return result;
	}

}
