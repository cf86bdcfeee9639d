/*
 * Gives back the response body as a plain String, with no wrapping result type.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class StringReturnResponseHandler extends HttpResponseHandler<String>{

    /** The logger. */
	private final static Logger logger = Logger.getLogger (StringReturnResponseHandler.class);

	@Override
	public String handleResponse(HttpResponse response) throws ClientProtocolException, IOException  {
		// The base handler runs before the body is read, so if it throws, the body is never
		// consumed.
		super.handleResponse(response);
		
		HttpEntity entity = response.getEntity();
		return EntityUtils.toString(entity);
	}

}
