package com.evdavo.storage.btree;

import static org.junit.Assert.assertEquals;

import com.evdavo.storage.StorageTestSupport;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.StoreOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

public class BTreeFactoryTest {

	@BeforeClass
	public static void setUp() throws Exception {
		StorageTestSupport.start();
	}

	@Test
	public void insertedKeysAreListedInOrder() {
		StoreOptions options = StoreOptions.createDefault();
		BTreeStore tree = BTreeFactory.open(options, Container.SYSTEM, "TEST:::TREE:::ORDER");
		for (String key : new String[] { "pear", "apple", "fig", "banana" })
			tree.insert(options, key, "v-" + key);
		List<String> keys = new ArrayList<String>();
		for (Object o : BTreeFactory.open(options, Container.SYSTEM, "TEST:::TREE:::ORDER").listAll(options))
			keys.add((String) ((Map.Entry) o).getKey());
		assertEquals(Arrays.asList("apple", "banana", "fig", "pear"), keys);
		assertEquals("v-fig", tree.getEntry(options, "fig").getValue());
	}

	@Test
	public void removingOneValueOfAKeyKeepsItsOtherValues() {
		StoreOptions options = StoreOptions.createDefault();
		BTreeStore tree = BTreeFactory.open(options, Container.SYSTEM, "TEST:::TREE:::VALUES");
		tree.insert(options, "k", "ab");
		tree.insertOrReplace(options, "k", "b", true);
		tree.removeValue(options, "k", "b");
		assertEquals("ab", BTreeFactory.open(options, Container.SYSTEM, "TEST:::TREE:::VALUES").getEntry(options, "k").getValue());
	}
}
