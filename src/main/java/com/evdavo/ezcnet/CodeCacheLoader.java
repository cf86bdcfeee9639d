/*
 * Loads CodeCache entries: each "category/code" key is split at its first slash and looked up in
 * the "codes" system config under the owning cache's context, so "a/b/c" gives category "a" and
 * code "b/c".
 */
package com.evdavo.ezcnet;

import com.google.common.cache.CacheLoader;
import com.evdavo.storage.config.ConfigCodeManager;

class CodeCacheLoader extends CacheLoader {

   final CodeCache loader;

   CodeCacheLoader(CodeCache _loader) {
       this.loader = _loader;
   }

   public ConfigCode loadCode(String key) {
   
	   int separatorPos = key.indexOf("/");
	   String category = key.substring(0, separatorPos);
	   String code = key.substring(separatorPos+1);
	   ConfigCode knownCode = ConfigCodeManager.getInstance().loadSystemConfig(loader.context, "codes", category, code, Boolean.FALSE);
	   // Guava caches cannot hold null, so a miss is cached as EMPTY.
	   if (knownCode == null) knownCode = ConfigCode.EMPTY;
	   return knownCode;
   }

   public Object load(Object key) {
	   return loadCode((String) key);
   }

}
