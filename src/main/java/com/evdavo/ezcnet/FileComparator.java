package com.evdavo.ezcnet;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name ignoring case, then by full path.
 */
public class FileComparator implements Comparator {

	@Override
	public int compare(Object o1, Object o2) {
		File f1 = (File) o1;
		File f2 = (File) o2;
		int comp = f1.getName().compareToIgnoreCase(f2.getName());
		if (comp != 0)
			return comp;
		return f1.getPath().compareTo(f2.getPath());
	}
}
