package com.evdavo.ezcnet;

import static org.junit.Assert.*;

import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.test.TestAccounts;

import java.io.StringReader;
import java.util.List;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The concern workflow (EzcStdWorkflowEngine) as clients run it: users post &lt;concern&gt;
 * commands to EzcWorkflowServlet, the administrator to EzcDirectWorkflowServlet.
 */
public class ConcernWorkflowTest {

	private static final String DRIVE = "WFTESTDRIVE";
	private static TestAccounts.Session user;

	@BeforeClass
	public static void setUp() throws Exception {
		user = TestAccounts.newUser("wf.owner@example.com", "wf-secret");
		assertEquals(0, TestAccounts.createDrive(user, DRIVE));
	}

	private static Element concernOf(Element info) {
		assertEquals(TestAccounts.toXml(info), 0, TestAccounts.status(info));
		return info.getChild("concern");
	}

	private static String state(Element concern) {
		return concern.getChild("header").getChildText("state");
	}

	private static List<Element> history(Element concern) {
		return concern.getChild("history").getChildren("hline");
	}

	private static String ref(Element concern, String tab, String refs, String ref) {
		for (Element t : concern.getChildren("tab"))
			if (tab.equals(t.getAttributeValue("id")))
				for (Element r : t.getChildren("refs"))
					if (refs.equals(r.getAttributeValue("id")))
						for (Element e : r.getChildren("ref"))
							if (ref.equals(e.getAttributeValue("id")))
								return TestAccounts.toXml(e);
		return null;
	}

	private static Element change(String id, String action, String tabs) throws Exception {
		return user.post(DRIVE, "<concern id=\"" + id + "\" immediatefeedback=\"1\">" + tabs + "<action type=\"CHANGE\" name=\"" + action + "\"/></concern>");
	}

	private static String newFolder(String title) throws Exception {
		return concernOf(user.post(DRIVE, "<concern template=\"#TEMPLATE#SMARTFOLDERS\" immediatefeedback=\"1\"><tab id=\"info\"><refs id=\"main\">"
				+ "<ref id=\"title\">" + title + "</ref></refs></tab><action type=\"CREATE\" name=\"CREATE\"/></concern>")).getAttributeValue("id");
	}

	@Test
	public void folderActionsMergeFieldsRunCustomsAndMoveState() throws Exception {
		String id = newFolder("reports");
		Element renamed = concernOf(change(id, "RENAME", "<tab id=\"workflow\"><refs id=\"access\"><ref id=\"to\">papers</ref></refs></tab>"));
		assertEquals("papers", renamed.getChild("header").getChildText("subject"));
		assertEquals("RENAME", history(renamed).get(1).getAttributeValue("actionid"));
		// root names are unique as under a folder: a second "papers" is refused, a rename to it is prefixed
		assertEquals(-100, TestAccounts.status(user.post(DRIVE, "<concern template=\"#TEMPLATE#SMARTFOLDERS\"><tab id=\"info\"><refs id=\"main\">"
				+ "<ref id=\"title\">papers</ref></refs></tab><action type=\"CREATE\" name=\"CREATE\"/></concern>")));
		assertTrue(concernOf(change(newFolder("notes"), "RENAME", "<tab id=\"workflow\"><refs id=\"access\"><ref id=\"to\">papers</ref></refs></tab>"))
				.getChild("header").getChildText("subject").matches("[0-9-]+-papers"));

		Element trashed = concernOf(change(id, "TRASH", ""));
		assertEquals("TRASHED", state(trashed));
		assertEquals("VIRTUAL_TRASH", trashed.getChild("header").getChildText("parentcid"));
		// The TRASHED state offers other actions; DELETE_FINAL is the administrator's
		assertEquals(-700, TestAccounts.status(change(id, "RENAME", "")));
		assertEquals(-500, TestAccounts.status(change(id, "DELETE_FINAL", "")));
		assertEquals("OPEN", state(concernOf(change(id, "RESTORE", ""))));
	}

	@Test
	public void contentUpdatesBumpTheVersionAndPruneOldDrafts() throws Exception {
		Element file = concernOf(user.post(DRIVE, "<concern template=\"#TEMPLATE#SMARTFILES\" immediatefeedback=\"1\"><tab id=\"info\"><refs id=\"main\">"
				+ "<ref id=\"title\">notes.txt</ref></refs></tab><tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"WFF1\" size=\"10\" name=\"notes.txt\"/>"
				+ "</ref></refs></tab><action type=\"CREATE\" name=\"CREATE\"/></concern>"));
		String id = file.getAttributeValue("id");
		assertEquals("0.0001", file.getAttributeValue("version"));
		Element updated = concernOf(change(id, "UPDATECONTENT", "<tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"WFF2\" size=\"20\" name=\"notes.txt\"/></ref></refs></tab>"));
		assertEquals("0.0002", updated.getAttributeValue("version"));
		// Publish policy "auto": only the current draft stays in the history
		assertEquals(1, history(updated).size());
		assertEquals("WFF2", history(updated).get(0).getAttributeValue("fileid"));
		Element published = concernOf(change(id, "PUBLISH", ""));
		assertEquals("0.0002", published.getAttributeValue("version"));
		assertTrue(ref(published, "data", "release", "files"), ref(published, "data", "release", "files").contains("WFF2"));
		// A real-time upload replaces the draft file, with no version and no history line
		Element uploaded = concernOf(change(id, "#FILEUPLOAD", "<tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"WFF3\" size=\"5\" name=\"notes.txt\"/></ref></refs></tab>"));
		assertTrue(ref(uploaded, "data", "main", "files").contains("WFF3"));
		assertFalse(ref(uploaded, "data", "main", "files").contains("WFF2"));
		assertEquals("0.0002", uploaded.getAttributeValue("version"));
		assertEquals(2, history(uploaded).size());
		// A file item may be created before its content, with no data tab
		concernOf(user.post(DRIVE, "<concern template=\"#TEMPLATE#SMARTFILES\" immediatefeedback=\"1\"><tab id=\"info\"><refs id=\"main\">"
				+ "<ref id=\"title\">empty.txt</ref></refs></tab><action type=\"CREATE\" name=\"CREATE\"/></concern>"));
	}

	@Test
	public void templatesAndOverwritesAreTheAdministrators() throws Exception {
		String template = "<concern id=\"#TEMPLATE#WFTEST\" istemplate=\"1\"><header><state/><subject/></header></concern>";
		assertEquals(-500, TestAccounts.status(user.post(DRIVE, template)));
		assertEquals(0, TestAccounts.status(TestAccounts.admin("SMARTFOLDERS", template)));
		XmlResponse admin = new XmlResponse("SMARTFOLDERS");
		admin.setWorkspace(UserCredentials.createAdmin());
		assertTrue(ConcernStore.loadConcern(admin, "#TEMPLATE#WFTEST").isTemplate());

		Element folder = concernOf(TestAccounts.admin(DRIVE, "<concern id=\"" + newFolder("drafts") + "\" immediatefeedback=\"1\"><action type=\"CHANGE\" name=\"#REFRESH\"/></concern>"));
		folder.getChild("header").getChild("keywords").setText("overwritten");
		folder.addContent(new Element("action").setAttribute("type", "OVERWRITE"));
		String overwrite = TestAccounts.toXml(folder);
		assertEquals(-500, TestAccounts.status(user.post(DRIVE, overwrite)));
		assertEquals(0, TestAccounts.status(TestAccounts.admin(DRIVE, overwrite)));
		assertEquals("overwritten", ConcernStore.loadConcern(new XmlResponse(DRIVE), folder.getAttributeValue("id")).getField("keywords"));
	}

	@Test
	public void specialActionsPostWithoutATemplateAction() throws Exception {
		String id = newFolder("team");
		Element chat = concernOf(change(id, "#CHAT", "<tab id=\"teamwork\"><refs id=\"chat\"><ref id=\"chat\"><post createdts=\"20260101120000\" userid=\"wf.owner@example.com\">hi</post></ref></refs></tab>"));
		assertTrue(ref(chat, "teamwork", "chat", "chat").contains(">hi</post>"));
		Element wall = concernOf(change(id, "#WALL", "<tab id=\"teamwork\"><refs id=\"wall\"><ref id=\"entries\"><wallentry createdts=\"20260101120001\" user=\"wf.owner@example.com\">news</wallentry></ref></refs></tab>"));
		assertTrue(ref(wall, "teamwork", "wall", "entries").contains(">news</wallentry>"));
		assertEquals(1, history(wall).size());

		// #REFRESH and #DELETE are the administrator's
		assertEquals(-501, TestAccounts.status(change(id, "#REFRESH", "")));
		assertEquals(-501, TestAccounts.status(change(id, "#DELETE", "")));
		// also when the request merges a field
		assertEquals(-501, TestAccounts.status(change(id, "#DELETE", "<tab id=\"workflow\"><refs id=\"access\"><ref id=\"to\">x</ref></refs></tab>")));
		Element deleted = concernOf(TestAccounts.admin(DRIVE, "<concern id=\"" + id + "\" immediatefeedback=\"1\"><action type=\"CHANGE\" name=\"#DELETE\"/></concern>"));
		assertEquals("#DELETE", history(deleted).get(1).getAttributeValue("actionid"));
		assertEquals("**DELETED**", ConcernStore.loadConcern(new XmlResponse(DRIVE), id).dbState);
	}

	@Test
	public void resyncReplaysTheSourceState() throws Exception {
		String id = newFolder("mirror");
		// A resynchronisation takes the state the source node sent
		Element synced = concernOf(TestAccounts.admin(DRIVE, "<concern id=\"" + id + "\" immediatefeedback=\"1\"><action type=\"CHANGE\" name=\"TRASH\" resync=\"1\" target=\"TRASHED\"/></concern>"));
		assertEquals("TRASHED", state(synced));
		assertEquals("RESYNC", history(synced).get(1).getAttributeValue("actionid"));
	}

	@Test
	public void templatesignSignsWithTheServerKey() throws Exception {
		Element info = TestAccounts.admin("SMARTFOLDERS", "<templatesign expire=\"20301231\"><concern id=\"#TEMPLATE#SIGNED\" istemplate=\"1\"><header><state/></header></concern></templatesign>");
		assertEquals(0, TestAccounts.status(info));
		Concern signed = new Concern(XmlParser.parse(new StringReader("<concern id=\"#TEMPLATE#SIGNED\" istemplate=\"1\"><header><state/></header>"
				+ TestAccounts.toXml(info.getChild("license")) + "</concern>")).getRootElement(), "SMARTFOLDERS");
		assertEquals(0, signed.updateLicense(null, 0));
		signed.document.getRootElement().getChild("license").getChild("expire").setText("20991231");
		assertEquals(-501, signed.updateLicense(null, 0));
	}
}
