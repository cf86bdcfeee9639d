package com.evdavo.admin;

import static org.junit.Assert.*;

import com.evdavo.ezchttpnet.EzcDirectWorkflowServlet;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EmailSendingEngine;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.DrivePreferences;
import com.evdavo.storage.StorageTestSupport;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.billing.SubscriptionService;
import com.evdavo.storage.billing.Voucher;
import com.evdavo.storage.billing.VoucherService;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.StoreOptions;
import com.evdavo.storage.payment.PaymentManager;
import com.evdavo.storage.plugin.RemotePluginStore;
import com.evdavo.storage.queue.QueueBase;
import com.evdavo.storage.session.ExternalProviderPairing;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.ServletHttpServer;
import com.evdavo.test.TestAccounts;
import com.evdavo.storage.counter.CounterStore;
import com.evdavo.test.TestMail;
import com.evdavo.y3.Y3HttpServlet;

import com.icegreen.greenmail.util.GreenMailUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The admin tool's commands against the store the web application uses: two users with a drive
 * and a file each, made through the servlets. Y3AdminClient.main ends every command with
 * System.exit, so the commands are run here as main runs them (the AdminTools call of each
 * branch, output captured), and those whose work is in main itself (-c, -inline, -addplugin,
 * -migratemounts, no -cfg) run main in a child JVM on the same store.
 */
public class Y3AdminClientTest {

	interface Call {
		void run() throws Exception;
	}

	static TestAccounts.Session alice, bob;
	static String driveA, driveB, fileCid, folderCid;

	@BeforeClass
	public static void setUp() throws Exception {
		TestAccounts.prepare();
		long n = System.nanoTime();
		alice = TestAccounts.newUser("admin-alice-" + n + "@example.org", "pw-a");
		bob = TestAccounts.newUser("admin-bob-" + n + "@example.org", "pw-b");
		driveA = "ADMA" + n;
		driveB = "ADMB" + n;
		assertEquals(0, TestAccounts.createDrive(alice, driveA));
		assertEquals(0, TestAccounts.createDrive(bob, driveB));
		// Listing the drives at sign-in gives each user the personal drive
		alice.post(TestAccounts.USERS, "<getdriveslist/>");
		bob.post(TestAccounts.USERS, "<getdriveslist/>");
		y3(alice, "PUT", "/v1/node/" + driveA + "/docs", null);
		y3(alice, "PUT", "/v1/leaf/" + driveA + "/docs/hello" + n + ".txt", "hello from alice");
		y3(bob, "PUT", "/v1/node/" + driveB + "/docs", null);
		XmlResponse p = new XmlResponse(driveA, true);
		com.evdavo.ezcnet.Concern file = new com.evdavo.storage.concern.IndexCursor().findByPath(p, driveA, driveA + "/docs/hello" + n + ".txt");
		fileCid = file.getId();
		folderCid = file.parentCid;
	}

	private static void y3(TestAccounts.Session user, String method, String path, String body) throws Exception {
		HttpFakes.Request request = new HttpFakes.Request(method, path).header("Authorization", user.email).header("y3-token-id", user.token);
		if (body != null)
			request.header("Content-Type", "text/plain").body(body.getBytes(StandardCharsets.UTF_8), "text/plain");
		HttpFakes.Response response = new HttpFakes.Response();
		new Y3HttpServlet().service(request.build(), response.build());
		assertTrue(method + " " + path + ": " + response.status + " " + response.text(), response.status < 300);
	}

	/** What the call prints (stdout and stderr). */
	private static String out(Call call) throws Exception {
		PrintStream stdout = System.out, stderr = System.err;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(buffer, true, "UTF-8");
		System.setOut(capture);
		System.setErr(capture);
		try {
			call.run();
		} finally {
			System.setOut(stdout);
			System.setErr(stderr);
		}
		return buffer.toString("UTF-8");
	}

	private static void assertHas(String text, String... parts) {
		for (String part : parts)
			assertTrue("missing [" + part + "] in:\n" + text, text.contains(part));
	}

	@Test
	public void putGetAndDeleteKey() throws Exception {
		String key = "ADMINKEY" + System.nanoTime();
		assertHas(out(() -> AdminTools.writeKey(key, "some text")), "Done");
		assertHas(out(() -> AdminTools.showKeyVersion(key)), "VERSION:", "some text");
		// -putfile stores the file as the raw stored value: a 0 control byte then plain text
		File raw = File.createTempFile("rawkey", ".bin");
		Files.write(raw.toPath(), "\0raw value".getBytes(StandardCharsets.UTF_8));
		assertHas(out(() -> AdminTools.uploadBinaryKey(key, raw.getPath())), "Binary content length=10", "Done");
		assertHas(out(() -> AdminTools.showKeyVersion(key)), "raw value");
		assertHas(out(() -> AdminTools.deleteKey(key)), "Delete done");
		assertFalse(StorageLocator.getStorage().get(Container.SYSTEM, entry(key)));
		assertHas(out(() -> AdminTools.showKeyVersion(key)), "Error reading or invalid key");
		assertHas(out(() -> AdminTools.deleteKey(key)), "Error deleting key");
	}

	private static StoreEntry entry(String key) {
		StoreEntry entry = new StoreEntry();
		entry.setKey(key);
		return entry;
	}

	@Test
	public void blackAndWhiteListsDecideWhichAddressesAreAccepted() throws Exception {
		String domain = "@blocked" + System.nanoTime() + ".example";
		String vip = "vip" + domain;
		assertTrue(AccountManager.isValidEmail("anyone" + domain));
		out(() -> AdminTools.addEmail(domain));
		out(() -> AdminTools.addDomain(vip));
		assertHas(out(AdminTools::listBlockedEmails), domain);
		assertHas(out(AdminTools::listAllowedEmails), vip);
		assertFalse(AccountManager.isValidEmail("anyone" + domain));
		assertTrue(AccountManager.isValidEmail(vip));
		assertEquals(-700, TestAccounts.createUser("anyone" + domain, "pw"));
		assertHas(out(() -> AdminTools.addEmail("no-at-sign")), "Value was not added");

		assertEquals("", out(() -> AdminTools.removeEmail(domain)));
		assertEquals("", out(() -> AdminTools.removeDomain(vip)));
		assertFalse(out(AdminTools::listBlockedEmails).contains(domain));
		assertFalse(out(AdminTools::listAllowedEmails).contains(vip));
		assertTrue(AccountManager.isValidEmail("anyone" + domain));
	}

	@Test
	public void vouchersAreCreatedWithTheirValue() throws Exception {
		String text = out(() -> AdminTools.createValueVoucher("12.5", "30"));
		Voucher voucher = VoucherService.getVoucher(field(text, "ID:\t "));
		assertEquals("12.5", voucher.value);
		assertHas(text, "Voucher created", "Action:\t addcredit");
		text = out(() -> AdminTools.createDurationVoucher("default", "3", driveA, null));
		assertEquals("default*3", VoucherService.getVoucher(field(text, "ID:\t ")).value);
		assertHas(out(() -> AdminTools.createValueVoucher("abc", null)), "***Unable to parse double value:abc ***");
		assertHas(out(() -> AdminTools.createValueVoucher(null, null)), "***Missing voucher value***");
	}

	private static String field(String text, String label) {
		Matcher m = Pattern.compile(Pattern.quote(label) + "([^\\s<]+)").matcher(text);
		assertTrue(text, m.find());
		return m.group(1);
	}

	@Test
	public void queueStatusShowsTheSequences() throws Exception {
		String queue = "adminq" + System.nanoTime();
		XmlResponse p = new XmlResponse("SMARTFOLDERS");
		QueueBase.enqueueTimestamp(p, queue, "a");
		QueueBase.enqueueTimestamp(p, queue, "b");
		assertHas(out(() -> AdminTools.showQueue(queue)), "QueueName:" + queue, "WriterSequence:2", "ReaderSequence:0");
	}

	@Test
	public void stressTreeInsertsFromTwoThreadsAndChecksTheTree() throws Exception {
		String text = out(Y3AdminClient::runStressTest);
		assertHas(text, "Starting test: threads=2, inserts=1000", "Tree consistency: OK", "Tree built from logs consistency: OK");
		assertFalse(text, text.contains("invalid") || text.contains("failed"));
	}

	@Test
	public void dumpTreeListsTheEntries() throws Exception {
		String tree = "IDX:ADMINTREE" + System.nanoTime();
		StoreOptions so = StoreOptions.createDefault();
		BTreeFactory.open(so, Container.SYSTEM, tree).insert(so, "k1", "v1");
		assertHas(out(() -> AdminTools.dumpTreeFromBootstrap(tree)), "Tree-Key:" + tree, "+ k1 -> v1");
	}

	@Test
	public void notificationMessageIsSetAndRemoved() throws Exception {
		String msg = "Maintenance at " + System.nanoTime();
		assertHas(out(() -> AdminTools.setNotificationMessage(msg)), "Message set:" + msg);
		assertEquals(msg, ConfigCode.getCodeValue("DEFAULT", "notificationmessage"));
		assertHas(out(() -> AdminTools.setNotificationMessage(null)), "Message reset successful");
		assertTrue(EzcUtils.nullToEmpty(ConfigCode.getCodeValue("DEFAULT", "notificationmessage")).isEmpty());
	}

	@Test
	public void usersAndDrivesAreListed() throws Exception {
		String master = DriveManager.toDriveId(alice.email);
		assertHas(out(AdminTools::listMigrationStatus), "EMail\tFull Name\tState\tPK Migration", alice.email + "\tTest User\tVALIDATED\t", bob.email + "\t");
		assertHas(out(AdminTools::listDriveOwners), driveA + "\n\tcreated  : ", "\tpayer    : " + alice.email, "\towners   : " + bob.email);
		assertHas(out(AdminTools::listDrives), driveA + "\toff\tno\t", driveB + "\toff\tno\t0\t");
		// Priority TFR, then Std TFR
		CounterStore.getInstance().addDelta(driveB, "PRIORTRFBYTES", 5);
		CounterStore.getInstance().addDelta(driveB, "TRFBYTES", 7);
		String listed = out(AdminTools::listDrives);
		assertTrue(listed, listed.matches("(?s).*\n" + driveB + "\t[^\n]*\t5\t7\t.*"));
		String details = out(() -> AdminTools.showUserDetails(alice.email));
		assertHas(details, alice.email + "\n\tfull name  : ", driveA, master, "default    valid from");
		assertFalse(details.contains(bob.email));
		assertHas(out(() -> AdminTools.showUserDetails("nobody" + System.nanoTime() + "@example.org")), "User account not found:nobody");
		assertHas(out(() -> AdminTools.showUserDetails(null)), alice.email + "\n", bob.email + "\n");
		assertHas(out(AdminTools::exportUsersCsv), "id,status,createdts,", alice.email + ",VALIDATED,", bob.email + ",VALIDATED,");
		String owned = out(() -> AdminTools.showDriveOwners(alice.email));
		assertHas(owned, "Drive owned by " + alice.email, driveA, master);
		assertFalse(owned.contains(driveB));
		String newcomer = "newcomer" + System.nanoTime() + "@example.org";
		assertEquals(0, TestAccounts.createUser(newcomer, "pw"));
		assertHas(out(() -> AdminTools.showDriveOwners(newcomer)), "Drive owned by " + newcomer, "Drive mounted by " + newcomer);
	}

	@Test
	public void concernsIndexesAndFilesOfADrive() throws Exception {
		assertHas(out(() -> AdminTools.showConcern(fileCid)), "<concern id=\"" + fileCid + "\"", "<issuerbk get=\"#ref:info.main.creator\">" + alice.email);
		assertHas(out(() -> AdminTools.showConcern("nosuchcid")), "***NONE***");
		String name = fileName();
		assertHas(out(() -> AdminTools.showConcernByPath(driveA, driveA + "/docs/" + name)), "<concern id=\"" + fileCid + "\"");
		assertHas(out(() -> AdminTools.showConcernByPath(driveA, driveA + "/docs/missing.txt")), "***NONE***");
		assertHas(out(() -> AdminTools.dumpConcern(driveA, folderCid)), "+ " + name + " -> " + fileCid);
		assertHas(out(() -> AdminTools.dumpConcernTreeByPath(driveA, driveA + "/docs")), "+ " + name + " -> " + fileCid);
		assertHas(out(() -> AdminTools.dumpDrive(driveA)), "+ [" + driveA + "]\n\t+ [docs]\n\t\t- " + name + " " + fileCid + " 16 B");
		assertHas(out(() -> AdminTools.dumpDrive(null)), "***Missing DRIVE value***");
		// -dumpcid writes the file, named after its concern, in the working folder
		File dumped = new File(name);
		try {
			assertHas(out(() -> AdminTools.dumpDriveFile(driveA, fileCid)), "size=\"16\"", "Dumped to " + dumped.getAbsolutePath());
			assertEquals("hello from alice", new String(Files.readAllBytes(dumped.toPath()), StandardCharsets.UTF_8));
		} finally {
			dumped.delete();
		}
		// -resyncsize puts back the size computed from the files
		DrivePreferences.getInstance(new XmlResponse(driveA)).saveCurrentSize(999);
		assertHas(out(() -> AdminTools.resyncDriveSize(driveA)), "Current registered size is:999", "Total computed size is:16", "Updated!");
		assertEquals(16, DrivePreferences.getInstanceFor(driveA).getUsedBytes());
		assertHas(out(() -> AdminTools.resyncDriveSize(driveA)), "Already up to date");
	}

	private static String fileName() throws Exception {
		return com.evdavo.storage.concern.ConcernStore.loadConcernUnchecked(new XmlResponse(driveA, true), fileCid).subject;
	}

	@Test
	public void userKeysAreReinitialisedSetListedAndDeleted() throws Exception {
		File ybd = File.createTempFile("key", ".ybd");
		assertHas(out(() -> AdminTools.reinitPem(alice.email, ybd.getPath())), "PEM reinit OK");
		String written = new String(Files.readAllBytes(ybd.toPath()), StandardCharsets.UTF_8);
		assertHas(written, "<ybk>", "<email>" + alice.email + "</email>", "<privatekey>-----BEGIN RSA PRIVATE KEY-----");
		assertHas(out(() -> AdminTools.showUserKeys(alice.email)), "#0\nSerial: ", "Type  : RSA");
		assertHas(out(() -> AdminTools.reinitPem("nobody" + System.nanoTime() + "@example.org", ybd.getPath())), "***UNKNOWN USER nobody");

		// -setkeypem: the private key of the public key an old account keeps in its user concern
		KeyPair keys = EzcUtils.generateRsaKeyPair();
		String cid = AccountManager.findUser(bob.email).getId();
		assertEquals(0, TestAccounts.status(TestAccounts.admin(TestAccounts.USERS, "<concern id=\"" + cid + "\" istemplate=\"0\"><tab id=\"user\"><refs id=\"user\">"
				+ "<ref id=\"publickey\">" + EzcUtils.toPemPublicKey(keys.getPublic()) + "</ref></refs></tab><action type=\"CHANGE\" name=\"SAVE\"/></concern>")));
		File pem = File.createTempFile("key", ".pem");
		Files.write(pem.toPath(), EzcUtils.toPemPrivateKey(keys.getPrivate()).getBytes(StandardCharsets.UTF_8));
		assertHas(out(() -> AdminTools.forceWritePem(bob.email, pem.getPath())), "PEM forced write OK");
		String serial = com.evdavo.ezcnet.lock.MasterSafeManager.encodePublicKey(keys.getPublic());
		assertHas(out(() -> AdminTools.showUserKeys(bob.email)), "Serial: " + serial, "Public key present in user concern (old account):\n - Serial:" + serial);
		Files.write(pem.toPath(), "not a key".getBytes(StandardCharsets.UTF_8));
		assertHas(out(() -> AdminTools.forceWritePem(bob.email, pem.getPath())), "***BAD Private Key PEM:");

		assertHas(out(() -> AdminTools.deleteUserKeys(bob.email)), "Result=0");
		assertEquals("", out(() -> AdminTools.showUserKeys(bob.email)));
		assertNull(AccountManager.getPublicKey(bob.email));
	}

	@Test
	public void creditsSubscriptionsAndPayments() throws Exception {
		assertEquals("0.00", out(() -> AdminTools.showDriveSubscription(driveB)).trim());
		assertEquals("25.00", out(() -> AdminTools.setDriveCredits(driveB, "25", false)).trim());
		assertEquals("30.00", out(() -> AdminTools.setDriveCredits(driveB, "5", true)).trim());
		assertEquals("30.00", SubscriptionService.formatCreditBalance(driveB));
		assertHas(out(() -> AdminTools.setDriveCredits(driveB, "abc", false)), "***WRONG VALUE***");

		assertHas(out(AdminTools::dumpSubscriptionXml), "<subscriptions>", "<subscription id=\"default\"");
		String master = DriveManager.toDriveId(bob.email);
		String status = out(() -> AdminTools.showSubscription(driveB));
		assertHas(status, "Using master drive:" + master, "<subscription id=\"default\"", "<usage key=\"maxextdrives\">", "Next subscriptions:\nNONE");
		assertEquals("ResultCode=0", out(() -> AdminTools.deleteSubscription(master, "default")).trim());
		assertHas(out(() -> AdminTools.showSubscription(driveB)), "Next subscriptions:\ndefault");
		assertEquals("ResultCode=0", out(() -> AdminTools.applySubscription(master, "default")).trim());
		assertEquals("ResultCode=0", out(() -> AdminTools.cancelSubscription(master, "default")).trim());
		assertEquals("ResultCode=-740", out(() -> AdminTools.applySubscription(master, "nosuchplan")).trim());

		String payment = PaymentManager.createPayment("Ann", "Payer", "1 Main St", "1000", "Town", "Canada", "", "", driveB);
		assertHas(out(AdminTools::listPayments), "Payment ID\tStatus", payment + "\tR\t");
	}

	@Test
	public void mailToDriveOwnersTestMailAndY3Key() throws Exception {
		TestMail.start();
		assertHas(out(() -> AdminTools.sendDriveMail(driveA, "Planned maintenance", "Support")), "Adding recipient: " + alice.email, "Mail sent");
		assertHas(out(() -> AdminTools.sendDriveMail(null, "x", null)), "***MISSING DRIVE***");
		File html = File.createTempFile("mail", ".html"), text = File.createTempFile("mail", ".txt");
		Files.write(html.toPath(), "<html><title>[[!SUBJECT!]]</title><p>html part</p></html>".getBytes(StandardCharsets.UTF_8));
		Files.write(text.toPath(), "text part".getBytes(StandardCharsets.UTF_8));
		String to = "admin-test-" + System.nanoTime() + "@example.org";
		assertHas(out(() -> AdminTools.sendHtmlEmail(to, "admin@example.org", "reply@example.org", "Test subject", html.getPath(), text.getPath())),
				"Trying to send email", "Sent with result = 0");
		assertHas(out(() -> AdminTools.sendHtmlEmail(to, null, null, "x", "nosuch.html", text.getPath())), "***HTML Content not found in nosuch.html ***");

		// -sendy3key gives the user a new access key by mail
		String user = "admin-key-" + System.nanoTime() + "@example.org";
		TestAccounts.newUser(user, "old-password");
		assertEquals("ResultCode=0", out(() -> AdminTools.resetUser(user)).trim());
		assertHas(out(() -> AdminTools.resetUser("nobody" + System.nanoTime() + "@example.org")), "ResultCode=-110");

		Method pass = EmailSendingEngine.class.getDeclaredMethod("processQueue", boolean.class);
		pass.setAccessible(true);
		pass.invoke(new EmailSendingEngine(), false);
		assertHas(GreenMailUtil.getBody(mail(alice.email, "Communication from Support about drive " + driveA)), "Planned maintenance");
		MimeMessage test = mail(to, "Test subject");
		assertHas(GreenMailUtil.getBody(test), "<title>Test subject</title>");
		assertEquals("admin@example.org", test.getFrom()[0].toString());
		assertEquals("reply@example.org", test.getReplyTo()[0].toString());
		String key = field(GreenMailUtil.getBody(mail(user, "Your access key")), "your password&#041; is ");
		assertNull(TestAccounts.signIn(user, "old-password"));
		assertNotNull(TestAccounts.signIn(user, key));
	}

	private static MimeMessage mail(String address, String subject) throws Exception {
		for (MimeMessage m : TestMail.receivedBy(address))
			if (subject.equals(m.getSubject()))
				return m;
		throw new AssertionError("no mail \"" + subject + "\" to " + address);
	}

	@Test
	public void deleteUserAndOpenIdStatus() throws Exception {
		String user = "admin-del-" + System.nanoTime() + "@example.org";
		assertEquals(0, TestAccounts.createUser(user, "pw"));
		assertHas(out(() -> AdminTools.deleteUser(user)), "User " + user + " deleted");
		assertNull(AccountManager.findUser(user));
		assertHas(out(() -> AdminTools.deleteUser(user)), "Error deleting user, errCode=-740");

		String openId = "https://openid.example/" + System.nanoTime();
		assertHas(out(() -> AdminTools.showPairing(openId)), "Identifier:" + openId, "No pariring found");
		assertEquals(0, ExternalProviderPairing.createPending(ExternalProviderPairing.hashId(openId), "google"));
		assertHas(out(() -> AdminTools.showPairing(openId)), " Provider:google", "    State:pending");
	}

	/** main in a child JVM on the same store (main ends with System.exit); the output and exit code. */
	private static String main(File cfg, String stdin, String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), Y3AdminClient.class.getName()));
		if (cfg != null)
			command.addAll(Arrays.asList("-cfg", cfg.getPath()));
		command.addAll(Arrays.asList(args));
		File work = Files.createTempDirectory("admin").toFile();
		Process process = new ProcessBuilder(command).directory(work).redirectErrorStream(true).start();
		try (OutputStream in = process.getOutputStream()) {
			if (stdin != null)
				in.write(stdin.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (InputStream from = process.getInputStream()) {
			from.transferTo(output);
		}
		assertTrue("admin tool still running", process.waitFor(120, TimeUnit.SECONDS));
		return "rc=" + process.exitValue() + "\n" + output.toString("UTF-8");
	}

	@Test
	public void mainPostsCommandsToTheServerAndStoresPlugins() throws Exception {
		ServletHttpServer server = ServletHttpServer.start("/EzcDirectWorkflowServlet", new EzcDirectWorkflowServlet());
		try {
			// The installation's settings with the server URL of this run
			Properties props = new Properties();
			try (InputStream in = new FileInputStream(StorageTestSupport.cfgFile)) {
				props.loadFromXML(in);
			}
			props.setProperty("backendurl", server.url());
			File cfg = File.createTempFile("admin", ".cfg.xml");
			try (OutputStream out = new FileOutputStream(cfg)) {
				props.storeToXML(out, "admin tool");
			}

			assertHas(main(cfg, null, "-c", "clearcaches"), "rc=0", "<status>0</status>");
			assertHas(main(cfg, null, "-c", "clearcaches", "-class", "NoSuchProcessor"), "<status>-720</status>");
			String code = "admincode" + System.nanoTime();
			assertHas(main(cfg, "<configcode id=\"" + code + "\">inline value</configcode>", "-inline", "-d", "SMARTFOLDERS", "-noxml"),
					"<status>0</status>");
			assertEquals("inline value", ConfigCode.getCodeValue("SMARTFOLDERS", code));

			File plugin = new File(Files.createTempDirectory("plugin").toFile(), "AdminPlugin_sn_7.class");
			Files.write(plugin.toPath(), new byte[] { (byte) 0xCA, (byte) 0xFE, 1, 2 });
			assertHas(main(cfg, null, "-addplugin", plugin.getPath()), "ResultCode=0");
			RemotePluginStore.invalidateCache();
			assertEquals("7", RemotePluginStore.getStoredVersion("AdminPlugin"));
			assertArrayEquals(new byte[] { (byte) 0xCA, (byte) 0xFE, 1, 2 }, RemotePluginStore.loadPlugin("AdminPlugin"));

			assertHas(main(cfg, null, "-migratemounts"), "rc=0", "This method has been disabled because migration is over");
			assertHas(main(null, null, "-userlist"), "Missing parameter: cfg", "usage: YobiFSClient");
			assertHas(main(cfg, null, "-userlist"), "rc=0", alice.email + "\t");
		} finally {
			server.stop();
		}
	}
}
