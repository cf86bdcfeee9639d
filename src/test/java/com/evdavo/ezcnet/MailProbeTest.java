package com.evdavo.ezcnet;

import static org.junit.Assert.*;

import com.evdavo.ezcnet.concern.EmailBuilder;
import com.evdavo.test.TestMail;

import java.util.ArrayList;
import java.util.Arrays;
import javax.mail.internet.MimeMessage;

import org.junit.BeforeClass;
import org.junit.Test;

public class MailProbeTest {
	@BeforeClass
	public static void setUp() throws Exception {
		TestMail.start();
	}

	@Test
	public void probe() throws Exception {
		Mailer m = new Mailer(new XmlResponse("SMARTFOLDERS"));
		int r = m.sendMail(new ArrayList<>(Arrays.asList("probe1@example.org", "Bob (bob) <probe2@example.org>", "bad address@@x")), null, null, "Probe subject", "<p>hello</p>");
		System.out.println("PROBE direct rc=" + r);
		for (String a : new String[]{"probe1@example.org","probe2@example.org"})
			for (MimeMessage mm : TestMail.receivedBy(a)) {
				System.out.println("PROBE got " + a + " subj=" + mm.getSubject() + " from=" + Arrays.toString(mm.getFrom()) + " ct=" + mm.getContentType());
				System.out.println("PROBE body=" + com.icegreen.greenmail.util.GreenMailUtil.getBody(mm));
			}
		XmlResponse x = new XmlResponse("SMARTFOLDERS");
		x.setWorkspace(UserCredentials.createAdmin());
		EmailBuilder b = new EmailBuilder(x, com.evdavo.ezcnet.concern.TemplateLoader.loadTemplate("yobidrivetemplate"));
		b.setSubject("Queued subject");
		b.setBody("Queued body [[URL href=\"http://x.example/a?b=1&c=2\" label=\"the link\"/]]");
		b.setBeacon(true);
		b.setOptOut(true);
		b.setTemplateType("SYSTEM");
		b.addRecipient("q1@example.org");
		b.addRecipient("q2@example.org");
		b.send();
		java.lang.reflect.Method pq = EmailSendingEngine.class.getDeclaredMethod("processQueue", boolean.class);
		pq.setAccessible(true);
		pq.invoke(new EmailSendingEngine(), false);
		for (String a : new String[]{"q1@example.org","q2@example.org"})
			for (MimeMessage mm : TestMail.receivedBy(a)) {
				System.out.println("PROBE got " + a + " subj=" + mm.getSubject() + " from=" + Arrays.toString(mm.getFrom()) + " ct=" + mm.getContentType());
				System.out.println("PROBE body=" + com.icegreen.greenmail.util.GreenMailUtil.getBody(mm));
			}
	}
}
