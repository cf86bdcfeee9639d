package com.evdavo.test;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.ImportHandler;
import com.evdavo.ezcnet.PluginLoader;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.StorageTestSupport;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Loads, once per JVM, the workflow templates (#TEMPLATE#EZCUSER, EZCDRIVE, SMARTFOLDERS,
 * SMARTFILES) and the set-up codes of src/main/resources/templates/ the way the README set-up
 * step does: the files are copied into &lt;ezcdir&gt;/SMARTFOLDERS/IMPORT (the HTML views of
 * templates/RESOURCES into &lt;ezcdir&gt;/SMARTFOLDERS/RESOURCES) and the desk's import
 * handler (EzcDefaultImportManager, resolved by PluginLoader as ImportEngine does) runs its
 * scans, which execute each file as admin through ConcernProcessor.processCommands.
 */
public class TestTemplates {

	public static final String[] FILES = { "CODES.xml", "EZCDRIVE.xml", "EZCUSER.xml", "SMARTFILES.xml", "SMARTFOLDERS.xml" };

	private static boolean loaded;

	public static synchronized void load() throws Exception {
		if (loaded)
			return;
		StorageTestSupport.start();
		// Loads the server key pair, as EzcInitServlet does at start-up.
		EzcUtils.ensureInitialized();
		File importDir = new File(StorageTestSupport.dataDir, "SMARTFOLDERS/IMPORT");
		importDir.mkdirs();
		for (String name : FILES) {
			try (InputStream in = TestTemplates.class.getClassLoader().getResourceAsStream("templates/" + name)) {
				Files.copy(in, new File(importDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// and the payment form views into the desk's RESOURCES
		File resources = new File(StorageTestSupport.dataDir, "SMARTFOLDERS/RESOURCES");
		resources.mkdirs();
		for (File f : new File(TestTemplates.class.getClassLoader().getResource("templates/RESOURCES").toURI()).listFiles())
			Files.copy(f.toPath(), new File(resources, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		XmlResponse desk = new XmlResponse("SMARTFOLDERS");
		ImportHandler handler = new PluginLoader(desk, null, "", "doImport", "EzcDefaultImportManager").getProcessor();
		// The first scan notes the file sizes, the next one (sizes unchanged) imports the files.
		handler.init(desk);
		handler.init(desk);
		StringBuilder left = new StringBuilder();
		for (File f : importDir.listFiles())
			left.append(f.getName()).append(": ").append(f.getName().endsWith(".res") ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "").append('\n');
		for (String name : FILES)
			if (!new File(importDir, name.replace(".xml", ".ok")).exists())
				throw new IllegalStateException("templates not imported:\n" + left);
		loaded = true;
	}
}
