package com.evdavo.ezcnet.commands;

import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.ezcnet.UserCredentials;
import com.evdavo.storage.StorageTestSupport;
import com.evdavo.storage.btree.BTreeFactory;
import com.evdavo.storage.kvstorage.*;
import org.junit.Test;

public class ScratchTreeTest {
	@Test
	public void scratch() throws Exception {
		StorageTestSupport.start();
		com.evdavo.ezcnet.EzcUtils.ensureInitialized();
		XmlResponse r = new XmlResponse("SMARTFOLDERS");
		r.setWorkspace(UserCredentials.createAdmin());
		StoreOptions o = StoreOptions.createFor(r);
		System.out.println("OPT session=" + o.session + " key=" + o.key + " enc=" + o.encrypted + " safekey=" + (o.session == null ? null : o.session.getSafeKey()));
		StoreEntry e = new StoreEntry(); e.setKey("SCR:::X"); e.setData("Ahello");
		StorageLocator.getStorage().write(Container.SYSTEM, e, o);
		StoreEntry e2 = new StoreEntry(); e2.setKey("SCR:::X");
		boolean ok = StorageLocator.getStorage().readIfExists(Container.SYSTEM, e2, o.session, o.key);
		System.out.println("READ " + ok + " [" + e2.getData() + "]");
		byte[] enc = BlockCipher.encryptString("Ahello", o, "x");
		System.out.println("CTRL " + enc[0] + " len " + enc.length);
		System.out.println("DEC [" + BlockCipher.decryptString(enc, o.session, null, "x") + "]");
		new com.evdavo.ezchttpnet.EzcInitServlet();
		System.out.println("LOADUSER " + com.evdavo.storage.account.AccountManager.loadUser(r, "x@y.org"));
		StoreEntry e3 = new StoreEntry(); e3.setKey("IDX:SMARTFOLDERS:USERS");
		StorageLocator.getStorage().readIfExists(Container.SYSTEM, e3, o.session, o.key);
		System.out.println("IDX [" + e3.getData() + "]");
		try { BTreeFactory.open(o, Container.SYSTEM, "SCR:::TREE").insert(o, "a", "b");
		System.out.println("TREE " + BTreeFactory.open(o, Container.SYSTEM, "SCR:::TREE").floorEntry(o, "a")); } catch (Throwable t) { t.printStackTrace(System.out); }
	}
}
