package com.evdavo.ezchttpnet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import com.evdavo.ezcnet.Base64Codec;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.importer.engine.ImportEngine;
import com.evdavo.storage.StorageTestSupport;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.BeforeClass;
import org.junit.Test;

/** ImportEngine over the desks, running EzcDefaultImportManager on IMPORT and SAFEIMPORT files. */
public class ImportEngineTest {

	private static File desk;

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.start();
		EzcUtils.ensureInitialized();
		desk = new File(StorageTestSupport.dataDir, "FILESIMP");
	}

	static File write(String path, String text) throws Exception {
		File file = new File(desk, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	static String commands(String rootAttributes, String fileName) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<commands" + rootAttributes + "><resource filename=\"" + fileName + "\">"
				+ Base64Codec.encode(("content of " + fileName).getBytes(StandardCharsets.UTF_8)) + "</resource></commands>";
	}

	static boolean exists(String path) {
		return new File(desk, path).exists();
	}

	@Test
	public void theEngineRunsTheImportedCommandFilesAndSortsThem() throws Exception {
		write("IMPORT/direct.ezc", commands("", "direct.txt"));
		write("IMPORT/staged.ezc", commands(" requestingnode=\"NODEX\" id=\"7\" changecounter=\"3\"", "staged.txt"));
		write("IMPORT/old.ezc", commands(" requestingnode=\"NODEX\" id=\"8\" changecounter=\"-1\"", "old.txt"));
		write("IMPORT/failing.ezc", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<commands requestingnode=\"NODEX\" id=\"9\" changecounter=\"4\"><nosuchcommand/></commands>");
		String safe = commands("", "safe.txt");
		write("SAFEIMPORT/safe.ezc", safe);
		write("SAFEIMPORT/safe.md5", DigestUtils.md5Hex(safe.getBytes(StandardCharsets.UTF_8)));
		write("SAFEIMPORT/tampered.ezc", commands("", "tampered.txt"));
		write("SAFEIMPORT/tampered.md5", DigestUtils.md5Hex("something else"));
		write("SAFEIMPORT/unsigned.ezc", commands("", "unsigned.txt"));

		ImportEngine.start();
		try {
			for (int i = 0; i < 100 && !(exists("IMPORT/failing.ok") && exists("SAFEIMPORT/tampered.res") && exists("SAFEIMPORT/safe.ok")); i++) {
				ImportEngine.wakeUp();
				Thread.sleep(100);
			}
		} finally {
			ImportEngine.stop();
			// the pass under way ends (its pending files are imported after the extraction)
			for (Thread thread : Thread.getAllStackTraces().keySet())
				for (int i = 0; i < 200 && "ImportEngine".equals(thread.getName()) && thread.isAlive(); i++) {
					ImportEngine.wakeUp();
					thread.join(100);
				}
		}
		assertTrue(exists("IMPORT/direct.ok") && exists("IMPORT/direct.res") && exists("RESOURCES/direct.txt"));
		assertTrue(exists("IN_SYNC/PROCESSED/NODEX_7_3.ezc") && exists("RESOURCES/staged.txt"));
		assertTrue(exists("IN_SYNC/SKIPPED/NODEX_8_-1.ezc") && !exists("RESOURCES/old.txt"));
		assertTrue(exists("IN_SYNC/ERROR/NODEX_9_4.ezc") && exists("IN_SYNC/ERROR/NODEX_9_4.err"));
		assertTrue(exists("SAFEIMPORT/safe.ok") && exists("RESOURCES/safe.txt"));
		assertTrue(exists("SAFEIMPORT/tampered.err") && !exists("RESOURCES/tampered.txt"));
		assertTrue(new String(Files.readAllBytes(new File(desk, "SAFEIMPORT/tampered.res").toPath()), StandardCharsets.UTF_8).contains("bad MD5 checksum"));
		// no md5 yet: the file waits
		assertTrue(exists("SAFEIMPORT/unsigned.ezc") && !exists("RESOURCES/unsigned.txt"));
	}
}
