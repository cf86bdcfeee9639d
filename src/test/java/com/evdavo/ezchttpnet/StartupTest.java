package com.evdavo.ezchttpnet;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.LicenceManager;
import com.evdavo.storage.StorageTestSupport;
import com.evdavo.test.HttpFakes;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartupTest {

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.start();
	}

	@Test
	public void startUpLogsTheEditionAndKeepsTheInstallationIdInTheStore() throws Exception {
		new EzcInitServlet();
		String log = new String(Files.readAllBytes(new File(StorageTestSupport.dataDir, "_LOGS/log_ALLDESKS.log").toPath()), "UTF-8");
		assertTrue(log, log.contains("Server starting up: community edition 10 users"));
		String id = LicenceManager.getInstance().getInstallationId();
		assertTrue(log, log.contains("Server installation id: " + id));
		assertEquals(id, ConfigCode.getCodeValue("SMARTFOLDERS", "enterpriseinstallationid", null));
	}

	@Test
	public void externalSignInAnswers501InCommunityMode() throws Exception {
		EzcOpenIdConsumerServlet servlet = new EzcOpenIdConsumerServlet();
		for (String method : new String[] { "GET", "POST" }) {
			HttpFakes.Response response = new HttpFakes.Response();
			servlet.service(new HttpFakes.Request(method, null).param("provider", "linkedin").build(), response.build());
			assertEquals(501, response.status);
		}
	}

	@Test
	public void commandWithoutCredentialsIsRefused() throws Exception {
		HttpFakes.Response response = new HttpFakes.Response();
		new EzcWorkflowServlet().service(new HttpFakes.Request("POST", null)
				.body("<commands nodeid=\"DEFAULT\"><getdriveslist/></commands>").build(), response.build());
		assertTrue(response.text(), response.text().contains("<status>-501</status>"));
	}
}
