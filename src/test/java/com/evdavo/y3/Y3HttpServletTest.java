package com.evdavo.y3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evdavo.ezcnet.EmailSendingEngine;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.storage.billing.VoucherService;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.session.ExternalProviderPairing;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestAccounts;
import com.evdavo.test.TestMail;
import com.evdavo.y3.utils.CryptoUtils;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMailUtil;

/** The Y3 REST jobs through Y3HttpServlet (paths /v1/...), signed in with the Y3 challenge and token. */
public class Y3HttpServletTest {

	/** A caller of the servlet: its Authorization user, token and safe secret headers. */
	static class User {
		final String email;
		String token, secret;

		User(String email) {
			this.email = email;
		}

		HttpFakes.Response call(String method, String pathAndQuery, String body, String... headers) throws Exception {
			return send(method, pathAndQuery, body == null ? null : body.getBytes("UTF-8"), headers);
		}

		HttpFakes.Response send(String method, String pathAndQuery, byte[] body, String... headers) throws Exception {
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
				request.body(body, null);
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
			return response;
		}

		String ok(String method, String pathAndQuery, String body, String... headers) throws Exception {
			HttpFakes.Response response = call(method, pathAndQuery, body, headers);
			assertEquals(method + " " + pathAndQuery + " " + response.headers.get("y3-error"), 200, response.status);
			return response.text();
		}

		Element xml(String method, String pathAndQuery, String body, String... headers) throws Exception {
			return XmlParser.parse(new StringReader(ok(method, pathAndQuery, body, headers))).getRootElement();
		}

		/** The refused answer: status and y3-error header (Tomcat 9 sends no reason phrase). */
		String error(String method, String pathAndQuery, String body, String... headers) throws Exception {
			HttpFakes.Response response = call(method, pathAndQuery, body, headers);
			return response.status + "-" + response.headers.get("y3-error");
		}

		String put(String pathAndQuery, String content, String... headers) throws Exception {
			HttpFakes.Response response = send("PUT", pathAndQuery, content.getBytes("UTF-8"), concat(headers, "Content-Type", "text/plain"));
			return response.status + "-" + response.headers.get("y3-error");
		}
	}

	static String[] concat(String[] a, String... b) {
		String[] all = new String[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	static final String PASSWORD = "y3-pass";
	static User owner, other;

	static String unique(String prefix) {
		return prefix + System.nanoTime();
	}

	static User signIn(String email, String password) throws Exception {
		User user = new User(email);
		Element challenge = user.xml("POST", "/?challenge=1", null);
		user.token = user.ok("POST", "/?token=1", TestAccounts.toXml(TestAccounts.tokenRequest(challenge, password)));
		return user;
	}

	/** A validated account (XML command API), signed in through the Y3 challenge and token. */
	static User newUser(String prefix) throws Exception {
		String email = unique(prefix) + "@example.org";
		assertEquals(0, TestAccounts.createUser(email, PASSWORD));
		assertEquals(0, TestAccounts.validate(email));
		return signIn(email, PASSWORD);
	}

	@BeforeClass
	public static void setUp() throws Exception {
		TestAccounts.prepare();
		owner = newUser("y3owner");
		other = newUser("y3other");
	}

	static String newDrive(User user, boolean esafe) throws Exception {
		String drive = unique("Y3D");
		user.ok("POST", "/v1/drive", "<createdrive><id>" + drive + "</id><name>Docs</name><language>en</language><esafe>" + (esafe ? 1 : 0)
				+ "</esafe></createdrive>");
		return drive;
	}

	/** The leaves and nodes of a node content answer, in order. */
	static java.util.List<Element> items(Element content) {
		java.util.List<Element> items = new java.util.ArrayList<Element>();
		for (Element item : content.getChildren())
			if ("leaf".equals(item.getName()) || "node".equals(item.getName()))
				items.add(item);
		return items;
	}

	static String uidOf(Element content, String name) {
		for (Element item : content.getChildren())
			if (name.equals(item.getChildText("name")))
				return item.getChildText("uid");
		return null;
	}

	/** A key device attached to the account (POST /pairing/genkeys, request attach, finalizeattach). */
	static class Key {
		String secret, serial, controlCode;

		Key(User user) throws Exception {
			Element keys = user.xml("POST", "/v1/pairing/genkeys?kl=128", null);
			secret = keys.getChildText("secretbase64");
			serial = keys.getChildText("serial");
			controlCode = keys.getChildText("controlcodebase64");
			Element request = user.xml("POST", "/v1/pairing/request", "<attach><label>laptop</label></attach>");
			assertEquals("answered", user.xml("POST", "/v1/pairing/status?requestid=" + request.getChildText("id"), null).getChildText("status"));
			user.ok("POST", "/v1/pairing/finalizeattach", "<finalize><code>" + request.getChildText("securitycode") + "</code><secret>" + secret
					+ "</secret><name>laptop</name><controlcode>" + controlCode + "</controlcode></finalize>");
		}

		/** The key device's answer to an encrypted lock: the lock secret. */
		String open(String lock) {
			return CryptoUtils.decryptSecretFromB64AndIVWithAESKey(lock, CryptoUtils.getForStringSecretKey(secret));
		}
	}

	/** POST /?encodeduserlock then POST /?unlock with the key's answer; the safe secret comes back. */
	static String openSafe(User user, Key key, String drive) throws Exception {
		String lock = user.ok("POST", "/?encodeduserlock=" + drive, null, "y3-ekey-serial", key.serial);
		return user.ok("POST", "/?unlock=1", "<requestsafesecret><drive>" + drive + "</drive><challengeresponse>" + key.open(lock)
				+ "</challengeresponse></requestsafesecret>", "y3-ekey-serial", key.serial);
	}

	@Test
	public void signInChallengeTokenAndRefresh() throws Exception {
		User user = new User(owner.email);
		Element challenge = user.xml("POST", "/?challenge=1", null);
		assertEquals(owner.email, challenge.getChildText("username"));
		assertEquals("403-InvalidSecurity", user.error("POST", "/?token=1", TestAccounts.toXml(TestAccounts.tokenRequest(challenge, "wrong"))));
		user.token = user.ok("POST", "/?token=1", TestAccounts.toXml(TestAccounts.tokenRequest(user.xml("POST", "/?challenge=1", null), PASSWORD)));
		assertTrue(user.xml("GET", "/v1/drive", null).getName().equals("getdrivelist"));
		// refresh with a new challenge answer, and without a body
		Element again = user.xml("POST", "/?challenge=1", null);
		assertEquals(user.token, user.ok("POST", "/?refresh=1", TestAccounts.toXml(TestAccounts.tokenRequest(again, PASSWORD))));
		assertEquals(user.token, user.ok("POST", "/?refresh=1", null));
		// refused: unknown user, no token, a token of someone else, an unknown token
		assertEquals("403-InvalidUsername", new User("nobody" + System.nanoTime() + "@example.org").error("POST", "/?challenge=1", null));
		assertEquals("403-NoToken", new User(owner.email).error("GET", "/v1/drive", null));
		User mismatch = new User(other.email);
		mismatch.token = user.token;
		assertEquals("403-MismatchingUser", mismatch.error("GET", "/v1/drive", null));
		User forged = new User(owner.email);
		forged.token = "00000000-forged";
		assertEquals("403-InvalidToken", forged.error("GET", "/v1/drive", null));
	}

	@Test
	public void pairingAttachOpeningAndStrongAuth() throws Exception {
		User user = newUser("y3pair");
		Key key = new Key(user);
		Element keys = user.xml("POST", "/v1/account/listpk", null).getChild("ekey");
		assertEquals(key.serial, keys.getChildText("serial"));
		assertEquals("laptop", keys.getChildText("name"));
		String drive = newDrive(user, true);
		user.ok("POST", "/v1/drive/" + drive, "<activatesafe/>");
		// opening: the signed-in app asks, the key device lists it (HMAC of the Date with its control code), answers it
		Element opening = user.xml("POST", "/v1/pairing/request", "<opening><label>phone</label><drive>" + drive + "</drive></opening>");
		String date = "Tue, 17 Dec 2024 08:00:00 GMT", signature = EzcUtils.hmacSha1Base64(key.controlCode, date);
		User device = new User(null);
		assertEquals("403-InvalidSecurity", device.error("POST", "/v1/pairing/requestlist", EzcUtils.hmacSha1Base64("wrong", date), "y3-ekey-serial",
				key.serial, "Date", date));
		Element listed = device.xml("POST", "/v1/pairing/requestlist", signature, "y3-ekey-serial", key.serial, "Date", date);
		assertEquals(opening.getChildText("id"), listed.getChildText("id"));
		assertEquals("opening", listed.getChildText("type"));
		assertEquals(drive, listed.getChildText("parameters"));
		device.ok("POST", "/v1/pairing/respond", "<respond><signature>" + signature + "</signature><requestid>" + listed.getChildText("id")
				+ "</requestid><response>" + key.open(listed.getChildText("challenge")) + "</response><iskey>1</iskey></respond>", "y3-ekey-serial",
				key.serial, "Date", date);
		assertEquals("answered", user.xml("POST", "/v1/pairing/status?requestid=" + opening.getChildText("id"), null).getChildText("status"));
		assertEquals("500-", user.error("POST", "/v1/pairing/finalize?requestid=" + opening.getChildText("id") + "&requestpin=0000x", null));
		// a wrong pin drops the request: ask again
		opening = user.xml("POST", "/v1/pairing/request", "<opening><label>phone</label><drive>" + drive + "</drive></opening>");
		listed = device.xml("POST", "/v1/pairing/requestlist", signature, "y3-ekey-serial", key.serial, "Date", date);
		device.ok("POST", "/v1/pairing/respond", "<respond><signature>" + signature + "</signature><requestid>" + listed.getChildText("id")
				+ "</requestid><response>" + key.open(listed.getChildText("challenge")) + "</response><iskey>1</iskey></respond>", "y3-ekey-serial",
				key.serial, "Date", date);
		Element secret = user.xml("POST", "/v1/pairing/finalize?requestid=" + opening.getChildText("id") + "&requestpin=" + opening.getChildText("pin"), null)
				.getChild("drivesecret");
		assertEquals(drive, secret.getChildText("driveid"));
		user.secret = secret.getChildText("secret");
		assertEquals("200-null", user.put("/v1/leaf/" + drive + "/paired.txt", "opened by pairing"));
		// strong authentication request
		Element auth = user.xml("POST", "/v1/pairing/request", "<auth/>");
		assertEquals("auth", auth.getChildText("type"));
		assertEquals("400-InvalidParameter", user.error("POST", "/v1/pairing/request", "<other/>"));
	}

	@Test
	public void safeLockAndUnlock() throws Exception {
		User user = newUser("y3safe");
		Key key = new Key(user);
		String drive = newDrive(user, true);
		user.ok("POST", "/v1/drive/" + drive, "<activatesafe/>");
		assertEquals("true", user.xml("GET", "/v1/drive/" + drive, null).getChildText("isesafe"));
		assertEquals("403-InvalidSafeSecret", user.error("POST", "/?unlock=1", "<requestsafesecret><drive>" + drive
				+ "</drive><challengeresponse>AAAAAAAAAAAAAAAAAAAAAA==</challengeresponse></requestsafesecret>", "y3-ekey-serial", key.serial));
		assertEquals("403-MissingSafeSecret", user.put("/v1/leaf/" + drive + "/s.txt", "secret text"));
		user.secret = openSafe(user, key, drive);
		assertEquals("200-null", user.put("/v1/leaf/" + drive + "/s.txt", "secret text"));
		assertEquals("secret text", user.ok("GET", "/v1/leaf/" + drive + "/s.txt", null));
		User noSecret = new User(user.email);
		noSecret.token = user.token;
		assertEquals("403-MissingSafeSecret", noSecret.error("GET", "/v1/leaf/" + drive + "/s.txt", null));
		// a drive without safe answers an empty lock
		assertEquals("", user.ok("POST", "/?encodeduserlock=" + newDrive(user, false), null, "y3-ekey-serial", key.serial));
	}

	@Test
	public void linksDetailsContentAndDownloadLink() throws Exception {
		String drive = newDrive(owner, false);
		owner.put("/v1/leaf/" + drive + "/l.txt", "link me");
		String uid = uidOf(owner.xml("GET", "/v1/node/" + drive + "/", null), "l.txt");
		String link = owner.ok("POST", "/v1/link/" + drive + "?uid=" + uid, null);
		User anonymous = new User(null);
		assertEquals("link me", anonymous.ok("GET", "/v1/link?uid=" + URLEncoder.encode(link, "UTF-8") + "&content=1", null));
		Element details = anonymous.xml("GET", "/v1/link?uid=" + URLEncoder.encode(link, "UTF-8") + "&email=" + other.email, null);
		assertEquals("l.txt", details.getChildText("itemname"));
		assertEquals(drive, details.getChildText("drive"));
		assertEquals("404-InvalidUid", anonymous.error("GET", "/v1/link?uid=nosuch&content=1", null));
		assertEquals("404-InvalidUid", owner.error("POST", "/v1/link/" + drive + "?uid=nosuch", null));
	}

	/** One pass of the mail engine, then the first match of the pattern in the mails to the address. */
	static String fromMail(String to, String regex) throws Exception {
		Method pass = EmailSendingEngine.class.getDeclaredMethod("processQueue", boolean.class);
		pass.setAccessible(true);
		pass.invoke(new EmailSendingEngine(), false);
		for (MimeMessage message : TestMail.receivedBy(to)) {
			// the mail body writes punctuation as numeric character references
			StringBuffer body = new StringBuffer();
			Matcher entity = Pattern.compile("&#(\\d+);").matcher(GreenMailUtil.getBody(message));
			while (entity.find())
				entity.appendReplacement(body, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(entity.group(1)))));
			entity.appendTail(body);
			Matcher m = Pattern.compile(regex).matcher(body);
			if (m.find())
				return m.group(1);
		}
		throw new AssertionError("no mail to " + to + " matching " + regex);
	}

	@Test
	public void accountLife() throws Exception {
		TestMail.start();
		TestMail.setting("yobidriveweburl", "http://localhost:8080/");
		User anonymous = new User(null);
		String email = unique("y3acct") + "@example.org";
		String create = "<create><email>" + email + "</email><firstname>Ann</firstname><lastname>Lee</lastname><passwordsha>" + TestAccounts.hash("pw")
				+ "</passwordsha><language>en</language></create>";
		anonymous.ok("POST", "/v1/account/create", create);
		assertEquals("400-AlreadyExists", anonymous.error("POST", "/v1/account/create", create));
		anonymous.ok("POST", "/v1/account/resendvalidationemail", "<r><email>" + email + "</email></r>");
		assertEquals("400-InvalidParameter", anonymous.error("POST", "/v1/account/validate", "<r><email>" + email + "</email><code>wrong</code></r>"));
		anonymous.ok("POST", "/v1/account/validate", "<r><email>" + email + "</email><code>" + TestAccounts.checkCode(email) + "</code></r>");
		// reset password: the mailed link carries the token
		anonymous.ok("POST", "/v1/account/resetpassword", "<r><email>" + email + "</email></r>");
		String token = fromMail(email, "changepassword/([0-9a-f-]+[0-9]+)");
		assertEquals("404-InvalidUid", anonymous.error("POST", "/v1/account/resetpasswordfinalize", "<r><uid>nosuch</uid><passwordsha>x</passwordsha></r>"));
		anonymous.ok("POST", "/v1/account/resetpasswordfinalize", "<r><uid>" + token + "</uid><passwordsha>" + TestAccounts.hash("pw2") + "</passwordsha></r>");
		User user = signIn(email, "pw2");
		// profile, configuration, payment
		user.ok("POST", "/v1/account/update", "<update><firstname>Anna</firstname><lastname>Lee</lastname><language>fr</language><company>ACME</company>"
				+ "<city>Paris</city></update>");
		Element config = user.xml("POST", "/v1/account/configuration?usagedetails=1", null);
		assertEquals("Anna", config.getChildText("firstname"));
		assertEquals("fr", config.getChildText("language"));
		assertEquals("Paris", config.getChildText("city"));
		assertTrue(user.ok("POST", "/v1/account/payment", null).length() > 0);
		// voucher: once only
		String voucher = VoucherService.createCreditVoucher(10.0, 30);
		user.ok("POST", "/v1/account/voucher?trial=1", "<voucher>" + voucher + "</voucher>");
		assertEquals("403-Disallowed", user.error("POST", "/v1/account/voucher", "<voucher>" + voucher + "</voucher>"));
		assertEquals("404-InvalidUid", user.error("POST", "/v1/account/voucher", "<voucher>NOSUCHVOUCHER</voucher>"));
		// branding colours and logos, shown on the owner's drives
		String drive = newDrive(user, false);
		user.ok("POST", "/v1/account/brandingcss", "<css><x><key>color</key><value>red</value></x></css>");
		user.send("PUT", "/v1/account/brandinglogobig", new byte[] { 1, 2, 3 }, "Content-Type", "image/png");
		Element branding = user.xml("GET", "/v1/drive/" + drive + "?branding=1", null);
		assertEquals("red", branding.getChild("customcss").getChild("entry").getChildText("value"));
		String logo = branding.getChildText("biglogourl");
		HttpFakes.Response image = anonymous.call("GET", "/v1/" + logo, null);
		assertEquals(3, image.bytes().length);
		assertEquals("image/png", image.contentType);
		user.ok("DELETE", "/v1/account/brandinglogobig", null);
		assertEquals("404-InvalidRequest", anonymous.error("GET", "/v1/" + logo, null));
		assertEquals("403-NoKeyAttached", user.error("POST", "/v1/account/migratepk", "-----BEGIN RSA PRIVATE KEY-----"));
		// blocked after wrong answers, unblocked with the mailed link
		for (int i = 0; i < 6; i++)
			new User(email).call("POST", "/?token=1", TestAccounts.toXml(TestAccounts.tokenRequest(new User(email).xml("POST", "/?challenge=1", null), "bad")));
		assertEquals("403-AccountBlocked", new User(email).error("POST", "/?token=1",
				TestAccounts.toXml(TestAccounts.tokenRequest(new User(email).xml("POST", "/?challenge=1", null), "pw2"))));
		String unblock = fromMail(email, "unblock/([0-9a-f-]+[0-9]+)\\?");
		assertEquals("404-InvalidUid", anonymous.error("POST", "/v1/account/unblock", "<r><email>" + email + "</email><uid>nosuch</uid></r>"));
		anonymous.ok("POST", "/v1/account/unblock", "<r><email>" + email + "</email><uid>" + unblock + "</uid></r>");
		signIn(email, "pw2");
	}

	@Test
	public void accountExternalPairing() throws Exception {
		User anonymous = new User(null);
		String uuid = unique("ext"), email = unique("y3ext") + "@example.org";
		assertEquals("404-InvalidUid", anonymous.error("POST", "/v1/account/getexternal", uuid));
		assertEquals(0, ExternalProviderPairing.createPending(uuid, "google"));
		assertEquals("pending", anonymous.xml("POST", "/v1/account/getexternal", uuid).getChildText("state"));
		anonymous.ok("POST", "/v1/account/setexternal", "<update><uuid>" + uuid + "</uuid><email>" + email
				+ "</email><firstname>X</firstname><lastname>Y</lastname><language>en</language></update>");
		Element pairing = anonymous.xml("POST", "/v1/account/getexternal", uuid);
		assertEquals("waiting", pairing.getChildText("state"));
		assertEquals(email, pairing.getChildText("email"));
		anonymous.ok("POST", "/v1/account/resendvalidationemail", "<r><email>" + uuid + "</email><external>1</external></r>");
		assertEquals("403-InvalidUsername", anonymous.error("POST", "/v1/account/setexternal", "<complete><uuid>" + uuid + "</uuid><code>bad</code></complete>"));
		assertEquals(email, anonymous.ok("POST", "/v1/account/setexternal", "<complete><uuid>" + uuid + "</uuid><code>"
				+ ExternalProviderPairing.loadEntry(uuid).getVerificationCode() + "</code></complete>"));
		assertEquals("complete", anonymous.xml("POST", "/v1/account/getexternal", uuid).getChildText("state"));
	}

	@Test
	public void drives() throws Exception {
		User user = newUser("y3drv");
		String d1 = newDrive(user, false), d2 = newDrive(user, false);
		assertEquals("400-AlreadyExists", user.error("POST", "/v1/drive", "<createdrive><id>" + d1 + "</id><name>Again</name></createdrive>"));
		assertTrue(user.ok("GET", "/v1/drive", null).contains("<id>" + d1 + "</id>"));
		user.ok("POST", "/v1/drive/" + d1, "<updatedrive><name>Renamed</name><language>fr</language><mailpolicy>none</mailpolicy>"
				+ "<publishpolicy>auto</publishpolicy><downloadpolicy>45</downloadpolicy></updatedrive>");
		Element details = user.xml("GET", "/v1/drive/" + d1, null);
		assertEquals("Renamed", details.getChildText("name"));
		assertEquals("fr", details.getChildText("language"));
		assertEquals("none", details.getChildText("mailpolicy"));
		assertEquals("45", details.getChildText("downloadpolicy"));
		assertEquals(user.email, details.getChild("owners").getChild("member").getChildText("email"));
		assertEquals("branding", user.xml("GET", "/v1/drive/" + d1 + "?branding=1", null).getName());
		user.ok("PUT", "/v1/node/" + d1 + "/Docs", null);
		String uid = uidOf(user.xml("GET", "/v1/node/" + d1 + "/", null), "Docs");
		assertEquals("/" + d1 + "/Docs", user.ok("GET", "/v1/drive/" + d1 + "?uid=" + uid, null));
		// owners
		Element added = user.xml("POST", "/v1/drive/" + d1, "<addowners><members><member>" + other.email + "</member></members></addowners>");
		assertEquals("ok", added.getChild("member").getChildText("status"));
		assertTrue(other.ok("GET", "/v1/drive", null).contains(d1));
		assertEquals(2, user.xml("GET", "/v1/drive/" + d1, null).getChild("owners").getChildren().size());
		user.xml("POST", "/v1/drive/" + d1, "<removeowners><members><member>" + other.email + "</member></members></removeowners>");
		assertEquals(1, user.xml("GET", "/v1/drive/" + d1, null).getChild("owners").getChildren().size());
		// delete: not while it holds a folder
		assertEquals("400-NotEmpty", user.error("DELETE", "/v1/drive/" + d1, null));
		user.ok("DELETE", "/v1/drive/" + d2, null);
		assertTrue(!user.ok("GET", "/v1/drive", null).contains(d2));
		assertEquals("404-InvalidUid", user.error("GET", "/v1/drive/NOSUCH" + d2, null));
	}

	@Test
	public void driveSafeKeys() throws Exception {
		User user = newUser("y3keys"), member = newUser("y3member");
		Key key = new Key(user), memberKey = new Key(member);
		String drive = newDrive(user, true);
		user.ok("POST", "/v1/drive/" + drive, "<activatesafe/>");
		user.secret = openSafe(user, key, drive);
		user.put("/v1/leaf/" + drive + "/k.txt", "for members");
		user.ok("POST", "/v1/drive/" + drive, "<addowners><members><member>" + member.email + "</member></members></addowners>");
		Element programmed = user.xml("POST", "/v1/drive/" + drive, "<programkeys><members><member>" + member.email + "</member></members></programkeys>");
		assertEquals("ok", programmed.getChild("member").getChildText("status"));
		member.secret = openSafe(member, memberKey, drive);
		assertEquals("for members", member.ok("GET", "/v1/leaf/" + drive + "/k.txt", null));
		user.xml("POST", "/v1/drive/" + drive, "<revokekeys><members><member>" + member.email + "</member></members></revokekeys>");
		assertEquals("403-InvalidSafeSecret", member.error("POST", "/?unlock=1", "<requestsafesecret><drive>" + drive + "</drive><challengeresponse>"
				+ memberKey.open(member.ok("POST", "/?encodeduserlock=" + drive, null, "y3-ekey-serial", memberKey.serial))
				+ "</challengeresponse></requestsafesecret>", "y3-ekey-serial", memberKey.serial));
	}

	@Test
	public void nodes() throws Exception {
		String d = newDrive(owner, false);
		owner.ok("PUT", "/v1/node/" + d + "/Reports", null);
		owner.ok("PUT", "/v1/node/" + d + "/Reports/2024", null);
		owner.put("/v1/leaf/" + d + "/Reports/a.txt", "a");
		owner.put("/v1/leaf/" + d + "/Reports/b.txt", "bb");
		Element content = owner.xml("GET", "/v1/node/" + d + "/Reports", null);
		assertEquals(3, items(content).size());
		String folder = content.getChildText("uid");
		// paging and order
		Element page = owner.xml("GET", "/v1/node/" + d + "?uid=" + folder + "&limit=2", null);
		assertEquals("true", page.getChildText("hasmore"));
		assertEquals(2, items(page).size());
		Element desc = owner.xml("GET", "/v1/node/" + d + "/Reports?order=desc", null);
		assertEquals(items(content).get(0).getChildText("uid"), items(desc).get(2).getChildText("uid"));
		assertEquals("2024", items(owner.xml("GET", "/v1/node/" + d + "/Reports?order=ASC", null)).get(0).getChildText("name"));
		assertEquals("b.txt", items(desc).get(0).getChildText("name"));
		assertEquals("node", owner.xml("GET", "/v1/node/" + d + "/Reports?details=1", null).getChildText("type"));
		// rename by path and by uid
		owner.ok("POST", "/v1/node/" + d + "/Reports/2024", "<rename>2025</rename>");
		String year = uidOf(owner.xml("GET", "/v1/node/" + d + "/Reports", null), "2025");
		owner.ok("POST", "/v1/node/" + d + "?uid=" + year, "<rename>Archive</rename>");
		assertEquals("Archive", owner.xml("GET", "/v1/node/" + d + "?uid=" + year + "&details=1", null).getChildText("name"));
		// readers and writers, by path and by uid
		owner.xml("POST", "/v1/node/" + d + "/Reports", "<addmembers><type>readers</type><message>hi</message><members><member>" + other.email
				+ "</member></members></addmembers>");
		owner.xml("POST", "/v1/node/" + d + "?uid=" + year, "<addmembers><type>writers</type><members><member>" + other.email + "</member></members></addmembers>");
		Element details = owner.xml("GET", "/v1/node/" + d + "/Reports?details=1", null);
		assertEquals(other.email, details.getChild("readers").getChild("member").getChildText("email"));
		assertEquals(other.email, owner.xml("GET", "/v1/node/" + d + "?uid=" + year + "&details=1", null).getChild("writers").getChild("member").getChildText("email"));
		assertNotNull(uidOf(other.xml("GET", "/v1/node/" + d + "/Reports", null), "b.txt"));
		owner.xml("POST", "/v1/node/" + d + "/Reports", "<removemembers><type>readers</type><members><member>" + other.email + "</member></members></removemembers>");
		owner.xml("POST", "/v1/node/" + d + "?uid=" + year, "<removemembers><type>writers</type><members><member>" + other.email + "</member></members></removemembers>");
		assertEquals(null, owner.xml("GET", "/v1/node/" + d + "/Reports?details=1", null).getChild("readers"));
		assertEquals("400-InvalidParameter", owner.error("POST", "/v1/node/" + d + "/Reports", "<addmembers><type>owners</type></addmembers>"));
		owner.ok("POST", "/v1/node/" + d + "/Reports", "<finalizequickshare><timestamp>1</timestamp><recipients>" + other.email
				+ "</recipients><message>m</message></finalizequickshare>");
		owner.ok("POST", "/v1/node/" + d + "?uid=" + year, "<finalizequickshare><timestamp>1</timestamp><recipients>" + other.email
				+ "</recipients><message>m</message></finalizequickshare>");
		assertEquals(other.email, owner.xml("GET", "/v1/node/" + d + "?uid=" + year + "&details=1", null).getChild("readers").getChild("member").getChildText("email"));
		// delete by path and by uid
		owner.xml("DELETE", "/v1/node/" + d + "/Reports/Archive", null);
		owner.xml("DELETE", "/v1/node/" + d + "?uid=" + uidOf(owner.xml("GET", "/v1/node/" + d + "/Reports", null), "a.txt"), null);
		Element left = owner.xml("GET", "/v1/node/" + d + "/Reports", null);
		assertEquals(1, items(left).size());
		assertEquals("b.txt", items(left).get(0).getChildText("name"));
		assertEquals("404-InvalidRequest", owner.error("GET", "/v1/node/" + d + "/Nowhere", null));
	}

	@Test
	public void leaves() throws Exception {
		String d = newDrive(owner, false);
		owner.ok("PUT", "/v1/node/" + d + "/In", null);
		assertEquals("200-null", owner.put("/v1/leaf/" + d + "/In/a.txt", "hello"));
		assertEquals("200-null", owner.put("/v1/leaf/" + d + "/In/a.txt", "hello again"));
		assertEquals("hello again", owner.ok("GET", "/v1/leaf/" + d + "/In/a.txt", null));
		String uid = uidOf(owner.xml("GET", "/v1/node/" + d + "/In", null), "a.txt");
		HttpFakes.Response head = owner.call("HEAD", "/v1/leaf/" + d + "?uid=" + uid, null);
		assertEquals("text/plain", head.headers.get("content-type"));
		assertEquals("0.0002", owner.xml("GET", "/v1/node/" + d + "?uid=" + uid + "&details=1", null).getChildText("version"));
		assertEquals("hello again", owner.ok("GET", "/v1/leaf/" + d + "?uid=" + uid + "&version=0.0002", null));
		assertEquals("404-InvalidUid", owner.error("GET", "/v1/leaf/" + d + "?uid=" + uid + "&version=0.0001", null));
		assertEquals("200-null", owner.put("/v1/leaf/" + d + "?uid=" + uid, "by uid"));
		assertEquals("by uid", owner.ok("GET", "/v1/leaf/" + d + "?uid=" + uid, null));
		assertEquals("200-null", owner.put("/v1/leaf/" + d + "/In/c.txt?check=1&size=10", ""));
		assertEquals("400-BadDigest", owner.put("/v1/leaf/" + d + "/In/d.txt", "digest", "Content-MD5", "AAAAAAAAAAAAAAAAAAAAAA=="));
		// the right digest is kept and read back
		assertEquals("200-null", owner.put("/v1/leaf/" + d + "/In/d.txt", "digest", "Content-MD5", DigestUtils.md5Hex("digest")));
		assertEquals(DigestUtils.md5Hex("digest"), owner.call("HEAD", "/v1/leaf/" + d + "/In/d.txt", null).headers.get("content-md5"));
		// without a type (as the multipart completion below) the default type is kept
		assertEquals(200, owner.send("PUT", "/v1/leaf/" + d + "/In/e.bin", "typeless".getBytes("UTF-8")).status);
		owner.ok("POST", "/v1/leaf/" + d + "/In/a.txt", "<publish><message>v1</message></publish>");
		owner.ok("POST", "/v1/leaf/" + d + "?uid=" + uid, "<publish><message>v2</message></publish>");
		// multipart: begin, parts, complete with the whole length
		String id = owner.ok("POST", "/v1/leaf/" + d + "/In/big.txt?uploads=1", null);
		owner.put("/v1/leaf/" + d + "/In/big.txt?uploadid=" + id + "&partnumber=1", "part one,");
		owner.put("/v1/leaf/" + d + "/In/big.txt?uploadid=" + id + "&partnumber=2", "part two");
		assertEquals("400-InvalidParameter", owner.error("POST", "/v1/leaf/" + d + "/In/big.txt?uploadid=nosuch", null, "y3-upload-length", "17"));
		owner.ok("POST", "/v1/leaf/" + d + "/In/big.txt?uploadid=" + id, null, "y3-upload-length", "17");
		HttpFakes.Response big = owner.call("GET", "/v1/leaf/" + d + "/In/big.txt", null);
		assertEquals("part one,part two", big.text());
		assertEquals("17", big.headers.get("content-length"));
		// begun by uid (the leaf's name in its folder), parts and completion by its path: in a folder and at the drive root
		owner.put("/v1/leaf/" + d + "/r.txt", "root");
		String rootUid = uidOf(owner.xml("GET", "/v1/node/" + d + "/", null), "r.txt");
		for (String[] leaf : new String[][] { { uid, "In/a.txt" }, { rootUid, "r.txt" } }) {
			id = owner.ok("POST", "/v1/leaf/" + d + "?uid=" + leaf[0] + "&uploads=1", null);
			owner.put("/v1/leaf/" + d + "/" + leaf[1] + "?uploadid=" + id + "&partnumber=1", "replaced");
			owner.ok("POST", "/v1/leaf/" + d + "/" + leaf[1] + "?uploadid=" + id, null, "y3-upload-length", "8");
			assertEquals("replaced", owner.ok("GET", "/v1/leaf/" + d + "?uid=" + leaf[0], null));
		}
		// the upload servlet's multipart form: fields first, then the file
		HttpEntity form = MultipartEntityBuilder.create().addTextBody("drive", d).addTextBody("path", "In").addTextBody("token", owner.token)
				.addTextBody("user", owner.email).addTextBody("size", "7")
				.addBinaryBody("file", "form up".getBytes("UTF-8"), ContentType.TEXT_PLAIN, "form.txt").build();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		form.writeTo(bytes);
		HttpFakes.Response uploaded = new HttpFakes.Response();
		new Y3HttpUploadServlet().service(new HttpFakes.Request("POST", null).body(bytes.toByteArray(), form.getContentType().getValue()).build(),
				uploaded.build());
		assertEquals(200, uploaded.status);
		assertEquals("form up", owner.ok("GET", "/v1/leaf/" + d + "/In/form.txt", null));
		HttpEntity forged = MultipartEntityBuilder.create().addTextBody("drive", d).addTextBody("token", "forged").addTextBody("user", owner.email)
				.addBinaryBody("file", "x".getBytes("UTF-8"), ContentType.TEXT_PLAIN, "x.txt").build();
		bytes.reset();
		forged.writeTo(bytes);
		HttpFakes.Response refused = new HttpFakes.Response();
		new Y3HttpUploadServlet().service(new HttpFakes.Request("POST", null).body(bytes.toByteArray(), forged.getContentType().getValue()).build(),
				refused.build());
		assertEquals("403-InvalidToken", refused.status + "-" + refused.headers.get("y3-error"));
	}

	@Test
	public void sharesDecideWhoReadsAndWrites() throws Exception {
		String d = newDrive(owner, false), shared = "/v1/node/" + d + "/Shared";
		owner.ok("PUT", shared, null);
		owner.put("/v1/leaf/" + d + "/Shared/s.txt", "shared");
		assertEquals("403-NoAccess", other.error("GET", "/v1/node/" + d + "/", null));
		assertEquals("403-NoAccess", other.error("GET", "/v1/leaf/" + d + "/Shared/s.txt", null));
		assertEquals("403-NoAccess", other.error("PUT", shared + "/Mine", null));
		assertEquals("403-NoAccess", other.put("/v1/leaf/" + d + "/Shared/o.txt", "o"));
		assertEquals("403-NoAccess", other.error("GET", "/v1/drive/" + d, null));
		owner.xml("POST", shared, "<addmembers><type>readers</type><members><member>" + other.email + "</member></members></addmembers>");
		assertEquals("shared", other.ok("GET", "/v1/leaf/" + d + "/Shared/s.txt", null));
		assertEquals("403-NoAccess", other.put("/v1/leaf/" + d + "/Shared/o.txt", "o"));
		assertEquals("403-NoAccess", other.error("POST", shared, "<rename>Mine</rename>"));
		owner.xml("POST", shared, "<addmembers><type>writers</type><members><member>" + other.email + "</member></members></addmembers>");
		assertEquals("200-null", other.put("/v1/leaf/" + d + "/Shared/o.txt", "o"));
		other.ok("PUT", shared + "/Mine", null);
		assertEquals("o", owner.ok("GET", "/v1/leaf/" + d + "/Shared/o.txt", null));
	}

	@Test
	public void adminUsersAndVersion() throws Exception {
		String adminEmail = unique("y3admin") + "@example.org";
		TestAccounts.newAdmin(adminEmail, PASSWORD);
		User admin = signIn(adminEmail, PASSWORD);
		assertEquals("403-NoAccess", owner.error("GET", "/v1/admin/users", null));
		assertEquals("403-NoToken", new User(null).error("GET", "/v1/admin/users", null));
		String email = unique("y3new") + "@example.org";
		admin.ok("POST", "/v1/admin/users", "<createuser><email>" + email + "</email><firstname>N</firstname><lastname>U</lastname><passwordsha>"
				+ TestAccounts.hash("x") + "</passwordsha></createuser>");
		Element listed = admin.xml("GET", "/v1/admin/users?from=" + email + "&limit=1", null).getChild("user");
		assertEquals(email, listed.getChildText("email"));
		admin.ok("POST", "/v1/admin/users", "<updateuser><email>" + email + "</email><firstname>New</firstname><role>admin</role></updateuser>");
		listed = admin.xml("GET", "/v1/admin/users?from=" + email + "&limit=1", null).getChild("user");
		assertEquals("New", listed.getChildText("firstname"));
		assertEquals("admin", listed.getChildText("role"));
		admin.ok("DELETE", "/v1/admin/users?email=" + email, null);
		assertTrue(!admin.ok("GET", "/v1/admin/users", null).contains(email));
		assertEquals("404-InvalidUid", admin.error("DELETE", "/v1/admin/users?email=" + email, null));
		// version, without sign-in
		Element edition = new User(null).xml("GET", "/v1/version", null);
		assertEquals("community", edition.getChildText("editionname"));
		assertEquals("false", edition.getChildText("needinit"));
		assertEquals("404-InvalidRequest", new User(null).error("GET", "/v2/version", null));
		assertEquals("404-InvalidRequest", owner.error("GET", "/v2/drive", null));
		assertEquals("400-InvalidUri", owner.error("GET", "v1/version", null));
	}
}
