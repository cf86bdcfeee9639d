package com.evdavo.y3;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class RequestPathParserTest {
	static HttpServletRequest request(String pathInfo) {
		return (HttpServletRequest) Proxy.newProxyInstance(RequestPathParserTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (p, m, a) -> {
					switch (m.getName()) {
					case "getPathInfo": return pathInfo;
					case "getParameterMap": return new HashMap<String, String[]>();
					default: return null;
					}
				});
	}

	@Test
	public void versionedPathGivesResourceSubjectAndSubPath() {
		RequestPathParser parser = new RequestPathParser(request("/v1/node/abc/x/y"));
		assertTrue(parser.parsePath());
		assertEquals("v1", parser.version);
		assertEquals("node", parser.resource);
		assertEquals("ABC", parser.subject);
		assertEquals("x/y", parser.subPath);
	}

	@Test
	public void pathWithoutLeadingSlashOrVersionedResourceIsRefused() {
		assertFalse(new RequestPathParser(request("node")).parsePath());
		assertFalse(new RequestPathParser(request("/v1")).parsePath());
	}
}
