/*
 * Returns the response body unchanged as the userLockSecret of a RequestUnlockResult, with no
 * parsing step.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.v1.model.RequestUnlockResult;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class RequestUnlockResponseHandler extends HttpResponseHandler<RequestUnlockResult>{

    /** The logger. */
	private final static Logger logger = Logger.getLogger (RequestUnlockResponseHandler.class);

	@Override
	public RequestUnlockResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException  {
		super.handleResponse(response);

		RequestUnlockResult result = new RequestUnlockResult();
		
		HttpEntity entity = response.getEntity();
		// No exception is caught here, so a failed read or a missing entity reaches the caller as
		// an exception, not as a null result.
		result.userLockSecret = EntityUtils.toString(entity);
		
		return result;
	}

}
