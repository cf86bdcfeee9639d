package com.evdavo.storage;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.io.PrintWriter;
import java.util.Random;

import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

public class StorageFileTest {

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.start();
		com.evdavo.ezcnet.EzcUtils.ensureInitialized();
	}

	@Test
	public void chunkRoundTrip() throws Exception {
		XmlResponse xml = new XmlResponse("FILESTEST");
		xml.setWorkspace(UserCredentials.createAdmin());
		byte[] data = new byte[300000];
		new Random(1).nextBytes(data);
		String ticket = xml.getSafeManager().createTicket().encode();
		StorageFile f = new StorageFile(xml, "big.bin", "/big.bin", "20240101", ticket);
		assertEquals(0, f.upload(new ByteArrayInputStream(data)));
		StringWriter w = new StringWriter();
		f.writeXml(new PrintWriter(w));
		System.out.println(w);
		Element file = new SAXBuilder().build(new java.io.StringReader(w.toString())).getRootElement();
		String dticket = xml.getSafeManager().buildFileTicket(file).encode();
		StorageFile g = new StorageFile(xml, file.getAttributeValue("id"), dticket);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, g.download(out));
		assertArrayEquals(data, out.toByteArray());
	}
}
