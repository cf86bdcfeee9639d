package com.evdavo.storage.kvstorage;

import static org.junit.Assert.assertEquals;

import com.evdavo.storage.StorageTestSupport;

import java.math.BigInteger;

import org.junit.BeforeClass;
import org.junit.Test;

public class SequenceGeneratorTest {

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.start();
	}

	@Test
	public void sequenceKeepsCounting() {
		KVStorage storage = StorageLocator.getStorage();
		assertEquals(BigInteger.ONE, storage.sequenceNumber(Container.SYSTEM, "TESTSEQ", "A", "SEQUENCE"));
		assertEquals(BigInteger.valueOf(2), storage.sequenceNumber(Container.SYSTEM, "TESTSEQ", "A", "SEQUENCE"));
		assertEquals(BigInteger.valueOf(3), new SequenceGenerator(Container.SYSTEM, "TESTSEQ", "A", "SEQUENCE").nextValue());
	}
}
