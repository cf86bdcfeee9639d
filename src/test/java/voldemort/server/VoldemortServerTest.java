package voldemort.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import voldemort.client.ClientConfig;
import voldemort.client.SocketStoreClientFactory;
import voldemort.client.StoreClient;
import voldemort.versioning.Version;
import voldemort.versioning.Versioned;

/** Version rules and persistence of the Voldemort stand-in. */
public class VoldemortServerTest {

	private File home;
	private String url;
	private VoldemortServer server;
	private StoreClient<String, byte[]> client;

	@Before
	public void start() throws Exception {
		home = Files.createTempDirectory("voldemort-test").toFile();
		try (ServerSocket s = new ServerSocket(0)) {
			url = "tcp://localhost:" + s.getLocalPort();
		}
		server = new VoldemortServer(new VoldemortConfig(home.getPath(), url));
		server.start();
		client = new SocketStoreClientFactory(new ClientConfig().setBootstrapUrls(Collections.singletonList(url))).getStoreClient("system");
	}

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void conditionalWriteIsRefusedOnStaleVersion() {
		client.put("k", "v1".getBytes());
		Versioned<byte[]> read = client.get("k");
		assertTrue(client.putIfNotObsolete("k", new Versioned<byte[]>("v2".getBytes(), read.getVersion())));
		assertFalse(client.putIfNotObsolete("k", new Versioned<byte[]>("v3".getBytes(), read.getVersion())));
		assertArrayEquals("v2".getBytes(), client.get("k").getValue());
	}

	@Test
	public void emptyVersionOnlyCreates() {
		assertTrue(client.putIfNotObsolete("new", new Versioned<byte[]>("a".getBytes(), null)));
		assertFalse(client.putIfNotObsolete("new", new Versioned<byte[]>("b".getBytes(), null)));
		assertArrayEquals("a".getBytes(), client.get("new").getValue());
	}

	@Test
	public void versionedDeleteKeepsNewerValue() {
		Version old = client.put("d", "1".getBytes());
		client.put("d", "2".getBytes());
		assertFalse(client.delete("d", old));
		assertTrue(client.delete("d", client.get("d").getVersion()));
		assertNull(client.get("d"));
	}

	@Test
	public void valuesSurviveRestart() throws Exception {
		client.put("kept", "data".getBytes());
		client.put("gone", "x".getBytes());
		client.delete("gone");
		server.stop();
		server = new VoldemortServer(new VoldemortConfig(home.getPath(), url));
		server.start();
		Versioned<byte[]> read = client.get("kept");
		assertNotNull(read);
		assertArrayEquals("data".getBytes(), read.getValue());
		assertNull(client.get("gone"));
		// Versions keep increasing after the restart
		assertFalse(client.putIfNotObsolete("kept", new Versioned<byte[]>("y".getBytes(), null)));
		assertTrue(client.putIfNotObsolete("kept", new Versioned<byte[]>("y".getBytes(), read.getVersion())));
	}
}
