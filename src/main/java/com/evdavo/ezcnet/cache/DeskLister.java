package com.evdavo.ezcnet.cache;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.desk.StoredFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Lists the desks: the folders directly under ezcdir, except the system folders whose name
 * starts with "_" (e.g. _LOGS, _VOLDEMORT) or ".".
 */
public class DeskLister {

	public static Collection listDesks() {
		ArrayList<StoredFile> desks = new ArrayList<StoredFile>();
		String root = ConfigCode.getEzcDir();
		if (root == null)
			return desks;
		File[] folders = new File(root).listFiles();
		if (folders == null)
			return desks;
		for (File folder : folders) {
			String name = folder.getName();
			if (folder.isDirectory() && !name.startsWith("_") && !name.startsWith("."))
				desks.add(new StoredFile(name));
		}
		return desks;
	}
}
