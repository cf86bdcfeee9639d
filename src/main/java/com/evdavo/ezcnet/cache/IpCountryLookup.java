package com.evdavo.ezcnet.cache;

/**
 * IP address to country code lookup.
 * No geolocation database is available to this installation, so every address resolves to the
 * unknown country "" (callers then fall back to their default values).
 */
public class IpCountryLookup {

	private static final IpCountryLookup instance = new IpCountryLookup();

	public static IpCountryLookup getInstance() {
		return instance;
	}

	/**
	 * Country code of the address, "" when unknown.
	 */
	public String lookupCountryCode(String ip) {
		return "";
	}

	/**
	 * Country of the address for display, "" when unknown.
	 */
	public String lookup(String ip) {
		return lookupCountryCode(ip);
	}
}
