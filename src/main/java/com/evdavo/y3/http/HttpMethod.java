/*
 * Names the HTTP request methods the client code can choose between.
 */
package com.evdavo.y3.http;

public enum HttpMethod {
	DELETE,
	GET,
	HEAD,
	POST,
	PUT
}
