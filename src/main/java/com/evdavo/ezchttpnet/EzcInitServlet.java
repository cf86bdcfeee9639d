/*
 * Boots server-wide services when the servlet is constructed. It reloads configuration, optionally
 * starts an embedded Voldemort store, logs licence details, initialises utilities and starts the
 * import engine. Unless background tasks are disabled, it also starts the mail, file-delete,
 * upload-clean and async concern engines. A GET nudges the async concern processor and the import
 * engine, and destroy stops those two and the embedded server.
 */
package com.evdavo.ezchttpnet;

import com.evdavo.ezcnet.AsyncConcernProcessor;
import com.evdavo.ezcnet.AsyncFileDeleteEngine;
import com.evdavo.ezcnet.AsyncUploadCleaner;
import com.evdavo.ezcnet.ConcernTimestampUpdater;
import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EmailSendingEngine;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.FileUtils;
import com.evdavo.ezcnet.LicenceManager;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.TemplateDateKeeper;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.importer.engine.ImportEngine;

import java.io.File;

import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

import voldemort.server.VoldemortConfig;
import voldemort.server.VoldemortServer;

public class EzcInitServlet extends HttpServlet implements javax.servlet.Servlet {
	/**
	 * Set only when the embedded store starts; destroy stops it when non-null.
	 */
	private VoldemortServer voldemortServer = null;
	
	public EzcInitServlet() {
		// Calls configuration reloading to get voldemort properties
		ConfigCode.reloadConfig();

		if ("1".equals(ConfigCode.getProperty("voldemortembedded"))) {
			// Starts embedded voldemort server
			XmlResponse generalLog = new XmlResponse("DEFAULT", true);

			BasicConfigurator.configure();
			Logger.getRootLogger().setLevel(Level.INFO);
			Logger.getLogger("com.evdavo.diskmap.DiskMapManager").setLevel(Level.TRACE);
			File volDir = FileUtils.ensureFolder(generalLog, "_VOLDEMORT", true);

			// A null folder skips the embedded store, and startup continues without it.
			if (volDir != null) {
				VoldemortConfig config = null;
				try {
					config = VoldemortConfig.loadFromVoldemortHome(volDir.getCanonicalPath());
					voldemortServer = new VoldemortServer(config);
					voldemortServer.start();
					Log.logWithWriter("DEFAULT", "Voldemort started", 0, null);
				} catch (Throwable e) {
					// A start failure stops any half-started server and aborts construction with a
					// RuntimeException, so the servlet cannot be created.
					e.printStackTrace();
					generalLog = null;
					if (voldemortServer != null)
						voldemortServer.stop();
					throw new RuntimeException("Embedded Voldemort server failed to start", e);
				}
			}
		}

		
		// Community editions add the user limit to this line; other editions end right after
		// "edition ".
		String logStartup = "Server starting up: " + LicenceManager.getInstance().getLicenceId() + " edition " + (LicenceManager.getInstance().isCommunity() ? LicenceManager.getInstance().getMaxUsers() + " users" : "");
		Log.logWithWriter("STARTUP", logStartup, 0, null);
		logStartup = "Server installation id: " + LicenceManager.getInstance().getInstallationId();
		Log.logWithWriter("STARTUP", logStartup, 0, null);

		
		EzcUtils.ensureInitialized();
		TemplateDateKeeper.notifyEngine();
		
		ImportEngine.start();
		
		// The four engines below start only when background tasks are enabled, while the import
		// engine above always starts.
		if (!ConfigCode.isBgTasksDisabled()) {		
			ConcernTimestampUpdater.notifyEngine();
	
			EmailSendingEngine.start();
			AsyncFileDeleteEngine.start();
			AsyncUploadCleaner.start();
			AsyncConcernProcessor.start();
		}
    }

	/**
	 * Wakes the async processor and import engine and writes no body.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) {
		AsyncConcernProcessor.notifyEngine();
		
		ImportEngine.wakeUp();
	}

	@Override
	public void destroy() {
		super.destroy();

		AsyncConcernProcessor.stop();
		ImportEngine.stop();
		
		// The server only exists when running embedded
		if (voldemortServer != null)
    		voldemortServer.stop();
	}
}
