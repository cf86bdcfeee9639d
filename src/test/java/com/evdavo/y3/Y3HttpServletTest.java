package com.evdavo.y3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdavo.ezcnet.XmlParser;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestAccounts;

import java.io.StringReader;
import java.net.URLDecoder;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Y3 REST jobs through Y3HttpServlet (paths /v1/...), signed in with the Y3 challenge and token. */
public class Y3HttpServletTest {

	/** A user signed in through POST /?challenge and POST /?token. */
	static class User {
		final String email;
		String token, secret;

		User(String email) {
			this.email = email;
		}

		HttpFakes.Response call(String method, String pathAndQuery, String body, String... headers) throws Exception {
			String[] parts = pathAndQuery.split("\\?", 2);
			HttpFakes.Request request = new HttpFakes.Request(method, parts[0]);
			if (parts.length > 1) {
				request.queryString = parts[1];
				for (String pair : parts[1].split("&")) {
					String[] kv = pair.split("=", 2);
					request.param(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
				}
			}
			if (body != null)
				request.body(body);
			if (email != null)
				request.header("Authorization", email);
			if (token != null)
				request.header("y3-token-id", token);
			if (secret != null)
				request.header("y3-user-secret", secret);
			for (int i = 0; i + 1 < headers.length; i += 2)
				request.header(headers[i], headers[i + 1]);
			HttpFakes.Response response = new HttpFakes.Response();
			new Y3HttpServlet().service(request.build(), response.build());
			System.out.println("== " + method + " " + pathAndQuery + " -> " + response.status + " " + response.headers.get("y3-error") + " " + response.text());
			return response;
		}

		String ok(String method, String pathAndQuery, String body, String... headers) throws Exception {
			HttpFakes.Response response = call(method, pathAndQuery, body, headers);
			assertEquals(method + " " + pathAndQuery + " " + response.headers.get("y3-error"), 200, response.status);
			return response.text();
		}

		Element xml(String method, String pathAndQuery, String body) throws Exception {
			return XmlParser.parse(new StringReader(ok(method, pathAndQuery, body))).getRootElement();
		}

		/** The error the servlet answered: status and the y3-error header. */
		String error(String method, String pathAndQuery, String body) throws Exception {
			HttpFakes.Response response = call(method, pathAndQuery, body);
			return response.status + "-" + response.headers.get("y3-error");
		}
	}

	static final String PASSWORD = "y3-pass";
	static User owner, other;

	static String unique(String prefix) {
		return prefix + System.nanoTime();
	}

	/** A validated account (XML command API), signed in through the Y3 challenge and token. */
	static User signIn(String email) throws Exception {
		assertEquals(0, TestAccounts.createUser(email, PASSWORD));
		assertEquals(0, TestAccounts.validate(email));
		User user = new User(email);
		Element challenge = user.xml("POST", "/?challenge=1", null);
		user.token = user.ok("POST", "/?token=1", TestAccounts.toXml(TestAccounts.tokenRequest(challenge, PASSWORD)));
		return user;
	}

	@BeforeClass
	public static void setUp() throws Exception {
		TestAccounts.prepare();
		owner = signIn(unique("y3owner") + "@example.org");
		other = signIn(unique("y3other") + "@example.org");
	}

	static String newDrive(User user) throws Exception {
		String drive = unique("Y3D");
		user.ok("POST", "/v1/drive", "<createdrive><id>" + drive + "</id><name>Docs</name><language>en</language><esafe>0</esafe></createdrive>");
		return drive;
	}

	static String put(User user, String path, String content) throws Exception {
		HttpFakes.Request request = new HttpFakes.Request("PUT", path).header("Authorization", user.email).header("y3-token-id", user.token)
				.header("Content-Type", "text/plain").body(content.getBytes("UTF-8"), "text/plain");
		HttpFakes.Response response = new HttpFakes.Response();
		new Y3HttpServlet().service(request.build(), response.build());
		return response.status + "-" + response.headers.get("y3-error");
	}

	@Test
	public void probe2() throws Exception {
		User u = signIn(unique("y3drv") + "@example.org");
		u.ok("GET", "/v1/drive", null);
		String d1 = newDrive(u);
		u.ok("GET", "/v1/drive", null);
		String d2 = newDrive(u);
		u.ok("GET", "/v1/drive", null);
		u.ok("DELETE", "/v1/drive/" + d1, null);
		u.ok("GET", "/v1/drive", null);
		System.out.println("== OWNED " + java.util.Arrays.toString(com.evdavo.storage.drive.DriveManager.getOwnedDrives(null, u.email)));
	}

	@Test
	public void probe() throws Exception {
		String d = newDrive(owner);
		owner.ok("PUT", "/v1/node/" + d + "/Reports", null);
		owner.ok("PUT", "/v1/node/" + d + "/Reports/2024", null);
		System.out.println("== put " + put(owner, "/v1/leaf/" + d + "/Reports/b.txt", "bbb"));
		System.out.println("== put " + put(owner, "/v1/leaf/" + d + "/Reports/a.txt", "hello"));
		System.out.println("== put " + put(owner, "/v1/leaf/" + d + "/Reports/a.txt", "hello again"));
		owner.call("GET", "/v1/node/" + d + "/Reports?limit=2&order=desc", null);
		owner.call("GET", "/v1/node/" + d + "/Reports?from=b.txt", null);
		Element content = owner.xml("GET", "/v1/node/" + d + "/Reports", null);
		String folderUid = content.getChildText("uid");
		String leafUid = null;
		for (Element leaf : content.getChildren("leaf")) if ("a.txt".equals(leaf.getChildText("name"))) leafUid = leaf.getChildText("uid");
		owner.call("GET", "/v1/node/" + d + "?uid=" + folderUid, null);
		owner.call("GET", "/v1/node/" + d + "?uid=" + leafUid + "&details=1", null);
		owner.call("GET", "/v1/drive/" + d + "?uid=" + leafUid, null);
		{ String t = owner.ok("GET", "/v1/node/" + d + "?uid=" + leafUid + "&details=1", null); System.out.println("== HIST " + t.substring(t.indexOf("<history"))); }
		{ com.evdavo.ezcnet.XmlResponse ctx = new com.evdavo.ezcnet.XmlResponse(d); ctx.setWorkspace(com.evdavo.ezcnet.UserCredentials.createAdmin());
		  System.out.println("== CONCERN " + new org.jdom2.output.XMLOutputter().outputString(com.evdavo.storage.concern.ConcernStore.loadConcern(ctx, leafUid).getHistory())); }
		owner.call("GET", "/v1/leaf/" + d + "?uid=" + leafUid + "&version=0.0001", null);
		owner.call("HEAD", "/v1/leaf/" + d + "?uid=" + leafUid, null);
		owner.call("PUT", "/v1/leaf/" + d + "/Reports/c.txt?check=1&size=10", null);
		owner.call("POST", "/v1/node/" + d + "/Reports/2024", "<rename>2025</rename>");
		owner.call("POST", "/v1/node/" + d + "?uid=" + folderUid, "<addmembers><type>readers</type><message>hi</message><members><member>" + other.email + "</member></members></addmembers>");
		owner.call("POST", "/v1/node/" + d + "/Reports", "<addmembers><type>writers</type><message>hi</message><members><member>" + other.email + "</member></members></addmembers>");
		owner.call("GET", "/v1/node/" + d + "/Reports?details=1", null);
		other.call("GET", "/v1/node/" + d + "/Reports", null);
		other.call("GET", "/v1/drive", null);
		owner.call("POST", "/v1/node/" + d + "/Reports", "<removemembers><type>readers</type><members><member>" + other.email + "</member></members></removemembers>");
		owner.call("POST", "/v1/node/" + d + "?uid=" + folderUid, "<removemembers><type>writers</type><members><member>" + other.email + "</member></members></removemembers>");
		other.call("GET", "/v1/node/" + d + "/Reports", null);
		owner.call("POST", "/v1/node/" + d + "/Reports", "<finalizequickshare><timestamp>1</timestamp><recipients>" + other.email + "</recipients><message>m</message></finalizequickshare>");
		owner.call("POST", "/v1/leaf/" + d + "/Reports/a.txt", "<publish><message>v1</message></publish>");
		owner.call("POST", "/v1/leaf/" + d + "?uid=" + leafUid, "<publish><message>v1</message></publish>");
		String link = owner.ok("POST", "/v1/link/" + d + "?uid=" + leafUid, null);
		owner.call("DELETE", "/v1/node/" + d + "/Reports/2025", null);
		owner.call("DELETE", "/v1/node/" + d + "?uid=" + leafUid, null);
		owner.call("GET", "/v1/node/" + d + "/Reports", null);
		System.out.println("== LOGDIR " + com.evdavo.storage.StorageTestSupport.dataDir);
	}
}
