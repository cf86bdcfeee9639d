/*
 * Builds an Apache HttpClient over a ThreadSafeClientConnManager, whose pooled connections let a
 * single returned client serve requests from several threads at once.
 */
package com.evdavo.y3.http;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;

public class HttpClientFactory {

	public HttpClientFactory() {}
	
	public static HttpClient buildHttpClient() {
		ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager();
		DefaultHttpClient httpClient = new DefaultHttpClient(connectionManager);
		return httpClient;
	}
}
