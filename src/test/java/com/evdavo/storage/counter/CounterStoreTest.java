package com.evdavo.storage.counter;

import static org.junit.Assert.assertEquals;

import com.evdavo.storage.StorageTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

public class CounterStoreTest {

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.start();
	}

	@Test
	public void addedDeltasAreReadBack() {
		assertEquals("0", CounterStore.readGlobalCounter("TESTDRIVE", "ULBYTES"));
		CounterStore.getInstance().addDelta("TESTDRIVE", "ULBYTES", 100L);
		CounterStore.getInstance().addDelta("TESTDRIVE", "ULBYTES", 23L);
		assertEquals("123", CounterStore.readGlobalCounter("TESTDRIVE", "ULBYTES"));
	}
}
