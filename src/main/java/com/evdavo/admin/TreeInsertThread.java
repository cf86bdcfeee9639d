package com.evdavo.admin;

import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.btree.BTreeStore;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.StoreOptions;

/**
 * One writer of the -stresstree test (Y3AdminClient.runStressTest). Thread threadNo (1-based) of
 * nbThreads inserts every nbThreads-th key of 1..nbInserts, so together the threads insert each key
 * once into the SESSION B-tree treeName.
 */
public class TreeInsertThread extends Thread {

	private String treeName;
	private int threadNo;
	private int nbThreads;
	private int nbInserts;

	public TreeInsertThread(String treeName, int threadNo, int nbThreads, int nbInserts) {
		this.treeName = treeName;
		this.threadNo = threadNo;
		this.nbThreads = nbThreads;
		this.nbInserts = nbInserts;
	}

	@Override
	public void run() {
		StoreOptions tso = StoreOptions.createDefault();
		try {
			BTreeStore tree = BTreeFactory.open(tso, Container.SESSION, treeName);
			for (int k = threadNo; k <= nbInserts; k += nbThreads) {
				tree.insert(tso, formatKey(k, 6), "T" + threadNo);
			}
		} catch (Exception e) {
			System.err.println("Thread " + threadNo + " failed:");
			e.printStackTrace();
		}
	}

	/**
	 * Zero-padded to width digits, so keys sort in number order: formatKey(7, 6) gives "000007".
	 */
	public static String formatKey(int value, int width) {
		return String.format("%0" + width + "d", value);
	}
}
