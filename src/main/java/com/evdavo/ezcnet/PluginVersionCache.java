/*
 * Caches, per concern id, the "_sn_" serial numbers of resource files and the stored plugin file
 * codes, and emits them as "versions" and "pluginfiles" elements. A null or empty id maps to the
 * shared "DEFAULT" instance in a static table. The first read through getVersion, lookupVersion or
 * appendVersions loads everything, and reset only drops the two elements so that the next read
 * reloads. Loading scans the system RESOURCES folder and then the desk's own, so system versions
 * feed every instance.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.config.ConfigCodeManager;

import java.io.File;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.Verifier;

/**
 * Cache for plugin file versions plus related index/package caches.
 */
public class PluginVersionCache {

	private static Hashtable instances = null;
	private Element versionsElement = null;
	private Element pluginFilesElement = null;

	private HashMap fileVersions = null;
	private int indexVersion = -1;
	private int viewerVersion = -1;
	private int r3IndexVersion = -1;
	private int r3ViewerVersion = -1;

	public static PluginVersionCache getInstance(XmlResponse parmInfos) {
		return getInstance(parmInfos.getConcernIdOrDefault());
	}

	/**
	 * Synchronized on the class, so two threads asking for the same new key share one instance.
	 */
	public static synchronized PluginVersionCache getInstance(String context) {
		if (instances == null) {
			instances = new Hashtable();
		}
		String active = context == null ? "" : context;
		String key = "".equals(active) ? "DEFAULT" : active;
		if (instances.containsKey(key)) {
			return (PluginVersionCache) instances.get(key);
		}
		PluginVersionCache instance = new PluginVersionCache(key);
		instances.put(key, instance);
		return instance;
	}

	public PluginVersionCache(String context) {
		initialize(context);
	}

	private void initialize(String context) {
	}

	/** Appends the cached versions and plugin file elements into the target root Element. */
	public void appendTo(XmlResponse parmInfos, Element root) {
		// Clones are appended, so the cached elements never get a parent and can be added again on
		// later calls; before loading, empty elements are appended instead.
		root.addContent(this.versionsElement == null ? new Element("versions") : (Element) this.versionsElement.clone());
		root.addContent(this.pluginFilesElement == null ? new Element("pluginfiles") : (Element) this.pluginFilesElement.clone());
	}

	/** Rebuilds the version elements and the plugin file list. */
	public void loadVersions(XmlResponse parmInfos) {
		String id = parmInfos.getConcernId();
		String theKey = "".equals(id) ? "DEFAULT" : id;
		if (fileVersions != null) {
			fileVersions.clear();
		} else {
			fileVersions = new HashMap();
		}
		boolean isSystem = "DEFAULT".equals(theKey);
		// Versions of the "_sn_" files of the system resources, then of the desk's own ones
		addFileVersions("DEFAULT");
		if (!isSystem) {
			addFileVersions(theKey);
		}
		this.versionsElement = new Element("versions");
		Element versioned = new Element("build");
		// The fixed build entry always comes first, ahead of one element per file base name
		// holding its serial.
		versioned.setText("30020030");
		this.versionsElement.addContent(versioned);
		if (fileVersions.entrySet() != null) {
			for (Iterator iter = fileVersions.entrySet().iterator(); iter.hasNext();) {
				Map.Entry versionEntry = (Map.Entry) iter.next();
				versioned = new Element((String) versionEntry.getKey());
				versioned.setText(((Integer) versionEntry.getValue()).toString());
				this.versionsElement.addContent(versioned);
			}
		}
		// A key with ".swf" wins over the bare base name: "index_sn_7.swf" is stored as "index"
		// and gives indexVersion 7 only when no "index.swf" key exists.
		if (fileVersions.containsKey("index.swf")) {
			indexVersion = ((Integer) fileVersions.get("index.swf")).intValue();
		} else if (fileVersions.containsKey("index")) {
			indexVersion = ((Integer) fileVersions.get("index")).intValue();
		} else {
			indexVersion = -1;
		}
		if (fileVersions.containsKey("ezcviewer.swf")) {
			viewerVersion = ((Integer) fileVersions.get("ezcviewer.swf")).intValue();
		} else if (fileVersions.containsKey("ezcviewer")) {
			viewerVersion = ((Integer) fileVersions.get("ezcviewer")).intValue();
		} else {
			viewerVersion = -1;
		}
		if (fileVersions.containsKey("r3index.swf")) {
			r3IndexVersion = ((Integer) fileVersions.get("r3index.swf")).intValue();
		} else if (fileVersions.containsKey("r3index")) {
			r3IndexVersion = ((Integer) fileVersions.get("r3index")).intValue();
		} else {
			r3IndexVersion = -1;
		}
		if (fileVersions.containsKey("r3ezcviewer.swf")) {
			r3ViewerVersion = ((Integer) fileVersions.get("r3ezcviewer.swf")).intValue();
		} else if (fileVersions.containsKey("r3ezcviewer")) {
			r3ViewerVersion = ((Integer) fileVersions.get("r3ezcviewer")).intValue();
		} else {
			r3ViewerVersion = -1;
		}
		this.pluginFilesElement = new Element("pluginfiles");
		addPluginFiles(parmInfos, this.pluginFilesElement);
	}

	/** Keeps the highest "_sn_" serial of each file of the desk's RESOURCES folder, under its base name. */
	private void addFileVersions(String desk) {
		String base = ConfigCode.getAutodeployBase(desk);
		// A missing base or an unreadable folder gives no files and leaves the map unchanged.
		File[] files = (base == null) ? null : new File(base + "RESOURCES").listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			FileNameParts parts = new FileNameParts(file.getName());
			Integer known = (Integer) fileVersions.get(parts.getBaseName());
			// Only positive serials under names that are valid XML element names are kept, because
			// each key later becomes an element name in loadVersions. A desk file replaces a
			// system value only with a higher serial.
			if (parts.getSerial() > 0 && Verifier.checkElementName(parts.getBaseName()) == null
					&& (known == null || known.intValue() < parts.getSerial())) {
				fileVersions.put(parts.getBaseName(), Integer.valueOf(parts.getSerial()));
			}
		}
	}

	/** Return the cached version for index/viewer packages, loading if necessary. */
	public synchronized int getVersion(XmlResponse parmInfos, String pkgIdent) {
		try {
			if (versionsElement == null) {
				loadVersions(parmInfos);
			}
			if ("index.swf".equals(pkgIdent)) {
				return indexVersion;
			}
			if ("r3index.swf".equals(pkgIdent)) {
				return r3IndexVersion;
			}
			if ("ezcviewer.swf".equals(pkgIdent)) {
				return viewerVersion;
			}
			if ("r3ezcviewer.swf".equals(pkgIdent)) {
				return r3ViewerVersion;
			}
			return -1;
		} catch (Throwable thr) {
			return -1;
		}
	}

	/** Return the cached version of the given file, loading if necessary. */
	public synchronized int lookupVersion(XmlResponse parmInfos, String pkgIdent) {
		try {
			if (versionsElement == null) {
				loadVersions(parmInfos);
			}
			if (fileVersions.containsKey(pkgIdent)) {
				return ((Integer) fileVersions.get(pkgIdent)).intValue();
			}
			return -1;
		} catch (Throwable thr) {
			return -1;
		}
	}

	/** Force cache reset so next read reloads files/versions. */
	public synchronized void reset() {
		this.versionsElement = null;
		this.pluginFilesElement = null;
	}

	/**
	 * A load failure is logged and nothing is appended to root, so callers get no exception.
	 */
	private synchronized void fillElement(XmlResponse parmInfos, Element root) {
		try {
			if (versionsElement == null) {
				loadVersions(parmInfos);
			}
			appendTo(parmInfos, root);
		} catch (Throwable thr) {
			parmInfos.logError(thr);
		}
	}

	/** Adds the stored plugin file codes into the supplied element. */
	private void addPluginFiles(XmlResponse parmInfos, Element theVersions) {
		// Each key under "pluginfile" except "n/a" becomes an element named after the key and
		// holding the code's xmlText, and codes that fail to load are skipped. Any error stops the
		// loop and is logged, and the elements already added are kept.
		String pluginFileName = "pluginfile";
		try {
			String[] parts = ConfigCodeManager.getInstance().listKeys(parmInfos, pluginFileName);
			if (parts == null) {
				return;
			}
			for (int i = 0; i < parts.length; i++) {
				if (!"n/a".equals(parts[i])) {
					ConfigCode pfile = ConfigCodeManager.getInstance().loadSystemConfig(parmInfos, "codes", pluginFileName, parts[i], false);
					if (pfile == null) {
						continue;
					}
					Element pfElt = new Element(parts[i]);
					pfElt.setText(pfile.xmlText);
					theVersions.addContent(pfElt);
				}
			}

		} catch (Throwable thr) {
			parmInfos.logError(thr);
		}
	}

	/* Public static shortcuts. */
	public static void appendVersions(XmlResponse parmInfos, Element root) {
		PluginVersionCache.getInstance(parmInfos).fillElement(parmInfos, root);
	}

	public static int getFileVersion(XmlResponse parmInfos, String pkgIdent) {
		return PluginVersionCache.getInstance(parmInfos).lookupVersion(parmInfos, pkgIdent);
	}

	/**
	 * Every instance's load also reads the DEFAULT folder, which is why a DEFAULT reset clears all
	 * instances rather than one.
	 */
	public static void resetFor(XmlResponse parmInfos) {
		if ("DEFAULT".equals(parmInfos.getConcernIdOrDefault())) {
			// System reset can impact every workspace-scoped cache instance.
			clearAll(parmInfos);
		} else {
			clearContext(parmInfos);
		}
	}

	public static void clearContext(XmlResponse parmInfos) {
		PluginVersionCache.getInstance(parmInfos).reset();
	}

	/**
	 * Resets every instance but keeps them in the table, so later getInstance calls reuse them and
	 * reload lazily.
	 */
	public static void clearAll(XmlResponse parmInfos) {
		if (instances != null && instances.size() > 0) {
			for (Iterator iter = instances.values().iterator(); iter.hasNext();) {
				PluginVersionCache purger = (PluginVersionCache) iter.next();
				purger.reset();
			}

		}
	}
}
