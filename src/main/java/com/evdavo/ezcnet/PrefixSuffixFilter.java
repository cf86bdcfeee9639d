/*
 * A filename filter set up once in the constructor. With prefix "*", a name passes if it has the
 * extension and contains "_sn_" after its first character; with any other prefix, it must start
 * with prefix + "_sn_".
 */
package com.evdavo.ezcnet;

import java.io.File;
import java.io.FilenameFilter;

// *******************************************************
// Accepts file names with the given extension that carry
// the "_sn_" marker, after the given prefix unless it is "*"
// *******************************************************
public class PrefixSuffixFilter implements FilenameFilter {

	/**
	 * Stored with a leading dot, so "ezc" matches names ending in ".ezc".
	 */
	String extension = "";
	String altExtension = null;
	String prefix = "";

	public PrefixSuffixFilter(String prefix, String extension) {
		configure(prefix, extension, null);
	}

	private void configure (String prefix, String extension, String altExtension) {
		this.extension = "." + extension;
		// Through the public constructor this is always null, so only the main extension counts.
		this.altExtension = (altExtension == null)?null:("." + altExtension);
		// The special value "_sn_" is what accept later checks to choose its mode.
		if ("*".equals(prefix))
			this.prefix = "_sn_";
		else
			this.prefix= prefix + "_sn_";
	}

	public boolean accept(File dir, String name) {
		if ("_sn_".equals(prefix)) {
			if ((name.endsWith(extension)) || ((altExtension != null) && name.endsWith(altExtension))) {
				// indexOf > 0 rejects a marker at position 0. For example, "n1_sn_2.xml" passes,
				// while "_sn_2.xml" does not.
				if (name.indexOf(prefix) > 0)
					return true;
				else
					return false;
			} else
				return false;
		}
		else { // Specific nodeid required
			if ((name.endsWith(extension)) || ((altExtension != null) && name.endsWith(altExtension))) {
				// For example, prefix "n1" with extension "ezc" accepts "n1_sn_7.ezc" and rejects
				// "n2_sn_7.ezc".
				if (name.startsWith(prefix))
					return true;
				else
					return false;
			}
			else
				return false;
		}
	}
}
