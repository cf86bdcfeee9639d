package com.evdavo.ezchttpnet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import javax.servlet.http.HttpServlet;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.Log;
import com.evdavo.storage.StorageTestSupport;
import com.evdavo.test.HttpFakes;

import org.junit.BeforeClass;
import org.junit.Test;

/** EzcDispatcher /desks/&lt;desk&gt;/&lt;file&gt; forwarding to EzcFileServer. */
public class DeskResourcesTest {

	private static HttpServlet dispatcher;

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.start();
		EzcUtils.ensureInitialized();
		HttpServlet fileServer = FileJobsSupport.init(new EzcFileServer(), Collections.emptyMap());
		dispatcher = FileJobsSupport.init(new EzcDispatcher(), Collections.singletonMap("/YobiFSProxy/EzcResourceDownload", fileServer));
		write("FILESDSP/RESOURCES/page.txt", "desk page");
		write("DEFAULT/RESOURCES/files_shared.txt", "system page");
		write("FILESDSP/RESOURCES/index_sn_2.swf", "version 2");
		write("FILESDSP/RESOURCES/index_sn_3.swf", "version 3");
	}

	static void write(String path, String text) throws Exception {
		File file = new File(StorageTestSupport.dataDir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static HttpFakes.Response get(String pathInfo, String... params) throws Exception {
		HttpFakes.Request request = new HttpFakes.Request("GET", pathInfo);
		request.servletPath = "/desks";
		for (int i = 0; i < params.length; i += 2)
			request.param(params[i], params[i + 1]);
		HttpFakes.Response response = new HttpFakes.Response();
		dispatcher.service(request.build(), response.build());
		return response;
	}

	@Test
	public void aDeskResourceThenTheSystemDesksThenTheNewestVersion() throws Exception {
		HttpFakes.Response page = get("/filesdsp/page.txt");
		assertEquals("desk page", page.text());
		assertEquals("max-age=300", page.headers.get("cache-control"));
		assertEquals("system page", get("/FILESDSP/files_shared.txt").text());
		HttpFakes.Response newest = get("/FILESDSP/index_sn_max.swf");
		assertEquals("version 3", newest.text());
		assertEquals("max-age=8640000", newest.headers.get("cache-control"));
		assertEquals("version 2", get("/FILESDSP/index_sn_2.swf").text());
		assertEquals(404, get("/FILESDSP/missing.txt").status);
		assertEquals(404, get("/FILESDSP").status);
	}

	@Test
	public void theDeskLogIsWrittenAndServedOnlyWithItsResourceKey() throws Exception {
		Log.logWithWriter("FILESDSP", "a line of the desk FILESDSP", 0, null);
		assertEquals(404, get("/FILESDSP/log_FILESDSP.log").status);
		assertEquals(404, get("/FILESDSP/log_FILESDSP.log", "resourcekey", "wrong").status);
		HttpFakes.Response log = get("/FILESDSP/log_FILESDSP.log", "resourcekey", "DESK_LOG_KEY_PLACEHOLDER");
		assertEquals(200, log.status);
		assertTrue(log.text(), log.text().contains("FILESDSP ; a line of the desk FILESDSP"));
		assertEquals("no-cache", log.headers.get("cache-control"));
	}
}
