/*
 * Returns the raw response body as a string wrapped in a RequestEncodedUserLockResult; the body is
 * taken as it is, with no XML parsing.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.v1.model.RequestEncodedUserLockResult;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class RequestEncodedUserLockResponseHandler extends HttpResponseHandler<RequestEncodedUserLockResult>{

    /** The logger. */
	private final static Logger logger = Logger.getLogger (RequestEncodedUserLockResponseHandler.class);

	@Override
	public RequestEncodedUserLockResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException  {
		super.handleResponse(response);

		RequestEncodedUserLockResult result = new RequestEncodedUserLockResult();
		
		HttpEntity entity = response.getEntity();
		// Unlike the XML handlers there is no try block, so an IOException while reading the body
		// reaches the caller instead of becoming null.
		result.encodedUserLock = EntityUtils.toString(entity);
		
		return result;
	}

}
