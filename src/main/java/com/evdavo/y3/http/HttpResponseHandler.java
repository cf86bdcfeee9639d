package com.evdavo.y3.http;

import com.evdavo.y3.exceptions.Y3Exception;

import java.io.IOException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

/**
 * Base of the client response handlers. A non-2xx answer becomes a Y3Exception wrapped in a
 * ClientProtocolException, which Y3HttpClient unwraps; a 2xx answer gives null here and the
 * subclasses parse the body.
 */
public class HttpResponseHandler<T> implements ResponseHandler<T> {

	@Override
	public T handleResponse(HttpResponse response) throws ClientProtocolException, IOException {
		int status = response.getStatusLine().getStatusCode();
		if (status < 200 || status >= 300) {
			// Tomcat 9 sends no reason phrase, so the server also names the error in the y3-error header.
			Header errorHeader = response.getFirstHeader("y3-error");
			String message = errorHeader != null ? errorHeader.getValue() : response.getStatusLine().getReasonPhrase();
			EntityUtils.consumeQuietly(response.getEntity());
			throw new ClientProtocolException(new Y3Exception(HttpErrorCodeMapper.getY3ErrorCode(status, message), status + "-" + message));
		}
		return null;
	}
}
