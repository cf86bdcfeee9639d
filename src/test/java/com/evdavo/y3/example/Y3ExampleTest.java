package com.evdavo.y3.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evdavo.test.ServletHttpServer;
import com.evdavo.test.TestAccounts;
import com.evdavo.y3.Y3HttpServlet;
import com.evdavo.y3.exceptions.Y3Exception;
import com.evdavo.y3.v1.client.http.Y3HttpClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/** The client library's example against Y3HttpServlet served over HTTP in the test. */
public class Y3ExampleTest {

	@Test
	public void uploadsAndReadsBackTwoFiles() throws Exception {
		String email = "example" + System.nanoTime() + "@example.org";
		assertEquals(0, TestAccounts.createUser(email, "example-pass"));
		assertEquals(0, TestAccounts.validate(email));
		File dir = Files.createTempDirectory("y3example").toFile();
		File a = new File(dir, "a.txt"), b = new File(dir, "b.bin");
		Files.write(a.toPath(), "first file".getBytes("UTF-8"));
		Files.write(b.toPath(), new byte[] { 0, 1, 2, 3, 4 });
		ServletHttpServer server = ServletHttpServer.start("/Y3HttpServlet", new Y3HttpServlet());
		try {
			Properties properties = new Properties();
			properties.setProperty("y3endpoint", server.url() + "Y3HttpServlet");
			// The user reads a folder of another user's drive: the example writes in a drive of its own
			String owner = "owner" + System.nanoTime() + "@example.org", shared = "SHARED" + System.nanoTime();
			TestAccounts.newUser(owner, "owner-pass");
			Y3HttpClient ownerClient = new Y3HttpClient();
			ownerClient.initialize(properties);
			ownerClient.login(owner, "owner-pass");
			ownerClient.createDrive(shared, "Shared", "en", null, null, false);
			ownerClient.createNode(shared, "team");
			ownerClient.addReaders(shared, "team", new String[] { email }, "read this");
			ByteArrayOutputStream printed = new ByteArrayOutputStream();
			Y3Example.run(properties, email, "example-pass", new String[] { a.getPath(), b.getPath() }, new PrintStream(printed, true, "UTF-8"));
			String out = printed.toString("UTF-8");
			assertTrue(out, out.contains("drive " + shared + " \"Shared\" member") && !out.contains("created node " + shared));
			assertTrue(out, out.contains("/a.txt (10 bytes)") && out.contains("/b.bin (5 bytes)"));
			assertEquals(out, 2, out.split("same as the file", -1).length - 1);
			assertTrue(out, out.contains("metadata: type text/plain, length 10") && out.contains("details: leaf b.bin version 0.0001 size 5 by Test User"));
			try {
				Y3Example.run(properties, email, "wrong", new String[] { a.getPath() }, new PrintStream(new ByteArrayOutputStream()));
				throw new AssertionError("signed in with a wrong password");
			} catch (Y3Exception e) {
				assertEquals(-501, e.getErrCode());
			}
		} finally {
			server.stop();
		}
	}
}
