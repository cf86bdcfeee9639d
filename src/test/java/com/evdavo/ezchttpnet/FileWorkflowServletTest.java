package com.evdavo.ezchttpnet;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.StorageTestSupport;
import com.evdavo.test.HttpFakes;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** EzcFileWorkflowServlet: command files, resource files and plug-in classes, for a container-signed-in admin. */
public class FileWorkflowServletTest {

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.start();
		EzcUtils.ensureInitialized();
		// Local admins may install classes when the system desk says so
		XmlResponse system = new XmlResponse("DEFAULT");
		system.setWorkspace(UserCredentials.createAdmin());
		assertEquals(0, ConcernProcessor.processCommands("DEFAULT", new Element("configcode").setAttribute("id", "trustlocaladmin").setText("1"), system));
	}

	static Element post(String desk, String fileName, byte[] content) throws Exception {
		HttpFakes.Response response = new HttpFakes.Response();
		new EzcFileWorkflowServlet().doPost(FileJobsSupport.signedInAs(FileJobsSupport.multipart(fileName, content, "nodeid", desk).build(), "admin"), response.build());
		return new SAXBuilder().build(new StringReader(response.text())).getRootElement();
	}

	static String status(Element answer) {
		return answer.getChildText("status");
	}

	static byte[] commands(String xml) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<commands>" + xml + "</commands>").getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void anUploadedClassIsStoredAndThenRunAsAPlugin() throws Exception {
		assertEquals("0", status(post("FILESWF", "FilesPlugin_sn_2.class", FileJobsSupport.compile("FilesPlugin_sn_2", FileJobsSupport.pluginSource("FilesPlugin_sn_2")))));
		Element answer = post("FILESWF", "run.ezc", commands("<plugincommand id=\"hello\" class=\"FilesPlugin\"/>"));
		assertEquals("0", status(answer));
		assertTrue(new org.jdom2.output.XMLOutputter().outputString(answer), new org.jdom2.output.XMLOutputter().outputString(answer).contains("<ran class=\"FilesPlugin_sn_2\""));
		// a newer upload replaces it
		post("FILESWF", "FilesPlugin_sn_3.class", FileJobsSupport.compile("FilesPlugin_sn_3", FileJobsSupport.pluginSource("FilesPlugin_sn_3")));
		assertTrue(new org.jdom2.output.XMLOutputter().outputString(post("FILESWF", "run.ezc", commands("<plugincommand id=\"hello\" class=\"FilesPlugin\"/>"))).contains("<ran class=\"FilesPlugin_sn_3\""));
	}

	@Test
	public void aResourceFileLandsInTheDeskResources() throws Exception {
		assertEquals("0", status(post("FILESWF", "note.txt", "a note".getBytes(StandardCharsets.UTF_8))));
		assertEquals("a note", new String(Files.readAllBytes(new File(StorageTestSupport.dataDir, "FILESWF/RESOURCES/note.txt").toPath()), StandardCharsets.UTF_8));
		// a name leaving the folder is refused
		assertEquals("-500", status(post("FILESWF", "../note.txt", "x".getBytes(StandardCharsets.UTF_8))));
	}

	@Test
	public void aCommandFileThatIsNoXmlIsRefused() throws Exception {
		assertEquals("-1", status(post("FILESWF", "bad.ezc", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><commands>".getBytes(StandardCharsets.UTF_8))));
	}
}
