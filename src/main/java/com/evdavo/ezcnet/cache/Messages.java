package com.evdavo.ezcnet.cache;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Localized texts (mail subjects and bodies, labels) read from the bundle
 * com/evdavo/ezcnet/cache/messages*.properties. A key without a text is returned as it is.
 * Locales are given as "fr", "fr_FR" or "fr-FR"; null or "" selects the default texts.
 */
public class Messages {

	private static final String BUNDLE_NAME = "com.evdavo.ezcnet.cache.messages";

	public static String translate(String key, String locale) {
		if (key == null)
			return null;
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME, toLocale(locale)).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}

	/**
	 * The text of the key with {0}, {1}... replaced by the arguments (java.text.MessageFormat).
	 */
	public static String translateWithArgs(String key, String locale, String... args) {
		String text = translate(key, locale);
		if (text == null || args == null)
			return text;
		return new MessageFormat(text, toLocale(locale)).format(args);
	}

	private static Locale toLocale(String locale) {
		if (locale == null || "".equals(locale.trim()))
			return Locale.ROOT;
		return Locale.forLanguageTag(locale.trim().replace('_', '-'));
	}
}
