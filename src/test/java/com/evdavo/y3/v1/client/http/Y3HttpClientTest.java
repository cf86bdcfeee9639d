package com.evdavo.y3.v1.client.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.storage.billing.VoucherService;
import com.evdavo.storage.session.ExternalProviderPairing;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.ServletHttpServer;
import com.evdavo.test.TestAccounts;
import com.evdavo.y3.Y3HttpServlet;
import com.evdavo.y3.exceptions.Y3ErrorCode;
import com.evdavo.y3.exceptions.Y3Exception;
import com.evdavo.y3.utils.CryptoUtils;
import com.evdavo.y3.v1.model.GetBrandingResult;
import com.evdavo.y3.v1.model.GetDriveDetailsResult;
import com.evdavo.y3.v1.model.GetNodeContentResult;
import com.evdavo.y3.v1.model.GetNodeDetailsResult;
import com.evdavo.y3.v1.model.GetUserListResult;
import com.evdavo.y3.v1.model.KeyValue;
import com.evdavo.y3.v1.model.LeafContentMetadata;
import com.evdavo.y3.v1.model.Node;
import com.evdavo.y3.v1.model.RequestPairingResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Base64;
import org.jdom2.Element;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The client library against Y3HttpServlet served over HTTP in the test. */
public class Y3HttpClientTest {

	static final String PASSWORD = "client-pass";
	static ServletHttpServer server;
	static Properties endpoint = new Properties();
	static String ownerEmail, otherEmail;

	@BeforeClass
	public static void setUp() throws Exception {
		TestAccounts.prepare();
		server = ServletHttpServer.start("/Y3HttpServlet", new Y3HttpServlet());
		endpoint.setProperty("y3endpoint", server.url() + "Y3HttpServlet");
		ownerEmail = newAccount("clowner");
		otherEmail = newAccount("clother");
	}

	@AfterClass
	public static void tearDown() {
		server.stop();
	}

	static String unique(String prefix) {
		return prefix + System.nanoTime();
	}

	static String newAccount(String prefix) throws Exception {
		String email = unique(prefix) + "@example.org";
		assertEquals(0, TestAccounts.createUser(email, PASSWORD));
		assertEquals(0, TestAccounts.validate(email));
		return email;
	}

	static Y3HttpClient client() throws Exception {
		Y3HttpClient y3 = new Y3HttpClient();
		y3.initialize(endpoint);
		return y3;
	}

	static Y3HttpClient signedIn(String email) throws Exception {
		Y3HttpClient y3 = client();
		y3.login(email, PASSWORD);
		return y3;
	}

	static int code(Call call) {
		try {
			call.run();
		} catch (Y3Exception e) {
			return e.getErrCode();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		fail("no Y3Exception");
		return 0;
	}

	interface Call {
		void run() throws Exception;
	}

	static String newDrive(Y3HttpClient y3, boolean esafe) throws Exception {
		String drive = unique("CLD");
		y3.createDrive(drive, "Client", "en", null, null, esafe);
		return drive;
	}

	static LeafContentMetadata text(String content) {
		LeafContentMetadata metadata = new LeafContentMetadata();
		metadata.contentType = "text/plain";
		metadata.contentLength = content.length();
		return metadata;
	}

	static void upload(Y3HttpClient y3, String drive, String path, String content) throws Exception {
		y3.setLeafContent(new ByteArrayInputStream(content.getBytes("UTF-8")), text(content), drive, path, null, null);
	}

	static String download(Y3HttpClient y3, String drive, String path) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		y3.getLeafContent(out, drive, path);
		return out.toString("UTF-8");
	}

	static String uidOf(GetNodeContentResult content, String name) {
		for (Node node : content.nodes)
			if (name.equals(node.name))
				return node.uid;
		return null;
	}

	@Test
	public void session() throws Exception {
		Y3HttpClient y3 = client();
		String token = y3.login(ownerEmail, PASSWORD);
		assertTrue(token.length() > 0);
		assertEquals(token, y3.refreshToken(ownerEmail, PASSWORD));
		assertEquals(token, y3.refreshTokenBasic());
		assertNotNull(y3.getDriveList().drives);
		Y3HttpClient attached = client();
		attached.attachToken(ownerEmail, token);
		assertNotNull(attached.getUserConfiguration(false));
		// refused: wrong password, unknown user, no token, an unknown token
		assertEquals(Y3ErrorCode.ERRCODE_AUTHFAILED, code(() -> client().login(ownerEmail, "wrong")));
		assertEquals(Y3ErrorCode.ERRCODE_INVALID_USERNAME, code(() -> client().login("nobody" + System.nanoTime() + "@example.org", "x")));
		assertEquals(-600, code(() -> client().getDriveList()));
		Y3HttpClient forged = client();
		forged.attachToken(ownerEmail, "forged-token");
		assertEquals(Y3ErrorCode.ERRCODE_AUTHFAILED_INVALID_TOKEN, code(() -> forged.getDriveList()));
	}

	@Test
	public void account() throws Exception {
		Y3HttpClient anonymous = client();
		String email = unique("clacct") + "@example.org";
		anonymous.createUserAccount(email, "Ann", "Lee", EzcUtils.sha1Hex(PASSWORD), "en");
		assertEquals(Y3ErrorCode.ERRCODE_ALREADY_EXISTS, code(() -> anonymous.createUserAccount(email, "Ann", "Lee", EzcUtils.sha1Hex(PASSWORD), "en")));
		anonymous.resentValidationEmail(email, false);
		assertEquals(Y3ErrorCode.ERRCODE_INVALID_PARAMETER, code(() -> anonymous.validateUserAccount(email, "wrong")));
		anonymous.validateUserAccount(email, TestAccounts.checkCode(email));
		anonymous.resetPassword(email);
		assertEquals(Y3ErrorCode.ERRCODE_INVALID_UID, code(() -> anonymous.resetPassword("nosuch", EzcUtils.sha1Hex("x"))));
		assertEquals(Y3ErrorCode.ERRCODE_INVALID_UID, code(() -> anonymous.unblockAccount(email, "nosuch")));
		Y3HttpClient y3 = signedIn(email);
		y3.updateUserAccount("Anna", "Lee", null, "fr", "ACME", null, null, null, "Paris", null, null, null);
		assertEquals("Anna", y3.getUserConfiguration(true).firstName);
		assertEquals("Paris", y3.getUserConfiguration(false).city);
		assertTrue(y3.paymentRequest().length() > 0);
		String voucher = VoucherService.createCreditVoucher(5.0, 10);
		y3.useVoucher(voucher, false);
		assertEquals(Y3ErrorCode.ERRCODE_DISALLOWED, code(() -> y3.useVoucher(voucher, false)));
		// branding
		String drive = newDrive(y3, false);
		KeyValue colour = new KeyValue();
		colour.key = "color";
		colour.value = "blue";
		y3.setBrandingColor(new KeyValue[] { colour });
		LeafContentMetadata png = new LeafContentMetadata();
		png.contentType = "image/png";
		png.contentLength = 3;
		y3.setBrandingLogo(new ByteArrayInputStream(new byte[] { 1, 2, 3 }), png, "small");
		GetBrandingResult branding = y3.getBranding(drive);
		assertEquals("blue", branding.cssValues[0].value);
		assertNotNull(branding.smallLogoUrl);
		y3.delBrandingLogo("small");
		assertEquals("", y3.getBranding(drive).smallLogoUrl);
		assertEquals(Y3ErrorCode.ERRCODE_NO_KEYS_ATTACHED, code(() -> y3.migratePEMKey("-----BEGIN RSA PRIVATE KEY-----")));
		// external account pairing
		String uuid = unique("clext"), external = unique("clext") + "@example.org";
		ExternalProviderPairing.createPending(uuid, "google");
		assertEquals("pending", anonymous.getExternalAccountPairing(uuid).state);
		anonymous.setExternalAccountPairing(uuid, external, "E", "X", "en");
		assertEquals(external, anonymous.getExternalAccountPairing(uuid).email);
		assertEquals(external, anonymous.completeExternalAccountPairing(uuid, ExternalProviderPairing.loadEntry(uuid).getVerificationCode()));
	}

	@Test
	public void drive() throws Exception {
		Y3HttpClient y3 = signedIn(ownerEmail);
		String drive = newDrive(y3, false), spare = newDrive(y3, false);
		assertTrue(Arrays.stream(y3.getDriveList().drives).anyMatch(d -> drive.equals(d.id) && "owner".equals(d.relation)));
		y3.updateDrive(drive, "Renamed", "fr", "noname", "auto", "15");
		GetDriveDetailsResult details = y3.getDriveDetails(drive);
		assertEquals("Renamed", details.name);
		assertEquals("noname", details.mailpolicy);
		assertEquals(ownerEmail, details.owners[0].email);
		assertEquals("ok", y3.addOwners(drive, new String[] { otherEmail }).members[0].status);
		assertEquals(2, y3.getDriveDetails(drive).owners.length);
		y3.removeOwners(drive, new String[] { otherEmail });
		assertEquals(1, y3.getDriveDetails(drive).owners.length);
		y3.createNode(drive, "Folder");
		String uid = uidOf(y3.getNodeContent(drive, ""), "Folder");
		assertEquals("/" + drive + "/Folder", y3.getPathFromUid(drive, uid));
		assertEquals(Y3ErrorCode.ERRCODE_NOT_EMPTY, code(() -> y3.deleteDrive(drive)));
		y3.deleteDrive(spare);
		assertTrue(Arrays.stream(y3.getDriveList().drives).noneMatch(d -> spare.equals(d.id)));
		assertEquals(Y3ErrorCode.ERRCODE_INVALID_UID, code(() -> y3.getDriveDetails("NOSUCH" + spare)));
	}

	@Test
	public void node() throws Exception {
		Y3HttpClient y3 = signedIn(ownerEmail);
		String drive = newDrive(y3, false);
		y3.createNode(drive, "Team");
		y3.createNode(drive, "Team/Plans");
		upload(y3, drive, "Team/notes.txt", "notes");
		GetNodeContentResult content = y3.getNodeContent(drive, "Team");
		assertEquals(2, content.nodes.length);
		GetNodeContentResult page = y3.getNodeContentByUid(drive, content.uid, null, 1, "asc");
		assertEquals(1, page.nodes.length);
		assertTrue(page.hasMore);
		String plans = uidOf(content, "Plans");
		y3.renameNode(drive, "Team/Plans", "Ideas");
		y3.renameNodeByUId(drive, plans, "Drafts");
		assertEquals("Drafts", y3.getNodeDetailsByUid(drive, plans).name);
		String[] other = { otherEmail };
		assertEquals(otherEmail, y3.addReaders(drive, "Team", other, "welcome").members[0].email);
		y3.addWritersByUId(drive, plans, other, null);
		GetNodeDetailsResult team = y3.getNodeDetails(drive, "Team");
		assertEquals(otherEmail, team.readers[0].email);
		assertEquals(otherEmail, y3.getNodeDetailsByUid(drive, plans).writers[0].email);
		y3.removeReaders(drive, "Team", other);
		y3.removeWritersByUId(drive, plans, other);
		assertNull(y3.getNodeDetails(drive, "Team").readers);
		y3.addWriters(drive, "Team", other, null);
		y3.removeWriters(drive, "Team", other);
		y3.addReadersByUId(drive, plans, other, null);
		y3.removeReadersByUId(drive, plans, other);
		y3.finalizeQuickSharing(drive, "Team", "1", otherEmail, "see this");
		y3.deleteNodeByUid(drive, plans);
		y3.deleteNode(drive, "Team/notes.txt");
		assertEquals(0, y3.getNodeContent(drive, "Team").nodes.length);
		assertEquals(Y3ErrorCode.ERRCODE_INVALID_REQUEST, code(() -> y3.getNodeContent(drive, "Nowhere")));
	}

	@Test
	public void leaf() throws Exception {
		Y3HttpClient y3 = signedIn(ownerEmail);
		String drive = newDrive(y3, false);
		y3.assertCanSetLeafContent(drive, "a.txt", 10);
		upload(y3, drive, "a.txt", "first");
		upload(y3, drive, "a.txt", "second text");
		assertEquals("second text", download(y3, drive, "a.txt"));
		LeafContentMetadata head = y3.getLeafContentMetadata(drive, "a.txt");
		assertEquals("text/plain", head.contentType);
		assertEquals(11, head.contentLength);
		String uid = uidOf(y3.getNodeContent(drive, ""), "a.txt");
		y3.assertCanSetLeafContentByUid(drive, uid, 5);
		y3.setLeafContentByUid(new ByteArrayInputStream("by uid".getBytes("UTF-8")), text("by uid"), drive, uid, null, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		y3.getLeafContentByUid(out, drive, uid);
		assertEquals("by uid", out.toString("UTF-8"));
		assertEquals(6, y3.getLeafContentMetadataByUid(drive, uid).contentLength);
		String version = y3.getNodeDetailsByUid(drive, uid).version;
		out.reset();
		y3.getLeafContent(out, drive, "a.txt", version);
		assertEquals("by uid", out.toString("UTF-8"));
		y3.publishLeaf(drive, "a.txt", "published");
		y3.publishLeafByUid(drive, uid, "again");
		// download link: its details and content, without signing in
		String link = y3.getDownloadLinkForUid(drive, uid, null);
		assertEquals("a.txt", client().getItemLinkDetails(link, otherEmail).itemName);
		out.reset();
		client().getItemLinkContent(out, link, otherEmail);
		assertEquals("by uid", out.toString("UTF-8"));
		assertEquals(Y3ErrorCode.ERRCODE_INVALID_REQUEST, code(() -> download(y3, drive, "missing.txt")));
	}

	/** A key device: an AES key, its serial (SHA-1 hex of the key) and a control code. */
	static class Key {
		final String secret, serial, controlCode = unique("cc");

		Key() throws Exception {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(128);
			SecretKey key = generator.generateKey();
			secret = Base64.encodeBase64String(key.getEncoded());
			serial = CryptoUtils.hash(key.getEncoded());
		}
	}

	/** The key device's side, which the library does not call: list the request and answer it. */
	static void keyDeviceAnswers(Key key) throws Exception {
		String date = "Tue, 17 Dec 2024 08:00:00 GMT", signature = EzcUtils.hmacSha1Base64(key.controlCode, date);
		Element listed = XmlParser.parse(new StringReader(device("/v1/pairing/requestlist", signature, key, date))).getRootElement();
		String answer = CryptoUtils.decryptSecretFromB64AndIVWithAESKey(listed.getChildText("challenge"), CryptoUtils.getForStringSecretKey(key.secret));
		device("/v1/pairing/respond", "<respond><signature>" + signature + "</signature><requestid>" + listed.getChildText("id") + "</requestid><response>"
				+ answer + "</response><iskey>1</iskey></respond>", key, date);
	}

	static String device(String path, String body, Key key, String date) throws Exception {
		HttpFakes.Response response = new HttpFakes.Response();
		new Y3HttpServlet().service(new HttpFakes.Request("POST", path).header("y3-ekey-serial", key.serial).header("Date", date).body(body).build(),
				response.build());
		assertEquals(200, response.status);
		return response.text();
	}

	@Test
	public void pairing() throws Exception {
		String email = newAccount("clpair"), memberEmail = newAccount("clmember");
		Y3HttpClient y3 = signedIn(email), member = signedIn(memberEmail);
		Key key = new Key(), memberKey = new Key();
		for (Object[] pair : new Object[][] { { y3, key }, { member, memberKey } }) {
			Y3HttpClient c = (Y3HttpClient) pair[0];
			Key k = (Key) pair[1];
			RequestPairingResult attach = c.requestAttach("laptop");
			assertEquals("answered", c.getPairingStatus(attach.requestId, null).status);
			c.finalizeAttachPairing(attach.securityCode, k.secret, "laptop", k.controlCode);
		}
		assertEquals(key.serial, y3.getAttachedKeysList().keys[0].serial);
		String drive = newDrive(y3, true);
		y3.activateSafe(drive);
		assertTrue(y3.getDriveDetails(drive).isEsafe);
		assertEquals(Y3ErrorCode.ERRCODE_SAFE_SECRET_MISSING, code(() -> upload(y3, drive, "s.txt", "safe")));
		assertTrue(y3.openSafe(drive, key.secret).length() > 0);
		upload(y3, drive, "s.txt", "safe");
		// program the key of a second owner, who then opens the safe with his own key device
		y3.addOwners(drive, new String[] { memberEmail });
		assertEquals("ok", y3.programUserKey(drive, new String[] { memberEmail }).members[0].status);
		member.openSafe(drive, memberKey.secret);
		assertEquals("safe", download(member, drive, "s.txt"));
		y3.revokeUserKey(drive, new String[] { memberEmail });
		assertEquals(Y3ErrorCode.ERRCODE_SAFE_SECRET_INVALID, code(() -> signedIn(memberEmail).openSafe(drive, memberKey.secret)));
		// opening by pairing: the key device answers, the finalize hands the drive secrets
		Y3HttpClient phone = signedIn(email);
		RequestPairingResult opening = phone.requestDriveOpening(Arrays.asList(drive), "phone");
		keyDeviceAnswers(key);
		phone.attachSecret(phone.finalizePairing(opening.requestId, opening.requestPin).secrets[0].secret);
		assertEquals("safe", download(phone, drive, "s.txt"));
		assertNotNull(phone.requestStrongAuthentication().requestId);
	}

	@Test
	public void admin() throws Exception {
		String adminEmail = unique("cladmin") + "@example.org";
		TestAccounts.newAdmin(adminEmail, PASSWORD);
		Y3HttpClient admin = signedIn(adminEmail);
		assertEquals(Y3ErrorCode.ERRCODE_NOACCESS, code(() -> signedIn(ownerEmail).getUserList()));
		String email = unique("clnew") + "@example.org";
		admin.addUser(email, "N", "U", EzcUtils.sha1Hex("x"), null);
		GetUserListResult list = admin.getUserList(email, 1);
		assertEquals(email, list.users[0].email);
		admin.updUser(email, "New", "User", "admin");
		assertEquals("admin", admin.getUserList(email, 1).users[0].role);
		assertTrue(admin.getUserList().users.length >= 1);
		admin.delUser(email);
		assertEquals(Y3ErrorCode.ERRCODE_INVALID_UID, code(() -> admin.delUser(email)));
		assertEquals("community", client().getEdition().editionName);
	}
}
