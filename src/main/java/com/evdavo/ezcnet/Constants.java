/*
 * Holds shared constants: precompiled patterns that split text on literal separators, lists of
 * field names, table type names and the UTC time zone. The patterns are compiled once and reused
 * by callers.
 */
package com.evdavo.ezcnet;

import java.util.TimeZone;
import java.util.regex.Pattern;

public final class Constants {
	// Standard Constances
	public final static Boolean disabled = false;

	public static final String placeholder[] = { "wontfindme" };

	// Standadr text operations

	public final static Pattern DOT = Pattern.compile("\\.");
	public final static Pattern PLUS = Pattern.compile("\\+");
	public final static Pattern COMMA = Pattern.compile("\\,");
	public final static Pattern SEMICOLON = Pattern.compile("\\;");
	public final static Pattern EQUALS = Pattern.compile("\\=");
	public final static Pattern COLON = Pattern.compile("\\:");
	public final static Pattern DOUBLE_AMP = Pattern.compile("\\&\\&");
	public final static Pattern SPACE = Pattern.compile("\\ ");

	// ***** Specific text operations
	public final static Pattern SLASH = Pattern.compile("\\/");
	/**
	 * This matches the three-character sequence "@/@" as one separator.
	 */
	public final static Pattern SPECIAL_SEPARATOR = Pattern.compile("\\@\\/\\@");
	public final static Pattern QUESTION = Pattern.compile("\\?");

	// xxxxxxxxxxxxxxxxxxx LES TABLES xxxxxxxxxxxxxxxxxxxxxxxxx
	public static final String[] FULL_FIELDS = {
			"createdts", "modifiedts", "treets", "publishedts", "analysedts", "closedts",
			"subject", "customerbk", "supplierbk", "managerbk", "productbk", "partbk", "locationbk", "issuerbk",
			"catbk", "processbk", "descrbk", "priority", "extrabk1", "extrabk2", "extrabk3", "extrabk4", "extrabk5",
			"yts", "rts", "classifbk", "description", "image", "keywords", "parentcid" };

	/**
	 * This is FULL_FIELDS without its first three entries, createdts, modifiedts and treets; the
	 * remaining names and their order are the same.
	 */
	public static final String[] PUBLIC_FIELDS = {
			"publishedts", "analysedts", "closedts",
			"subject", "customerbk", "supplierbk", "managerbk", "productbk", "partbk", "locationbk", "issuerbk",
			"catbk", "processbk", "descrbk", "priority", "extrabk1", "extrabk2", "extrabk3", "extrabk4", "extrabk5",
			"yts", "rts", "classifbk", "description", "image", "keywords", "parentcid" };

	public static final String[] TABLE_TYPES = {
			"tab", "refs", "ref" };

	// xxxxxxxxxxxxxxxxxxxx UTILS DATES xxxxxxxxxxxxxxxxxxxxxx
	public final static TimeZone UTC = TimeZone.getTimeZone("UTC");

}
