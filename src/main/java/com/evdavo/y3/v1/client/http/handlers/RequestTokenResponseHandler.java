/*
 * Wraps the entire response body, read as text, in a RequestTokenResult; nothing in the body is
 * parsed.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.v1.model.RequestTokenResult;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;

public class RequestTokenResponseHandler extends HttpResponseHandler<RequestTokenResult>{

    /** The logger. */
	private final static Logger logger = Logger.getLogger (RequestTokenResponseHandler.class);

	@Override
	public RequestTokenResult handleResponse(HttpResponse response) throws ClientProtocolException, IOException  {
		super.handleResponse(response);

		RequestTokenResult result = new RequestTokenResult();
		
		HttpEntity entity = response.getEntity();
		// EntityUtils decodes with the charset named in the entity's content type when one is
		// present; read errors propagate as IOException rather than becoming null.
		result.token = EntityUtils.toString(entity);
		
		return result;
	}

}
