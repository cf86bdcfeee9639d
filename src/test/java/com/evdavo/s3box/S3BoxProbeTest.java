package com.evdavo.s3box;

import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.commands.ApiCommands;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestTemplates;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.jdom2.Element;
import org.junit.Test;

/** TEMPORARY probe, removed before the report. */
public class S3BoxProbeTest {

	static String sign(String key, String sts) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return Base64.encodeBase64String(mac.doFinal(sts.getBytes(StandardCharsets.UTF_8)));
	}

	static java.util.Map<String, String> extra = new java.util.HashMap<>();
	static HttpFakes.Response call(String email, String secret, String method, String path, String query, byte[] body, String md5) throws Exception {
		HttpFakes.Request r = new HttpFakes.Request(method, path);
		for (java.util.Map.Entry<String, String> e : extra.entrySet()) r.header(e.getKey(), e.getValue());
		extra.clear();
		r.servletPath = "/S3BoxHTTPServlet";
		String date = "Mon, 01 Jan 2024 00:00:00 GMT";
		r.header("Date", date);
		if (body != null) { r.body(body, null); r.header("Content-Length", String.valueOf(body.length)); }
		if (md5 != null) r.header("Content-MD5", md5);
		String sub = "";
		if (query != null) {
			r.queryString = query;
			for (String p : query.split("&")) {
				String[] kv = p.split("=", 2);
				r.param(kv[0], kv.length > 1 ? kv[1] : "");
			}
		}
		if (query != null) {
			java.util.TreeMap<String, String> sr = new java.util.TreeMap<>();
			for (String p : query.split("&")) {
				String[] kv = p.split("=", 2);
				if (kv[0].matches("uploads|uploadId|partNumber|response-.*|versioning"))
					sr.put(kv[0], kv.length > 1 ? kv[1] : "");
			}
			for (java.util.Map.Entry<String, String> e : sr.entrySet())
				sub += (sub.isEmpty() ? "?" : "&") + e.getKey() + (e.getValue().isEmpty() ? "" : "=" + e.getValue());
		}
		String sts = method + "\n" + (md5 == null ? "" : md5) + "\n\n" + date + "\n" + "/S3BoxHTTPServlet" + path + sub;
		r.header("Authorization", "AWS " + email + ":" + sign(secret, sts));
		HttpFakes.Response resp = new HttpFakes.Response();
		new S3BoxHTTPServlet().service(r.build(), resp.build());
		System.out.println("### " + method + " " + path + " " + query + " -> " + resp.status + " " + resp.message + " " + resp.headers + "\n" + (resp.bytes().length > 3000 ? "<" + resp.bytes().length + " bytes>" : resp.text().replaceAll("(?s)<Owner>.*?</Owner>|<LastModified>.*?</LastModified>|<StorageClass>.*?</StorageClass>|<.xml.*?>", "")));
		return resp;
	}

	@Test
	public void probe() throws Exception {
		TestTemplates.load();
		String email = "s3probe" + System.nanoTime() + "@example.com";
		System.out.println("### createUser " + com.evdavo.test.TestAccounts.createUser(email, "pw1"));
		System.out.println("### validate " + com.evdavo.test.TestAccounts.validate(email));
		com.evdavo.test.TestAccounts.Session se = com.evdavo.test.TestAccounts.signIn(email, "pw1");
		String pw = com.evdavo.test.TestAccounts.hash("pw1");
		System.out.println("### LOG " + com.evdavo.storage.StorageTestSupport.dataDir);
		String drive = "S3P" + (System.nanoTime() % 100000);
		System.out.println("### createDrive " + (se == null ? DriveManager.createDrive(email, drive) : com.evdavo.test.TestAccounts.createDrive(se, drive)));
		call(email, pw, "GET", "/", null, null, null);
		call(email, pw, "PUT", "/" + drive + "x", null, null, null);
		call(email, pw, "GET", "/", null, null, null);
		call(email, pw, "PUT", "/" + drive.toLowerCase() + "/l.txt", null, "hello".getBytes(), null);
		call(email, pw, "PUT", "/" + drive + "/a.txt", null, "hello".getBytes(), null);
		call(email, pw, "PUT", "/" + drive + "/docs/b.txt", null, "world".getBytes(), null);
		call(email, pw, "GET", "/" + drive, null, null, null);
		call(email, pw, "GET", "/" + drive + "/a.txt", "response-content-type=text/plain", null, null);
		call(email, pw, "GET", "/" + drive + "/docs/b.txt", null, null, null);
		HttpFakes.Response init = call(email, pw, "POST", "/" + drive + "/sub/big.bin", "uploads", null, null);
		String uid = init.text().replaceAll("(?s).*<UploadId>(.*)</UploadId>.*", "$1");
		byte[] p1 = new byte[70000]; new java.util.Random(1).nextBytes(p1);
		byte[] p2 = "tail-part".getBytes();
		call(email, pw, "PUT", "/" + drive + "/sub/big.bin", "partNumber=1&uploadId=" + uid, p1, null);
		call(email, pw, "PUT", "/" + drive + "/sub/big.bin", "partNumber=2&uploadId=" + uid, p2, null);
		extra.put("y3-upload-length", "" + (p1.length + p2.length));
		call(email, pw, "POST", "/" + drive + "/sub/big.bin", "uploadId=" + uid, "<CompleteMultipartUpload/>".getBytes(), null);
		HttpFakes.Request hr = null;
		HttpFakes.Response big = call(email, pw, "GET", "/" + drive + "/sub/big.bin", null, null, null);
		System.out.println("### big length " + big.bytes().length);
		call(email, pw, "GET", "/" + drive, "prefix=sub/", null, null);
		call(email, pw, "GET", "/" + drive, "max-keys=1", null, null);
		call(email, pw, "GET", "/" + drive, "max-keys=1&marker=a.txt", null, null);
		call(email, pw, "GET", "/" + drive, "prefix=docs/&marker=docs/a.txt", null, null);
		call(email, pw, "GET", "/" + drive, "prefix=docs/&marker=docs/b.txt", null, null);
		HttpFakes.Response init2 = call(email, pw, "POST", "/" + drive + "/x.bin", "uploads", null, null);
		String uid2 = init2.text().replaceAll("(?s).*<UploadId>(.*)</UploadId>.*", "$1");
		call(email, pw, "DELETE", "/" + drive + "/x.bin", "uploadId=" + uid2, null, null);
		call(email, pw, "DELETE", "/" + drive + "/x.bin", "uploadId=" + uid2, null, null);
		call(email, pw, "PUT", "/" + drive + "/bad.txt", null, "hello".getBytes(), "XUFAKrxLKna5cZ2REBfFkg==");
		call(email, pw, "PUT", "/" + drive + "/good.txt", null, "hello".getBytes(), "XUFAKrxLKna5cZ2REBfFkg==");
		call(email, pw, "PUT", "/" + drive + "/good2.txt", null, "hello".getBytes(), "5d41402abc4b2a76b9719d911017c592");
		call(email, pw, "GET", "/NOSUCHBUCKET" + drive, null, null, null);
		call(email, pw, "GET", "/NOSUCHBUCKET" + drive + "/a.txt", null, null, null);
		call(email, pw, "PUT", "/NOSUCHBUCKET" + drive + "/a.txt", null, "hello".getBytes(), null);
		com.evdavo.ezcnet.ConfigCode.saveCode(drive + "X", "flatbucketmode", "1");
		call(email, pw, "PUT", "/" + drive + "x/k0.txt", null, "flat0".getBytes(), null);
		call(email, pw, "PUT", "/" + drive + "x/f/g/h.txt", null, "flat1".getBytes(), null);
		call(email, pw, "PUT", "/" + drive + "x/f/i.txt", null, "flat2".getBytes(), null);
		call(email, pw, "PUT", "/" + drive + "x/k.txt", null, "flat3".getBytes(), null);
		call(email, pw, "GET", "/" + drive + "x", null, null, null);
		call(email, pw, "GET", "/" + drive + "x", "delimiter=/", null, null);
		call(email, pw, "GET", "/" + drive + "x", "delimiter=/&prefix=f/", null, null);
		call(email, pw, "GET", "/" + drive + "x/f/g/h.txt", null, null, null);
		HttpFakes.Response lr = call(email, pw, "GET", "/", null, null, null);
		String sid = lr.cookies.get(0).getValue();
		System.out.println("### cookies " + lr.cookies.size() + " " + sid + " read=" + com.evdavo.storage.session.SessionTokens.readSession(new XmlResponse("DEFAULT", true), sid, new com.evdavo.storage.session.SessionInfo()));
		extra.put("y3-session-id", sid);
		call(email, pw, "PUT", "/", "logout", null, null);
		System.out.println("### after logout read=" + com.evdavo.storage.session.SessionTokens.readSession(new XmlResponse("DEFAULT", true), sid, new com.evdavo.storage.session.SessionInfo()));
		call(email, "wrong", "GET", "/", null, null, null);
		System.out.println("### LOG " + com.evdavo.storage.StorageTestSupport.dataDir);
	}
}
