package com.evdavo.ezchttpnet;

import static org.junit.Assert.*;

import com.evdavo.ezcnet.ConcernTimestampUpdater;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.test.HttpFakes;
import com.evdavo.test.TestAccounts;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServlet;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The replication and configuration feeds of a drive holding "top/sub/a.txt", read by its
 * signed-in owner (parameters nodeid, ezc1 = e-mail, ezc3 = session token).
 */
public class FeedsTest {

	private static final String DRIVE = "FEEDTESTDRIVE";
	private static TestAccounts.Session user;
	private static String top, sub, file;

	@BeforeClass
	public static void setUp() throws Exception {
		user = TestAccounts.newUser("feed.owner@example.com", "feed-secret");
		assertEquals(0, TestAccounts.createDrive(user, DRIVE));
		top = create("SMARTFOLDERS", "top", "", "");
		sub = create("SMARTFOLDERS", "sub", top, "");
		file = create("SMARTFILES", "a.txt", sub, "<tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"FEEDF1\" size=\"10\">a.txt</file></ref></refs></tab>");
		// The background pass that keeps the drive's change index (IDX:<drive>:TS)
		new ConcernTimestampUpdater().updateSystemTimestamps();
	}

	private static String create(String template, String title, String parent, String data) throws Exception {
		return user.create(DRIVE, template, title, parent, data);
	}

	private static String get(HttpServlet servlet, boolean signedIn, String... params) throws Exception {
		HttpFakes.Request request = new HttpFakes.Request("GET", null).param("nodeid", DRIVE);
		if (signedIn)
			request.param("ezc1", user.email).param("ezc3", user.token);
		for (int i = 0; i < params.length; i += 2)
			request.param(params[i], params[i + 1]);
		HttpFakes.Response response = new HttpFakes.Response();
		servlet.service(request.build(), response.build());
		return response.text();
	}

	private static Element replication(String... params) throws Exception {
		return XmlParser.parse(new StringReader(get(new EzcReplicationServlet(), true, params))).getRootElement();
	}

	private static List<String> ids(Element concerns) {
		List<String> ids = new ArrayList<String>();
		for (Element c : concerns.getChildren("concern"))
			ids.add(c.getAttributeValue("id"));
		return ids;
	}

	@Test
	public void replicationSendsTheChangesOfTheDriveThroughItsFilters() throws Exception {
		List<String> all = ids(replication("systemts", "19800101000000001"));
		assertTrue(all.toString(), all.containsAll(java.util.Arrays.asList(top, sub, file)));
		assertEquals(java.util.Arrays.asList(file), ids(replication("systemts", "19800101000000001", "template", "#TEMPLATE#SMARTFILES")));
		assertEquals(java.util.Arrays.asList(sub), ids(replication("systemts", "19800101000000001", "cid", sub)));
		assertEquals(2, ids(replication("systemts", "19800101000000001", "maxrows", "2")).size());
		// The reference time of a template request, and an up-to-date client, get no concern
		assertEquals(0, ids(replication()).size());
		assertEquals(0, ids(replication("systemts", "20991231000000000", "sync", "1")).size());
		// Signed-out callers get an empty list
		assertEquals(0, ids(XmlParser.parse(new StringReader(get(new EzcReplicationServlet(), false, "systemts", "19800101000000001"))).getRootElement()).size());
	}

	@Test
	public void hierarchicalFeedsListAFolderWithItsChildren() throws Exception {
		Element folder = replication("filter", "cid:" + top, "children", "1").getChild("concern");
		assertEquals(top, folder.getAttributeValue("id"));
		assertEquals(sub, folder.getChild("children").getChild("child").getAttributeValue("id"));
		// A folder it cannot read (trashed) is left out, and the answer stays well-formed
		String old = create("SMARTFOLDERS", "old", "", "");
		assertEquals(0, TestAccounts.status(user.post(DRIVE, "<concern id=\"" + old + "\"><action type=\"CHANGE\" name=\"TRASH\"/></concern>")));
		assertNull(replication("filter", "cid:" + old, "children", "1").getChild("concern"));

		String atom = get(new EzcReplicationServlet(), true, "atomreplica", "1", "systemts", "19800101000000001", "opencids", top);
		assertTrue(atom, atom.contains("<title>top</title>") && atom.contains("<entries>") && atom.contains("<id>" + sub + "</id>"));
	}

	@Test
	public void userConfigIsSavedAndReadBack() throws Exception {
		HttpFakes.Response saved = new HttpFakes.Response();
		new EzcSetUserConfigServlet().service(new HttpFakes.Request("POST", null).body("<userconfig nodeid=\"" + DRIVE + "\" ezc1=\"" + user.email
				+ "\" ezc3=\"" + user.token + "\" changebotconfig=\"1\"><clientconfig><color>blue</color><feedcommand>**REQUEST**</feedcommand>"
				+ "<feedcommandtarget>rss</feedcommandtarget></clientconfig><botconfig><bot>x</bot></botconfig></userconfig>").build(), saved.build());
		assertTrue(saved.text(), saved.text().contains("<status>0</status>"));

		HttpFakes.Response read = new HttpFakes.Response();
		new EzcGetUserConfigServlet().service(new HttpFakes.Request("GET", null).param("nodeid", DRIVE).param("ezc1", user.email).param("ezc3", user.token).build(), read.build());
		assertEquals("ezcsession", read.cookies.get(0).getName());
		Element config = XmlParser.parse(new StringReader(read.text())).getRootElement();
		assertEquals(user.email, config.getChild("credentials").getChildText("userid"));
		Element client = config.getChild("clientconfig");
		assertEquals("blue", client.getChildText("color"));
		assertNull(client.getChild("feedcommand"));
		assertNotEquals("", client.getChildText("userrssfeedkey"));
		// The bot configuration is the administrator's
		assertNull(config.getChild("botconfig").getChild("bot"));

		HttpFakes.Response anonymous = new HttpFakes.Response();
		new EzcSetUserConfigServlet().service(new HttpFakes.Request("POST", null).body("<userconfig nodeid=\"" + DRIVE + "\"><clientconfig/></userconfig>").build(), anonymous.build());
		assertTrue(anonymous.text().contains("<status>-501</status>"));
		assertNull(XmlParser.parse(new StringReader(get(new EzcGetUserConfigServlet(), false))).getRootElement().getChild("clientconfig"));
	}

	@Test
	public void publicConfigNeedsNoSignIn() throws Exception {
		Element config = XmlParser.parse(new StringReader(get(new EzcGetPublicConfigServlet(), false))).getRootElement();
		assertEquals("publicconfig", config.getName());
		assertEquals(DRIVE, config.getChild("userconfig").getChildText("nodeid"));
		assertNull(config.getChild("userconfig").getChild("credentials"));
	}
}
