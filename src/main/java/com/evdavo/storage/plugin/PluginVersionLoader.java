/*
 * Fills the plugin-version cache on a miss by reading the plugin's stored version through
 * RemotePluginStore.
 */
package com.evdavo.storage.plugin;

import com.google.common.cache.CacheLoader;

class PluginVersionLoader extends CacheLoader<String, String> {
	
	public String loadVersion(String pluginName) {
		return RemotePluginStore.getPluginVersion(pluginName);
	}

	@Override
	public String load(String pluginName) throws Exception {
		
		return loadVersion(pluginName);
	}
}
