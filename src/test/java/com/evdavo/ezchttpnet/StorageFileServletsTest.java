package com.evdavo.ezchttpnet;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Random;

import javax.servlet.ServletException;

import com.evdavo.ezcnet.FileAlias;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.DrivePreferences;
import com.evdavo.storage.StorageTestSupport;
import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.counter.CounterStore;
import com.evdavo.storagehttp.StorageFileDownloadServlet;
import com.evdavo.storagehttp.StorageFileUploadServlet;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestAccounts;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** StorageFileUploadServlet and StorageFileDownloadServlet with the tickets of getuploadticket / getdownloadticket. */
public class StorageFileServletsTest {

	private static TestAccounts.Session user;
	private static String drive;

	@BeforeClass
	public static void setUp() throws Exception {
		long n = System.nanoTime() % 1000000;
		user = TestAccounts.newUser("files.transfer" + n + "@example.com", "pw1");
		drive = "FILESDRIVE" + n;
		assertEquals(0, TestAccounts.createDrive(user, drive));
	}

	static String uploadTicket(String node) throws Exception {
		Element info = user.post(node, "<getuploadticket/>");
		assertEquals(0, TestAccounts.status(info));
		return info.getChild("commandresponse").getChildText("sticket");
	}

	static HttpFakes.Response upload(String node, String ticket, String name, byte[] data) throws Exception {
		HttpFakes.Response response = new HttpFakes.Response();
		new StorageFileUploadServlet().doPost(FileJobsSupport.multipart(name, data, "nodeid", node, "ezc1", user.email, "ezc3", user.token, "sticket", ticket).build(), response.build());
		return response;
	}

	static HttpFakes.Response download(String node, String id, String ticket) throws Exception {
		HttpFakes.Response response = new HttpFakes.Response();
		HttpFakes.Request request = new HttpFakes.Request("GET", null).param("id", id).param("nodeid", node)
				.param("ezc1", user.email).param("ezc3", user.token).param("sticket", ticket);
		FileJobsSupport.init(new StorageFileDownloadServlet(), Collections.emptyMap()).service(request.build(), response.build());
		return response;
	}

	/** The file put in a files concern of the drive, then its download ticket. */
	static String downloadTicket(Element file) throws Exception {
		Element created = user.post(drive, "<concern template=\"#TEMPLATE#SMARTFILES\" immediatefeedback=\"1\"><tab id=\"info\"><refs id=\"main\"><ref id=\"title\">"
				+ file.getText() + "</ref></refs></tab><tab id=\"data\"><refs id=\"main\"><ref id=\"files\">" + TestAccounts.toXml(file)
				+ "</ref></refs></tab><action type=\"CREATE\" name=\"CREATE\"/></concern>");
		String cid = created.getChild("concern").getAttributeValue("id");
		Element info = user.post(drive, "<getdownloadticket cid=\"" + cid + "\" id=\"" + file.getAttributeValue("id") + "\" path=\"data.main.files\"/>");
		assertEquals(0, TestAccounts.status(info));
		return info.getChild("commandresponse").getChildText("sticket");
	}

	@Test
	public void aFileUploadedWithATicketComesBackByteForByteByItsIdAndByItsAlias() throws Exception {
		byte[] data = new byte[300000];
		new Random(7).nextBytes(data);
		long uploads = Long.parseLong(CounterStore.readGlobalCounter(drive, "ULUNITS"));
		HttpFakes.Response uploaded = upload(drive, uploadTicket(drive), "big.bin", data);
		assertEquals(200, uploaded.status);
		Element file = XmlParser.parse(new StringReader(uploaded.text())).getRootElement();
		assertEquals("300000", file.getAttributeValue("size"));
		assertEquals(uploads + 1, Long.parseLong(CounterStore.readGlobalCounter(drive, "ULUNITS")));

		String ticket = downloadTicket(file);
		HttpFakes.Response downloaded = download(drive, file.getAttributeValue("id"), ticket);
		assertArrayEquals(data, downloaded.bytes());
		assertEquals("sandbox", downloaded.headers.get("content-security-policy"));
		assertEquals("nosniff", downloaded.headers.get("x-content-type-options"));
		assertEquals("1", CounterStore.readGlobalCounter(drive, "DLUNITS"));

		XmlResponse desk = new XmlResponse(drive);
		String alias = FileAlias.createFileAlias(desk, file.getAttributeValue("id"), user.email, "<" + user.email + ">");
		assertTrue(alias, alias.startsWith("AL-"));
		assertArrayEquals(data, download(drive, alias, ticket).bytes());
	}

	@Test
	public void anotherUserReachesTheDrivesFilesOnlyThroughItsShares() throws Exception {
		TestAccounts.Session bob = TestAccounts.newUser("files.bob" + System.nanoTime() % 1000000 + "@example.com", "pw2");
		Element file = XmlParser.parse(new StringReader(upload(drive, uploadTicket(drive), "t.txt", new byte[10]).text())).getRootElement();
		String folder = user.create(drive, "SMARTFOLDERS", "Team" + System.nanoTime(), "", "");
		String cid = user.create(drive, "SMARTFILES", "t.txt", folder, "<tab id=\"data\"><refs id=\"main\"><ref id=\"files\">" + TestAccounts.toXml(file) + "</ref></refs></tab>");
		String ticket = "<getdownloadticket cid=\"" + cid + "\" id=\"" + file.getAttributeValue("id") + "\" path=\"data.main.files\"/>";
		String create = "<concern template=\"#TEMPLATE#SMARTFOLDERS\"><tab id=\"info\"><refs id=\"main\"><ref id=\"title\">Bob</ref><ref id=\"reference\"><cid>" + folder
				+ "</cid></ref></refs></tab><action type=\"CREATE\" name=\"CREATE\"/></concern>";
		String rename = "<concern id=\"" + cid + "\" istemplate=\"0\"><tab id=\"workflow\"><refs id=\"access\"><ref id=\"to\">u.txt</ref></refs></tab><action type=\"CHANGE\" name=\"RENAME\"/></concern>";
		for (String refused : new String[] { ticket, create, rename })
			assertEquals(refused, -500, TestAccounts.status(bob.post(drive, refused)));
		String share = "<concern id=\"" + folder + "\" istemplate=\"0\"><tab id=\"workflow\"><refs id=\"access\"><ref id=\"to\">" + bob.email
				+ "</ref></refs></tab><action type=\"CHANGE\" name=\"ADD_%s\"/></concern>";
		assertEquals(0, TestAccounts.status(user.post(drive, String.format(share, "READERS"))));
		assertEquals(0, TestAccounts.status(bob.post(drive, ticket)));
		assertEquals(-500, TestAccounts.status(bob.post(drive, rename)));
		assertEquals(0, TestAccounts.status(user.post(drive, String.format(share, "WRITERS"))));
		assertEquals(0, TestAccounts.status(bob.post(drive, rename)));
		assertEquals(0, TestAccounts.status(bob.post(drive, create)));
		// a role on a new account is given by an admin only
		String eve = "files.eve" + System.nanoTime() % 1000000 + "@example.com";
		assertEquals(0, TestAccounts.status(bob.post(TestAccounts.USERS, "<createuser><email>" + eve + "</email><password>" + TestAccounts.hash("pw3")
				+ "</password><role>admin</role></createuser>")));
		assertEquals("", AccountManager.findUser(eve).locationBk);
	}

	@Test
	public void overTheDriveSizeTheUploadAnswersDiskFull() throws Exception {
		String small = drive + "S";
		assertEquals(0, TestAccounts.createDrive(user, small));
		DrivePreferences.getInstance(new XmlResponse(small)).setMaxSize(3000);
		HttpFakes.Response refused = upload(small, uploadTicket(small), "big.bin", new byte[5000]);
		assertEquals(500, refused.status);
		String log = new String(Files.readAllBytes(new File(StorageTestSupport.dataDir, "_LOGS/log_ALLDESKS.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains(small + " ; Error uploading file DISK FULL"));
		HttpFakes.Response fits = upload(small, uploadTicket(small), "note.txt", "a small file".getBytes(StandardCharsets.UTF_8));
		assertEquals(200, fits.status);
	}

	@Test
	public void aBadTicketAMissingFileAnUnknownAliasOrAClosedSafeGetAnError() throws Exception {
		assertEquals(500, upload(drive, "not a ticket", "a.txt", new byte[10]).status);
		Element file = XmlParser.parse(new StringReader(upload(drive, uploadTicket(drive), "a.txt", new byte[10]).text())).getRootElement();
		String ticket = downloadTicket(file);
		String locked = drive + "L";
		assertEquals(0, TestAccounts.createDrive(user, locked));
		// a locked safe (its settings say so) whose door this session never opened
		assertEquals(0, TestAccounts.status(TestAccounts.admin(locked, "<configcode id=\"safe\" key=\"config\"><safelock>2</safelock></configcode>")));
		for (String[] nodeAndId : new String[][] { { drive, "0000no-such-file" }, { drive, "AL-0000no-such-alias" }, { locked, file.getAttributeValue("id") } }) {
			try {
				download(nodeAndId[0], nodeAndId[1], ticket);
				fail(nodeAndId[1]);
			} catch (ServletException expected) {
				assertEquals("EZC Internal Error", expected.getMessage());
			}
		}
		String log = new String(Files.readAllBytes(new File(StorageTestSupport.dataDir, "_LOGS/log_ALLDESKS.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log.contains(locked + " ; Error downloading file Safe doors are closed!"));
	}
}
