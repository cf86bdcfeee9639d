package com.evdavo.y3.v1.client.http;

import com.evdavo.test.ServletHttpServer;
import com.evdavo.test.TestTemplates;
import com.evdavo.y3.Y3HttpServlet;
import com.evdavo.y3.exceptions.Y3Exception;
import java.util.Properties;
import org.junit.Test;

public class Y3ClientProbeTest {
	@Test
	public void probe() throws Exception {
		TestTemplates.load();
		ServletHttpServer server = ServletHttpServer.start("/Y3HttpServlet", new Y3HttpServlet());
		Y3HttpClient client = new Y3HttpClient();
		Properties p = new Properties();
		p.setProperty("y3endpoint", server.url() + "Y3HttpServlet");
		client.initialize(p);
		System.out.println("== edition " + client.getEdition().editionName);
		try { client.login("nobody@example.org", "x"); } catch (Y3Exception e) { System.out.println("== login " + e.getErrCode() + " " + e.getMessage()); }
		server.stop();
	}
}
