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

	static HttpFakes.Response call(String email, String secret, String method, String path, String query, byte[] body, String md5) throws Exception {
		HttpFakes.Request r = new HttpFakes.Request(method, path);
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
		if (query != null && (query.contains("uploads") || query.contains("uploadId")))
			sub = "?" + query.replaceAll("^.*?(partNumber|uploadId|uploads)", "$1");
		String sts = method + "\n" + (md5 == null ? "" : md5) + "\n\n" + date + "\n" + "/S3BoxHTTPServlet" + path + sub;
		r.header("Authorization", "AWS " + email + ":" + sign(secret, sts));
		HttpFakes.Response resp = new HttpFakes.Response();
		new S3BoxHTTPServlet().service(r.build(), resp.build());
		System.out.println("### " + method + " " + path + " " + query + " -> " + resp.status + " " + resp.message + " " + resp.headers + "\n" + resp.text());
		return resp;
	}

	@Test
	public void probe() throws Exception {
		TestTemplates.load();
		String email = "s3probe" + System.nanoTime() + "@example.com";
		String pw = "0123456789abcdef0123456789abcdef01234567";
		Element root = new Element("createuser");
		root.addContent(new Element("email").setText(email));
		root.addContent(new Element("password").setText(pw));
		XmlResponse xr = new XmlResponse("SMARTFOLDERS");
		xr.setWorkspace(UserCredentials.createAdmin());
		System.out.println("### createUser " + ApiCommands.createUser(root, xr));
		String drive = "s3p" + (System.nanoTime() % 100000);
		System.out.println("### createDrive " + DriveManager.createDrive(email, drive));
		call(email, pw, "GET", "/", null, null, null);
		call(email, pw, "PUT", "/" + drive + "x", null, null, null);
		call(email, pw, "GET", "/", null, null, null);
		call(email, pw, "PUT", "/" + drive + "/a.txt", null, "hello".getBytes(), null);
		call(email, pw, "PUT", "/" + drive + "/docs/b.txt", null, "world".getBytes(), null);
		call(email, pw, "GET", "/" + drive, null, null, null);
		call(email, pw, "GET", "/" + drive + "/a.txt", "response-content-type=text/plain", null, null);
		call(email, pw, "GET", "/" + drive + "/docs/b.txt", null, null, null);
		HttpFakes.Response init = call(email, pw, "POST", "/" + drive + "/big.bin", "uploads", null, null);
		call(email, "wrong", "GET", "/", null, null, null);
		System.out.println("### LOG " + com.evdavo.storage.StorageTestSupport.dataDir);
	}
}
