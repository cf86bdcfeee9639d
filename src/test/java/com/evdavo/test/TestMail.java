package com.evdavo.test;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.storage.StorageTestSupport;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

/**
 * Starts, once per JVM, a GreenMail SMTP server on a free loopback port and points the settings
 * mail-host/mail-port (read by Mailer through ConfigCode) at it, in the test configuration that
 * StorageTestSupport wrote (so a later ConfigCode.reloadConfig() keeps them).
 */
public class TestMail {

	private static GreenMail greenMail;

	public static synchronized GreenMail start() throws Exception {
		if (greenMail != null)
			return greenMail;
		StorageTestSupport.start();
		// The server key pair, as EzcInitServlet loads it at start-up (stored mails are encrypted)
		EzcUtils.ensureInitialized();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		setting("mail-host", "127.0.0.1");
		setting("mail-port", String.valueOf(port));
		return greenMail;
	}

	/** Sets (or with null removes) one setting of the test configuration and reloads it. */
	public static synchronized void setting(String key, String value) throws Exception {
		File cfg = StorageTestSupport.cfgFile;
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(cfg)) {
			props.loadFromXML(in);
		}
		if (value == null)
			props.remove(key);
		else
			props.setProperty(key, value);
		try (OutputStream out = new FileOutputStream(cfg)) {
			props.storeToXML(out, "test");
		}
		ConfigCode.loadConfig(cfg.getPath());
	}

	/** The messages delivered so far to the mailbox of the given address. */
	public static List<MimeMessage> receivedBy(String address) throws Exception {
		List<MimeMessage> found = new ArrayList<>();
		GreenMailUser user = greenMail.getUserManager().getUserByEmail(address);
		if (user != null)
			for (StoredMessage m : greenMail.getManagers().getImapHostManager().getInbox(user).getMessages())
				found.add(m.getMimeMessage());
		return found;
	}

	/** One pass of the sending engine over the "sendmail" queue, as its thread runs it. */
	public static void deliverQueued() throws Exception {
		java.lang.reflect.Method pass = com.evdavo.ezcnet.EmailSendingEngine.class.getDeclaredMethod("processQueue", boolean.class);
		pass.setAccessible(true);
		pass.invoke(new com.evdavo.ezcnet.EmailSendingEngine(), false);
	}
}
