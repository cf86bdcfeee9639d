package com.evdavo.storage.config;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.StorageTestSupport;

import org.jdom2.Element;
import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigCodeManagerTest {

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.start();
	}

	@Test
	public void savedCodeIsReadBack() {
		assertEquals(0, ConfigCode.saveCode("TESTSITE", "drivepref", "maxsize", "5000"));
		assertEquals("5000", ConfigCode.getCodeValue("TESTSITE", "drivepref", "maxsize"));
		assertArrayEquals(new String[] { "maxsize" }, ConfigCodeManager.getInstance().listKeys(new XmlResponse("TESTSITE", true), "drivepref"));
		assertEquals(0, ConfigCode.remove("TESTSITE", "codes", "drivepref", "maxsize"));
		assertNull(ConfigCode.getCodeValue("TESTSITE", "drivepref", "maxsize"));
	}

	@Test
	public void savedElementIsReadBack() {
		Element config = new Element("clientconfig");
		config.addContent(new Element("lang").setText("fr & en"));
		assertEquals(0, ConfigCode.store("TESTSITE", "clientconfig", "user1", "web", config));
		Element read = ConfigCode.getElementOrDefault("TESTSITE", "clientconfig", "user1", "web");
		assertEquals("fr & en", read.getChildText("lang"));
	}
}
