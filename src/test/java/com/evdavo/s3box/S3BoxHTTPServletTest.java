package com.evdavo.s3box;

import static org.junit.Assert.*;

import com.evdavo.ezcnet.AsyncUploadCleaner;
import com.evdavo.ezcnet.Concern;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.concern.IndexCursor;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.queue.QueueReader;
import com.evdavo.storage.session.SessionInfo;
import com.evdavo.storage.session.SessionTokens;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestAccounts;

import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The S3 box through S3BoxHTTPServlet (mapped at /S3BoxHTTPServlet/*), each request signed as an S3
 * client signs it (signature version 2): HMAC-SHA1, keyed with the account's password hash, over
 * verb, Content-MD5, Content-Type, Date and the resource as sent, percent-encoded ("/S3BoxHTTPServlet/",
 * "/bucket/" or "/bucket/key", as boto3 signs it) with its sub-resources.
 */
public class S3BoxHTTPServletTest {

	private static final String DATE = "Mon, 01 Jan 2024 00:00:00 GMT";
	private static String email, secret, bucket;

	@BeforeClass
	public static void setUp() throws Exception {
		email = "s3box" + System.nanoTime() + "@example.com";
		TestAccounts.Session session = TestAccounts.newUser(email, "s3-secret");
		secret = TestAccounts.hash("s3-secret");
		bucket = newName();
		assertEquals(0, TestAccounts.createDrive(session, bucket));
	}

	private static String newName() {
		return "S3B" + Long.toString(System.nanoTime(), 36).toUpperCase();
	}

	/** A request of the user signed with the given key (none when null); headers are name, value pairs; path as sent (percent-encoded). */
	private static HttpFakes.Response send(String user, String key, String method, String path, String query, byte[] body, String... headers) throws Exception {
		HttpFakes.Request r = new HttpFakes.Request(method, URLDecoder.decode(path, "UTF-8"));
		r.servletPath = "/S3BoxHTTPServlet";
		r.requestURI = r.servletPath + path;
		r.header("Date", DATE);
		for (int i = 0; i < headers.length; i += 2)
			r.header(headers[i], headers[i + 1]);
		if (body != null)
			r.body(body, r.headers.get("content-type")).header("Content-Length", String.valueOf(body.length));
		TreeMap<String, String> subResources = new TreeMap<>();
		if (query != null) {
			r.queryString = query;
			for (String p : query.split("&")) {
				String[] kv = p.split("=", 2);
				r.param(kv[0], kv.length > 1 ? kv[1] : "");
				if (kv[0].matches("uploads|uploadId|partNumber|response-.*"))
					subResources.put(kv[0], kv.length > 1 ? "=" + kv[1] : "");
			}
		}
		StringBuilder sts = new StringBuilder(method).append('\n')
				.append(nullToEmpty(r.headers.get("content-md5"))).append('\n')
				.append(nullToEmpty(r.headers.get("content-type"))).append('\n')
				.append(DATE).append('\n').append(path.equals("/") ? r.requestURI : path.indexOf('/', 1) > 0 ? path : path + "/");
		char sep = '?';
		for (Map.Entry<String, String> e : subResources.entrySet()) {
			sts.append(sep).append(e.getKey()).append(e.getValue());
			sep = '&';
		}
		if (key != null)
			r.header("Authorization", "AWS " + user + ":" + Base64.encodeBase64String(hmac(key, sts.toString())));
		HttpFakes.Response response = new HttpFakes.Response();
		new S3BoxHTTPServlet().service(r.build(), response.build());
		return response;
	}

	private static byte[] hmac(String key, String stringToSign) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
		return mac.doFinal(stringToSign.getBytes(StandardCharsets.UTF_8));
	}

	private static HttpFakes.Response s3(String method, String path, String query, byte[] body, String... headers) throws Exception {
		return send(email, secret, method, path, query, body, headers);
	}

	private static String nullToEmpty(String s) {
		return s == null ? "" : s;
	}

	private static String md5(byte[] data) throws Exception {
		return Hex.encodeHexString(MessageDigest.getInstance("MD5").digest(data));
	}

	private static String tag(HttpFakes.Response r, String name) {
		String text = r.text();
		int start = text.indexOf("<" + name + ">");
		return start < 0 ? null : text.substring(start + name.length() + 2, text.indexOf("</" + name + ">", start));
	}

	private static void put(String path, String content) throws Exception {
		assertEquals(path, 200, s3("PUT", path, null, content.getBytes(StandardCharsets.UTF_8)).status);
	}

	@Test
	public void createsBucketsAndListsOwnedAndMountedOnes() throws Exception {
		String second = newName();
		HttpFakes.Response created = s3("PUT", "/" + second.toLowerCase(), null, null);
		assertEquals(200, created.status);
		assertEquals("/" + second, created.headers.get("location"));
		assertEquals("BucketAlreadyExists", s3("PUT", "/" + second, null, null).message);

		// Another user's drive, whose folder is shared with this user (mounted).
		String owner = "s3owner" + System.nanoTime() + "@example.com", ownerKey = TestAccounts.hash("owner-secret");
		TestAccounts.newUser(owner, "owner-secret");
		String shared = newName();
		assertEquals(200, send(owner, ownerKey, "PUT", "/" + shared, null, null).status);
		assertEquals(200, send(owner, ownerKey, "PUT", "/" + shared + "/team/x.txt", null, "x".getBytes()).status);
		share(owner, ownerKey, shared, "readers");

		HttpFakes.Response list = s3("GET", "/", null, null);
		assertEquals(200, list.status);
		for (String b : new String[] { bucket, second, shared })
			assertTrue(list.text(), list.text().contains("<Name>" + b + "</Name>"));
		assertFalse(list.text(), list.text().contains("1981-01-01"));
		assertEquals("x", s3("GET", "/" + shared + "/team/x.txt", null, null).text());
	}

	/** The owner shares the folder team of the drive with this user, as readers or writers (the drive is mounted). */
	private static void share(String owner, String ownerKey, String drive, String type) throws Exception {
		HttpFakes.Request request = new HttpFakes.Request("GET", "/" + drive + "/team/x.txt");
		request.servletPath = "/S3BoxHTTPServlet";
		IdDecoder ownerId = new IdDecoder(request.header("Date", DATE).header("Authorization", "AWS " + owner + ":"
				+ Base64.encodeBase64String(hmac(ownerKey, "GET\n\n\n" + DATE + "\n/" + drive + "/team/x.txt"))).build(),
				new HttpFakes.Response().build(), new String[] { "localhost" });
		Concern team = new IndexCursor().findByPath(ownerId.getResponse(), drive, drive + "/team");
		assertEquals(0, Concern.addToAccess(ownerId.getResponse(), team, type, new String[] { email }, "shared"));
	}

	@Test
	public void anotherUsersBucketIsReachedThroughItsSharesOnly() throws Exception {
		String owner = "s3ann" + System.nanoTime() + "@example.com", ownerKey = TestAccounts.hash("ann-secret");
		TestAccounts.newUser(owner, "ann-secret");
		String drive = newName();
		assertEquals(200, send(owner, ownerKey, "PUT", "/" + drive, null, null).status);
		assertEquals(200, send(owner, ownerKey, "PUT", "/" + drive + "/team/x.txt", null, "x".getBytes()).status);
		assertEquals("AccessDenied", s3("GET", "/" + drive, null, null).message);
		assertEquals("AccessDenied", s3("GET", "/" + drive + "/team/x.txt", null, null).message);
		assertEquals("AccessDenied", s3("PUT", "/" + drive + "/team/y.txt", null, "y".getBytes()).message);
		assertEquals(200, send(owner, ownerKey, "PUT", "/" + drive + "/private/p.txt", null, "p".getBytes()).status);
		share(owner, ownerKey, drive, "readers");
		assertEquals("x", s3("GET", "/" + drive + "/team/x.txt", null, null).text());
		String listed = s3("GET", "/" + drive, null, null).text();
		assertTrue(listed, listed.contains("team/") && !listed.contains("private/"));
		assertEquals("AccessDenied", s3("PUT", "/" + drive + "/team/y.txt", null, "y".getBytes()).message);
		assertEquals("AccessDenied", s3("PUT", "/" + drive + "/team/sub/y.txt", null, "y".getBytes()).message);
		assertEquals("AccessDenied", s3("PUT", "/" + drive + "/team/dir/", null, new byte[0]).message);
		assertEquals("AccessDenied", s3("POST", "/" + drive + "/team/m.bin", "uploads", null).message);
		share(owner, ownerKey, drive, "writers");
		put("/" + drive + "/team/y.txt", "y");
		assertEquals("y", send(owner, ownerKey, "GET", "/" + drive + "/team/y.txt", null, null).text());
	}

	@Test
	public void logoutClosesTheSession() throws Exception {
		HttpFakes.Response first = s3("GET", "/", null, null);
		Cookie sid = first.cookies.stream().filter(c -> "y3sid".equals(c.getName())).findFirst().get();
		XmlResponse system = new XmlResponse("DEFAULT", true);
		assertEquals(0, SessionTokens.readSession(system, sid.getValue(), new SessionInfo()));

		assertEquals(200, s3("PUT", "/", "logout", null, "y3-session-id", sid.getValue()).status);
		assertNotEquals(0, SessionTokens.readSession(system, sid.getValue(), new SessionInfo()));
	}

	@Test
	public void refusesRequestsWithoutValidCredentials() throws Exception {
		assertEquals("InvalidSecurity", send(email, null, "GET", "/", null, null).message);
		assertEquals("InvalidSecurity", send(email, "wrong-key", "GET", "/", null, null).message);
		HttpFakes.Response refused = send(null, null, "GET", "/", null, null, "Authorization", "AWS unknown-user@example.com:c2lnbmF0dXJl");
		assertEquals(403, refused.status);
		assertEquals("InvalidSecurity", refused.message);
		assertEquals("", refused.text());
	}

	@Test
	public void listsObjectsInFolderMode() throws Exception {
		String b = newName();
		assertEquals(200, s3("PUT", "/" + b, null, null).status);
		put("/" + b + "/a.txt", "A");
		put("/" + b + "/b.txt", "BB");
		put("/" + b + "/docs/c.txt", "CCC");
		put("/" + b + "/docs/d.txt", "DDDD");
		put("/" + b + "/caf%C3%A9.txt", "E");

		HttpFakes.Response all = s3("GET", "/" + b, null, null);
		assertEquals(String.valueOf(all.bytes().length), all.headers.get("content-length"));
		assertEquals(b, tag(all, "Name"));
		assertEquals("/", tag(all, "Delimiter"));
		assertEquals("1000", tag(all, "MaxKeys"));
		assertTrue(all.text(), all.text().contains("<Key>a.txt</Key>") && all.text().contains("<Key>b.txt</Key>"));
		assertTrue(all.text(), all.text().contains("<Prefix>docs/</Prefix>"));
		assertFalse(all.text(), all.text().contains("c.txt"));

		HttpFakes.Response page = s3("GET", "/" + b, "max-keys=1", null);
		assertEquals("1", tag(page, "MaxKeys"));
		assertEquals("true", tag(page, "IsTruncated"));
		assertEquals("a.txt", tag(page, "Key"));
		HttpFakes.Response next = s3("GET", "/" + b, "max-keys=1&marker=a.txt", null);
		assertEquals("a.txt", tag(next, "Marker"));
		assertEquals("b.txt", tag(next, "Key"));

		HttpFakes.Response docs = s3("GET", "/" + b, "prefix=docs/&marker=docs/c.txt", null);
		assertEquals("docs/", tag(docs, "Prefix"));
		assertEquals("docs/d.txt", tag(docs, "Key"));
		assertEquals("4", tag(docs, "Size"));
		assertFalse(docs.text(), docs.text().contains("c.txt</Key>"));
	}

	@Test
	public void listsObjectsInFlatMode() throws Exception {
		String b = newName();
		assertEquals(200, s3("PUT", "/" + b, null, null).status);
		assertEquals(0, ConfigCode.saveCode(b, "flatbucketmode", "1"));
		put("/" + b + "/f/g/h.txt", "H");
		put("/" + b + "/f/i.txt", "I");
		put("/" + b + "/k.txt", "K");

		HttpFakes.Response flat = s3("GET", "/" + b, null, null);
		assertTrue(flat.text(), flat.text().contains("<Delimiter />"));
		assertTrue(flat.text(), flat.text().contains("<Key>f/g/h.txt</Key>") && flat.text().contains("<Key>f/i.txt</Key>"));
		assertFalse(flat.text(), flat.text().contains("CommonPrefixes"));

		HttpFakes.Response top = s3("GET", "/" + b, "delimiter=/", null);
		assertTrue(top.text(), top.text().contains("<Key>k.txt</Key>") && top.text().contains("<Prefix>f/</Prefix>"));
		assertFalse(top.text(), top.text().contains("f/i.txt"));

		HttpFakes.Response f = s3("GET", "/" + b, "delimiter=/&prefix=f/", null);
		assertEquals("f/i.txt", tag(f, "Key"));
		assertTrue(f.text(), f.text().contains("<Prefix>f/g/</Prefix>"));

		assertEquals("H", s3("GET", "/" + b + "/f/g/h.txt", null, null).text());
	}

	@Test
	public void putsAndGetsObjects() throws Exception {
		byte[] data = "hello s3 box".getBytes(StandardCharsets.UTF_8);
		HttpFakes.Response stored = s3("PUT", "/" + bucket + "/put/deep/hello.txt", null, data,
				"Content-Type", "text/x-hello", "Content-MD5", md5(data));
		assertEquals(200, stored.status);
		assertEquals(md5(data), stored.headers.get("etag"));

		HttpFakes.Response got = s3("GET", "/" + bucket + "/put/deep/hello.txt", null, null);
		assertEquals(200, got.status);
		assertArrayEquals(data, got.bytes());
		assertEquals("text/x-hello", got.headers.get("content-type"));
		assertEquals(String.valueOf(data.length), got.headers.get("content-length"));

		HttpFakes.Response overridden = s3("GET", "/" + bucket + "/put/deep/hello.txt",
				"response-content-type=application/x-test&response-content-disposition=attachment", null);
		assertEquals("application/x-test", overridden.headers.get("content-type"));
		assertEquals("attachment", overridden.headers.get("content-disposition"));

		// a key with a space and ':' travels (and is signed) percent-encoded
		put("/" + bucket + "/put/my%20file%3A1.txt", "spaced");
		assertEquals("spaced", s3("GET", "/" + bucket + "/put/my%20file%3A1.txt", null, null).text());
		assertEquals(200, s3("PUT", "/" + bucket + "/put/empty/", null, new byte[0]).status);
		HttpFakes.Response folders = s3("GET", "/" + bucket, "prefix=put/", null);
		assertTrue(folders.text(), folders.text().contains("<Prefix>put/deep/</Prefix>") && folders.text().contains("<Prefix>put/empty/</Prefix>"));
	}

	@Test
	public void refusesWrongDigestTooLargeAndUnknownBucket() throws Exception {
		byte[] data = "digest".getBytes(StandardCharsets.UTF_8);
		assertEquals("BadDigest", s3("PUT", "/" + bucket + "/bad/digest.txt", null, data, "Content-MD5", md5("other".getBytes())).message);
		assertEquals(404, s3("GET", "/" + bucket + "/bad/digest.txt", null, null).status);

		assertEquals("EntityTooLarge", s3("PUT", "/" + bucket + "/bad/huge.bin", null, null, "Content-Length", "999999999999").message);

		String unknown = "/NOSUCH" + newName();
		assertEquals("InvalidArgument", s3("PUT", unknown + "/x.txt", null, data).message);
		assertEquals(404, s3("GET", unknown + "/x.txt", null, null).status);
		assertEquals(404, s3("GET", "/" + bucket + "/no/such/object.txt", null, null).status);
	}

	@Test
	public void multipartUpload() throws Exception {
		String key = "/" + bucket + "/mp/big.bin";
		HttpFakes.Response init = s3("POST", key, "uploads", null);
		assertEquals(200, init.status);
		assertEquals("mp/big.bin", tag(init, "Key"));
		String uploadId = tag(init, "UploadId");

		byte[] part1 = new byte[100000];
		new Random(7).nextBytes(part1);
		byte[] part2 = "the last part".getBytes(StandardCharsets.UTF_8);
		HttpFakes.Response p1 = s3("PUT", key, "partNumber=1&uploadId=" + uploadId, part1, "Content-MD5", md5(part1));
		assertEquals(md5(part1), p1.headers.get("etag"));
		assertEquals(md5(part2), s3("PUT", key, "partNumber=2&uploadId=" + uploadId, part2).headers.get("etag"));
		assertEquals("BadDigest", s3("PUT", key, "partNumber=3&uploadId=" + uploadId, part2, "Content-MD5", md5(part1)).message);
		assertEquals("NoSuchUpload", s3("PUT", key, "partNumber=1&uploadId=no-such-upload", part2).message);

		assertEquals("MissingParameter", s3("POST", key, "uploadId=" + uploadId, null).message);
		HttpFakes.Response done = s3("POST", key, "uploadId=" + uploadId, null, "y3-upload-length", String.valueOf(part1.length + part2.length));
		assertEquals(200, done.status);
		assertEquals("mp/big.bin", tag(done, "Key"));
		assertEquals(ConfigCode.getProperty("y3hostname").split(";")[0] + "/" + bucket + "/mp/big.bin", tag(done, "Location"));

		byte[] whole = new byte[part1.length + part2.length];
		System.arraycopy(part1, 0, whole, 0, part1.length);
		System.arraycopy(part2, 0, whole, part1.length, part2.length);
		assertArrayEquals(whole, s3("GET", key, null, null).bytes());
		assertEquals("NoSuchUpload", s3("POST", key, "uploadId=" + uploadId, null, "y3-upload-length", "1").message);
	}

	@Test
	public void abortsMultipartUpload() throws Exception {
		String key = "/" + bucket + "/mp/aborted.bin";
		String uploadId = tag(s3("POST", key, "uploads", null), "UploadId");
		assertEquals(200, s3("PUT", key, "partNumber=1&uploadId=" + uploadId, "part".getBytes()).status);

		assertEquals(200, s3("DELETE", key, "uploadId=" + uploadId, null).status);
		assertEquals("NoSuchUpload", s3("DELETE", key, "uploadId=" + uploadId, null).message);
		assertEquals("NoSuchUpload", s3("PUT", key, "partNumber=2&uploadId=" + uploadId, "part".getBytes()).message);
	}

	@Test
	public void cleanerAbortsExpiredUploads() throws Exception {
		String key = "/" + bucket + "/mp/expired.bin";
		String uploadId = tag(s3("POST", key, "uploads", null), "UploadId");
		// Back-date the pending "cleanuploads" items (only S3 uploads use that queue) past the 14 days
		// the cleaner waits, then run one cleaning pass.
		QueueReader queue = new QueueReader();
		queue.open(new XmlResponse("DEFAULT"), "cleanuploads");
		for (BigInteger seq = queue.readerSequence().add(BigInteger.ONE); seq.compareTo(queue.writerSequence()) <= 0; seq = seq.add(BigInteger.ONE)) {
			StoreEntry record = new StoreEntry();
			record.setKey(KVStorage.buildKey("cleanuploads", "RECORD", seq.toString()));
			String value = StorageLocator.getStorage().readValue(Container.SYSTEM, record);
			if (value != null && value.startsWith("TS:")) {
				record.setData("TS:20000101000000" + value.substring(17));
				StorageLocator.getStorage().write(Container.SYSTEM, record, null);
			}
		}
		Method pass = AsyncUploadCleaner.class.getDeclaredMethod("cleanUploads");
		pass.setAccessible(true);
		pass.invoke(new AsyncUploadCleaner());

		assertEquals("NoSuchUpload", s3("PUT", key, "partNumber=1&uploadId=" + uploadId, "late".getBytes()).message);
	}
}
