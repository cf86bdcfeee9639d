package com.evdavo.zz;

import com.evdavo.ezcnet.*;
import com.evdavo.storage.kvstorage.*;
import com.evdavo.storage.StorageTestSupport;
import org.junit.Test;

public class ScratchWfTest {
	@Test
	public void t() throws Exception {
		StorageTestSupport.start();
		EzcUtils.ensureInitialized();
		XmlResponse r = new XmlResponse("SMARTFOLDERS", true);
		r.setWorkspace(UserCredentials.createAdmin());
		StoreOptions o = StoreOptions.createFor(r);
		System.out.println("SCRATCH session=" + o.session + " key=" + o.key);
		byte[] e = BlockCipher.encryptString("Ahello", o, "x");
		System.out.println("SCRATCH ctrl=" + e[0] + " len=" + e.length);
		System.out.println("SCRATCH dec=" + BlockCipher.decryptString(e, o.session, null, "x"));
	}
}
