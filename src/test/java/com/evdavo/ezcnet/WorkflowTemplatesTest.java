package com.evdavo.ezcnet;

import static org.junit.Assert.*;

import com.evdavo.storage.account.AccountManager;
import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.storage.drive.DriveManager;
import com.evdavo.test.TestAccounts;
import com.evdavo.test.TestTemplates;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The workflow templates, loaded by the import folder of the SMARTFOLDERS desk (README set-up
 * step), and one action of each run as admin through EzcDirectWorkflowServlet.
 */
public class WorkflowTemplatesTest {

	@BeforeClass
	public static void setUp() throws Exception {
		TestTemplates.load();
	}

	private static Element concern(String node, String xml) throws Exception {
		Element info = TestAccounts.admin(node, xml);
		assertEquals(TestAccounts.toXml(info), 0, TestAccounts.status(info));
		return info.getChild("concern");
	}

	@Test
	public void importedTemplatesRunOneActionEach() throws Exception {
		XmlResponse admin = new XmlResponse("SMARTFOLDERS");
		admin.setWorkspace(UserCredentials.createAdmin());
		for (String id : new String[] { "#TEMPLATE#EZCUSER", "#TEMPLATE#EZCDRIVE", "#TEMPLATE#SMARTFOLDERS", "#TEMPLATE#SMARTFILES" })
			assertTrue(id, ConcernStore.loadConcern(admin, id).isTemplate());
		assertTrue(ConfigCode.getCodeValue("SMARTFOLDERS", "subscriptions", null).contains("<subscription id=\"default\""));

		// EZCUSER: createuser runs a CREATE_* action of the template
		assertEquals(0, TestAccounts.createUser("tpl.user@example.com", "secret1"));
		Concern user = AccountManager.findUser("tpl.user@example.com");
		assertEquals("#TEMPLATE#EZCUSER", user.template);
		assertFalse(user.state, "OPEN".equals(user.state) || "".equals(user.state));

		// EZCDRIVE: CREATE provisions the drive (allocateuserdrive)
		concern("TPLDRIVE", "<concern template=\"#TEMPLATE#EZCDRIVE\"><tab id=\"drive\"><refs id=\"main\"><ref id=\"name\">TPLDRIVE</ref>"
				+ "<ref id=\"owner\">tpl.user@example.com</ref></refs></tab><action type=\"CREATE\" name=\"CREATE\"/></concern>");
		assertNotEquals("", DriveManager.getCreationDate("TPLDRIVE"));

		// SMARTFOLDERS: CREATE, then TRASH moves the folder to TRASHED with a history line
		String folder = concern("TPLDRIVE", "<concern template=\"#TEMPLATE#SMARTFOLDERS\" immediatefeedback=\"1\"><tab id=\"info\"><refs id=\"main\">"
				+ "<ref id=\"title\">docs</ref></refs></tab><action type=\"CREATE\" name=\"CREATE\"/></concern>").getAttributeValue("id");
		Element trashed = concern("TPLDRIVE", "<concern id=\"" + folder + "\" immediatefeedback=\"1\"><action type=\"CHANGE\" name=\"TRASH\"/></concern>");
		assertEquals("TRASHED", trashed.getChild("header").getChildText("state"));
		assertEquals("TRASH", trashed.getChild("history").getChildren("hline").get(1).getAttributeValue("actionid"));

		// SMARTFILES: CREATE keeps the uploaded file in the history line
		Element file = concern("TPLDRIVE", "<concern template=\"#TEMPLATE#SMARTFILES\" immediatefeedback=\"1\"><tab id=\"info\"><refs id=\"main\">"
				+ "<ref id=\"title\">a.txt</ref></refs></tab><tab id=\"data\"><refs id=\"main\"><ref id=\"files\" type=\"files\">"
				+ "<file id=\"TPLF1\" size=\"12\" name=\"a.txt\"/></ref></refs></tab><action type=\"CREATE\" name=\"CREATE\"/></concern>");
		assertEquals("TPLF1", file.getChild("history").getChild("hline").getAttributeValue("fileid"));
	}
}
