package com.evdavo.ezcnet;

import static org.junit.Assert.*;

import com.evdavo.storage.concern.ConcernStore;
import com.evdavo.test.TestAccounts;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Folder changes queue the folder's &lt;asynchronousprocessing&gt; (refreshchildren of
 * EzcHierarchicalServicesManager, from #TEMPLATE#SMARTFOLDERS); AsyncConcernProcessor's passes
 * run it on the children.
 */
public class AsyncProcessingTest {

	private static final String DRIVE = "ASYNCTESTDRIVE";
	private static TestAccounts.Session user;
	private final AsyncConcernProcessor engine = new AsyncConcernProcessor();

	@BeforeClass
	public static void setUp() throws Exception {
		user = TestAccounts.newUser("async.owner@example.com", "async-secret");
		assertEquals(0, TestAccounts.createDrive(user, DRIVE));
	}

	private static String create(String template, String title, String parent, String data) throws Exception {
		return user.create(DRIVE, template, title, parent, data);
	}

	private static Concern load(String id) {
		return ConcernStore.loadConcernPlain(new XmlResponse(DRIVE), id);
	}

	private void drain() {
		while (engine.processUpdateConcern() | engine.processUpdateDeletedConcern())
			;
	}

	@Test
	public void aSharedFolderRefreshesItsChildren() throws Exception {
		String top = create("SMARTFOLDERS", "shared", "", "");
		String sub = create("SMARTFOLDERS", "inside", top, "");
		drain();
		assertEquals(0, TestAccounts.status(user.post(DRIVE, "<concern id=\"" + top + "\"><tab id=\"workflow\"><refs id=\"access\">"
				+ "<ref id=\"to\">reader@example.com</ref></refs></tab><action type=\"CHANGE\" name=\"ADD_READERS\"/></concern>")));
		assertEquals("", load(sub).getFieldTextSafe(new XmlResponse(DRIVE), "workflow.access.ireaders"));
		assertTrue(engine.processUpdateConcern());
		assertEquals("reader@example.com", load(sub).getFieldTextSafe(new XmlResponse(DRIVE), "workflow.access.ireaders"));
	}

	@Test
	public void aDeletedFolderTakesItsContentAlong() throws Exception {
		String top = create("SMARTFOLDERS", "doomed", "", "");
		String sub = create("SMARTFOLDERS", "inner", top, "");
		String file = create("SMARTFILES", "c.txt", sub, "<tab id=\"data\"><refs id=\"main\"><ref id=\"files\"><file id=\"ASYNCF1\" size=\"3\">c.txt</file></ref></refs></tab>");
		drain();
		assertEquals(0, TestAccounts.status(TestAccounts.admin(DRIVE, "<concern id=\"" + top + "\"><action type=\"CHANGE\" name=\"DELETE_FINAL\"/></concern>")));
		assertTrue(load(top).isDeleted());
		assertFalse(load(sub).isDeleted());
		drain();
		// Folders are removed once emptied; the file stays as a deleted record for replication
		assertNull(load(top));
		assertNull(load(sub));
		assertTrue(load(file).isDeleted());
	}
}
