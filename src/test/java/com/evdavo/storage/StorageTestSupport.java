package com.evdavo.storage;

import com.evdavo.ezcnet.ConfigCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;

import voldemort.server.VoldemortConfig;
import voldemort.server.VoldemortServer;

/**
 * Starts, once per JVM, the Voldemort stand-in on a free loopback port in a temporary folder and
 * points ConfigCode at a test configuration using it (StorageLocator keeps one storage per JVM).
 */
public class StorageTestSupport {

	private static VoldemortServer server;

	public static synchronized void start() throws Exception {
		if (server != null)
			return;
		File dir = Files.createTempDirectory("storage-test").toFile();
		File ezcDir = new File(dir, "ezc");
		ezcDir.mkdirs();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The installation's own settings (server keys, URLs, store names), with the data folder and
		// the store's port moved to this test run and the background engines off.
		Properties props = new Properties();
		try (java.io.InputStream in = StorageTestSupport.class.getClassLoader().getResourceAsStream("YobiFSProxy.cfg.xml")) {
			props.loadFromXML(in);
		}
		props.setProperty("disablebgtasks", "1");
		props.setProperty("voldemortembedded", "0");
		props.setProperty("ezcdir", ezcDir.getPath());
		props.setProperty("kvstorageclass", "com.evdavo.storage.kvstorage.voldemort.VoldemortKeyValue");
		props.setProperty("voldemortbootstrapurls", "tcp://localhost:" + port);
		props.setProperty("filebootstrapurls", "tcp://localhost:" + port);
		props.setProperty("voldemortmetastore", "metadata");
		props.setProperty("voldemortsystemstore", "system");
		props.setProperty("voldemortsessionstore", "session");
		props.setProperty("voldemortfilestore", "filechunks");
		File cfg = new File(dir, "YobiFSProxy.cfg.xml");
		try (OutputStream out = new FileOutputStream(cfg)) {
			props.storeToXML(out, "test");
		}
		ConfigCode.loadConfig(cfg.getPath());
		// A later ConfigCode.reloadConfig() (EzcInitServlet) reads this test configuration too.
		Thread.currentThread().setContextClassLoader(new ClassLoader(Thread.currentThread().getContextClassLoader()) {
			@Override
			public java.io.InputStream getResourceAsStream(String name) {
				if ("YobiFSProxy.cfg.xml".equals(name)) {
					try {
						return new java.io.FileInputStream(cfg);
					} catch (java.io.IOException e) {
						return null;
					}
				}
				return super.getResourceAsStream(name);
			}
		});
		server = new VoldemortServer(VoldemortConfig.loadFromVoldemortHome(new File(dir, "_VOLDEMORT").getPath()));
		server.start();
		dataDir = ezcDir;
		cfgFile = cfg;
	}

	/** Stops the store and starts it again on the same port and files, as a restart of the program does. */
	public static synchronized void restart() throws Exception {
		server.stop();
		server = new VoldemortServer(VoldemortConfig.loadFromVoldemortHome(new File(dataDir.getParentFile(), "_VOLDEMORT").getPath()));
		server.start();
	}

	/** The data folder (ezcdir) of this test run. */
	public static File dataDir;

	/** The test configuration file (what the admin tool takes as -cfg). */
	public static File cfgFile;
}
