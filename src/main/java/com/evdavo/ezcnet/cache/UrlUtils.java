package com.evdavo.ezcnet.cache;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

public class UrlUtils {

	/**
	 * Adds name=value (value URL-encoded, null as "") to the query string of url.
	 */
	public static String appendParam(String url, String name, String value) {
		String base = url == null ? "" : url;
		String encoded;
		try {
			encoded = URLEncoder.encode(value == null ? "" : value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encoded = value;
		}
		return base + (base.indexOf('?') < 0 ? "?" : "&") + name + "=" + encoded;
	}

	/**
	 * Suffix appended to the node id of a request served by a test cluster. No test cluster is
	 * defined in this installation, so the suffix is always "" and node ids are used as sent.
	 */
	public static String getTestClusterSuffix(HttpServletRequest request) {
		return "";
	}
}
