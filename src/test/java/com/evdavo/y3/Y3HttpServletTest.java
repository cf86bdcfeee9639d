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
		HttpFakes.Request request = new HttpFakes.Request("PUT", path).header("Authorization", user.email).header("y3-token-id", user.token).header("y3-user-secret", user.secret)
				.header("Content-Type", "text/plain").body(content.getBytes("UTF-8"), "text/plain");
		HttpFakes.Response response = new HttpFakes.Response();
		new Y3HttpServlet().service(request.build(), response.build());
		return response.status + "-" + response.headers.get("y3-error");
	}

	static HttpFakes.Response putBytes(User user, String pathAndQuery, byte[] content) throws Exception {
		String[] parts = pathAndQuery.split("\\?", 2);
		HttpFakes.Request request = new HttpFakes.Request("PUT", parts[0]).header("Authorization", user.email).header("y3-token-id", user.token)
				.header("Content-Type", "text/plain").body(content, "text/plain");
		if (parts.length > 1)
			for (String pair : parts[1].split("&")) { String[] kv = pair.split("=", 2); request.param(kv[0], kv.length > 1 ? kv[1] : ""); }
		HttpFakes.Response response = new HttpFakes.Response();
		new Y3HttpServlet().service(request.build(), response.build());
		System.out.println("== PUT " + pathAndQuery + " -> " + response.status + " " + response.headers.get("y3-error"));
		return response;
	}

	@Test
	public void probe7() throws Exception {
		String d = newDrive(owner);
		put(owner, "/v1/leaf/" + d + "/l.txt", "link me");
		String uid = owner.xml("GET", "/v1/node/" + d + "/", null).getChild("leaf").getChildText("uid");
		String link = owner.ok("POST", "/v1/link/" + d + "?uid=" + uid, null);
		User anon = new User(null);
		anon.call("GET", "/v1/link?uid=" + java.net.URLEncoder.encode(link, "UTF-8") + "&content=1", null);
		anon.call("GET", "/v1/link?uid=" + java.net.URLEncoder.encode(link, "UTF-8") + "&email=" + other.email, null);
		anon.call("GET", "/v1/link?uid=nosuch&content=1", null);
		owner.call("POST", "/v1/link/" + d + "?uid=nosuch", null);
		System.out.println("== LOGDIR " + com.evdavo.storage.StorageTestSupport.dataDir);
	}

	@Test
	public void probe6() throws Exception {
		String d = newDrive(owner);
		owner.ok("PUT", "/v1/node/" + d + "/In", null);
		String id = owner.ok("POST", "/v1/leaf/" + d + "/In/big.txt?uploads=1", null);
		putBytes(owner, "/v1/leaf/" + d + "/In/big.txt?uploadid=" + id + "&partnumber=1", "part one,".getBytes());
		putBytes(owner, "/v1/leaf/" + d + "/In/big.txt?uploadid=" + id + "&partnumber=2", "part two".getBytes());
		owner.call("POST", "/v1/leaf/" + d + "/In/big.txt?uploadid=" + id, null, "Content-Type", "text/plain", "y3-upload-length", "17");
		HttpFakes.Response big = owner.call("GET", "/v1/leaf/" + d + "/In/big.txt", null);
		System.out.println("== big headers " + big.headers + " " + big.contentType);
		owner.call("GET", "/v1/node/" + d + "/In", null);
		owner.call("POST", "/v1/leaf/" + d + "/In/big.txt?uploadid=nosuch", null, "Content-Type", "text/plain");
		org.apache.http.HttpEntity form = org.apache.http.entity.mime.MultipartEntityBuilder.create()
				.addTextBody("drive", d).addTextBody("path", "In").addTextBody("token", owner.token).addTextBody("user", owner.email).addTextBody("size", "7")
				.addBinaryBody("file", "form up".getBytes(), org.apache.http.entity.ContentType.TEXT_PLAIN, "form.txt").build();
		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
		form.writeTo(bytes);
		HttpFakes.Response resp = new HttpFakes.Response();
		new Y3HttpUploadServlet().service(new HttpFakes.Request("POST", null).body(bytes.toByteArray(), form.getContentType().getValue()).build(), resp.build());
		System.out.println("== upload servlet " + resp.status + " " + resp.headers);
		owner.call("GET", "/v1/leaf/" + d + "/In/form.txt", null);
		System.out.println("== LOGDIR " + com.evdavo.storage.StorageTestSupport.dataDir);
	}

	@Test
	public void probe5() throws Exception {
		String aemail = unique("y3admin") + "@example.org";
		System.out.println("== admin create " + TestAccounts.status(TestAccounts.admin(TestAccounts.USERS, "<createuser><email>" + aemail + "</email><password>" + TestAccounts.hash(PASSWORD) + "</password><firstname>Ad</firstname><lastname>Min</lastname><role>admin</role></createuser>")));
		System.out.println("== validate " + TestAccounts.validate(aemail));
		User admin = new User(aemail);
		Element challenge = admin.xml("POST", "/?challenge=1", null);
		admin.token = admin.ok("POST", "/?token=1", TestAccounts.toXml(TestAccounts.tokenRequest(challenge, PASSWORD)));
		owner.call("GET", "/v1/admin/users", null);
		new User(null).call("GET", "/v1/admin/users", null);
		admin.call("GET", "/v1/admin/users?limit=3", null);
		String nu = unique("y3new") + "@example.org";
		admin.call("POST", "/v1/admin/users", "<createuser><email>" + nu + "</email><firstname>N</firstname><lastname>U</lastname><passwordsha>" + TestAccounts.hash("x") + "</passwordsha><role></role></createuser>");
		admin.call("GET", "/v1/admin/users?from=" + nu + "&limit=1", null);
		admin.call("POST", "/v1/admin/users", "<updateuser><email>" + nu + "</email><firstname>New</firstname><lastname>User</lastname><role>admin</role></updateuser>");
		admin.call("GET", "/v1/admin/users?from=" + nu + "&limit=1", null);
		admin.call("DELETE", "/v1/admin/users?email=" + nu, null);
		admin.call("GET", "/v1/admin/users?from=" + nu + "&limit=1", null);
		admin.call("DELETE", "/v1/admin/users?email=" + nu, null);
		System.out.println("== LOGDIR " + com.evdavo.storage.StorageTestSupport.dataDir);
	}

	@Test
	public void probe4() throws Exception {
		User anon = new User(null);
		String email = unique("y3acct") + "@example.org";
		anon.call("POST", "/v1/account/create", "<create><email>" + email + "</email><firstname>Ann</firstname><lastname>Lee</lastname><passwordsha>" + TestAccounts.hash("pw") + "</passwordsha><language>en</language></create>");
		anon.call("POST", "/v1/account/create", "<create><email>" + email + "</email><firstname>Ann</firstname><lastname>Lee</lastname><passwordsha>" + TestAccounts.hash("pw") + "</passwordsha><language>en</language></create>");
		anon.call("POST", "/v1/account/resendvalidationemail", "<r><email>" + email + "</email></r>");
		anon.call("POST", "/v1/account/validate", "<r><email>" + email + "</email><code>wrong</code></r>");
		anon.call("POST", "/v1/account/validate", "<r><email>" + email + "</email><code>" + TestAccounts.checkCode(email) + "</code></r>");
		anon.call("POST", "/v1/account/resetpassword", "<r><email>" + email + "</email></r>");
		anon.call("POST", "/v1/account/resetpasswordfinalize", "<r><uid>nosuch</uid><passwordsha>" + TestAccounts.hash("pw2") + "</passwordsha></r>");
		anon.call("POST", "/v1/account/unblock", "<r><email>" + email + "</email><uid>nosuch</uid></r>");
		User u = new User(email);
		Element challenge = u.xml("POST", "/?challenge=1", null);
		u.token = u.ok("POST", "/?token=1", TestAccounts.toXml(TestAccounts.tokenRequest(challenge, "pw")));
		u.call("POST", "/v1/account/update", "<update><firstname>Anna</firstname><lastname>Lee</lastname><language>fr</language><company>ACME</company><city>Paris</city></update>");
		u.call("POST", "/v1/account/configuration?usagedetails=1", null);
		u.call("POST", "/v1/account/payment", null);
		u.call("POST", "/v1/account/voucher?trial=1", "<voucher>NOSUCHVOUCHER</voucher>");
		u.call("POST", "/v1/account/brandingcss", "<css><x><key>color</key><value>red</value></x></css>");
		HttpFakes.Request r = new HttpFakes.Request("PUT", "/v1/account/brandinglogobig").header("Authorization", u.email).header("y3-token-id", u.token).header("Content-Type", "image/png").body(new byte[] {1, 2, 3}, "image/png");
		HttpFakes.Response resp = new HttpFakes.Response();
		new Y3HttpServlet().service(r.build(), resp.build());
		System.out.println("== PUT logo " + resp.status);
		String master = com.evdavo.storage.drive.DriveManager.toDriveId(email);
		u.call("GET", "/v1/drive/" + master + "?branding=1", null);
		HttpFakes.Response logo = anon.call("GET", "/v1/logos/" + master + "/big", null);
		System.out.println("== logo bytes " + logo.bytes().length + " " + logo.contentType);
		u.call("DELETE", "/v1/account/brandinglogobig", null);
		anon.call("GET", "/v1/logos/" + master + "/big", null);
		anon.call("POST", "/v1/account/getexternal", "nosuchuuid");
		anon.call("POST", "/v1/account/setexternal", "<update><uuid>u1</uuid><email>x@example.org</email><firstname>X</firstname><lastname>Y</lastname><language>en</language></update>");
		u.call("POST", "/v1/account/migratepk", "-----BEGIN RSA PRIVATE KEY-----\nabc\n-----END RSA PRIVATE KEY-----");
		String v = com.evdavo.storage.billing.VoucherService.createCreditVoucher(10.0, 30);
		u.call("POST", "/v1/account/voucher", "<voucher>" + v + "</voucher>");
		u.call("POST", "/v1/account/voucher", "<voucher>" + v + "</voucher>");
		String dd = newDrive(u);
		u.call("GET", "/v1/drive/" + dd + "?branding=1", null);
		u.call("GET", "/v1/drive", null);
		String uuid = unique("ext");
		System.out.println("== pending " + com.evdavo.storage.session.ExternalProviderPairing.createPending(uuid, "google"));
		anon.call("POST", "/v1/account/getexternal", uuid);
		String xmail = unique("y3ext") + "@example.org";
		anon.call("POST", "/v1/account/setexternal", "<update><uuid>" + uuid + "</uuid><email>" + xmail + "</email><firstname>X</firstname><lastname>Y</lastname><language>en</language></update>");
		anon.call("POST", "/v1/account/getexternal", uuid);
		anon.call("POST", "/v1/account/resendvalidationemail", "<r><email>" + uuid + "</email><external>1</external></r>");
		anon.call("POST", "/v1/account/setexternal", "<complete><uuid>" + uuid + "</uuid><code>bad</code></complete>");
		anon.call("POST", "/v1/account/setexternal", "<complete><uuid>" + uuid + "</uuid><code>" + com.evdavo.storage.session.ExternalProviderPairing.loadEntry(uuid).getVerificationCode() + "</code></complete>");
		anon.call("POST", "/v1/account/getexternal", uuid);
		System.out.println("== LOGDIR " + com.evdavo.storage.StorageTestSupport.dataDir);
	}

	@Test
	public void probe3() throws Exception {
		User u = signIn(unique("y3safe") + "@example.org");
		Element keys = u.xml("POST", "/v1/pairing/genkeys?kl=128", null);
		String secret = keys.getChildText("secretbase64"), serial = keys.getChildText("serial"), cc = keys.getChildText("controlcodebase64");
		Element req = u.xml("POST", "/v1/pairing/request", "<attach><label>laptop</label></attach>");
		u.call("POST", "/v1/pairing/status?requestid=" + req.getChildText("id"), null);
		u.call("POST", "/v1/pairing/finalizeattach", "<finalize><code>" + req.getChildText("securitycode") + "</code><secret>" + secret + "</secret><name>laptop</name><controlcode>" + cc + "</controlcode></finalize>");
		u.call("POST", "/v1/account/listpk", null);
		String d = unique("Y3S");
		u.ok("POST", "/v1/drive", "<createdrive><id>" + d + "</id><name>Safe</name><language>en</language><esafe>1</esafe></createdrive>");
		u.call("POST", "/v1/drive/" + d, "<activatesafe/>");
		u.call("GET", "/v1/drive/" + d, null);
		String lock = u.ok("POST", "/?encodeduserlock=" + d, null, "y3-ekey-serial", serial);
		String plain = com.evdavo.y3.utils.CryptoUtils.decryptSecretFromB64AndIVWithAESKey(lock, com.evdavo.y3.utils.CryptoUtils.getForStringSecretKey(secret));
		System.out.println("== plain " + plain);
		u.secret = u.ok("POST", "/?unlock=1", "<requestsafesecret><drive>" + d + "</drive><challengeresponse>" + plain + "</challengeresponse></requestsafesecret>", "y3-ekey-serial", serial);
		System.out.println("== put " + put(u, "/v1/leaf/" + d + "/s.txt", "secret text"));
		u.call("GET", "/v1/leaf/" + d + "/s.txt", null);
		u.call("GET", "/v1/node/" + d + "/", null);
		String d2 = newDrive(u);
		System.out.println("== put " + put(u, "/v1/leaf/" + d2 + "/r.txt", "root text"));
		u.call("GET", "/v1/leaf/" + d2 + "/r.txt", null);
		u.call("GET", "/v1/node/" + d2 + "/", null);
		u.call("POST", "/v1/drive/" + d, "<programkeys><members><member>" + other.email + "</member></members></programkeys>");
		u.call("GET", "/v1/drive/" + d, null);
		u.call("POST", "/v1/drive/" + d, "<revokekeys><members><member>" + other.email + "</member></members></revokekeys>");
		u.call("POST", "/v1/pairing/request", "<auth/>");
		Element opening = u.xml("POST", "/v1/pairing/request", "<opening><label>phone</label><drive>" + d + "</drive></opening>");
		String date = "Tue, 17 Dec 2024 08:00:00 GMT";
		User key = new User(null);
		String sig = com.evdavo.ezcnet.EzcUtils.hmacSha1Base64(cc, date);
		key.call("POST", "/v1/pairing/requestlist", sig);
		HttpFakes.Response r0 = key.call("POST", "/v1/pairing/requestlist", sig, "y3-ekey-serial", serial, "Date", date);
		Element shared = XmlParser.parse(new StringReader(r0.text())).getRootElement();
		String answer = com.evdavo.y3.utils.CryptoUtils.decryptSecretFromB64AndIVWithAESKey(shared.getChildText("challenge"), com.evdavo.y3.utils.CryptoUtils.getForStringSecretKey(secret));
		key.call("POST", "/v1/pairing/respond", "<respond><signature>" + sig + "</signature><requestid>" + shared.getChildText("id") + "</requestid><response>" + answer + "</response><iskey>1</iskey></respond>", "y3-ekey-serial", serial, "Date", date);
		u.call("POST", "/v1/pairing/status?requestid=" + opening.getChildText("id"), null);
		Element fin = u.xml("POST", "/v1/pairing/finalize?requestid=" + opening.getChildText("id") + "&requestpin=" + opening.getChildText("pin"), null);
		u.secret = fin.getChild("drivesecret").getChildText("secret");
		u.call("GET", "/v1/leaf/" + d + "/s.txt", null);
		System.out.println("== LOGDIR " + com.evdavo.storage.StorageTestSupport.dataDir);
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
