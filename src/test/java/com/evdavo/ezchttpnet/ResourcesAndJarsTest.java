package com.evdavo.ezchttpnet;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.ConcernProcessor;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlParser;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.StorageTestSupport;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

/** Commands run by an admin: resource (with the _sn_ versions of resource classes), loadjar, deletedesk. */
public class ResourcesAndJarsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.start();
		EzcUtils.ensureInitialized();
	}

	/** Runs the commands as the given user and returns the status and the answer. */
	static String run(String desk, UserCredentials user, String commands) {
		XmlResponse xml = new XmlResponse(desk);
		xml.setWorkspace(user);
		int status = ConcernProcessor.processCommands(desk, XmlParser.parse(new java.io.StringReader("<commands>" + commands + "</commands>")).getRootElement(), xml);
		StringWriter answer = new StringWriter();
		xml.writeToWriter(new PrintWriter(answer), status);
		return status + " " + answer;
	}

	static String resource(String fileName, byte[] content) {
		return "<resource filename=\"" + fileName + "\">" + Base64Codec.encode(content) + "</resource>";
	}

	@Test
	public void theResourceCommandStoresABase64ResourceAndTheNewestClassVersionRuns() throws Exception {
		String answer = run("FILESRES", UserCredentials.createAdmin(),
				resource("readme.txt", "hello".getBytes(StandardCharsets.UTF_8))
				+ resource("FilesResPlugin_sn_4.class", FileJobsSupport.compile("FilesResPlugin_sn_4", FileJobsSupport.pluginSource("FilesResPlugin_sn_4")))
				+ resource("FilesResPlugin_sn_5.class", FileJobsSupport.compile("FilesResPlugin_sn_5", FileJobsSupport.pluginSource("FilesResPlugin_sn_5")))
				+ "<plugincommand id=\"hi\" class=\"FilesResPlugin\"/>");
		assertTrue(answer, answer.startsWith("0 ") && answer.contains("<ran class=\"FilesResPlugin_sn_5\""));
		assertEquals("hello", new String(Files.readAllBytes(new File(StorageTestSupport.dataDir, "FILESRES/RESOURCES/readme.txt").toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void loadjarAddsAJarWhoseClassesThenRunAsPlugins() throws Exception {
		File jar = new File(Files.createTempDirectory("jar").toFile(), "plugins.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("FilesJarPlugin.class"));
			out.write(FileJobsSupport.compile("FilesJarPlugin", FileJobsSupport.pluginSource("FilesJarPlugin")));
		}
		String plugin = "<plugincommand id=\"hi\" class=\"FilesJarPlugin\"/>";
		assertTrue(run("FILESJAR", UserCredentials.createAdmin(), plugin).startsWith("-720 "));
		assertTrue(run("FILESJAR", UserCredentials.createAdmin(), "<loadjar>not a url</loadjar>").startsWith("-740 "));
		UserCredentials localAdmin = new UserCredentials();
		localAdmin.setUserId("admin");
		assertTrue(run("FILESJAR", localAdmin, "<loadjar>" + jar.toURI() + "</loadjar>").startsWith("-501 "));
		assertTrue(run("FILESJAR", UserCredentials.createAdmin(), "<loadjar>" + jar.toURI() + "</loadjar>").startsWith("0 "));
		String answer = run("FILESJAR", UserCredentials.createAdmin(), plugin);
		assertTrue(answer, answer.startsWith("0 ") && answer.contains("<ran class=\"FilesJarPlugin\""));
	}

	@Test
	public void deletedeskRemovesTheDeskFolderButNeverTheSystemDesk() throws Exception {
		File desk = new File(StorageTestSupport.dataDir, "FILESGONE/RESOURCES");
		desk.mkdirs();
		Files.write(new File(desk, "a.txt").toPath(), new byte[] { 1 });
		UserCredentials localAdmin = new UserCredentials();
		localAdmin.setUserId("admin");
		assertTrue(run("FILESJAR", localAdmin, "<deletedesk>FILESGONE</deletedesk>").startsWith("-501 "));
		assertTrue(run("FILESJAR", UserCredentials.createAdmin(), "<deletedesk>DEFAULT</deletedesk>").startsWith("-740 "));
		assertTrue(run("FILESJAR", UserCredentials.createAdmin(), "<deletedesk>FILESGONE</deletedesk>").startsWith("0 "));
		assertFalse(new File(StorageTestSupport.dataDir, "FILESGONE").exists());
	}
}
