/*
 * Copies a leaf's content into a caller-supplied OutputStream and reports its length, type and MD5
 * header in a LeafContentMetadata. When no stream is supplied, the body is left unread and the
 * length comes from the Content-Length header instead. Missing headers are logged and leave their
 * fields unset.
 */
package com.evdavo.y3.v1.client.http.handlers;

import com.evdavo.y3.http.HttpResponseHandler;
import com.evdavo.y3.v1.model.LeafContentMetadata;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;

public class GetLeafContentMetadataAndStreamResponseHandler extends HttpResponseHandler<LeafContentMetadata> {
	private final static Logger logger = Logger.getLogger(GetLeafContentMetadataAndStreamResponseHandler.class);
	/**
	 * May be null, which switches the handler to header-only mode. It is written to but never
	 * flushed or closed here, so the caller keeps ownership.
	 */
	private OutputStream destinationStream;

	public GetLeafContentMetadataAndStreamResponseHandler(OutputStream destinationStream) {
		this.destinationStream = destinationStream;
	}
	
	@Override
	public LeafContentMetadata handleResponse(HttpResponse response) throws ClientProtocolException, IOException {

		super.handleResponse(response);

		LeafContentMetadata result = new LeafContentMetadata();

		if (this.destinationStream != null) {
			HttpEntity entity = response.getEntity();
			
			if (entity != null) {
				// Taken from the entity, which reports -1 when its length is unknown.
				result.contentLength = (int)entity.getContentLength(); 
				
				InputStream in = entity.getContent();							
				byte buf[] = new byte[16384];
				int len;
				// Copies 16 KB at a time and stops once read returns -1 at end of stream.
				while ((len = in.read(buf)) > 0) {
	               destinationStream.write(buf,0,len);
				}								

			}
		} else {
			try {
				// A missing header makes getFirstHeader return null, so the resulting exception is
				// caught and contentLength stays unset; the same holds for the two headers below.
				result.contentLength = Integer.parseInt(response.getFirstHeader("Content-Length").getValue());
			} catch (Exception ex) {
				logger.warn("Unable to recover Content-Lengthfrom response", ex);
			}			
		}

		try {
			result.contentType = response.getFirstHeader("Content-Type").getValue();
		} catch (Exception ex) {
			logger.warn("Unable to recover Content-Type from response", ex);
		}		
		try {
			result.contentMD5 = response.getFirstHeader("Content-MD5").getValue();				
		} catch (Exception ex) {
			logger.warn("Unable to recover Content-MD5 from response");
		}		
		return result;
    }
}
