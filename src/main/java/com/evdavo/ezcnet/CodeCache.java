package com.evdavo.ezcnet;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.LoadingCache;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

/**
 * Per-concern cache of configuration codes. Keys are "[category]/[code]", and values are loaded on
 * demand through CodeCacheLoader.
 */
public class CodeCache {

	private static Hashtable instances = null; 
	
	XmlResponse context = null;
	LoadingCache cache = null;
	
	public static CodeCache getInstance(XmlResponse xmlResponse) {
		return getInstance(xmlResponse.getConcernIdOrDefault());
	}
	public static synchronized CodeCache getInstance(String concernId) {
		if(instances == null){
			instances = new Hashtable();
		}
		
		// Null and empty ids both map to "DEFAULT", so they share one instance.
		if (concernId == null) concernId = "";
		if ("".equals(concernId)) concernId = "DEFAULT";
		CodeCache codeCacheInstance = (CodeCache)instances.get(concernId);
		if (codeCacheInstance != null) {
			return codeCacheInstance;
		}
		
		codeCacheInstance = new CodeCache(concernId);
		instances.put(concernId, codeCacheInstance);
		return codeCacheInstance;
	}
		
	public CodeCache(String concernId) {		
		context =  new XmlResponse(concernId, true);							// This is a client CodeCache => is system is true
		// Entries expire two minutes after loading, so a changed code is seen within two minutes
		// even without calling clear.
		cache = CacheBuilder.newBuilder().expireAfterWrite(2, TimeUnit.MINUTES).build(new CodeCacheLoader(this));
	}	
		
	public synchronized void clear(){
		// Drops every entry; the next lookup of each key reloads it.
		cache.invalidateAll();
	}
		
	/**
	 * Lookup specified code in cache, with key [category]/[code].
	 * An empty code is looked up as "n/a".
	 * @param xmlResponse
	 * @param category
	 * @param code
	 * @return value, or null if not found
	 */
	public String lookupCode(XmlResponse xmlResponse, String category, String code) {
		try {
			if(code == null) code = "";
			if("".equals(code)) {
				code = "n/a";
			}
			String key = category+"/"+code;	
			// A miss is loaded here. Loader failures surface as exceptions, which the catch below
			// turns into null.
			ConfigCode configCode = (ConfigCode)cache.get(key);
			
			// The loader stores ConfigCode.EMPTY for unknown codes because the cache cannot hold
			// null. An entry with an empty key counts as not found.
			if (configCode != null && configCode.getKey().isEmpty()) 
				return null;
			return (configCode == null)?null:configCode.xmlText;
		} catch (Throwable e) {
			return null;
		}
	}
	
	public String lookupCode(String concernId, String category, String code) {
		try {
			if(code == null) code = "";
			if("".equals(code)) {
				code = "n/a";
			}
			String key = category+"/"+code;	
			ConfigCode configCode = (ConfigCode)cache.get(key);
			
			if (configCode != null && configCode.getKey().isEmpty()) 
				return null;
			return (configCode == null)?null:configCode.xmlText;
		} catch (Throwable e) {
			return null;
		}
	}
	
	public static String getCode(XmlResponse xmlResponse, String category, String code, Boolean onlyDefaultConcern) {
		return Boolean.TRUE.equals(onlyDefaultConcern) ? getDefaultCode(xmlResponse, category, code) : getInstance(xmlResponse).lookupCode(xmlResponse, category, code);
	}
	
	/**
	 * Get specific code from default concern
	 * @param xmlResponse
	 * @param category
	 * @param code
	 * @return value, or null if not found
	 */
	public static String getDefaultCode(XmlResponse xmlResponse, String category, String code) {
		// Always reads the "DEFAULT" instance, whatever concern xmlResponse belongs to.
		return getInstance("DEFAULT").lookupCode(xmlResponse, category, code);
	}

	/**
	 * Get specific code from provided concern, with fallback onto default concern if not found if canUseDefaultConcern is set,
	 * unless the default concern's value for the code is "1"
	 * @param concernId
	 * @param category
	 * @param code
	 * @return value, or null if not found
	 */
	public static String getCodeWithFallback(String concernId, String category, String code, boolean canUseDefaultConcern) {
		if(concernId == null || "".equals(concernId)) {
			concernId ="DEFAULT";
		}
		String code1 = getInstance(concernId).lookupCode(concernId, category, code);
		if(code1 == null && !"DEFAULT".equals(concernId) && canUseDefaultConcern ) {
			// Test general availability
			String code2 = getInstance("DEFAULT").lookupCode("DEFAULT", category, code);
			// A default-concern value of "1" leaves the result null instead of falling back.
			if("1".equals(code2)) {
				// Allowed for all
			} else {
				code1 = getInstance("DEFAULT").lookupCode(concernId, category, code);
			}
		}
		return code1;
	}


}
