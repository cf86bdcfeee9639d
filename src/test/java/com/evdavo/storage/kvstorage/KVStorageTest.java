package com.evdavo.storage.kvstorage;

import static org.junit.Assert.*;

import com.evdavo.storage.StorageTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/** The store rules the program's optimistic writes rest on, through KVStorage on the running store. */
public class KVStorageTest {

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.start();
	}

	private static StoreEntry entry(String key, String data) {
		StoreEntry entry = new StoreEntry();
		entry.setKey(key);
		entry.setData(data);
		return entry;
	}

	@Test
	public void conditionalWriteIsRefusedOnAStaleVersionAndWithoutOneOnAnExistingKey() throws Exception {
		KVStorage storage = StorageLocator.getStorage();
		StoreOptions options = StoreOptions.createDefault();
		assertTrue(storage.putIfUnchanged(Container.SYSTEM, entry("KVTEST:::A", "1"), options));
		assertFalse(storage.putIfUnchanged(Container.SYSTEM, entry("KVTEST:::A", "other"), options));

		StoreEntry read = entry("KVTEST:::A", null);
		assertTrue(storage.get(Container.SYSTEM, read));
		StoreEntry stale = entry("KVTEST:::A", "3");
		stale.setVersion(read.getVersion());
		read.setData("2");
		assertTrue(storage.putIfUnchanged(Container.SYSTEM, read, options));
		assertFalse(storage.putIfUnchanged(Container.SYSTEM, stale, options));

		StoreEntry again = entry("KVTEST:::A", null);
		storage.get(Container.SYSTEM, again);
		assertEquals("2", again.getData());
	}

	@Test
	public void valuesSurviveARestartOfTheStore() throws Exception {
		KVStorage storage = StorageLocator.getStorage();
		storage.put(Container.SYSTEM, entry("KVTEST:::KEPT", "data"));
		storage.put(Container.SYSTEM, entry("KVTEST:::GONE", "x"));
		storage.delete(Container.SYSTEM, "KVTEST:::GONE");
		StorageTestSupport.restart();
		StoreEntry kept = entry("KVTEST:::KEPT", null);
		assertTrue(storage.get(Container.SYSTEM, kept));
		assertEquals("data", kept.getData());
		assertFalse(storage.get(Container.SYSTEM, entry("KVTEST:::GONE", null)));
	}
}
