/*
 * Appends timestamped lines to a main log file, to per-desk log files under the configured ezc
 * directory, or to standard error in debug mode. Every public logging method goes through the
 * synchronized writeEntry. On first use it reads the perflog flag and the log level from
 * configuration, drops entries above that level, then formats and writes the line. The level and
 * perf flag are static and shared; saveLogLevel, enablePerf and disablePerf also store them
 * through ConfigCode.
 */
package com.evdavo.ezcnet;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Log {

	/**
	 * -1 means the level has not been read yet; writeEntry loads it lazily.
	 */
	private static int level = -1;
	private static boolean configLoaded = false;
	private static boolean perfEnabled = true;
	private static SimpleDateFormat dateFormat = null;
	private static boolean debugMode = false;

	public static void enableDebug() {
		debugMode = true;
	}

	public static void setDebug(boolean debug) {
		Log.debugMode = debug;
	}

	/**
	 * @param aMessage Writes a string in the error log
	 */

	public static void logError(String aMessage) {
		writeEntry("ERROR", aMessage, 0, null, false);
	}

	/**
	 * @param aContext  Context: XmlResponse
	 * @param aMessage: Message
	 */

	public static void logMessage(XmlResponse aContext, String aMessage) {
		writeEntry(aContext.getConcernId(), aMessage, 0, null, false);
	}

	public static void logMessageLevel(XmlResponse aContext, String aMessage, int level) {
		writeEntry(aContext.getConcernId(), aMessage, level, null, false);
	}

	/**
	 * @param aContext  Context: XmlResponse
	 * @param aMessage: Message
	 */

	public static void logMessageTo(XmlResponse aContext, String aMessage, int level, PrintWriter logs) {
		writeEntry(aContext.getConcernId(), aMessage, level, logs, false);
	}

	public static void logPerf(String aContext, String internalId, long time) {
		StringBuffer myBuf = new StringBuffer();
		myBuf.append(aContext).append(",").append(internalId).append(",").append(time);
		writeEntry(null, myBuf.toString(), 0, null, true);
	}

	public static void logWithWriter(String context, String aMessage, int level, PrintWriter logs) {
		writeEntry(context, aMessage, level, logs, false);
	}

	/**
	 * @param aContext   context id, "DEFAULT" when empty
	 * @param aMessage:  Message
	 * @param aClassFlag message level, dropped when above the configured level
	 * @param logs:      if included then messages are also written to this stream
	 * @param perf       writes to the performance log instead of the main log
	 */

	public static synchronized void writeEntry(String aContext, String aMessage, int aClassFlag, PrintWriter logs,
			boolean perf) {

		// This check runs before configuration is loaded, so the first call sees the initial true.
		if (perf && !perfEnabled)
			return;

		if (!configLoaded) {
			try {
				String perfLog = ConfigCode.getCodeOrDefault("1", "perflog");
				if ("0".equals(perfLog)) {
					perfEnabled = false;
				} else {
					perfEnabled = true;
				}
			} catch (Throwable E) {
			}
			configLoaded = true;
		}

		int cfgLevel = 0;

		// The level comes from the loglevel property, defaulting to -1. In debug mode a negative
		// level counts as 0. Otherwise a negative level falls back to the loglevel code,
		// defaulting to 0; if that lookup throws, level stays -1 and the next call tries again.
		// With level 1, flags 0 and 1 are written and flag 2 is dropped.
		if (level < 0) {
			try {
				level = EzcUtils.parseIntOrDefault(ConfigCode.getPropertyOrEmpty("loglevel"), -1);
			} catch (Throwable E) {
				level = -1;
			}
		}

		if (debugMode) {
			cfgLevel = (level < 0 ? 0 : level);
		} else if (level < 0) {
			try {
				level = ConfigCode.getIntCodeOrDefault(0, "loglevel");
				cfgLevel = level;
			} catch (Throwable E) {
			}
		} else {
			cfgLevel = level;
		}

		if (aClassFlag > cfgLevel)
			return;

		try {
			aContext = ((aContext == null) || "".equals(aContext) ? "DEFAULT" : aContext);

			// One SimpleDateFormat instance is shared; this works because writeEntry is
			// synchronized.
			if (dateFormat == null)
				dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:S"); // :Z si voir heure comme heure GMT

			// Perf lines read "timestamp,context,id,time"; other lines read "timestamp ; context ;
			// message".
			if (perf) {
				aMessage = dateFormat.format(new Date()) + "," + aMessage;
			} else {
				aMessage = dateFormat.format(new Date()) + " ; " + aContext + " ; " + aMessage;
			}

			File myFile = null;

			if (debugMode == false) {
				String myDir = ConfigCode.getEzcDir(); // _LOGS is set up automatically

				// A missing directory only prints a warning; writing continues with the path built
				// from that value.
				if ((myDir == null) || "".equals(myDir)) {
					System.out.println("Please configure ezcdir! System will not be functionnal.");
					System.out.println("Ezc Log ; " + aContext + " ; " + aMessage);
				}

				try {
					String myTmpPath = myDir + "/_LOGS";
					File myTmpFile = new File(myTmpPath);
					myTmpFile.mkdirs();
				} catch (Throwable E) {
				}

				String myToken = "";
				if (perf) {
					myToken = myDir + "/_LOGS/log_PERFS.log";
				} else {
					myToken = myDir + "/_LOGS/log_ALLDESKS.log";
				}
				myFile = new File(myToken);

				try {
					myFile.createNewFile();
					// A log file that can't be created or written leaves myFile null, and
					// writeLine then prints to standard output.
					if (!myFile.canWrite()) {
						myFile = null;
					}
				} catch (Throwable E) {
					myFile = null;
				}

				writeLine(myFile, aMessage);
				// Entries of a desk also go to the desk's own log, LOGS/log_<DESK>.log
				File deskDir = new File(myDir, aContext);
				// A desk log is written only for a context with no slash or backslash and no
				// leading dot or underscore, a matching directory and a LOGS folder that exists or
				// can be made. For context SALES with an ezcdir/SALES directory, the line also
				// goes to ezcdir/SALES/LOGS/log_SALES.log.
				if (!perf && aContext.indexOf('/') < 0 && aContext.indexOf('\\') < 0 && !aContext.startsWith(".") && !aContext.startsWith("_")
						&& deskDir.isDirectory() && (new File(deskDir, "LOGS").isDirectory() || new File(deskDir, "LOGS").mkdirs()))
					writeLine(new File(deskDir, "LOGS/log_" + aContext + ".log"), aMessage);
				// The extra writer gets the formatted line only outside debug mode.
				if (logs != null)
					logs.println(aMessage);
			} else {
				System.err.println(aMessage);
			}

		} catch (Throwable E) {
			System.out.println("Ezc Log ; " + aContext + " ; " + aMessage);
		}
	}

	/**
	 * Only the main log is deleted; the perf log is left, and the next writeEntry creates the main
	 * log again.
	 */
	public static void clearMainLog() {
		try {
			File myFile = null;
			String myDir = ConfigCode.getEzcDir(); // _LOGS is set up automatically

			try {
				String myTmpPath = myDir + "/_LOGS";
				File myTmpFile = new File(myTmpPath);
				myTmpFile.mkdirs();
			} catch (Throwable E) {
			}

			String myToken = "";
			myToken = myDir + "/_LOGS/log_ALLDESKS.log";
			myFile = new File(myToken);

			try {
				if (myFile.exists()) {
					myFile.delete();
				}
			} catch (Throwable E) {
				myFile = null;
			}

		} catch (Throwable E) {
			System.out.println("Error cleaning Ezc Main Log ");
		}
	}

	public static void enablePerf() {
		boolean enabled = true;
		savePerfFlag(enabled);
	}

	public static void disablePerf() {
		boolean enabled = false;
		savePerfFlag(enabled);
	}

	/**
	 * The in-memory flag changes at once even if saving it to configuration fails.
	 */
	private static void savePerfFlag(boolean enabled) {

		perfEnabled = enabled;

		String enabledString = "1";
		if (!enabled)
			enabledString = "0";

		try {
			ConfigCode.saveCode("DEFAULT", "perflog", enabledString);
		} catch (Throwable E) {
		}
	}

	public static void saveLogLevel(int newLevel) {
		setLogLevel(newLevel); 
		// The clamped value is what gets saved, so saveLogLevel(7) stores "3".
		String options = String.valueOf(level);
		try {
			ConfigCode.saveCode("DEFAULT", "loglevel", options);
		} catch (Throwable E) {
		}

	}

	/**
	 * @param aLevel ; values outside 0..3 become 3
	 */
	public static void setLogLevel(int aLevel) {
		// An out-of-range request such as -1 becomes 3, so entries with flags up to 3 are written.
		if ((aLevel < 0) || (aLevel > 3))
			aLevel = 3;
		Log.level = aLevel;
	}

	/**
	 * @param inpFile    LogFile
	 * @param inpMessage Log message
	 */
	private static void writeLine(File inpFile, String inpMessage) {
		if (inpFile == null) {
			// print adds no line break, unlike the println used when writing the file fails.
			System.out.print(inpMessage);
			return;
		}

		try {
			// The file is opened in append mode and closed after each line.
			FileWriter myWriter = new FileWriter(inpFile, true);
			PrintWriter myPrint = new PrintWriter(myWriter);
			myPrint.println(inpMessage);
			myPrint.close();
		} catch (Throwable E) {
			System.out.println(inpMessage);
		}

	}

	/**
	 * @param e exception to log
	 */
	public static void logException(Throwable e) {
		logExceptionFor(e, "DEFAULT");
	}

	public static void logExceptionFor(Throwable E, String contextId) {
		StringWriter sw = new StringWriter();
		// The whole stack trace becomes a single entry at level 0.
		E.printStackTrace(new PrintWriter(sw));
		writeEntry(contextId, sw.toString(), 0, null, false);
	}

	/**
	 * Test si le PERF logger activé
	 */
	public static boolean isPerfEnabled() {
		return perfEnabled;
	}

}
