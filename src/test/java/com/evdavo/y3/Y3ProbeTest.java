package com.evdavo.y3;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestTemplates;
import org.junit.Test;

public class Y3ProbeTest {
	static HttpFakes.Response call(String method, String path, String query, String body, String... headers) throws Exception {
		HttpFakes.Request r = new HttpFakes.Request(method, path);
		if (query != null) { r.queryString = query; for (String p : query.split("&")) { String[] kv = p.split("=", 2); r.param(kv[0], kv.length > 1 ? kv[1] : ""); } }
		if (body != null) r.body(body);
		for (int i = 0; i + 1 < headers.length; i += 2) r.header(headers[i], headers[i + 1]);
		HttpFakes.Response resp = new HttpFakes.Response();
		new Y3HttpServlet().service(r.build(), resp.build());
		System.out.println("== " + method + " " + path + "?" + query + " -> " + resp.status + " " + resp.message + " " + resp.headers + " " + resp.text());
		return resp;
	}

	@Test
	public void probe() throws Exception {
		TestTemplates.load();
		call("GET", "/v1/version", null, null);
		String email = "y3probe" + System.nanoTime() + "@example.org";
		String sha = EzcUtils.sha1Hex("secret1");
		call("POST", "/v1/account/create", null, "<create><email>" + email + "</email><firstname>Y</firstname><lastname>Three</lastname><passwordsha>" + sha + "</passwordsha><language>en</language></create>");
		HttpFakes.Response ch = call("POST", "/", "challenge=1", null, "Authorization", email);
		call("POST", "/v1/drive", null, null);
	}
}
