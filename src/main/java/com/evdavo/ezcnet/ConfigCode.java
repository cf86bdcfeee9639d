/*
 * Represents one configuration entry addressed by four key parts (concern, type, id, key), with
 * its payload held as XML text, a JDOM document, or both, and with static helpers that check and
 * normalize those parts before handing loads, saves and deletes to the ConfigCodeManager
 * singleton. Empty concerns become "DEFAULT" and empty keys usually become the placeholder "n/a",
 * so reads and writes meet on the same address. A second static role loads a properties file into
 * configProps and ezcDir; every property and directory getter returns null or empty until
 * loadConfig has run. applyLongDelta adds to a numeric counter in storage, retrying until its
 * write is not rejected as stale.
 */
package com.evdavo.ezcnet;

import com.evdavo.storage.config.ConfigCodeManager;
import com.evdavo.storage.kvstorage.Container;
import com.evdavo.storage.kvstorage.FastBackoff;
import com.evdavo.storage.kvstorage.KVStorage;
import com.evdavo.storage.kvstorage.StoreEntry;
import com.evdavo.storage.kvstorage.StoreOptions;
import com.evdavo.storage.kvstorage.StorageLocator;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.XMLOutputter;

public class ConfigCode {
	
	/**
	 * Stays null until loadConfig has created it; getProperty and getPropertyOrDefault both return
	 * null in that state.
	 */
	private static Properties configProps = null;

	/**
	 * The first part is the concern id; store(ConfigCode, Boolean) uses it to build the
	 * XmlResponse the save runs under.
	 */
	FourPartKey codeKey;
	/**
	 * Each constructor fills only one of xmlText and document; serialize copies document into
	 * xmlText and parseXml does the reverse.
	 */
	public String xmlText;
	public Document document;
	
	// Attributes
	public String name="";
	/**
	 * These five values are written as attributes onto the element returned by
	 * getCodeElement(String, String, String).
	 */
	public String comment="";
	public String owner="";
	public String visible="";
	public String validityTs="";	
	
	/**
	 * Shared instance whose key parts and text are all empty.
	 */
	public static final ConfigCode EMPTY = new ConfigCode("", "", "", "", "");

	/**
	 * Set only by loadConfig, with any "/DEFAULT" or "\DEFAULT" tail and any trailing slash
	 * removed.
	 */
	static String ezcDir = null;	
	
	/**
	 * Text form: document stays null until parseXml is called.
	 */
	public ConfigCode(String concernId, String type, String id, String key, String xmlText) {
		codeKey = new FourPartKey(concernId, type, id, key);
		this.document = null;
		this.xmlText = xmlText;
	}
	
	/**
	 * The element is cloned, so later changes to the caller's element do not reach this code; the
	 * clone has no parent, which lets it become the root of the new Document. xmlText stays null
	 * until serialize runs.
	 */
	public ConfigCode(String concernId, String type, String id, String key, Element element) {
		codeKey = new FourPartKey(concernId, type, id, key);
		Element dupElement = element.clone();
		this.document = new Document();
		this.document.setRootElement(dupElement);
	}
	
	/**
	 * Replaces the document with a fresh parse of xmlText; the text must be a whole XML document
	 * with one root.
	 */
	public void parseXml() {
	    document = XmlParser.parse(new StringReader(xmlText));
	}
	
	/**
	 * Needs a non-null document; the store paths call it only for codes built from an Element.
	 */
	public void serialize() {
		xmlText = new XMLOutputter().outputString(document);
	}
	
	public ConfigCode() {	
	}

	/**
	 * System config lookup
	 */
	public static ConfigCode lookup(String concernID, String type, String id, String key) { 
	    // Reads from the cache only.
	    return lookup(concernID, type, id, key, true);
	}
	
	public static ConfigCode lookup(String concernID, String type, String id, String key, Boolean cacheOnly) {
		// The concern id is wrapped in a new XmlResponse, so the manager sees it as the request's
		// concern.
		return ConfigCodeManager.getInstance().loadSystemConfig(new XmlResponse(concernID, true), type, id, key, cacheOnly);
	}
	
	public static ConfigCode lookup(XmlResponse response, String type, String id, String key, String role, Boolean cachedOnly)
	{
		return lookup(response, type, id, key, role, cachedOnly, false);
	}

	public static ConfigCode lookup(XmlResponse response, String type, String id, String key, String role, Boolean cachedOnly, Boolean resync) {
		// Only response, id, key, role and cachedOnly are handed to the manager.
		return ConfigCodeManager.getInstance().loadSystemConfig(response, id, key, role, cachedOnly);
	}

	
	/**
	 * Store system config
	 */
	public static int store(String siteContext, String type, String id, String key, Element element) {
		// Element form with every attribute left empty.
		return store(siteContext, type, id, key, element, "", "", "", "", "");
	}

	/**
	 * Returns -500 when id is missing, -999 when type or key is missing or when building the code
	 * throws, and otherwise the value of the internal store, which serializes the element to text
	 * before saving. For example, concernId null and type "codes" is saved under concern
	 * "DEFAULT".
	 */
	public static int store(String concernId, String type, String id, String key, Element element, 
			String name, String comment, String owner, String visible, String validityTs) {
		
		int result = -999;		
		String cncId = concernId == null ? "" : concernId;
		if ("".equals(cncId))
			cncId = "DEFAULT";
		if (type == null || "".equals(type))
			return -999;
		if (id == null || "".equals(id))
			return -500;
		if (key == null || "".equals(key))
			return -999;

		try 
		{
			ConfigCode codeToStore = new ConfigCode(cncId, type, id, key, element);
			codeToStore.name = name;
			codeToStore.comment = comment;
			codeToStore.owner = owner;
			codeToStore.visible = visible;
			codeToStore.validityTs = validityTs;	
			result = store(codeToStore);
		} catch(Throwable t) {
			Log.logExceptionFor(t, cncId);
		}
		return result;
	}
	
	/**
	 * Text form: null text is stored as "" and the internal store is told not to serialize,
	 * because xmlText already holds the payload.
	 */
	public static int store(String concernId, String type, String id, String key, String textData, 
			String name, String comment, String owner, String visible, String validityTs) {
		
		int result = -999;		
		String cncId = concernId == null ? "" : concernId;
		if ("".equals(cncId))
			cncId = "DEFAULT";
		String data = textData == null ? "" : textData;
		if (type == null || "".equals(type))
			return -999;
		if (id == null || "".equals(id))
			return -500;
		if (key == null || "".equals(key))
			return -999;

		try 
		{
			ConfigCode codeToStore = new ConfigCode(cncId, type, id, key, data);
			codeToStore.name = name;
			codeToStore.comment = comment;
			codeToStore.owner = owner;
			codeToStore.visible = visible;
			codeToStore.validityTs = validityTs;	
			result = store(codeToStore, false);
		} catch(Throwable t) {
			Log.logExceptionFor(t, cncId);
		}
		return result;
	}

	
	/**
	 * Unlike store, a null or empty key is not rejected but becomes "n/a", the same placeholder
	 * that saveCode and saveElement write under, so those entries can be deleted.
	 */
	public static int remove(String concernId, String type, String id, String key) {
		String cncId = concernId == null ? "" : concernId;
		if ("".equals(cncId))
			cncId = "DEFAULT";
		if (type == null || "".equals(type))
			return -999;
		if (id == null || "".equals(id))
			return -500;
		String keyToStore = key == null ? "" : key;
		if ("".equals(keyToStore))
			keyToStore = "n/a";

		return ConfigCodeManager.getInstance().deleteSystemConfig(new XmlResponse(cncId), type, id, keyToStore);
	}
	
	/**
	 * Defaults to serializing, which element-built codes need before saving.
	 */
	private static int store(ConfigCode ezcRequestCode) {
	    return store(ezcRequestCode, true);
	}
	
	private static int store(ConfigCode ezcRequestCode, Boolean parseXml) {
		// Returns -200 if serializing or saving throws.
		int result = -200;
		try
		{	
			if (parseXml)
				ezcRequestCode.serialize();
			String siteId =  ezcRequestCode.getKey().first;
			// Guards direct callers; the public store paths have already replaced an empty concern
			// with "DEFAULT".
			if (siteId == null || "".equals(siteId))
				siteId = "DEFAULT";
			
			XmlResponse response = new XmlResponse(siteId, true);				
			result = ConfigCodeManager.getInstance().saveSystemConfig(response, ezcRequestCode);
		}
		catch (Throwable t)
		{
			Log.logExceptionFor(t, ezcRequestCode.getKey().getFirst());
		}
		return result;
	}
	
	/**
	 * The caller's response is used as is, so the save runs under its concern and not the key's
	 * first part.
	 */
	private static int store(XmlResponse response, ConfigCode ezcRequestCode, Boolean parseXml) {
		int result = -200;
		try
		{	
			if (parseXml)
				ezcRequestCode.serialize();
			result = ConfigCodeManager.getInstance().saveSystemConfig(response, ezcRequestCode);
		}
		catch (Throwable t)
		{
			Log.logExceptionFor(t, ezcRequestCode.getKey().getFirst());
		}
		return result;
	}

	public FourPartKey getKey() {
		return codeKey;
	}

	/**
	 * Always hands out a clone, so callers may change the result freely; a code with no parsed
	 * document yields an empty element named after the key's second part.
	 */
	public Element getElement() {
		if (document == null)
			return newElement(getKey().getSecond());
		else
			return document.getRootElement().clone();
	}
	
	/**
	 * Returns null for text-only codes, which callers must handle.
	 */
	private Element cloneElement() {
		if (document == null)
			return null;
		else
			return document.getRootElement().clone();
	}
	
	public static Element newElement(String name) {
		return new Element(name);
	}

	/**
	 * The same code id is used as type, id and key.
	 */
	public static Element getElementByCode(String siteContext, String codeId) {
		return getElementOrDefault(siteContext, codeId, codeId, codeId);
	}

	
	/**
	 * Looks in the cache only; a miss yields an empty element named by type, so the result is
	 * never null.
	 */
	public static Element getElementOrDefault(String siteContext, String type, String id, String key) {
		ConfigCode sysConfig = lookup(siteContext, type, id, key);
		Element codeElement = sysConfig == null ? newElement(type) : sysConfig.getElement();
		return codeElement;
	}

	public static Element getElementForUser(XmlResponse response, String id, Boolean clientCache) {
		return getElementForUser(response, id, "n/a", clientCache);
	}

	/**
	 * Reads type "codes" for the response's concern; returns null on a miss or when the code has
	 * no parsed document.
	 */
	public static Element getElementForUser(XmlResponse response, String id, String key, Boolean clientCache) {
		ConfigCode code = lookup(response.getConcernId(), "codes", id, key);
		return code == null ? null : code.cloneElement();
	}

	
	/**
	 * Returns null on a miss or when there is no document; otherwise the clone gets name, comment,
	 * owner, visible and validityts attributes from the code's fields.
	 */
	public static Element getCodeElement(String siteContext, String id, String key) {
		ConfigCode code = lookup(siteContext, "codes", id, key);
		if (code == null)
			return null;
		Element element = code.cloneElement();
		if (element != null) {
			element.setAttribute("name", code.name);
			element.setAttribute("comment", code.comment);
			element.setAttribute("owner", code.owner);
			element.setAttribute("visible", code.visible);
			element.setAttribute("validityts", code.validityTs);					
		}
		return element;
	}

	public static String getCodeValue2(String siteContext, String id) {
		// A null key becomes "n/a" inside the four-argument overload.
		return getCodeValue(siteContext, id, null);
	}
	
	public static String getCodeValue(String siteContext, String id, String key) {
		return getCodeValue(siteContext, id, key, false);
	}

	public static String getCodeValue(String siteContext, String id) {
		return getCodeValue2(siteContext, id);
	}

	public static String getCodeValue(XmlResponse response, String codeKey, String id) {
		return getCodeValue(response, codeKey, id, false);
	}

	public static String getCodeValueOf(String siteContext, String id) {
		return getCodeValue2(siteContext, id);
	}

	public static String getCodeValueOf(XmlResponse response, String codeKey, String id) {
		return getCodeValue(response, codeKey, id, false);
	}
	
	public static String getCodeValue2(String siteContext, String id, String key) {
		return getCodeValue(siteContext, id, key, false);
	}

	/**
	 * A null site is kept, while "" becomes "DEFAULT"; a null or empty key becomes "n/a". The
	 * lookup is always made with cacheOnly false. For example ("", "mimetype", "pdf") reads
	 * concern "DEFAULT", type "codes", id "mimetype", key "pdf" and returns the raw stored text.
	 */
	public static String getCodeValue(String siteContext, String id, String key, Boolean cacheOnly) {
		siteContext = "".equals(siteContext) ? "DEFAULT" : siteContext;
		key = key == null ? "" : key;
		if ("".equals(key))
			key = "n/a";
		ConfigCode code = lookup(siteContext, "codes", id, key, false);
		return code == null ? null : code.xmlText;
	}
	
	public static String getCodeValue(XmlResponse response, String codeKey, String id, Boolean cacheOnly) {
		// The concern comes from the response; here codeKey is the code id and id plays the key,
		// with an empty id becoming "n/a".
		String siteContext = response.getConcernId();
		siteContext = "".equals(siteContext) ? "DEFAULT" : siteContext;
		id = id == null ? "" : id;
		if ("".equals(id))
			id = "n/a";
		ConfigCode code = lookup(response, siteContext, "codes", codeKey, id, false);
		return code == null ? null : code.xmlText;		
	}
	


	public static int saveCode(String siteContext, String codeKey, String id) {
		// The third argument is passed as the data and id is null, so the value is saved under key
		// "n/a".
		return saveCode(siteContext, codeKey, null, id);
	}
	
	/**
	 * Type is fixed to "codes"; a missing codeKey returns -999 and the text is saved without
	 * serialization.
	 */
	public static int saveCode(String siteContext, String codeKey, String id, String data) {
		int result = -999;		
		String cncId = siteContext == null ? "" : siteContext;
		if ("".equals(cncId))
			cncId = "DEFAULT";
		if (codeKey == null || "".equals(codeKey))
			return -999;
		String idToStore = id == null ? "" : id;
		if ("".equals(idToStore))
			idToStore = "n/a";

		try 
		{
			ConfigCode codeToStore = new ConfigCode(cncId, "codes", codeKey, idToStore, data);
			result = store(codeToStore, false);
		} catch(Throwable t) {
			Log.logExceptionFor(t, cncId);
		}
		return result;
	}
	
	/**
	 * Same as the four-argument form, but the save uses the caller's response and errors are
	 * logged on it.
	 */
	public static int saveCode(XmlResponse response, String siteContext, String codeKey, String id, String data) {
		int result = -999;		
		String cncId = siteContext == null ? "" : siteContext;
		if ("".equals(cncId))
			cncId = "DEFAULT";
		if (codeKey == null || "".equals(codeKey))
			return -999;
		String idToStore = id == null ? "" : id;
		if ("".equals(idToStore))
			idToStore = "n/a";

		try 
		{
			ConfigCode codeToStore = new ConfigCode(cncId, "codes", codeKey, idToStore, data);
			result = store(response, codeToStore, false);
		} catch(Throwable t) {
			response.logError(t);
		}
		return result;
	}
	
	/**
	 * Same again, with a comment attached to the saved code.
	 */
	public static int saveCode(XmlResponse response, String siteContext, String codeKey, String id, String data, String comment) {
		int result = -999;		
		String cncId = siteContext == null ? "" : siteContext;
		if ("".equals(cncId))
			cncId = "DEFAULT";
		if (codeKey == null || "".equals(codeKey))
			return -999;
		String idToStore = id == null ? "" : id;
		if ("".equals(idToStore))
			idToStore = "n/a";

		try 
		{
			ConfigCode codeToStore = new ConfigCode(cncId, "codes", codeKey, idToStore, data);
			codeToStore.comment = comment;
			result = store(response, codeToStore, false);
		} catch(Throwable t) {
			response.logError(t);
		}
		return result;
	}
	
	/**
	 * Mutates the caller's config in place: it resolves a feed key child, runs any feed command,
	 * strips the command, then saves the clientconfig subtree for the user under key attribute
	 * "key" (default "web"). result starts at 0, so when clientconfig is absent botconfig can
	 * still be saved, but only when updateBotConfig is set and the user is an admin.
	 */
	public static int saveClientConfig(XmlResponse response, String concernContext, Element config, UserCredentials userCredentials, Boolean updateBotConfig, Boolean keepFeedConfig) {
		int result = 0;
		// A null concernContext is kept here; store turns it into "DEFAULT".
		String siteId = concernContext;
		if ("".equals(siteId))
			siteId = "DEFAULT";
		String id = config.getAttributeValue("key");
		if (id == null)
			id = "";
		if ("".equals(id))
			id = "web";
		Element clientConfig = config.getChild("clientconfig");
		if (clientConfig != null) {
			// Managing feed key management
			String feedCommand = clientConfig.getChildTextNormalize("feedcommand");
			feedCommand = feedCommand == null ? "" : feedCommand;
			String feedCommandTarget = clientConfig.getChildTextNormalize("feedcommandtarget");
			feedCommandTarget = feedCommandTarget == null ? "" : feedCommandTarget;
			// The target picks which child holds the key, e.g. "ical" selects usericalfeedkey; any
			// other target, empty included, falls back to userfeedkey.
			String targetFeedKeyName = "userfeedkey";
			if ("rss".equalsIgnoreCase(feedCommandTarget)) {
				targetFeedKeyName = "userrssfeedkey";
			} else if ("ical".equalsIgnoreCase(feedCommandTarget)) {
				targetFeedKeyName = "usericalfeedkey";
			} else if ("webfolder".equalsIgnoreCase(feedCommandTarget)) {
				targetFeedKeyName = "userwebfolderfeedkey";
			}
			
			Element feedKeyElement = clientConfig.getChild(targetFeedKeyName);
			boolean isNewFeedKey = feedKeyElement == null;
			// A missing key child is created empty, so the commands below always have an element
			// to write into.
			if (isNewFeedKey) {
				feedKeyElement = new Element(targetFeedKeyName);
				clientConfig.addContent(feedKeyElement);
			}
			String feedKey = feedKeyElement.getTextNormalize();
			feedKey = feedKey == null ? "" : feedKey;
			// Managing secondary key creation
			if ("**REQUEST**".equalsIgnoreCase(feedCommand)) {
				   // The current key is passed in, and the returned id replaces the element text,
				   // a null result becoming "".
				   ResourceKeyManager rkm = new ResourceKeyManager(response);
				   String resourceUUID = rkm.createConfigCode(feedKey, "", true, feedCommandTarget);
				   feedKeyElement.setText(resourceUUID == null ? "" : resourceUUID);
			} else if ("**DELETED**".equalsIgnoreCase(feedCommand)) {
				ResourceKeyManager rkm = new ResourceKeyManager(response);
				rkm.deleteConfigCode(feedKey);
				feedKeyElement.setText("");
			}
			// Removes the first feedcommand child so the command is not saved along with the
			// config.
			if (!"".equals(feedCommand))
				clientConfig.removeChild("feedcommand");

			result = ConfigCode.store(siteId, "clientconfig", userCredentials.getUserId(), id, clientConfig);
		}
		if (updateBotConfig) {
			Element botAttachConfigElement = config.getChild("botconfig");
			// A failed client config save (non-zero result) also skips the bot config.
			if (result == 0 && botAttachConfigElement != null) {
				if (userCredentials.isAdmin())
					result = ConfigCode.store(siteId, "botconfig", "botconfig", "botconfig", botAttachConfigElement);
			}
		}
		return result;
	}
	
	/**
	 * Rewrites the user's clientconfig so that it holds exactly one notfirstlogin child with text
	 * "0", then saves it. The read uses the response's concern and the cache only, while the save
	 * uses concernContext. Any throwable yields -999.
	 */
	public static int saveNotFirstLogin(XmlResponse response, String concernContext, Element configElement, UserCredentials userCredential) {
		int result = 0;
		try {
			String siteId = concernContext;
			if ("".equals(siteId))
				siteId = "DEFAULT";
			String id = configElement.getAttributeValue("key");
			if (id == null)
				id = "";
			if ("".equals(id))
				id = "web";
			Element clientConfig = getElementOrDefault(response.getConcernId(), "clientconfig", userCredential.getUserId(), id);
			if (clientConfig == null)
				return 0;
			if (clientConfig.getChild("notfirstlogin") != null)
				clientConfig.removeChild("notfirstlogin");
		    Element newUr=new Element("notfirstlogin");
		    newUr.setText("0");
			clientConfig.addContent(newUr);
			result = ConfigCode.store(siteId, "clientconfig", userCredential.getUserId(), id, clientConfig);
			
		} catch(Throwable t) { result = -999; }
		return result;
	}
	
	/**
	 * Non-admins get -500 before anything is read.
	 */
	public static int saveElement(Element element, UserCredentials userCredentials, XmlResponse response) {
		if (!userCredentials.isAdmin())
			return -500;
		return saveElement(response, element);
	}
	
	/**
	 * Turns an element into a store or delete call. Type is "license" for license elements and
	 * otherwise comes from the type attribute, defaulting to "codes"; a missing id gives -110 and
	 * a missing key becomes "n/a". For example <c id="mimetype" key="pdf">application/pdf</c>
	 * stores "application/pdf" under codes/mimetype/pdf.
	 */
	public static int saveElement(XmlResponse response, Element element) {
		int result = -999;
		try
		{
			String elementName = element.getName();		
			String type = "";
			if ("license".equalsIgnoreCase(elementName))
				type = "license";
			else {
				type = element.getAttributeValue("type");
				type = type == null ? "" : type;
				if ("".equals(type))
					type = "codes";
			}
			String id = element.getAttributeValue("id");
			id = id == null ? "" : id;
			if ("".equals(id)) {
				return -110;
			}
			String key = element.getAttributeValue("key");
			key = key == null ? "" : key;
			if ("".equals(key))
				key = "n/a";
			String name = element.getAttributeValue("name");
			name = name == null ? "" : name;
			String comment = element.getAttributeValue("comment");
			comment = comment == null ? "" : comment;
			String owner = element.getAttributeValue("owner");
			owner = owner == null ? "" : owner;
			String visible = element.getAttributeValue("visible");
			visible = visible == null ? "" : visible;
			String validityTs = element.getAttributeValue("validityts");
			validityTs = validityTs == null ? "" : validityTs;
			
			// A leaf element contributes its trimmed text; otherwise all of its content, text and
			// whitespace included, is serialized without the wrapping element.
			String textData = "";
			if (element.getChildren().size() <= 0)
				textData = element.getTextTrim();
			else {
				StringWriter writer = new StringWriter();
				new XMLOutputter().output(element.getContent(), writer);
				textData = writer.toString(); 
			}
			textData = textData == null ? "" : textData;
			// The exact text "**DELETED**" deletes the entry instead of storing it.
			if ("**DELETED**".equals(textData)) 
				result = remove(response.getConcernId(), type, id, key);
			else {
				result = store(response.getConcernId(), type, id, key, textData, name, comment, owner, visible, validityTs);
			}
		}
		catch (Throwable t)
		{
			Log.logExceptionFor(t, response.getConcernId());
		}
		
		return result;
	}
	
	/**
	 * Returns null until loadConfig has set ezcDir; an empty site maps to "DEFAULT", and a
	 * trailing slash is added after both the base and the site.
	 */
	public static String getAutodeployBase(String siteContext) {
		String base = getEzcDir();
		if (base == null)
			return base;
		return EzcUtils.addTrailingSlash(EzcUtils.addTrailingSlash(base) + ("".equals(siteContext) ? "DEFAULT" : siteContext));
	}
	
	public static String getAutodeployFile(String siteContext, int version) {
		String base = getEzcDir();
		if (base == null)
			return base;
		// Version 0 or below gives "autodeploy.ezc", while version 3 gives "autodeploy.3.ezc".
		return EzcUtils.addTrailingSlash(EzcUtils.addTrailingSlash(base) + ("".equals(siteContext) ? "DEFAULT" : siteContext))+ "autodeploy"+((version<=0)?"":("."+version))+".ezc";
	}

	public static String getEzcDir() {
		return ezcDir;
	}

	public static void reloadConfig() {
		// A null path means the classpath resource is read.
		loadConfig(null);
	}

	public static void loadConfig(String cfgPath) {
		// This local shadows the static field and is published only at the end, so the static
		// value is replaced even when loading fails.
		String ezcDir = null;
		// Load the properties from the classpath resource, or from the given file
		try {
	        InputStream inputStream = null;
	        if (cfgPath == null) {
	        	try {
	        		inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream("YobiFSProxy.cfg.xml");
	        	} catch(Throwable t) {
	        		inputStream = null;
	        		System.out.println("FATAL: YobiFSProxy.cfg.xml not found in librairies");
	        	}
	        	if (inputStream != null) {
	        		// configProps is replaced before loading, so a load that throws leaves it
	        		// empty or partly filled.
	        		configProps = new Properties();
	        		configProps.loadFromXML(inputStream);
	        		ezcDir = configProps.getProperty("ezcdir");
	        	}
	        } else {
	        	configProps = new Properties();
	            configProps.loadFromXML(new FileInputStream(cfgPath));
        		ezcDir = configProps.getProperty("ezcdir");
	        }
	        // Only a message is printed here; a null value then makes indexOf throw into the catch
	        // below, so ezcDir ends up null.
	        if (ezcDir == null || "".equals(ezcDir)) {
	        	System.out.println("FATAL ERROR: Easy Concerns won't start. Please define EZCDIR in YobiFSProxy.cfg.xml");
	        }
	        // Cuts from the first "/DEFAULT" or "\DEFAULT" onward, e.g. "/data/ezc/DEFAULT/"
	        // becomes "/data/ezc/" and then "/data/ezc" after the trailing slash is removed.
	        int index = ezcDir.indexOf("/DEFAULT");
	        if (index >= 0)
	        	ezcDir = ezcDir.substring(0, index);
	        else {
	        	index = ezcDir.indexOf("\\DEFAULT");
		        if (index >= 0)
		        	ezcDir = ezcDir.substring(0, index);
	        }
	        ezcDir = EzcUtils.removeTrailingSlash(ezcDir);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		ConfigCode.ezcDir = ezcDir;
	}

	/**
	 * Reads from concern "DEFAULT" with key "n/a".
	 */
	public static String getCodeOrDefault(String defaultValue, String codeList) {
		return getCodeOrDefault(defaultValue, codeList, null);
	}

	public static int getIntCodeOrDefault(int defaultValue, String codeList) {
		return getIntCodeOrDefault(defaultValue, codeList, null);
	}

	/**
	 * The default comes back when the code is missing, empty or not a valid int, e.g. stored "12a"
	 * with default 5 gives 5.
	 */
	public static int getIntCodeOrDefault(int defaultValue, String codeList, String codeKey) {
		int value = defaultValue;
		try {
			String code = getCodeOrDefault(Integer.toString(defaultValue), codeList, codeKey);
			if (code != null && !"".equals(code))
				value = Integer.parseInt(code);
		} catch(Throwable t) {
			// Keep the default value when the code is not a number
		}
		return value;
	}
	
	public static String getCodeOrDefault(String defaultValue, String codeList, String codeKey) {
		String code = "";
		try {
			code = getCodeValue("DEFAULT",  codeList, codeKey);
		} catch(Throwable t) {
			Log.logException(t);
		}
		// The default is used only when the lookup returns null; a stored empty string is returned
		// as "".
		code = code == null ? defaultValue : code;
		code = code == null ? "" : code;
		return code;
	}
	
	/**
	 * Takes the text after the last dot, lowercased, and looks it up in the "mimetype" codes of
	 * "DEFAULT", so "a.PDF" looks up "pdf". With pos > 0 a name like ".profile" has no extension;
	 * no match, no dot or a throwing lookup all give "".
	 */
	public static String getMimeType(String fileName) {
		String mimeType = "";
		try {
			String extension = "";
			int pos = fileName.lastIndexOf(".");
			if (pos>0) {
				extension = fileName.substring(pos+1);
				extension = extension==null?"":extension.toLowerCase();
				String mimeCode = "";
				if (!"".equals(extension))
					mimeCode = ConfigCode.getCodeValue("DEFAULT", "mimetype", extension);
				mimeType = mimeCode == null ? "" : mimeCode;
			}
		} catch(Throwable t) {
			Log.logException(t);
		}
		return mimeType;
	}
	
	/**
	 * Lists the keys of codeType, skips the "n/a" placeholder and appends each code's raw text
	 * under a "noname" element. setText stores it as character data, so any markup in it is
	 * escaped on output and not nested as elements.
	 */
	public static void addNamedCodes(XmlResponse response, Element parent, String codeType) {
		if (codeType == null || "".equals(codeType) || parent == null)
			return;
		String[] theKeys = ConfigCodeManager.getInstance().listKeys(response, codeType);
		if (theKeys == null)
			return;
			
		for (int i=0; i < theKeys.length; i++) {
			if ("n/a".equals(theKeys[i]))
				continue;
			ConfigCode cachedXmlCode = ConfigCodeManager.getInstance().loadSystemConfig(response, "codes", codeType, theKeys[i], false);
			if (cachedXmlCode == null) 
				continue;
			Element clientXml = new Element("noname");
			clientXml.setText(cachedXmlCode.xmlText);
			parent.addContent(clientXml);
		}	
	}
	
	/**
	 * Builds one element per key of codeType, holding a key child plus copies of the requested
	 * fields taken from the code's XML. For example, fields "label; color" and text
	 * "<label>A</label><x/>" give <codeType><key>k</key><label>A</label></codeType>.
	 */
	public static void addConfigCodes(XmlResponse response, Element parent, String codeType, String fieldList) {
		if (codeType == null || "".equals(codeType) || parent == null || fieldList == null)
			return;
		// Spaces are removed before the split, so "a; b" yields the names "a" and "b".
		String[] fieldNames = Constants.SEMICOLON.split(fieldList.replace(" ", ""));
		String[] theKeys = ConfigCodeManager.getInstance().listKeys(response, codeType);
		if (theKeys == null)
			return;
			
		for (int i=0; i < theKeys.length; i++) {
			if ("n/a".equals(theKeys[i]))
				continue;
			ConfigCode cachedXmlCode = ConfigCodeManager.getInstance().loadSystemConfig(response, "codes", codeType, theKeys[i], false);
			if (cachedXmlCode == null) 
				continue;
			Element clientXml = new Element(codeType);
			Element keyNode = new Element("key");
			keyNode.setText(theKeys[i]);
			clientXml.addContent(keyNode);
			if (!"".equals(cachedXmlCode.xmlText)) {
				// Wrapping in one root lets fragments with several top-level elements parse.
				String completeXml = "<configcode>"+cachedXmlCode.xmlText+"</configcode>"; 
				StringReader strReader = new StringReader(completeXml);
				try {
					org.jdom2.Document filteredDoc = XmlParser.parse(strReader);
					if (filteredDoc != null) {
						Element codeRoot = filteredDoc.getRootElement();
						for (int j=0; j < fieldNames.length; j++) {
							// getChild returns only the first match, so a repeated field
							// contributes one copy.
							Element filteredField = codeRoot.getChild(fieldNames[j]);
							if (filteredField != null)
								clientXml.addContent(filteredField.clone());
						}
					}
				} catch (Throwable t) {
					// Nothing to do
				}
			}
			parent.addContent(clientXml);
		}	
	}
	
	/**
	 * Wraps the stored text in a configcode root that carries id and key attributes and returns
	 * that root; a missing or empty value, or a parse failure, gives null.
	 */
	public static Element getCodeElement(XmlResponse response, String codeType, String codekey) {
		String configXml = getCodeValue(response, codeType, codekey, false);
		if (configXml == null || "".equals(configXml))
			return null;
		String completeXml = "<configcode id=\""+escapeAttr(codeType)+"\" key=\""+escapeAttr(codekey)+"\">"; 
		StringReader strReader = new StringReader(completeXml+configXml+"</configcode>");
		
		try {
			org.jdom2.Document configDoc = XmlParser.parse(strReader);
			return configDoc.getRootElement();
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Ampersands are replaced first so the entities added afterwards are not escaped again, e.g.
	 * a"b&c becomes a&quot;b&amp;c; String.valueOf turns null into "null".
	 */
	private static String escapeAttr(String value) {
		return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	public static String getBackendUrlOf(XmlResponse response) {
		return getBackendUrl();
	}

	public static String getCodeValue(XmlResponse response, String id) {
		// Reads through the manager's key entry and not through lookup, unlike the other
		// getCodeValue overloads.
		return ConfigCodeManager.getInstance().getKeyEntry(response, id);
	}

	public static String getProperty(String key) {
		if (configProps == null)
			return null;
		return configProps.getProperty(key);
	}
	
	public static String getPropertyOrEmpty(String key) {
		String value = getProperty(key);
		return value == null ? "" : value;
	}

	/**
	 * A missing, empty or non-integer value, such as "0x10", gives defaultValue.
	 */
	public static int getIntProperty(String key, int defaultValue) {
		String strValue =  getProperty(key);
		if (strValue == null || "".equals(strValue))
			return defaultValue;
		try {
			return Integer.parseInt(strValue);
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * Returns null, not defaultValue, while no properties are loaded.
	 */
	public static String getPropertyOrDefault(String key, String defaultValue) {
		if (configProps == null)
			return null;
        return configProps.getProperty(key,  defaultValue);
	}
	
	public static String getBackendUrl() {
		return getPropertyOrEmpty("backendurl");
	}

	public static String getWebUrl() {
		// A missing or empty property falls back to the SMARTFOLDERS code cache.
		String webUrl = getPropertyOrDefault("yobidriveweburl", null);
		if (webUrl == null || "".equals(webUrl)) {
			webUrl = CodeCache.getCodeWithFallback("SMARTFOLDERS", "yobidriveweburl", null, false);
		}
		return webUrl;
	}
	
	public static boolean isBgTasksDisabled() {
		// Only the exact value "1" disables background tasks.
		return "1".equals(getPropertyOrEmpty("disablebgtasks"));
	}

	public static String getResourceUrl() {
		return getPropertyOrEmpty("resourceurl");
	}

	public static String getEmailLinkUrl() {
		return getPropertyOrEmpty("emaillinkurl");
	}

	public static String getViewerUrl() {
		return getPropertyOrEmpty("viewerurl");
	}

	public static String getRssUrl() {
		return getPropertyOrEmpty("rssurl");
	}

	public static String getManagerUrl() {
		return getPropertyOrEmpty("managerurl");
	}

	public static String getIcalUrl() {
		return getPropertyOrEmpty("icalurl");
	}

	public static String getWebFolderUrl() {
		return getPropertyOrEmpty("webfolderurl");
	}
	
	/**
	 * Optimistic read-modify-write on the raw "codes" entry for this concern (or its default).
	 * Each attempt reads the stored value, adds delta and writes with putIfNotObsolete; a rejected
	 * write loops, rereads and retries. For example, stored 5 and delta 3 writes
	 * <configcode>8</configcode> and returns 8. It returns null when the backoff runs out or
	 * anything throws.
	 */
	public static Long applyLongDelta(XmlResponse response, String confCodeKey,
			String confCodeID, long delta) {
		try {
			String confCodeRawKey = KVStorage.buildRawKey(response.getConcernIdOrDefault(), "codes:::"+confCodeKey+":::"+confCodeID);
			FastBackoff backoff = new FastBackoff();
	        while (true) 
	        {
	            if (!backoff.advance())
	            {
	                Log.logMessageLevel(response, "applyLongDeltaOnConfigCode: failed after retires for code="+confCodeKey+",key="+confCodeID, 0);
	                return null;
	            }
	      
	            // A fresh entry on every attempt, so the version used for the write is the one
	            // just read.
	            StoreEntry rawData = new StoreEntry();
	            rawData.setKey(confCodeRawKey);
	            
	            if (! StorageLocator.getStorage().readEncrypted(Container.SYSTEM, rawData, response.getSafeManager()))
	            {
	            	// A missing entry starts from 0 with a null version, which the conditional
	            	// write treats as a new entry.
	            	rawData.setData("<configcode>0</configcode>");
	            	rawData.setVersion(null);
	            }
	            // Text that cannot be parsed or is not a number counts as 0, so the delta is
	            // applied to 0.
	            long currentValue = 0L;
	            try 
	            {
	            	String configXmlCode = rawData.getData();
	                Document doc = XmlParser.parse(new StringReader(configXmlCode));
	                if (doc != null) {
	                	Element rootDoc = doc.getRootElement();
	                	String currentValStr = rootDoc.getTextNormalize();
	                	currentValue = EzcUtils.parseLongOrDefault(currentValStr, 0L);
	                } 
	            }
	            catch(Throwable r){
	                Log.logMessageLevel(response, "applyLongDeltaOnConfigCode: Could not deserialize configcode for code="+confCodeKey+",key="+confCodeID, 0);
	                Log.logExceptionFor(r, response.getConcernId());
	            }
	            
	            currentValue += delta;
	            rawData.setKey(confCodeRawKey);
	            rawData.setData("<configcode>"+currentValue+"</configcode>");
	            // Retry until the store succeeds
	            if (StorageLocator.getStorage().putIfNotObsolete(Container.SYSTEM, rawData, StoreOptions.createFor(response)))
	                return new Long(currentValue);
	        }
	    }
	    catch(Throwable e){
	    	Log.logExceptionFor(e, response.getConcernId());
	    }
		return null;
	}

}
