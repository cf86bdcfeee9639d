package com.evdavo.storage;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Random;

import com.evdavo.ezcnet.EzcUtils;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.chunk.ChunkStore;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** The chunk store behind file transfers: tickets from SafeManager, chunks, digests. */
public class StorageFileTest {

	private static XmlResponse desk;

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.start();
		EzcUtils.ensureInitialized();
		desk = new XmlResponse("FILESCHUNKS");
		desk.setWorkspace(UserCredentials.createAdmin());
	}

	static byte[] randomBytes(int size, long seed) {
		byte[] data = new byte[size];
		new Random(seed).nextBytes(data);
		return data;
	}

	/** Uploads with an upload ticket and returns the file element the upload answers. */
	static Element upload(XmlResponse xml, byte[] data) throws Exception {
		StorageFile file = new StorageFile(xml, "big.bin", "/big.bin", "20240101000000", xml.getSafeManager().createTicket().encode());
		assertEquals(0, file.upload(new ByteArrayInputStream(data)));
		StringWriter xmlOut = new StringWriter();
		file.writeXml(new PrintWriter(xmlOut));
		return new SAXBuilder().build(new StringReader(xmlOut.toString())).getRootElement();
	}

	static int download(XmlResponse xml, Element file, ByteArrayOutputStream out) {
		String ticket = xml.getSafeManager().buildFileTicket(file).encode();
		return new StorageFile(xml, file.getAttributeValue("id"), ticket).download(out);
	}

	@Test
	public void aFileOfSeveralChunksComesBackByteForByteInOrder() throws Exception {
		byte[] data = randomBytes(3 * 131072 + 1000, 1);
		Element file = upload(desk, data);
		assertEquals(String.valueOf(data.length), file.getAttributeValue("size"));
		// four chunks: three full ones and the rest
		ChunkStore chunks = new ChunkStore(desk, file.getAttributeValue("id"), 1);
		assertNotNull(chunks.readChunk(1, 3));
		assertNull(chunks.readChunk(1, 4));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertEquals(0, download(desk, file, out));
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void closingTheBlockStreamWaitsForItsLastChunk() throws Exception {
		for (int i = 0; i < 100; i++) {
			ChunkStore chunks = new ChunkStore(desk, "closing-" + System.nanoTime(), 1);
			BlockOutputStream out = new BlockOutputStream(chunks);
			out.write(randomBytes(2 * 131072 + 5, i));
			out.close();
			assertEquals(5, chunks.readChunk(1, 2).length);
		}
	}

	@Test
	public void aDamagedChunkFailsTheMd5Check() throws Exception {
		byte[] data = randomBytes(200000, 2);
		Element file = upload(desk, data);
		byte[] other = randomBytes(131072, 3);
		assertEquals(other.length, new ChunkStore(desk, file.getAttributeValue("id"), 1).writeChunk(1, 0, other, other.length));
		assertEquals(-200, download(desk, file, new ByteArrayOutputStream()));
	}

	@Test
	public void aTicketIsBoundToItsTimeItsUserAndItsFile() throws Exception {
		StorageTicket expired = desk.getSafeManager().createTicket();
		expired.setStoragePath(EzcUtils.addSeconds(EzcUtils.currentTimestamp(), -5));
		StorageFile late = new StorageFile(desk, "a.bin", "/a.bin", "20240101000000", expired.encode());
		assertEquals(-503, late.upload(new ByteArrayInputStream(new byte[10])));

		XmlResponse someoneElse = new XmlResponse("FILESCHUNKS");
		UserCredentials other = new UserCredentials();
		other.setUserId("someone.else@example.org");
		someoneElse.setWorkspace(other);
		StorageFile stolen = new StorageFile(someoneElse, "a.bin", "/a.bin", "20240101000000", desk.getSafeManager().createTicket().encode());
		assertEquals(-500, stolen.upload(new ByteArrayInputStream(new byte[10])));

		Element file = upload(desk, randomBytes(1000, 4));
		String ticket = desk.getSafeManager().buildFileTicket(file).encode();
		assertEquals(-500, new StorageFile(desk, "0000another-file-id", ticket).download(new ByteArrayOutputStream()));
	}
}
