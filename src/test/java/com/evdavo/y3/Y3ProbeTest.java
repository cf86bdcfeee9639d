package com.evdavo.y3;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestAccounts;
import java.io.StringReader;
import org.jdom2.Element;
import org.junit.Test;

public class Y3ProbeTest {
	static String email, token;
	static HttpFakes.Response call(String method, String path, String query, String body) throws Exception {
		HttpFakes.Request r = new HttpFakes.Request(method, path);
		if (query != null) { r.queryString = query; for (String p : query.split("&")) { String[] kv = p.split("=", 2); r.param(kv[0], kv.length > 1 ? kv[1] : ""); } }
		if (body != null) r.body(body);
		if (email != null) r.header("Authorization", email);
		if (token != null) r.header("y3-token-id", token);
		HttpFakes.Response resp = new HttpFakes.Response();
		new Y3HttpServlet().service(r.build(), resp.build());
		System.out.println("== " + method + " " + path + "?" + query + " -> " + resp.status + " " + resp.message + " " + resp.text());
		return resp;
	}

	@Test
	public void probe() throws Exception {
		TestAccounts.prepare();
		email = "y3probe" + System.nanoTime() + "@example.org";
		System.out.println("== create " + TestAccounts.createUser(email, "pw1") + " validate " + TestAccounts.validate(email));
		HttpFakes.Response ch = call("POST", "/", "challenge=1", null);
		Element challenge = XmlParser.parse(new StringReader(ch.text())).getRootElement();
		Element req = TestAccounts.tokenRequest(challenge, "pw1");
		token = call("POST", "/", "token=1", TestAccounts.toXml(req)).text();
		call("GET", "/v1/drive", null, null);
		call("POST", "/v1/drive", null, "<createdrive><id>y3d" + System.nanoTime() + "</id><name>D1</name><language>en</language><esafe>0</esafe></createdrive>");
		call("GET", "/v1/drive", null, null);
		call("POST", "/v1/account/configuration", null, null);
		call("POST", "/", "refresh=1", null);
		String d = "Y3N" + System.nanoTime();
		call("POST", "/v1/drive", null, "<createdrive><id>" + d + "</id><name>Docs</name><language>en</language><esafe>0</esafe></createdrive>");
		call("GET", "/v1/drive/" + d, null, null);
		call("PUT", "/v1/node/" + d + "/Reports", null, null);
		call("GET", "/v1/node/" + d + "/", null, null);
		HttpFakes.Request r = new HttpFakes.Request("PUT", "/v1/leaf/" + d + "/Reports/a.txt").header("Authorization", email).header("y3-token-id", token).header("Content-Type", "text/plain").body("hello world".getBytes(), "text/plain");
		HttpFakes.Response resp = new HttpFakes.Response();
		new Y3HttpServlet().service(r.build(), resp.build());
		System.out.println("== PUT leaf -> " + resp.status + " " + resp.message + " " + resp.text());
		call("GET", "/v1/node/" + d + "/Reports", null, null);
		call("GET", "/v1/leaf/" + d + "/Reports/a.txt", null, null);
		call("HEAD", "/v1/leaf/" + d + "/Reports/a.txt", null, null);
		call("GET", "/v1/node/" + d + "/Reports/a.txt", "details=1", null);
		call("GET", "/v1/drive/" + d, "uid=x", null);
		System.out.println("== LOGDIR " + com.evdavo.storage.StorageTestSupport.dataDir);
	}
}
