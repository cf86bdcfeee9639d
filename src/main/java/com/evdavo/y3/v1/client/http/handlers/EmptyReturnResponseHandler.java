package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.util.EntityUtils;

/**
 * Handler for calls that answer no body: only the status is checked, and null is returned.
 */
public class EmptyReturnResponseHandler extends HttpResponseHandler<Object> {

	@Override
	public Object handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		super.handleResponse(response);
		EntityUtils.consumeQuietly(response.getEntity());
		return null;
	}
}
