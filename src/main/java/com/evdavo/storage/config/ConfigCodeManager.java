package com.evdavo.storage.config;

import com.evdavo.ezcnet.ConfigCode;
import com.evdavo.ezcnet.Log;
import com.evdavo.ezcnet.SaxBuilderPool;
import com.evdavo.ezcnet.XmlResponse;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StorageLocator;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.StoreOptions;

import java.io.StringReader;

import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

/**
 * Keeps the configuration codes in the key-value store, under the concern of the given response.
 * A code of type/id/key is stored in SYSTEM at RAW:::[concern]:::[type]:::[id]:::[key] (the
 * layout ConfigCode.applyLongDelta updates), as
 * &lt;configcode name comment owner visible validityts&gt;text&lt;/configcode&gt;. The keys of
 * each type/id are listed under CODEKEYS:::[concern]:::[type]:::[id] and the ids of each type
 * under CODEIDS:::[concern]:::[type]. Session codes (TempCodes) are kept the same way in
 * SESSION, without lists.
 */
public class ConfigCodeManager {

	private static final ConfigCodeManager instance = new ConfigCodeManager();

	public static ConfigCodeManager getInstance() {
		return instance;
	}

	private static String rawKey(String concernId, String type, String id, String key) {
		return KVStorage.buildRawKey(concernId, type + ":::" + id + ":::" + key);
	}

	/**
	 * Every lookup reads the store; cacheOnly is not used (caching is done by CodeCache).
	 * Returns null when the code is absent or unreadable.
	 */
	public ConfigCode loadSystemConfig(XmlResponse response, String type, String id, String key, Boolean cacheOnly) {
		return load(Container.SYSTEM, response, type, id, key);
	}

	/** Returns 0, or -200 when the store is unavailable or the write fails. */
	public int saveSystemConfig(XmlResponse response, ConfigCode code) {
		int result = save(Container.SYSTEM, response, code);
		if (result != 0)
			return result;
		String concernId = response.getConcernIdOrDefault();
		KVStorage storage = StorageLocator.getStorage();
		result = storage.addRecord(Container.SYSTEM, "CODEKEYS", concernId, code.getKey().second + ":::" + code.getKey().third, code.getKey().fourth);
		if (result == 0)
			result = storage.addRecord(Container.SYSTEM, "CODEIDS", concernId, code.getKey().second, code.getKey().third);
		return result;
	}

	/** Removing an absent code also returns 0; -200 when the store is unavailable. */
	public int deleteSystemConfig(XmlResponse response, String type, String id, String key) {
		int result = delete(Container.SYSTEM, response, type, id, key);
		if (result != 0)
			return result;
		return StorageLocator.getStorage().deleteRecord(Container.SYSTEM, "CODEKEYS", response.getConcernIdOrDefault(), type + ":::" + id, key);
	}

	/** Keys of the "codes" of the given id, or null when there is none. */
	public String[] listKeys(XmlResponse response, String id) {
		KVStorage storage = StorageLocator.getStorage();
		return storage == null ? null : storage.readSplit(Container.SYSTEM, "CODEKEYS", response.getConcernIdOrDefault(), "codes:::" + id);
	}

	/** Ids of the "codes" of the response concern, or null when there is none. */
	public String[] listConfigTypes(XmlResponse response) {
		KVStorage storage = StorageLocator.getStorage();
		return storage == null ? null : storage.readSplit(Container.SYSTEM, "CODEIDS", response.getConcernIdOrDefault(), "codes");
	}

	/** Text of the "codes" entry of the given id with no key ("n/a"), or null. */
	public String getKeyEntry(XmlResponse response, String id) {
		ConfigCode code = loadSystemConfig(response, "codes", id, "n/a", false);
		return code == null ? null : code.xmlText;
	}

	public int saveSessionConfig(XmlResponse response, ConfigCode code) {
		return save(Container.SESSION, response, code);
	}

	public ConfigCode loadSessionConfig(XmlResponse response, String type, String id, String key, boolean cacheOnly) {
		return load(Container.SESSION, response, type, id, key);
	}

	public int deleteSessionConfig(XmlResponse response, String type, String id, String key) {
		return delete(Container.SESSION, response, type, id, key);
	}

	private int save(Container container, XmlResponse response, ConfigCode code) {
		KVStorage storage = StorageLocator.getStorage();
		if (storage == null)
			return -200;
		Element root = new Element("configcode");
		root.setAttribute("name", nonNull(code.name));
		root.setAttribute("comment", nonNull(code.comment));
		root.setAttribute("owner", nonNull(code.owner));
		root.setAttribute("visible", nonNull(code.visible));
		root.setAttribute("validityts", nonNull(code.validityTs));
		// The code text is kept as text (escaped), whether or not it holds markup
		root.setText(nonNull(code.xmlText));
		StoreEntry entry = new StoreEntry();
		entry.setKey(rawKey(response.getConcernIdOrDefault(), code.getKey().second, code.getKey().third, code.getKey().fourth));
		entry.setData(new XMLOutputter().outputString(root));
		try {
			storage.write(container, entry, StoreOptions.createFor(response));
			return 0;
		} catch (Exception e) {
			Log.logExceptionFor(e, response.getConcernId());
			return -200;
		}
	}

	private ConfigCode load(Container container, XmlResponse response, String type, String id, String key) {
		KVStorage storage = StorageLocator.getStorage();
		if (storage == null)
			return null;
		String concernId = response.getConcernIdOrDefault();
		StoreEntry entry = new StoreEntry();
		entry.setKey(rawKey(concernId, type, id, key));
		try {
			if (!storage.readEncrypted(container, entry, response.getSafeManager()) || entry.getData() == null)
				return null;
			Element root = SaxBuilderPool.parse(new StringReader(entry.getData())).getRootElement();
			ConfigCode code = new ConfigCode(concernId, type, id, key, root.getText());
			code.name = nonNull(root.getAttributeValue("name"));
			code.comment = nonNull(root.getAttributeValue("comment"));
			code.owner = nonNull(root.getAttributeValue("owner"));
			code.visible = nonNull(root.getAttributeValue("visible"));
			code.validityTs = nonNull(root.getAttributeValue("validityts"));
			// Codes holding an XML document also get it parsed (getElement uses it)
			if (code.xmlText.trim().startsWith("<")) {
				try {
					code.document = SaxBuilderPool.parse(new StringReader(code.xmlText));
				} catch (Exception notXml) {
					code.document = null;
				}
			}
			return code;
		} catch (Exception e) {
			Log.logExceptionFor(e, response.getConcernId());
			return null;
		}
	}

	private int delete(Container container, XmlResponse response, String type, String id, String key) {
		KVStorage storage = StorageLocator.getStorage();
		if (storage == null)
			return -200;
		storage.delete(container, rawKey(response.getConcernIdOrDefault(), type, id, key));
		return 0;
	}

	private static String nonNull(String s) {
		return s == null ? "" : s;
	}
}
