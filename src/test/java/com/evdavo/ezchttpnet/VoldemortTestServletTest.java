package com.evdavo.ezchttpnet;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Random;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.storage.StorageTestSupport;
import com.evdavo.test.HttpFakes;

import org.junit.BeforeClass;
import org.junit.Test;

/** EzcVoldemortTestServlet, the store's developer test: it prints what it does. */
public class VoldemortTestServletTest {

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.start();
		EzcUtils.ensureInitialized();
	}

	/** Runs the request and returns what the servlet printed, after the status. */
	static String run(HttpFakes.Request request) throws Exception {
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		HttpFakes.Response response = new HttpFakes.Response();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			new EzcVoldemortTestServlet().service(request.build(), response.build());
		} finally {
			System.setOut(console);
		}
		return response.status + "\n" + printed.toString("UTF-8");
	}

	@Test
	public void getPrintsTheSubscriptionOfTheTestDrivesOwner() throws Exception {
		String out = run(new HttpFakes.Request("GET", null));
		assertTrue(out, out.contains("Using master drive:") && out.contains("Current subscription:"));
	}

	@Test
	public void postTimesUploadsOfTheBodyIntoTheStore() throws Exception {
		byte[] body = new byte[200000];
		new Random(9).nextBytes(body);
		String simple = run(new HttpFakes.Request("POST", null).param("fromservlet", "simple").body(body, "application/octet-stream"));
		assertTrue(simple, simple.contains("[BASIC-PUT]\t200000 bytes"));
		String preprov = run(new HttpFakes.Request("POST", null).param("fromservlet", "preprov").body(body, "application/octet-stream"));
		assertTrue(preprov, preprov.contains("[PPROV-PUT]\t200000 bytes"));
		String all = run(new HttpFakes.Request("POST", null).param("readbuflen", "65536").body(body, "application/octet-stream"));
		assertTrue(all, all.startsWith("200\n") && all.contains("File recovered, size is 200000") && all.contains("[FULLS-PUT]\t200000 bytes")
				&& all.contains("KBytes/s avg."));
	}
}
