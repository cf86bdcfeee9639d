package com.evdavo.ezcnet;

import static org.junit.Assert.*;

import com.evdavo.storage.DrivePreferences;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.test.TestAccounts;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sync and folder commands a drive owner sends to EzcWorkflowServlet, on a folder
 * "top/sub" holding a file "a.txt".
 */
public class SyncCommandsTest {

	private static final String DRIVE = "SYNCTESTDRIVE";
	private static TestAccounts.Session user;
	private static String top, sub, file;

	@BeforeClass
	public static void setUp() throws Exception {
		user = TestAccounts.newUser("sync.owner@example.com", "sync-secret");
		assertEquals(0, TestAccounts.createDrive(user, DRIVE));
		top = create("SMARTFOLDERS", "top", "", "");
		sub = create("SMARTFOLDERS", "sub", top, "");
		file = create("SMARTFILES", "a.txt", sub, "<tab id=\"data\"><refs id=\"main\"><ref id=\"files\">"
				+ "<file id=\"SYNCF1\" size=\"10\" rawfilemd5=\"md5a\">a.txt</file></ref></refs></tab>");
	}

	private static String create(String template, String title, String parent, String data) throws Exception {
		return user.create(DRIVE, template, title, parent, data);
	}

	private static Element answer(String xml) throws Exception {
		Element info = user.post(DRIVE, xml);
		assertEquals(TestAccounts.toXml(info), 0, TestAccounts.status(info));
		return (Element) info.getChild("commandresponse").getChildren().get(0);
	}

	@Test
	public void syncListsChangedChildrenAndVanishedFolders() throws Exception {
		Element files = answer("<syncgetremotechanges parentid=\"" + sub + "\" systemts=\"19800101000000000\"><folders>GONEFOLDER</folders></syncgetremotechanges>");
		Element f = files.getChild("file");
		assertEquals("SYNCF1", f.getAttributeValue("fileid"));
		assertEquals("1", f.getAttributeValue("syncisdraft"));
		assertEquals("GONEFOLDER", files.getChild("movedfolder").getAttributeValue("syncfileid"));
		assertEquals(sub, answer("<syncgetremotechanges parentid=\"" + top + "\" systemts=\"19800101000000000\"/>").getChild("folder").getAttributeValue("syncfileid"));
		// Nothing changed since the answer's timestamp
		assertNull(answer("<syncgetremotechanges parentid=\"" + sub + "\" systemts=\"" + files.getAttributeValue("systemts") + "\"/>").getChild("file"));

		Element latest = answer("<syncgetlatestfileversion cid=\"" + file + "\"/>");
		assertEquals("1", latest.getAttributeValue("canupload"));
		assertEquals("0.0001", latest.getChild("file").getAttributeValue("fileversion"));
		assertEquals(-110, TestAccounts.status(user.post(DRIVE, "<syncgetlatestfileversion cid=\"NOSUCHCID\"/>")));
	}

	@Test
	public void pathsOfAFile() throws Exception {
		Element ybd = answer("<getybdinfo>" + file + "</getybdinfo>");
		assertEquals("SYNCF1", ybd.getChildText("draftid"));
		assertEquals("/" + top + "/" + sub + "/file:" + file, ybd.getChildText("cidpath"));
		assertEquals("/top/sub/a.txt", answer("<getremotepath>" + file + "</getremotepath>").getChildText("readablepath"));
		assertEquals("top/sub/a.txt", answer("<translatetoy3path><folderid>" + sub + "</folderid><filename>a.txt</filename></translatetoy3path>").getText());
		assertEquals(file, answer("<complementdata>" + file + "</complementdata>").getChild("concern").getAttributeValue("id"));
	}

	@Test
	public void setfriendlynameNamesTheDrive() throws Exception {
		assertEquals(0, TestAccounts.status(user.post(DRIVE, "<setfriendlyname>Sync drive</setfriendlyname>")));
		assertEquals("Sync drive", ConfigCode.getCodeValue(DRIVE, "drivefriendlyname", null));
	}

	@Test
	public void deletehierarchyEmptiesATrashedFolderStepByStep() throws Exception {
		String root = create("SMARTFOLDERS", "old", "", "");
		String child = create("SMARTFOLDERS", "inner", root, "");
		String doc = create("SMARTFILES", "b.txt", child, "<tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"SYNCF2\" size=\"5\">b.txt</file></ref></refs></tab>");
		create("SMARTFILES", "c.txt", child, "<tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"SYNCF3\" size=\"7\">c.txt</file></ref></refs></tab>");
		assertEquals(-700, TestAccounts.status(user.post(DRIVE, "<deletehierarchy>" + root + "</deletehierarchy>")));
		assertEquals(0, TestAccounts.status(user.post(DRIVE, "<concern id=\"" + root + "\"><action type=\"CHANGE\" name=\"TRASH\"/></concern>")));
		// The files (their sizes given back once each), then the emptied sub-folder; -1 when only the trashed folder is left
		long used = DrivePreferences.getInstanceFor(DRIVE).getCurrentSize();
		assertEquals("2", answer("<deletehierarchy>" + root + "</deletehierarchy>").getText());
		assertEquals(-110, TestAccounts.status(user.post(DRIVE, "<syncgetlatestfileversion cid=\"" + doc + "\"/>")));
		assertEquals("1", answer("<deletehierarchy>" + root + "</deletehierarchy>").getText());
		assertEquals("-1", answer("<deletehierarchy>" + root + "</deletehierarchy>").getText());
		assertEquals(used - 12, DrivePreferences.getInstanceFor(DRIVE).getCurrentSize());
		assertNull(ConcernStore.loadConcernPlain(new XmlResponse(DRIVE), child));
	}
}
