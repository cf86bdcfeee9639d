/*
 * Static helpers used across the program: RSA, AES/DES, HMAC and digest operations built on JCE
 * and BouncyCastle; parsing and formatting of 14-digit UTC timestamps; HTML escaping;
 * semicolon-separated item and email lists; JDOM element helpers; and cookie access. initialize
 * registers the BouncyCastle provider, creates the shared SecureRandom, loads the server private
 * key from configuration and adjusts maxKeySize. ensureInitialized runs it while no server key is
 * held, and it must run before any method that reads the server key or the shared random.
 * Encrypted values travel as Base64 pieces joined by '@', and signed strings as the text, a
 * "-----" marker and a hex signature. Timestamps go through parseCalendar into a UTC calendar, may
 * be shifted, and are written back by formatTimestamp.
 */
package com.evdavo.ezcnet;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.CharacterIterator;
import java.text.FieldPosition;
import java.text.SimpleDateFormat;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.MimetypesFileTypeMap;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.ssl.PKCS8Key;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMWriter;
import org.jdom2.Element;

public class EzcUtils
{

	/**
	 * Holds the server private key loaded by initialize, typed as Object and cast to PrivateKey by
	 * its readers. While it is null, ensureInitialized runs initialize again.
	 */
	private static Object privateKey = null;
	/**
	 * AES key size limit in bits, published for other code. initialize can lower it, either to 128
	 * when the JCE policy allows no more or to a smaller configured "maxkeysize", but never raises
	 * it.
	 */
	public static int maxKeySize = 256;
	/**
	 * Shared generator for secret keys, RSA key pairs, random hex and random digits. It stays null
	 * until initialize runs, so all of those callers depend on ensureInitialized having been
	 * called.
	 */
	private static SecureRandom random = null;

	private static final SimpleDateFormat gmtDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

	static
	{
		// The zone must be set once here, before any use; otherwise the formatter would print in
		// the JVM default zone instead of GMT.
		gmtDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	private static synchronized void initialize ()
	{
		// Security.addProvider leaves an already registered provider in place and returns -1, so a
		// repeated initialize does not stack providers.
		Security.addProvider(new BouncyCastleProvider());
		random = new SecureRandom ();

		
		// The "serverkey" property holds the key material itself. loadPrivateKey hands the
		// string's UTF-8 bytes to PKCS8Key and opens no file.
		String serverKeyLocation = ConfigCode.getPropertyOrDefault("serverkey",  null);
		String password = ConfigCode.getProperty("serverkeypasswd");
		// Without a configured password, the same built-in password that parseDefaultPrivateKey
		// applies is used.
		if (password == null)
		{
			password = "CHANGE_ME_KEY_PASSWORD";
		}
		// If loading fails, the field stays null, so every later ensureInitialized call repeats
		// the whole of initialize.
		privateKey = EzcUtils.loadPrivateKey (serverKeyLocation, password);
		
		//setting the public key from config file if exists
		String  providerKey = ConfigCode.getPropertyOrDefault("publickey",  null);
		// A configured "publickey" replaces the built-in PEM for every later default-key
		// verification and encryption. It must be PEM text with a header that loadPublicKey
		// recognises.
		if (providerKey != null)
		{
			EzcUtils.publicKeyPem = providerKey;
		}

		try
		{
			// Check if java cryptography extensions are installed
			int maxKeyLength = Cipher.getMaxAllowedKeyLength("AES");    // returns 128 (JCE not installed) or returns > 128 (JCE installed)
			if (maxKeyLength == 128)
			{
				Log.logWithWriter("STARTUP", "Java Cryptography extensions are not installed, AES key will be set to 128 bits", 0,  null);
				maxKeySize = 128;
			}
			else
			{
				String maxKeyString = ConfigCode.getProperty("maxkeysize");
				// Configuration can only lower the size. With maxKeySize at 256, a setting of 192
				// gives 192 and a setting of 512 is ignored. A non-numeric setting throws; the
				// exception is logged below and the value is left unchanged.
				if (maxKeyString != null && ! "".equals (maxKeyString))
				{
					int maxKey = Integer.parseInt (maxKeyString);
					if (maxKey < maxKeySize)
					{
						maxKeySize = maxKey;
						Log.logWithWriter("STARTUP", "Using a max key size of " + maxKey, 0,  null);
					}
				}				
			}
		}
		catch (Exception e)	{
			Log.logException(e);
		}

	}
	public static void ensureInitialized ()
	{
		// The server key doubles as the initialized flag, because the random generator and the
		// provider are set up in the same call.
		if (privateKey == null)
		{
			initialize ();
		}
	}

	private static Object getServerKey ()
	{
		return (Object) privateKey;
	}
	private static SecureRandom getRandom ()
	{
		return random;
	}	

	/**
	 * Adds one '/' only when the path lacks one: "a" gives "a/", "a/" is unchanged, and "" stays
	 * "" so an empty path never becomes a root.
	 */
	public static String addTrailingSlash (String path)
	{
		String postFix = path; 
		if (postFix.length () <= 0)
		{
			return (postFix);
		}
		if (postFix.charAt (postFix.length () - 1) == '/')
		{
			return (postFix);
		}
		return (postFix+"/");
	}	

	/**
	 * Drops a single trailing '/': "a//" gives "a/", and "" stays "".
	 */
	public static String removeTrailingSlash (String path)
	{
		String postFix = path; 
		if (postFix.length () <= 0)
		{
			return (postFix);
		}
		if (postFix.charAt (postFix.length () - 1) != '/')
		{
			return (postFix);
		}
		return (postFix.substring(0, postFix.length() - 1));
	}	

	/**
	 * A null value becomes an empty text node instead of being skipped, so the child is always
	 * attached and returned for further nesting.
	 */
	public static Element addChildElement (Element parent, String childName, String value)
	{
		Element child = new Element (childName);
		child.setText ((value == null ? "" : value));
		parent.addContent (child);
		return (child);
	}

	/**
	 * The number overloads write the decimal form, so -5 becomes the text "-5".
	 */
	public static Element addChildElement (Element parent, String childName, int value)
	{
		return (addChildElement (parent, childName, "" + value));
	}

	public static Element addChildElement (Element parent, String childName, long value)
	{
		return (addChildElement (parent, childName, "" + value));
	}

	/**
	 * Escapes markup and a wide set of ASCII punctuation as numeric entities; letters, digits,
	 * spaces, '/' and square brackets pass through unchanged. When returnEol is true a newline
	 * becomes <br/>, otherwise it is kept. The flag is auto-unboxed, so a null flag throws when
	 * the first newline is reached.
	 */
	public static String escapeHtml (String input, Boolean returnEol)
	{
		StringBuilder retour = new StringBuilder ();

		StringCharacterIterator iterator = new StringCharacterIterator (input);
		char character =  iterator.current ();
		// For an empty input, current() already returns DONE, so the loop never runs and "" comes
		// back.
		while (character != CharacterIterator.DONE )
		{
			if (character == '\n' && returnEol)
			{
				retour.append ("<br/>");
			}
			else if (character == '<')
			{
				retour.append ("&lt;");
			}
			else if (character == '>')
			{
				retour.append ("&gt;");
			}
			else if (character == '&')
			{
				retour.append ("&amp;");
			}
			else if (character == '\"')
			{
				retour.append ("&quot;");
			}
			else if (character == '\t')
			{
				// addNumericEntity pads every code to three digits, so a tab becomes &#009; and
				// '{' becomes &#123;.
				addNumericEntity (9, retour);
			}
			else if (character == '!')
			{
				addNumericEntity (33, retour);
			}
			else if (character == '#')
			{
				addNumericEntity (35, retour);
			}
			else if (character == '$')
			{
				addNumericEntity (36, retour);
			}
			else if (character == '%')
			{
				addNumericEntity (37, retour);
			}
			else if (character == '\'')
			{
				addNumericEntity (39, retour);
			}
			else if (character == '(')
			{
				addNumericEntity (40, retour);
			}
			else if (character == ')')
			{
				addNumericEntity (41, retour);
			}
			else if (character == '*')
			{
				addNumericEntity (42, retour);
			}
			else if (character == '+')
			{
				addNumericEntity (43, retour);
			}
			else if (character == ',')
			{
				addNumericEntity (44, retour);
			}
			else if (character == '-')
			{
				addNumericEntity (45, retour);
			}
			else if (character == '.')
			{
				addNumericEntity (46, retour);
			}
			else if (character == ':')
			{
				addNumericEntity (58, retour);
			}
			else if (character == ';')
			{
				addNumericEntity (59, retour);
			}
			else if (character == '=')
			{
				addNumericEntity (61, retour);
			}
			else if (character == '?')
			{
				addNumericEntity (63, retour);
			}
			else if (character == '@')
			{
				addNumericEntity (64, retour);
			}
			else if (character == '\\')
			{
				addNumericEntity (92, retour);
			}
			else if (character == '^')
			{
				addNumericEntity (94, retour);
			}
			else if (character == '_')
			{
				addNumericEntity (95, retour);
			}
			else if (character == '`')
			{
				addNumericEntity (96, retour);
			}
			else if (character == '{')
			{
				addNumericEntity (123, retour);
			}
			else if (character == '|')
			{
				addNumericEntity (124, retour);
			}
			else if (character == '}')
			{
				addNumericEntity (125, retour);
			}
			else if (character == '~')
			{
				addNumericEntity (126, retour);
			}
			else
			{
				//the char is not a special one
				//add it to the result as is
				retour.append (character);
			}
			// '[', ']' and '/' are never escaped in this loop, so a literal "[[br/]]" survives.
			// The replace after the loop then turns it, in any letter case, into a real tag:
			// "[[BR/]]" becomes "<BR/>".
			character = iterator.next ();
		}
		//just fix back the [[br/]] line breaks of the mail texts; other double brackets stay text
		return (retour.toString ().replaceAll("\\[\\[((?i)br/)\\]\\]", "<$1>"));
	}

	/**
	 * Covers only the five markup characters and writes the apostrophe as &#039;; a null input
	 * gives "".
	 */
	public static String escapeHtmlQuotes (String input)
	{
		if (input == null)
		{
			return ("");
		}
		StringBuilder retour = new StringBuilder ();

		StringCharacterIterator iterator = new StringCharacterIterator (input);
		char character =  iterator.current ();
		while (character != CharacterIterator.DONE )
		{
			if (character == '<')
			{
				retour.append ("&lt;");
			}
			else if (character == '>')
			{
				retour.append ("&gt;");
			}
			else if (character == '\"')
			{
				retour.append ("&quot;");
			}
			else if (character == '\'')
			{
				retour.append ("&#039;");
			}
			else if (character == '&')
			{
				retour.append ("&amp;");
			}
			else
			{
				//the char is not a special one
				//add it to the result as is
				retour.append (character);
			}
			character = iterator.next ();
		}
		return (retour.toString ());
	}

	/**
	 * Pads the code to at least three digits: 9 gives "&#009;", 35 gives "&#035;" and 126 gives
	 * "&#126;". A code above 999 would be written as is.
	 */
	private static void addNumericEntity (Integer inCode, StringBuilder outEntity)
	{
		String leadingZeroes = "";
		if (inCode.intValue () <= 9)
		{
			leadingZeroes = "00";
		}
		else if (inCode.intValue () <= 99)
		{
			leadingZeroes = "0";
		}
		leadingZeroes = leadingZeroes + inCode.toString ();		
		//as an example, & is & #0 3 8; // 038 //ommitting the spaces here
		outEntity.append ("&" + "#" + leadingZeroes + ";"); 
	}
	
	/**
	 * Reads yyyyMMddHHmmss from the first 14 characters, ignoring anything after them, into a UTC
	 * calendar with zero milliseconds. Input shorter than 14 characters is replaced by a fixed
	 * default timestamp instead of being rejected. A non-digit throws NumberFormatException and a
	 * null input throws NullPointerException. The calendar is lenient, so month digits "13" roll
	 * into January of the following year.
	 */
	public static GregorianCalendar parseCalendar (String aDate)
	{
		GregorianCalendar calS = null;
		if (aDate.length () < 14)
		{
			aDate = "19810101000000";
		}
		int year = Integer.parseInt (aDate.substring (0,4));
		// The digits "01" become 0, which is Calendar.JANUARY.
		int month = Integer.parseInt (aDate.substring (4,6)) - 1; //on met en 0 : compatible avec GregorianCalendar
		int day = Integer.parseInt (aDate.substring (6,8));
		int hr = Integer.parseInt (aDate.substring (8,10));
		int min = Integer.parseInt (aDate.substring (10,12));
		int sec = Integer.parseInt (aDate.substring (12,14));
				
		calS = new GregorianCalendar ();
		calS.setTimeZone (Constants.UTC);
		calS.set (Calendar.YEAR, year);
		calS.set (Calendar.MONTH, month);
		calS.set (Calendar.DATE, day);
		calS.set (Calendar.HOUR_OF_DAY, hr);
		calS.set (Calendar.MINUTE, min);
		calS.set (Calendar.SECOND, sec);
		calS.set (Calendar.MILLISECOND, 0);
	    //We must call get for the calendar to compute the correct time.
		int hour = calS.get (Calendar.HOUR_OF_DAY);
		return (calS);
	}
	
	/**
	 * Reads the 14-digit timestamp as UTC through parseDate and prints it in the user's zone and
	 * locale with the given pattern. Null arguments fall back to the JVM default locale and zone
	 * and to a numeric default pattern. An empty input gives "". Any exception, such as a bad
	 * pattern or an unparsable timestamp, gives the fixed error text instead of propagating.
	 */
	public static String formatDate (String aDate, Locale currentLocale, TimeZone userTimeZone, String pattern)
	{
	    try 
	    {   
			if (aDate == null || "".equals (aDate))
			{
				return ("");
			} 
	
	    	if (currentLocale == null)
	    	{
	    		currentLocale = Locale.getDefault();
	    	}
	    	
	    	if (userTimeZone == null)
	    	{
	    		userTimeZone = TimeZone.getDefault ();
	    	}
	    	
	    	if (pattern == null || "".equals (pattern))
	    	{
	    		pattern = "yyyy-MM-dd HH:mm:ss Z";
	    	}
	    	
	    	// A new formatter is built per call because SimpleDateFormat keeps mutable state and
	    	// the locale and zone change per caller.
	    	SimpleDateFormat jdf = new SimpleDateFormat(pattern, currentLocale); 
	        jdf.setTimeZone (userTimeZone);
	        FieldPosition fpos = new FieldPosition (0);
	    	StringBuffer toAppendTo = new StringBuffer(); 
	    	return(jdf.format(EzcUtils.parseDate (aDate), toAppendTo, fpos).toString()); 
	    } catch (Throwable e) { 
	        return ("*** DATE FORMATTING ERROR - Check timeZone and pattern ***");
	    } 
	}
	
	/**
	 * Builds a dd.MMM.yyyy string with upper-case English month abbreviations, in the JVM default
	 * zone. For example, the fifth of March becomes "05.MAR." followed by the year. A null date
	 * gives "".
	 */
	public static String formatDayMonthYear (Date aDate)
	{ 
		if (aDate == null)
		{
			return ("");
		}
		GregorianCalendar calendar = new GregorianCalendar ();
		calendar.setTime (aDate);

		//TODO : should depend on Locale
		String day = (new Integer (calendar.get (Calendar.DAY_OF_MONTH))).toString ();
		if (day.length () < 2)
		{
			day = "0" + day;
		}
		String year = (new Integer (calendar.get (Calendar.YEAR))).toString ();

		String month = "";
		switch (calendar.get (Calendar.MONTH))
		{
			case (Calendar.JANUARY): month = "JAN"; break;
			case (Calendar.FEBRUARY): month = "FEB"; break;
			case (Calendar.MARCH): month = "MAR"; break;
			case (Calendar.APRIL): month = "APR"; break;
			case (Calendar.MAY): month = "MAY"; break;
			case (Calendar.JUNE): month = "JUN"; break;
			case (Calendar.JULY): month = "JUL"; break;
			case (Calendar.AUGUST): month = "AUG"; break;
			case (Calendar.SEPTEMBER): month = "SEP"; break;
			case (Calendar.OCTOBER): month = "OCT"; break;
			case (Calendar.NOVEMBER): month = "NOV"; break;
			case (Calendar.DECEMBER): month = "DEC"; break;
			default:
				month = "   "; break;
		}
		return (day+"."+month+"."+year);
	}	
	
	/**
	 * Returns null instead of throwing for non-numeric or null input. Input that is merely short
	 * still parses, to parseCalendar's default.
	 */
	public static Date parseDate (String aDate)
	{
		try 
		{
			GregorianCalendar calS = null;
			calS = EzcUtils.parseCalendar (aDate);
			return (calS.getTime ());
		} 
		catch (Throwable e) 
		{
			return (null);
		}
	}

	/**
	 * The Date is dereferenced directly, so input that parseDate rejects surfaces here as a
	 * NullPointerException.
	 */
	public static long parseTimeMillis (String aDate)
	{
		return (EzcUtils.parseDate (aDate).getTime ());
	}

	/**
	 * Gives the same result as parseDate, which already catches its own failures.
	 */
	public static Date parseDateOrNull (String aDate)
	{
		Date parsedDate = null;
		try 
		{
			parsedDate = EzcUtils.parseDate (aDate);			
		} 
		catch (Throwable e) 
		{
			parsedDate = null;
		}
		return (parsedDate);
	}

	public static String addDays (String aDate, int nbDays)
	{
		return (EzcUtils.addDaysAndHours (aDate, nbDays, 0));
	}
	
	/**
	 * Unlike parseCalendar, null or short input gives "" here instead of the default timestamp.
	 * Days are added before hours, and both carry over in UTC, so adding 23 hours at 02:00 lands
	 * at 01:00 the next day.
	 */
	public static String addDaysAndHours (String aDate, int nbDays, int nbHours)
	{
		if (aDate == null || aDate.length () < 14)
		{
			return ("");
		}
		GregorianCalendar calS = null;
		calS = EzcUtils.parseCalendar (aDate);
		
		if (nbDays != 0)
		{
			calS.add (Calendar.DATE, nbDays);
		}		
		if (nbHours != 0)
		{
			calS.add (Calendar.HOUR_OF_DAY, nbHours);
		}
		return (EzcUtils.formatTimestamp (calS));
	}	

	/**
	 * Shifting by a negative count works the same way: -1 second at 00:00:00 carries back into the
	 * previous day.
	 */
	public static String addSeconds (String aDate, int nbSeconds)
	{
		if (aDate == null || aDate.length () < 14)
		{
			return ("");
		}
		GregorianCalendar calS = null;
		calS = EzcUtils.parseCalendar (aDate);
		
		if (nbSeconds != 0)
		{
			calS.add (Calendar.SECOND, nbSeconds);
		}		
		return (EzcUtils.formatTimestamp (calS));
	}
	
	/**
	 * Calendar.add keeps the day inside the target month, so day 31 plus one month into a 30-day
	 * month gives day 30.
	 */
	public static String addMonths (String aDate, int nbMonths)
	{
		if (aDate == null || aDate.length () < 14)
		{
			return ("");
		}
		GregorianCalendar calS = null;
		calS = EzcUtils.parseCalendar (aDate);
		
		if (nbMonths != 0)
		{
			calS.add (Calendar.MONTH, nbMonths);
		}		
		return (EzcUtils.formatTimestamp (calS));
	}
	
	/**
	 * First forces the fields to compute in the calendar's current zone, then switches the zone to
	 * UTC so that every field reads out in UTC. The result is 14 digits with no separators or
	 * milliseconds. The calendar passed in is left set to UTC.
	 */
	public static String formatTimestamp (GregorianCalendar calendar)
	{		
		String retour = "";
	    //We must call get for the calendar to compute the correct time.
		int hour = calendar.get (Calendar.HOUR_OF_DAY); 

		calendar.setTimeZone (Constants.UTC);
		int year = calendar.get (Calendar.YEAR);
		int month = calendar.get (Calendar.MONTH) + 1;
		int day = calendar.get (Calendar.DATE);
		hour = calendar.get (Calendar.HOUR_OF_DAY); 
		int minute = calendar.get (Calendar.MINUTE);
		int seconde = calendar.get (Calendar.SECOND);
		int millis = calendar.get (Calendar.MILLISECOND);
			
		retour = year + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day + 
				(hour < 10 ? "0" : "") + hour + (minute < 10 ? "0" : "") + minute + 
				(seconde < 10 ? "0" : "") + seconde;
		
		return (retour);
	}


	public static String currentTimestamp ()
	{
		return (EzcUtils.daysOffsetTimestamp (0, false));
	}

	public static String currentTimestampWithMillis (boolean includeMillis)
	{
		return (EzcUtils.daysOffsetTimestamp (0, includeMillis));
	}
	
	public static String daysOffsetTimestamp (int offset, boolean millis)
	{
		return (daysOffsetTimestampWithSeparator (offset, millis, null));
	}
	
	/**
	 * Each field is zero-padded to two digits, and the separator follows every field, seconds
	 * included. With "-" the shape is yyyy-MM-dd-HH-mm-ss-, and the optional three-digit
	 * milliseconds come after that last separator. A null separator gives the plain 14-digit form,
	 * or 17 digits with milliseconds.
	 */
	public static String daysOffsetTimestampWithSeparator (int offset, boolean millis, String separator)
	{
		StringBuffer retour = new StringBuffer ();

		GregorianCalendar calendar = new GregorianCalendar ();
		calendar.setTime (new Date ());
		if (offset != 0)
		{
			calendar.add (Calendar.DATE, offset);
		}		
	    //We must call get for the calendar to compute the correct time.
		int hour = calendar.get (Calendar.HOUR_OF_DAY); 

		calendar.setTimeZone (Constants.UTC);
		int year = calendar.get (Calendar.YEAR);
		int month = calendar.get (Calendar.MONTH) + 1;
		int day = calendar.get (Calendar.DATE);
		hour = calendar.get (Calendar.HOUR_OF_DAY); 
		int minute = calendar.get (Calendar.MINUTE);
		int seconde = calendar.get (Calendar.SECOND);
		int millisecond = calendar.get (Calendar.MILLISECOND);
			
		retour.append (year).append (separator != null?separator:"");
		retour.append ((month < 10 ? "0" : "") + month).append (separator != null?separator:"");
		retour.append ((day < 10 ? "0" : "") + day).append (separator != null?separator:"");
		retour.append ((hour < 10 ? "0" : "") + hour).append (separator != null?separator:"");
		retour.append ((minute < 10 ? "0" : "") + minute).append (separator != null?separator:"");
		retour.append ((seconde < 10 ? "0" : "") + seconde).append (separator != null?separator:"");

		if (millis)//if millis calculte the suffix
		{
			String millisString = Integer.toString (millisecond);
			// Pads the milliseconds to three digits, so 7 becomes "007".
			while (millisString.length () < 3)
			{
				millisString = "0" + millisString;
			}
			retour.append(millisString);				
		}
		
		return (retour.toString ());
	}
	
	
	/**
	 * Current time shifted by offset minutes, always with three-digit milliseconds appended, which
	 * makes 17 digits for a four-digit year.
	 */
	public static String minutesOffsetTimestamp (int offset)
	{
		String tsStamp = "";

		GregorianCalendar calendar = new GregorianCalendar ();
		calendar.setTime (new Date ());
		if (offset != 0)
		{
			calendar.add (Calendar.MINUTE, offset);
		}		
	    //We must call get for the calendar to compute the correct time.
		int hour = calendar.get (Calendar.HOUR_OF_DAY); 

		calendar.setTimeZone (Constants.UTC);
		int year = calendar.get (Calendar.YEAR);
		int month = calendar.get (Calendar.MONTH) + 1;
		int day = calendar.get (Calendar.DATE);
		hour = calendar.get (Calendar.HOUR_OF_DAY); 
		int minute = calendar.get (Calendar.MINUTE);
		int seconde = calendar.get (Calendar.SECOND);
		int millis = calendar.get (Calendar.MILLISECOND);
			
		tsStamp = year + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day + 
				(hour < 10 ? "0" : "") + hour + (minute < 10 ? "0" : "") + minute + 
				(seconde < 10 ? "0" : "") + seconde;
		
		//calculte the suffix
		String millisString = Integer.toString (millis);
		while (millisString.length () < 3)
		{
			millisString = "0" + millisString;
		}
		tsStamp = tsStamp + millisString;
		
		return (tsStamp);
	}

	/**
	 * Converts epoch milliseconds to the 14-digit UTC form and drops the sub-second part, so 1500
	 * ms and 1999 ms past the same second give the same string.
	 */
	public static String formatEpochTimestamp (long epoch)
	{
		String retour = "";

		GregorianCalendar calendar = new GregorianCalendar ();
		calendar.setTime (new Date (epoch));

	    //We must call get for the calendar to compute the correct time.
		int hour = calendar.get (Calendar.HOUR_OF_DAY); 

		calendar.setTimeZone (Constants.UTC);
		int year = calendar.get (Calendar.YEAR);
		int month = calendar.get (Calendar.MONTH) + 1;
		int day = calendar.get (Calendar.DATE);
		hour = calendar.get (Calendar.HOUR_OF_DAY); 
		int minute = calendar.get (Calendar.MINUTE);
		int seconde = calendar.get (Calendar.SECOND);
		int millis = calendar.get (Calendar.MILLISECOND);
			
		retour = year + (month < 10 ? "0" : "") + month + (day < 10 ? "0" : "") + day + 
				(hour < 10 ? "0" : "") + hour + (minute < 10 ? "0" : "") + minute + 
				(seconde < 10 ? "0" : "") + seconde;		
		return (retour);
	}

	/**
	 * Fixed prefix hashed in front of every path by computeCid and verifyCid; changing it
	 * invalidates every cid already issued.
	 */
	private static String getSalt ()
	{
		return ("CHANGE_ME_SALT");
	}
	
	/**
	 * Lower-case hex of SHA-1 over the UTF-8 bytes, 40 characters long; on failure the error is
	 * logged and "" is returned.
	 */
	public static String sha1Hex (String input)
	{
		String result = "";
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("SHA-1");
		    md.update(input.getBytes("UTF-8"));
		    result = toHex (md.digest ());
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
		finally 
		{
			md.reset ();
		}
		return (result);
	}

	public static String sha1HexBytes (byte[] input)
	{
		String result = "";
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("SHA-1");
		    md.update(input);
		    result = toHex (md.digest ());
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
		finally 
		{
			md.reset ();
		}
		return (result);
	}

	
	/**
	 * HMAC-SHA1 keyed with the UTF-8 bytes of salt, returned as 40 lower-case hex digits, or as
	 * null after logging when anything fails.
	 */
	public static String hmacSha1Hex (String salt, String input)
	{
		String returnValue = null;
		try 
		{
			// Get an hmac_sha1 key from the raw key bytes
			byte[] keyBytes = salt.getBytes("UTF-8"); 
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

			// Get an hmac_sha1 Mac instance and initialize with the signing key
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);

			// Compute the hmac on input data bytes
			mac.update(input.getBytes("UTF-8"));
			byte[] rawHmac = mac.doFinal();

			returnValue = toHex (rawHmac);
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
		
		return (returnValue);
	}
	
	/**
	 * Same MAC as hmacSha1Hex, but encoded with Base64Codec instead of hex.
	 */
	public static String hmacSha1Base64 (String salt, String input)
	{
		String returnValue = null;
		try 
		{
			// Get an hmac_sha1 key from the raw key bytes
			byte[] keyBytes = salt.getBytes("UTF-8"); 
			SecretKeySpec signingKey = new SecretKeySpec(keyBytes, "HmacSHA1");

			// Get an hmac_sha1 Mac instance and initialize with the signing key
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);

			// Compute the hmac on input data bytes
			mac.update(input.getBytes("UTF-8"));
			byte[] rawHmac = mac.doFinal();

			returnValue = Base64Codec.encode (rawHmac);
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
		
		return (returnValue);
	}
	
	
	/**
	 * The comparison ignores case, so upper-case hex from the other party also matches; a null
	 * expected value compares false.
	 */
	public static Boolean verifyHmacSha1 (String salt, String input, String hmac)
	{
		Boolean retour = false;
		String computed = hmacSha1Hex (salt, input);
		if (computed == null)
		{
			return (false);
		}
		retour = computed.equalsIgnoreCase (hmac);
		return (retour);
	}
	
	/**
	 * 128 lower-case hex digits of SHA-512 over the UTF-8 bytes, or "" after logging.
	 */
	public static String sha512Hex (String input)
	{
		String result = "";
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("SHA-512");
		    md.update(input.getBytes("UTF-8"));
		    result = toHex (md.digest ());
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
		finally 
		{
			md.reset ();
		}
		return (result);
	}
	
	/**
	 * SHA-256 over the UTF-8 bytes, Base64-encoded, or "" after logging.
	 */
	public static String sha256Base64 (String input)
	{
		String result = "";
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("SHA-256");
		    md.update(input.getBytes("UTF-8"));
		    result = Base64Codec.encode(md.digest ());
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
		finally 
		{
			md.reset ();
		}
		return (result);
	}

	/**
	 * Raw 16-byte MD5 digest for callers that need bytes instead of text; null on failure.
	 */
	public static byte[] md5Bytes (String input)
	{
		byte[] result = null;
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("MD5");
		    md.update (input.getBytes("UTF-8"));
		    result = (md.digest ());
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
		finally 
		{
			md.reset ();
		}
		return (result);
	}
	
	/**
	 * Streams the file in 4096-byte chunks, so a large file is never loaded whole. The loop ends
	 * when read returns -1 at end of file. A missing or unreadable file is logged and gives "".
	 */
	public static String md5FileHex (File f)
	{
		String result = "";
		MessageDigest md = null;
		InputStream ins = null;
		try
		{
			md = MessageDigest.getInstance("MD5");
			ins = new FileInputStream (f);
			byte[] input = new byte [4096];
			int bread = 0;
			while ((bread = ins.read (input)) > 0)
			{
				md.update (input, 0, bread);
			}
			ins.close ();
		    result = toHex (md.digest ());
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
		finally 
		{
			if (ins != null)
			{
				try { ins.close (); } catch (Throwable e) { }
			}
			if (md != null)
			{
				md.reset ();
			}
		}
		return (result);
	}
	
	/**
	 * SHA-1 written through the 16-letter consonant alphabet instead of hex, giving 40 upper-case
	 * letters.
	 */
	public static String sha1Consonant (String input)
	{
		String result = "";
		MessageDigest md = null;
		try
		{
			md = MessageDigest.getInstance("SHA-1");
		    md.update(input.getBytes("UTF-8"));
		    result = toConsonantCode (md.digest ());
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
		finally 
		{
			md.reset ();
		}
		return (result);
	}
	
	
	/**
	 * Indexed by a 4-bit nibble value from 0 to 15.
	 */
	private static final char[] hexChars = 
	{
	    '0', '1', '2', '3', '4', '5',
	    '6', '7', '8', '9', 'a', 'b',
	    'c', 'd', 'e', 'f'
	};

	/**
	 * Sixteen letters, so that each nibble maps to exactly one letter: 0 gives 'B', 10 gives 'P'
	 * and 15 gives 'X'.
	 */
	private static final char[] consonantChars = 
	{
	    'B', 
	    'C', 
	    'D', 
	    'F', 
	    'G', 
	    'H', 
	    'J', 
	    'K', 
	    'L', 
	    'N', 
	    'P',
	    'R', 
	    'S', 
	    'T', 
	    'V', 
	    'X'
	};

	
	/**
	 * Two characters per byte, high nibble first. The & 0xFF keeps negative bytes positive: byte
	 * -1 becomes 255 and then "ff", and byte 10 becomes "0a".
	 */
	public static String toHex (byte[] bits)
	{
		StringBuffer result = new StringBuffer (2 * bits.length);
	    for (int i = 0; i < bits.length; ++i) 
	    {
	      int positive = bits [i] & 0xFF;
	      result.append (hexChars [positive >>> 4]).append (hexChars [positive & 0x0F]);
	    }
	    return (result.toString ());
	}

	/**
	 * Uses the same nibble split as toHex but with the consonant alphabet, so byte 0x3A gives 'F'
	 * then 'P'.
	 */
	public static String toConsonantCode (byte[] input)
	{
		StringBuffer result = new StringBuffer (2 * input.length);
	    for (int i = 0; i < input.length; ++i) 
	    {
	      int positive = input [i] & 0xFF;
	      result.append (consonantChars [positive >>> 4]).append (consonantChars [positive & 0x0F]);
	    }
	    return (result.toString ());
	}

	
	/**
	 * Decodes pairs of hex digits in either case. With an odd length, the last digit is ignored.
	 * "ff" gives 255, which is stored as byte -1.
	 */
	private static byte[] fromHex (char[] input)
	{
	    int len = input.length / 2;
	    byte[] newArray = new byte[len];
	    for (int i = 0; i < len; i++) 
	    {
	    	int hibits = Character.digit (input [i * 2], 16);
	    	int lobits = Character.digit (input [i * 2 + 1], 16);
	    	int v = (hibits << 4) | lobits;
	        if (v > 127) 
	        {
	            // v is actually positive integer;
	            v -= 256;
	        }
	        newArray [i] = (byte) v;
	    }
	    return newArray;
	}
	
	public static byte[] hexToBytes (String input)
	{
		return (EzcUtils.fromHex (input.toCharArray ()));
	}
	
	/**
	 * Hashes the salt, the "cid" marker and the path, so a given path always yields the same
	 * 40-letter code, and verifyCid can recompute it to check.
	 */
	public static String computeCid (String path)
	{
		String retour =  EzcUtils.sha1Consonant (getSalt ()  + "cid" + path);
		return (retour);
	}

	/**
	 * The comparison is exact and case-sensitive; a null path or cid gives false.
	 */
	public static Boolean verifyCid (String insecPath, String cid)
	{
		if (insecPath == null || cid == null)
		{
			return (false);
		}
		String secPath =  EzcUtils.sha1Consonant (getSalt () + "cid" + insecPath);
		return (secPath.equals (cid));
	}	

	
	/**
	 * Default public key used by verifyWithDefaultKey, encryptWithDefaultKey and
	 * hybridEncryptWithDefaultKey. initialize replaces it when the "publickey" property is set.
	 */
	public static String publicKeyPem="-----BEGIN PUBLIC KEY-----\n"+
			"MFwwDQYJKoZIhvcNAQEBBQADSwAwSAJBAMgzIusXX/5cnoA/K9U432oKyTI7nBzi\n"+ 
				"xEwSvQETEfJvRvgWVbXhXygW2VAMSWp7hbXyhJAOPNfmpuoyadimhd8CAwEAAQ==\n"+ 
			"-----END PUBLIC KEY-----";

	
	/**
	 * Parses publicKeyPem again on every call, so a replacement of the field takes effect at once.
	 */
	private static PublicKey getPublicKey ()
	{
		return (EzcUtils.loadPublicKey (EzcUtils.publicKeyPem));
	}

	/**
	 * Treats the string's UTF-8 bytes as PKCS#8 key data and decrypts them with the built-in
	 * password. Returns an RSA or DSA key, or null, after logging, when the key is of another type
	 * or cannot be read.
	 */
	private static PrivateKey parseDefaultPrivateKey(String input) 
	{
		PrivateKey key = null;
		try
		{
			byte[] inputBytes = input.getBytes("UTF-8");
			PKCS8Key pkcs8 = new PKCS8Key(inputBytes, "CHANGE_ME_KEY_PASSWORD".toCharArray());
			byte[] decrypted = pkcs8.getDecryptedBytes();
	
			// Use PKCS8 key specification
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decrypted);
			
			KeyFactory factory;
			if (pkcs8.isDSA()) 
			{
				factory = KeyFactory.getInstance("DSA");
				key = factory.generatePrivate(spec);
			} 
			else if (pkcs8.isRSA()) 
			{
				factory = KeyFactory.getInstance("RSA");
				key = factory.generatePrivate(spec);
			}		
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}

		return (key);
	}
	
	/**
	 * The string's UTF-8 bytes are the key data itself, handed to PKCS8Key; nothing is read from a
	 * path. A null or empty password reads the key as unencrypted. Only RSA and DSA keys are
	 * returned; other types give null, and any failure is logged and also gives null.
	 */
	public static PrivateKey loadPrivateKey (String privateKeyPemLocation, String password)
	{
		PrivateKey key = null;
		try
		{
			byte[] inputBytes = privateKeyPemLocation.getBytes("UTF-8");
			if (password != null && !"".equals (password))
			{
				PKCS8Key pkcs8 = new PKCS8Key(inputBytes, password.toCharArray ());
				byte[] decrypted = pkcs8.getDecryptedBytes();
				
				// Use PKCS8 key specification
				PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decrypted);
				
				KeyFactory factory;
				if (pkcs8.isDSA()) 
				{
					factory = KeyFactory.getInstance("DSA");
					key = factory.generatePrivate(spec);
				} 
				else
				if (pkcs8.isRSA()) 
				{
					factory = KeyFactory.getInstance("RSA");
					key = factory.generatePrivate(spec);
				}		
			}
			else
			{
				//We read the key without password
				PKCS8Key pkcs8 = new PKCS8Key(inputBytes, null);
				byte[] decrypted = pkcs8.getDecryptedBytes();
				
				// Use PKCS8 key specification
				PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decrypted);
				
				KeyFactory factory;
				if (pkcs8.isDSA()) 
				{
					factory = KeyFactory.getInstance("DSA");
					key = factory.generatePrivate(spec);
				} 
				else
				if (pkcs8.isRSA()) 
				{
					factory = KeyFactory.getInstance("RSA");
					key = factory.generatePrivate(spec);
				}		
			}
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}

		return (key);
	}

	/**
	 * Accepts PEM text that starts with either the generic or the RSA public-key header. It
	 * decodes the Base64 between header and footer as an X.509 key spec and tries RSA, then DSA.
	 * Text without a recognised header gives null. A missing footer makes substring throw, which
	 * is logged, and null is returned.
	 */
	public static PublicKey loadPublicKey (String publicKeyPemLocation)
	{
		String beginPublicKey = "-----BEGIN PUBLIC KEY-----";
		String endPublicKey = "-----END PUBLIC KEY-----";
		String beginRsaPublicKey = "-----BEGIN RSA PUBLIC KEY-----";
		String endRsaPublicKey = "-----END RSA PUBLIC KEY-----";

		PublicKey key = null;
		try
		{
			// Remove the first and last lines
			int beginIndex = 0;
			int endIndex = 0;
			if (publicKeyPemLocation.startsWith (beginPublicKey))
			{
				beginIndex = beginPublicKey.length ();
				endIndex = publicKeyPemLocation.indexOf (endPublicKey);
			}
			else if (publicKeyPemLocation.startsWith (beginRsaPublicKey))
			{			
				beginIndex = beginRsaPublicKey.length ();
				endIndex = publicKeyPemLocation.indexOf (endRsaPublicKey);
			}
			else
			{
				return (null);
			}
			String publicKeyPemTrimmed = publicKeyPemLocation.substring(beginIndex, endIndex);
	
			byte[] decoded = Base64Codec.decode(publicKeyPemTrimmed);
	
			X509EncodedKeySpec spec =
				new X509EncodedKeySpec (decoded);
			String [] algos = {"RSA",
					"DSA"};

			KeyFactory kf = null;
			// The first algorithm whose factory accepts the spec wins; a failed RSA attempt is
			// logged before DSA is tried.
			for (int i = 0; i < algos.length; i++)
			{
				try 
				{
					kf = KeyFactory.getInstance (algos [i]);
					key = kf.generatePublic (spec);
					break;
				}
				catch (Throwable e)
				{
					Log.logException(e);
				}
			}
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}

		return (key);
	}


	/**
	 * Signs the UTF-8 bytes with SHA1withRSA, using a key parsed from the first argument with the
	 * built-in password, not the key held in the privateKey field. A null input signs the empty
	 * string. Returns hex, or null after logging.
	 */
	public static String signRsaSha1 (String aServerKeyLocation, String input)
	{
	    String result = null;
		try 
		{
			byte[] inputBytes = (input == null ? "" : input).getBytes("UTF-8");
			Signature sig = Signature.getInstance("SHA1withRSA");
			PrivateKey privateKey = parseDefaultPrivateKey (aServerKeyLocation);
			sig.initSign (privateKey);
		    sig.update(inputBytes);
		    byte[] detachedSignature = sig.sign();
		    result = toHex (detachedSignature);		
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
	    return (result);
	}	

	public static byte[] encryptWithDefaultKey (byte[] input)
	{
		return (EzcUtils.encryptWithPemKey (input, EzcUtils.publicKeyPem));
	}

	/**
	 * If the PEM cannot be parsed, the null key makes encryptRsa fail inside its own catch, so
	 * null is returned.
	 */
	public static byte[] encryptWithPemKey (byte[] input, String pemKeyLocation)
	{
		try 
		{	
		    PublicKey pub = loadPublicKey (pemKeyLocation);
			byte[] encrypted = EzcUtils.encryptRsa (input, pub);
			return (encrypted);
		}
		catch (Exception e)		
		{
			Log.logException(e);
		}
		return (null);
	}
	
	/**
	 * The provider's default "RSA" transformation runs in a single doFinal, so the data must fit
	 * into one RSA block. Returns null after logging.
	 */
	public static byte[] encryptRsa (byte[] data, PublicKey pk)
	{
		byte[] encryptedContent = null;
		try 
		{
			Cipher rsaCipher = Cipher.getInstance("RSA");
			rsaCipher.init(Cipher.ENCRYPT_MODE, pk);
			encryptedContent = rsaCipher.doFinal(data);
		}
		catch (Exception e)
		{
			Log.logException(e);
		}

		return (encryptedContent);
	}
	
	
	/**
	 * The wrapped form is the key's Base64 text encrypted by encryptAes, so it has the same
	 * IV@ciphertext layout; parseWrappedSecretKey reverses it.
	 */
	public static String wrapSecretKey (SecretKey aKeyToEncrypt, SecretKey aKeyToProtectWith)
	{
		return (encryptAes (Base64Codec.encode (aKeyToEncrypt.getEncoded ()), aKeyToProtectWith));
	}
	
	/**
	 * The cipher picks a random IV at init; that IV is Base64-encoded in front of an '@' and the
	 * Base64 ciphertext. An 8-byte key, 64 bits, selects DES/CBC; any other length uses AES/CBC,
	 * so a 16-byte key gives AES-128. Returns null after logging on failure.
	 */
	public static String encryptAes (String formatedString, SecretKey aesKey)
	{
		try
		{
			byte[] toEncrypt = formatedString.getBytes("UTF-8");
			Cipher aesCipher = Cipher.getInstance(getKeySizeBits(aesKey) == 64?"DES/CBC/PKCS5Padding":"AES/CBC/PKCS5Padding");
			aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);

			byte[] encrypted = aesCipher.doFinal (toEncrypt);		

			StringBuilder sbValue = new StringBuilder ();
			sbValue.append(Base64Codec.encode (aesCipher.getIV ())).append ("@");
			sbValue.append(Base64Codec.encode (encrypted));
			return (sbValue.toString ());
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
	    
		return (null);
	}
	
    /**
     * RSA-encrypts the raw key bytes; decryptSecretKey reverses this and rebuilds the key as AES.
     */
    public static String encryptKeyRsaBase64(SecretKey key, PublicKey pk)
    {
    	return (encryptRsaBase64 (key.getEncoded (), pk));
    }
	
    /**
     * Failures are printed to standard output instead of being logged, and null is returned.
     */
    public static String encryptRsaBase64(byte[] data, PublicKey pk)
    {
        try
        {
            Cipher rsaCipher = Cipher.getInstance("RSA");
        	rsaCipher.init(Cipher.ENCRYPT_MODE, pk);
            byte[] skB64 = Base64Codec.encode (rsaCipher.doFinal (data)).getBytes();
            return (new String (skB64));
        }
        catch(Exception e)
        {
        	System.out.println(e);
        }
        return (null);
    }
    
    /**
     * Same as encryptRsaBase64 but over the UTF-8 bytes of the text; decryptStringRsa reverses it.
     */
    public static String encryptStringRsa (String data, PublicKey pk)
    {
        try
        {
            byte[] dataBytes = data.getBytes("UTF-8");
            Cipher rsaCipher = Cipher.getInstance("RSA");
        	rsaCipher.init(Cipher.ENCRYPT_MODE, pk);
            byte[] skB64 = Base64Codec.encode (rsaCipher.doFinal (dataBytes)).getBytes();
            return (new String (skB64));
        }
        catch(Exception e)
        {
        	System.out.println(e);
        }
        return (null);
    }
    
	public static String hybridEncryptWithDefaultKey (String inputData)
	{
		return (EzcUtils.hybridEncrypt (inputData, EzcUtils.loadPublicKey (EzcUtils.publicKeyPem)));
	}

	/**
	 * A fresh AES key per call encrypts the data, and the RSA key encrypts that AES key. The
	 * result has three '@'-separated Base64 parts: the RSA-wrapped key, the IV and the ciphertext.
	 * The AES size is 256 bits unless generateSecretKey clamps it. Null or empty input gives "".
	 */
	public static String hybridEncrypt (String inputData, PublicKey pk)
	{
		if (inputData == null || "".equals (inputData))
		{
			return ("");
		}
		
		SecretKey secret = EzcUtils.generateAesKey ();
		String encryptedData = EzcUtils.encryptAes (inputData, secret);
		String encryptedSecret = EzcUtils.encryptKeyRsaBase64 (secret, pk);
		return (encryptedSecret + "@" + encryptedData);
	}
	

	/**
	 * Needs ensureInitialized first; without a server key the RSA step fails and null is returned.
	 */
	public static String hybridDecryptWithServerKey (String inputData)
	{
		return (EzcUtils.hybridDecrypt(inputData, (PrivateKey) EzcUtils.getServerKey()));
	}

	/**
	 * Splits at the first '@', a character that standard Base64 never contains, so the first part
	 * is always the RSA-wrapped key. The remainder goes to decryptAes, which splits it again into
	 * IV and ciphertext. Empty input gives "". A missing or leading '@', an undecryptable key or
	 * any other failure gives null.
	 */
	public static String hybridDecrypt (String inputData, PrivateKey pk)
	{
		try
		{
			if (inputData == null || "".equals (inputData))
			{
				return ("");
			}
			
			int separatorIndex = inputData.indexOf ("@");
			if (separatorIndex <= 0)
			{
				return (null);
			}
			String secretKeyEnc = inputData.substring (0, separatorIndex);
			SecretKey secretKey = decryptSecretKey(secretKeyEnc, pk);
			if (secretKey == null)
			{
				return (null);
			}		
			
			String encryptedData = inputData.substring (separatorIndex + 1);
			String clearData = EzcUtils.decryptAes (encryptedData, secretKey);
			return (clearData);
		}
		catch (Throwable e)
		{
			return (null);
		}
	}
	
	
	public static Cipher newAesCipher (Key aesKey)
	{
		return (EzcUtils.newCipher (aesKey, "AES/CBC/PKCS5Padding"));
	}
	
	public static Cipher newCipher (Key aesKey, String algorithm)
	{
		return (newEncryptCipher (aesKey, algorithm, null));
	}
	
	/**
	 * With a null IV the cipher picks its own, which callers read back through getIV or
	 * getIvBase64. Returns null after logging on any failure.
	 */
	public static Cipher newEncryptCipher (Key aesKey, String algorithm, byte[] IV)
	{
		Cipher aesCipher = null;
		try
		{
			aesCipher = Cipher.getInstance(algorithm);
			if (IV == null)
			{
				aesCipher.init(Cipher.ENCRYPT_MODE, aesKey);
			}
			else
			{
				aesCipher.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(IV));			
			}
		}
		catch (Throwable e)
		{
			Log.logException(e);
			return (null);
		}
	    
		return (aesCipher);
	}
    
	public static Cipher newAesDecryptCipher (Key key, byte[] IV)
	{
		return (EzcUtils.newDecryptCipher(key, "AES/CBC/PKCS5Padding", IV));
	}
    
	/**
	 * Failures are logged and the variable is returned as it stands, which is null when the
	 * transformation is unknown.
	 */
	public static Cipher newDecryptCipher (Key aesKey, String algorithm, byte[] IV)
	{
		Cipher aesCipher = null;
		try
		{
			aesCipher = Cipher.getInstance(algorithm);
			if (IV == null || "".equals (IV))
			{
				aesCipher.init(Cipher.DECRYPT_MODE, aesKey);
			}
			else
			{
				aesCipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(IV));			
			}
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
	    
		return (aesCipher);		
	}
	
	
	
	/**
	 * Asks for 256 bits; generateSecretKey lowers this to the policy limit, independently of
	 * maxKeySize.
	 */
	public static SecretKey generateAesKey ()
	{
		return (EzcUtils.generateSecretKey ("AES", 256));
	}
	
	/**
	 * The decoded length picks the algorithm: 8 bytes give a DES key, and any other length gives
	 * AES, so 16 bytes give AES-128. Null or empty input gives null.
	 */
	public static SecretKey parseSecretKey (String secKeyString)
	{
		if (secKeyString == null || "".equals (secKeyString))
		{
			return (null);
		}
		byte[] secretKeyBytes = Base64Codec.decode(secKeyString);
		
		//This will take care of DES keys (64bits for DES) and AES (128 bits minimu)
		String algorithm = "AES";
		if (secretKeyBytes.length == 8)
		{
			algorithm = "DES";
		}
	    return new SecretKeySpec(secretKeyBytes, algorithm);
	}

	
	/**
	 * Clamps the size to Cipher.getMaxAllowedKeyLength: asking for 256 under a 128-bit policy logs
	 * a message and yields 128. With an unlimited policy the limit is Integer.MAX_VALUE and
	 * nothing changes. The key comes from the shared random, so ensureInitialized must have run.
	 * Returns null after logging on failure.
	 */
	public static SecretKey generateSecretKey (String algorithm, int keySize)
	{
		try
		{
			int maxAllowedBits = Cipher.getMaxAllowedKeyLength (algorithm);
			if (keySize > maxAllowedBits)
			{
				Log.logError ("A " + algorithm + " key of " + keySize + " was asked,using max allowed size instead: " + maxAllowedBits);
				keySize = maxAllowedBits;
			}

			KeyGenerator keyGen = KeyGenerator.getInstance(algorithm);
			keyGen.init(keySize, getRandom());
			 
			SecretKey key = keyGen.generateKey();
		    return (key);
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
		return (null);
	}


	
	/**
	 * Rebuilds the key's Base64 text from two pieces: the part RSA-encrypted to the server key,
	 * followed by the part AES-encrypted under entityKey. Either piece may be absent or fail to
	 * decrypt, and then counts as empty. Both empty gives null. Errors are logged under context.
	 */
	public static SecretKey unwrapSecretKey (String context, String encryptedSecretKey, String encryptedEntityKey, SecretKey entityKey, String algorithm)
	{
		try
		{
			String pkB64 =  EzcUtils.decryptStringRsa (encryptedSecretKey, (PrivateKey) EzcUtils.getServerKey());
			pkB64 = pkB64 == null ? "" : pkB64;
			
			String secret = "".equals (encryptedEntityKey) ? "" : EzcUtils.decryptAes (encryptedEntityKey, entityKey);
			secret = secret == null ? "" : secret;

			secret = pkB64 + secret;

			if ("".equals (secret))
			{
				return (null);
			}

			byte[] skBytes = Base64Codec.decode(secret);			
			return (new SecretKeySpec(skBytes, algorithm));
		}
		catch (Throwable e)
		{
			Log.logExceptionFor(e, context);
		}
		return (null);
	}

	/**
	 * Like newDecryptCipher, but takes the IV as Base64 text, such as that returned by
	 * getIvBase64. A null or empty IV initializes without parameters.
	 */
	public static Cipher newDecryptCipherFromIv(String context, SecretKey aesKey, String algorithm, String IV)
	{
		Cipher aesCipher = null;
		try
		{
			aesCipher = Cipher.getInstance(algorithm);
			if (IV == null || "".equals (IV))
			{
				aesCipher.init(Cipher.DECRYPT_MODE, aesKey);
			}
			else
			{
				aesCipher.init(Cipher.DECRYPT_MODE, aesKey, new IvParameterSpec(Base64Codec.decode(IV)));			
			}
		}
		catch (Throwable e)
		{
			Log.logExceptionFor(e, context);
		}
	    
		return (aesCipher);
	}
	
	/**
	 * Returns "" instead of throwing, for example for a cipher that has no IV.
	 */
	public static String getIvBase64 (Cipher aesCipher)
	{
		try
		{
			return (Base64Codec.encode (aesCipher.getIV ()));
		}
		catch (Throwable e)
		{
			return ("");
		}
	}
	
	/**
	 * Returns null instead of throwing on malformed Base64.
	 */
	public static byte[] decodeBase64 (String input)
	{
		try
		{
			return (Base64Codec.decode(input));
		}
		catch (Throwable e)
		{
			return (null);
		}
	}
	
	/**
	 * Decodes the Base64, RSA-decrypts it with the given key, and always wraps the result as an
	 * AES key. Returns null after logging.
	 */
	public static SecretKey decryptSecretKey (String encryptedSecretKey, PrivateKey privateKey)
	{
		try
		{
			byte[] skBytes = Base64Codec.decode(encryptedSecretKey);
			
			Cipher rsaCipher = Cipher.getInstance("RSA");
		    rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
		    byte[] decryptedContent = rsaCipher.doFinal(skBytes);
		    SecretKey rtrValue = new SecretKeySpec(decryptedContent, "AES");
		    return (rtrValue);
		}
		catch (Exception e)
		{
			Log.logException(e);
		}
		return (null);
	}

	
	/**
	 * Needs ensureInitialized first; without a server key the call logs and returns null.
	 */
	public static byte[] decryptWithServerKey (byte[] input)
	{
		return (decryptRsa(input, (PrivateKey) EzcUtils.getServerKey()));
	}

	public static byte[] decryptRsa (byte[] input, PrivateKey privateKey)
	{
		byte[] decryptedContent = null;
		try 
		{
			Cipher rsaCipher = Cipher.getInstance("RSA");
			rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
			decryptedContent = rsaCipher.doFinal(input);
		}
		catch (Exception e)
		{
			Log.logException(e);
		}

		return (decryptedContent);
	}

	/**
	 * Inverse of encryptStringRsa: decodes the Base64, RSA-decrypts it and reads the result as
	 * UTF-8. Returns null after logging.
	 */
	public static String decryptStringRsa (String input, PrivateKey privateKey)
	{
	    String strByte64 = null;
		try 
		{
			byte[] skb64 = Base64Codec.decode(input);
			Cipher rsaCipher = Cipher.getInstance("RSA");
			rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
			byte[] decryptedContent = rsaCipher.doFinal (skb64);
			strByte64 = new String (decryptedContent, "UTF-8");
		}
		catch (Exception e)
		{
			Log.logException(e);
		}

		return (strByte64);
	}

	/**
	 * 2048-bit RSA pair drawn from the shared random; null after logging on failure.
	 */
	public static KeyPair generateRsaKeyPair ()
	{
		try
		{
	        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
	        keyGen.initialize(2048, getRandom ());
	        KeyPair keyPair = keyGen.genKeyPair();
	        return (keyPair);
	    }
        catch (Throwable e) 
        {
			Log.logException(e);
		}
        return (null);
	}
		
	/**
	 * Header, Base64 body and footer are joined with no line breaks added here. loadPublicKey
	 * finds them by prefix and by indexOf, so it can parse this form.
	 */
	public static String toPemPublicKey (PublicKey pk)
	{
		return ("-----BEGIN PUBLIC KEY-----"+
				Base64Codec.encode (pk.getEncoded ())+ 
				"-----END PUBLIC KEY-----");
	}
	
	/**
	 * Unencrypted PEM from BouncyCastle's PEMWriter; any failure gives null without logging.
	 */
	public static String toPemPrivateKey (PrivateKey pk)
	{
		try
		{
	        StringWriter sw = new StringWriter ();
	        PEMWriter pemWr = new PEMWriter (sw);
	        pemWr.writeObject (pk);
	        pemWr.flush ();
	        return (sw.toString ());
		}
		catch (Throwable e)
		{
			return (null);
		}
	}

	/**
	 * Encrypts the PEM with triple DES under the password, using a fresh SecureRandom. A null
	 * password falls back to the unencrypted form.
	 */
	public static String toEncryptedPemPrivateKey (PrivateKey pk, String password)
	{
		if (password == null)
		{
			return (toPemPrivateKey (pk));
		}

		try
		{
	        StringWriter sw = new StringWriter ();
	        PEMWriter pemWr = new PEMWriter (sw);
            pemWr.writeObject(pk, "DESEDE", password.toCharArray (), new SecureRandom ());
	        pemWr.flush ();
	        return (sw.toString ());
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
		return (null);
	}

	public static SecretKey parseWrappedSecretKey (String wrappedSecretKey, SecretKey entityKey)
	{
		return (EzcUtils.parseSecretKey (decryptAes (wrappedSecretKey, entityKey)));
	}
	
	/**
	 * Expects the layout from encryptAes and splits at the first '@'; decryption always uses
	 * AES/CBC/PKCS5Padding. A missing separator gives null. Bad Base64, a wrong key or bad padding
	 * are logged and also give null.
	 */
	public static String decryptAes (String encryptedAesString, SecretKey aesKey)
	{
		try
		{
			int separatorIndex = encryptedAesString.indexOf ('@');
			if (separatorIndex < 0)
			{
				return (null);
			}
			byte[] ivb = Base64Codec.decode(encryptedAesString.substring (0, separatorIndex));
			IvParameterSpec _IVSpec = new IvParameterSpec(ivb);
			byte[] enc = Base64Codec.decode(encryptedAesString.substring (separatorIndex + 1));
			
			Cipher aesCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			aesCipher.init(Cipher.DECRYPT_MODE, aesKey, _IVSpec);

			byte[] encrypted = aesCipher.doFinal (enc);
			return (new String (encrypted, "UTF-8"));
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}
	    
		return (null);
	}
	

	/**
	 * Joins the text, the marker and the hex signature so that extractVerifiedPrefix can split and
	 * check them. A failed signature is null, so the literal text "null" is appended.
	 */
	public static String appendSignature (String input)
	{
		String serverKeyLocation = ConfigCode.getPropertyOrDefault("serverkey",  null);
		return (input + "-----" + EzcUtils.signRsaSha1 (serverKeyLocation, input));
	}
	
	/**
	 * Reads the key from configuration on every call.
	 */
	public static String signWithServerKey (String input)
	{
		return (EzcUtils.signRsaSha1 (ConfigCode.getPropertyOrDefault("serverkey",  null), input));
	}
	
	public static Boolean verifyWithDefaultKey (String hexSignature, String input)
	{
		return (verifySignature (hexSignature, input, EzcUtils.getPublicKey ()));
	}
	                         
	
	/**
	 * Any failure, including a signature that is not hex, is logged and gives false.
	 */
	private static Boolean verifySignature (String hexSignature, String input, PublicKey publicKey)
	{
		Boolean retour = false;
		try
		{
			if (hexSignature == null || "".equals (hexSignature))
			{
				return (false);
			}
			
			byte[] inputBytes = (input == null ? "" : input).getBytes("UTF-8");
			
			Signature sig = Signature.getInstance("SHA1withRSA");
	
		    sig.initVerify(publicKey);
		    sig.update(inputBytes);
		    retour = sig.verify(EzcUtils.hexToBytes(hexSignature));
		}
		catch (Throwable e)
		{
			Log.logException(e);
		}

	    return (retour);
	}
	
	/**
	 * Splits at the first "-----" and returns the text before it only when the rest verifies
	 * against the default public key, so "abc-----<valid hex>" gives "abc". No marker, a bad
	 * signature or null input gives "".
	 */
	public static String extractVerifiedPrefix (String signedString)
	{
		String signed = signedString == null ? "" : signedString;
	
		String verifiedPrefix = "";
		String signature = "";
	
		int sep = signed.indexOf ("-----");
		if (sep < 0)
		{
			return ("");
		}
		verifiedPrefix = signed.substring (0, sep);
		signature = signed.substring (sep + "-----".length());
	
		if (EzcUtils.verifyWithDefaultKey (signature, verifiedPrefix))
		{
			return (verifiedPrefix);
		}
		
		return ("");
	}

	/**
	 * StringUtils.join returns null for a null list.
	 */
	public static String joinSemicolon (List theItems)
	{
		return (StringUtils.join (theItems, ";"));
	}

	
	/**
	 * Each ';'-separated addition is trimmed and added only if absent: "a;b" merged with "b; c"
	 * gives "a;b;c". Blank pieces are skipped, and a null list starts from the first addition.
	 */
	public static String mergeItems (String theItemList, String theItemsToAdd)
	{
		String retour = theItemList;
		String addItem = theItemsToAdd == null ? "" : theItemsToAdd.trim ();

		String[] values = EzcUtils.splitByDelimiter(addItem, ";");
		if (values != null)
		{
			for (int i = 0; i < values.length; i++)
			{
				if (values [i].trim ().length () > 0)
				{
					retour = addItem (retour, values [i].trim ());
				}
			}
		}
		return (retour);
	}

	
	public static String addItem (String theItemList, String theItemToAdd)
	{
		return (addItemUnique (theItemList, theItemToAdd, false));
	}
	
	/**
	 * Wrapping both list and item in ';' makes the check whole-item: "b" is not found in "ab;c"
	 * but is found in "ab;b". Matching is exact and case-sensitive, so list entries with
	 * surrounding spaces never match. An empty or null list returns the trimmed item alone.
	 */
	public static String addItemUnique (String theItemList, String theItemToAdd, boolean allowDuplicates)
	{
		String retour = theItemToAdd == null ? "" : theItemToAdd.trim ();
		String addItem = "";
		if (theItemList != null && theItemList.length () > 0)
		{
			if (allowDuplicates || (";" + theItemList + ";").indexOf (";" + retour + ";") < 0)
			{
				retour = theItemList + ";" + retour;
			}
			else
			{
				//add is not required
				retour = theItemList;
			}
		}
		return (retour);
	}
	
	/**
	 * return null if the input arg is already part of the list
	 */
	public static String addItemOrNull (String theItemList, String theItemToAdd)
	{
		// With an empty or null list, the trimmed item is returned, never null.
		String retour = theItemToAdd == null ? "" : theItemToAdd.trim ();
		String addItem = "";
		if (theItemList != null && theItemList.length () > 0)
		{
			if ((";" + theItemList + ";").indexOf (";" + retour + ";") < 0)
			{
				retour = theItemList + ";" + retour;
			}
			else
			{
				//add is not required
				retour = null;
			}
		}
		return (retour);
	}

	/**
	 * Drops the first item and merges the rest without duplicates: "a;b;c;b" gives "b;c". A single
	 * item or an empty input gives "".
	 */
	public static String joinItemsExceptFirst (String members)
	{
		String[] ems = splitItems (members);
		if (ems == null || ems.length <= 1)
		{
			return ("");
		}
		String guests = "";
		for (int e = 1; e < ems.length; e++)
		{
			guests = mergeItems (guests, ems [e]);
		}
		return (guests);
	}
	
	public static String removeItems (String theItemList, String theItemToRemove)
	{
		return (EzcUtils.removeItemsNormalized (theItemList, theItemToRemove, false));
	}
	
	/**
	 * If either argument is null or empty, the original is returned untouched. Otherwise both
	 * sides are trimmed, deduplicated and stripped of empty items before removal, so "a; b;a"
	 * minus "c" gives "a;b". Matching is case-sensitive, so "a;b" minus "B" stays "a;b".
	 */
	public static String removeItemsNormalized (String theOriginalList, String theItems, boolean normalizeEmails)
	{
		String retour = theOriginalList;
		if (theOriginalList == null || theOriginalList.length () <= 0 || theItems == null || theItems.length () <= 0)
		{
			return (retour);
		}
		
		ArrayList<String> itl = normalizeItems (splitByDelimiter (theOriginalList, ";"), normalizeEmails);
		
		ArrayList<String> itemToRemove = normalizeItems (splitByDelimiter (theItems, ";"), normalizeEmails);
		
		for (int i = 0; i < itemToRemove.size (); i++)
		{
			if (itl.contains (itemToRemove.get (i)))
			{
				itl.remove (itemToRemove.get (i));
			}
		}
		retour = "";
		for (int i = 0; i < itl.size(); i++)
		{
			if (i > 0)
			{
				retour += ";";
			}
			retour += itl.get (i);
		}
		return (retour);
	}

	/**
	 * Keeps the first occurrence and the original order. With normalizeEmails, each item is
	 * replaced through EmailAddress before deduplication, so both lists compare in the same form.
	 */
	private static ArrayList<String> normalizeItems (String[] items, boolean normalizeEmails)
	{		
		ArrayList<String> itl = new ArrayList<String> ();
		for (int i = 0; i < items.length; i++)
		{
			String item = items [i].trim ();
			if (normalizeEmails)
			{
				item = new EmailAddress (item).getAddressOrEmail ();
			}
			if (item.length () > 0 && ! itl.contains (item))
			{
				itl.add (item);
			}
		}
		return (itl);
	}
	
	/**
	 * Matching ignores case and trims list entries but not the required item. The empty-list test
	 * comes first, so containsItem("", "", x) returns x.
	 */
	public static Boolean containsItem (String theItemList, String theRequiredItem, Boolean returnIfItemIsNull)
	{
		Boolean retour = false;
		
		if (theItemList == null || "".equals (theItemList))
		{
			return (returnIfItemIsNull);
		}
		if (theRequiredItem == null || "".equals (theRequiredItem))
		{
			return (true);
		}

		String[] items = Constants.SEMICOLON.split (theItemList);
		if (items == null)
		{
			return (false);
		}
		for (int i = 0; i < items.length; i++)
		{
			if (theRequiredItem.equalsIgnoreCase (items [i].trim ()))
			{
				return (true);
			}
		}
		
		return (retour);
	}

	public static String nullToEmpty (String aText)
	{
		if (aText == null)
		{
			return ("");
		}
		return (aText);
	}

	public static String defaultIfEmpty (String aText, String theDefault)
	{
		if (aText == null || "".equals (aText))
		{
			return (theDefault);
		}
		return (aText);
	}

	/**
	 * Cuts the path at the first "/DEFAULT", or failing that at "\DEFAULT", then appends the
	 * suffix as a directory: "/data/DEFAULT/x" with "fr" gives "/data/fr/". Any name that starts
	 * with DEFAULT, such as "/DEFAULTS", also matches.
	 */
	public static String resolveDefaultPath (String aFilePath, String aSuffix)
	{
		String currentPath = aFilePath;
		int defPath = currentPath.indexOf ("/DEFAULT"); 
		if (defPath >= 0)
		{
			currentPath = currentPath.substring (0, defPath);
		}
		else 
		{
			defPath = currentPath.indexOf ("\\DEFAULT");
			if (defPath >= 0)
			{
				currentPath = currentPath.substring (0, defPath);
			}
		}
		currentPath = EzcUtils.addTrailingSlash (currentPath);
		currentPath = currentPath + aSuffix + "/";
		return (currentPath);
	}
		
	
	/**
	 * Picks the matching file with the highest serial that is at least eventVer. With serials 2, 5
	 * and 7, an eventVer of 6 returns serial 7, while an eventVer of 8 finds none and falls back.
	 * Errors, including a null eventVer, are logged on the response and give null.
	 */
	public static File findLatestFile (XmlResponse response, String aDirectoryPrefix, String aNamePrefix, String anExtension, Integer eventVer)
	{
		File retour = null;
    	int minVer = -1;
	    try 
	    {
	    	File uploadDir = new File (aDirectoryPrefix);
	    	File[] uploaded = uploadDir.listFiles (new PrefixSuffixFilter (aNamePrefix, anExtension));
	    	if (uploaded != null)
	    	{
	    		for (int i = 0; i < uploaded.length; i++)
	    		{
	    			String fileName = uploaded [i].getName ();
	    			FileNameParts parts = new FileNameParts (fileName);
	    			int ver = parts.getSerial ();
	    			// The strict > keeps the first of several files with equal serials, and the
	    			// start value of -1 lets serial 0 qualify.
	    			if (ver > minVer && ver >= eventVer.intValue ())
	    			{
	    				minVer = ver;
	    				retour = uploaded [i];
	    			}
	    		}
	    	}	    
	    	if (retour == null)
	    	{
	    		// Fallback name without a serial: prefix "report" with extension "xml" gives
	    		// "report.xml", and an empty extension gives the bare prefix.
	    		retour = new File (uploadDir, aNamePrefix + ("".equals (anExtension) ? "" : ".") + anExtension);
	    		if (! retour.exists ())
	    		{
	    			retour = null;
	    		}
	    	}
	    } 
	    catch (Throwable t) 
		{
	    	response.logError (t);
	    	retour = null;
		}
		return (retour);
	}

	/**
	 * A leaf counts as checked when its text is not blank. An element with children counts only
	 * when its "checked" child reads exactly "1".
	 */
	public static Boolean isChecked (org.jdom2.Element el)
	{
		if (el == null)
		{
			return (false);
		}
		Boolean retour = false;
		if (el.getChildren().size() <= 0)
		{
			if (el.getTextTrim ().length () > 0)
			{
				retour = true;
			}
		}
		else {
			if ("1".equals (el.getChildTextNormalize ("checked")))
			{
				retour = true;
			}
		}
		return (retour);
	}
	
	public static Boolean isSignatureElement (org.jdom2.Element el)
	{
		if (el == null)
		{
			return (false);
		}
		return ("ezcsignature".equals (el.getAttributeValue ("type")));
	}

    public static Boolean isManaged (org.jdom2.Element el)
    {
    	if (el == null)
    	{
    		return (false);
    	}
    	return ("1".equals (el.getAttributeValue ("man")));
    }

	
	/**
	 * Lower-cases every character except the basic ASCII letters, which are left unchanged.
	 * Does not respect the user's locale. On failure the upper-cased input is returned.
	 */
	public static String foldNonAsciiCase (String input)
	{
		String retour = input == null ? "" : input;
		try
		{
			StringBuffer newString = new StringBuffer (retour);
			for (int i = 0; i < newString.length (); i++)
			{
				char c = newString.charAt (i);
				//!!! exclude from change the basic ascii caracters
				if ("azertyuiopqsdfghjklmwxcvbnAZERTYUIOPQSDFGHJKLMWXCVBN".indexOf (c) < 0)
				{
					// Going through upper case first gives characters that share an upper-case
					// form the same lower-case result; for example, the Greek final sigma becomes
					// the ordinary sigma.
					newString.setCharAt (i, Character.toLowerCase(Character.toUpperCase (c)));
				}
			}
			retour = newString.toString ();
		}
		catch (Throwable e)
		{
			retour = retour.toUpperCase ();
		}
		return (retour);
	}
	
	/**
	 * Any parse failure gives the default, so "12x" and " 5" both return it, because parseInt does
	 * not trim.
	 */
	public static int parseIntOrDefault (String intSubmit, int defaultValue)
	{
		if (intSubmit == null || "".equals (intSubmit))
		{
			return (defaultValue);
		}
		int retour = defaultValue;
		try
		{
			retour = Integer.parseInt (intSubmit);
		}
		catch (Throwable e)
		{
			retour = defaultValue;
		}

		return (retour);
	}

	
	
	public static long parseLongOrDefault (String value, long defaultValue)
	{
		if (value == null || "".equals (value))
		{
			return (defaultValue);
		}
		long retour = defaultValue;
		try
		{
			retour = Long.parseLong (value);
		}
		catch (Throwable e)
		{
			return (defaultValue);
		}

		return (retour);
	}


	/**
	 * Root admins may access any file; local admins may access any file except .class files,
	 * which need the "trustlocaladmin" setting; other users are refused.
	 */
	public static boolean canAccessFile (String fileName, XmlResponse response, UserCredentials user)
	{
		// Traced case by case: a non-admin makes all three clauses true and is refused. A root
		// admin fails the first clause and is allowed. A non-root admin with "a.txt" fails the
		// second clause and is allowed. A non-root admin with "A.CLASS" is allowed only when
		// "trustlocaladmin" is "1", because the extension test ignores case.
		if (     (! user.isAdmin () || ! user.getRoot ())	//Root
				&&	
				(! user.isAdmin () || fileName.toLowerCase ().endsWith (".class"))	//Local Admin
				&&  
				(! user.isAdmin () 						 
						|| 
						! (fileName.toLowerCase ().endsWith (".class")  //Local admin with special setting
								&& 
								"1".equals (CodeCache.getDefaultCode(response, "trustlocaladmin", "n/a"))))
		   )
		{
			return (false);
		}
		return (true);
	}
	
	public static String toUpperSafe (String input)
	{
		if (input == null)
		{
			return ("");
		}
		// Uses the JVM default locale for case mapping.
		return (input.toUpperCase ());
	}

	
	/**
	 * get the encryption key of the user, null if the user has no email
	 */
	public static String getUserKey (UserCredentials user)
	{
		// The field is checked for presence, but the value comes from getEmail.
		if (user != null && user.email != null && ! "".equals (user.email)) 
		{
			return (user.getEmail ());
		}
		return (null);
	}

	/**
	 * 16 bytes from the shared random give 32 hex characters; ensureInitialized must have run, or
	 * getRandom returns null.
	 */
	public static String generateRandomHex (XmlResponse response)
	{
		byte[] aesIv = new byte[16];
		getRandom ().nextBytes (aesIv);
		String rtrValue = toHex (aesIv);
		return (rtrValue);
	}

	/**
	 * Returns null, not an empty array, for null or empty input, so callers must check for it.
	 */
	public static String[] splitItems (String theItems)
	{
		String[] items = null;
		if (theItems == null || "".equals (theItems))
		{
			return (items);
		}
		items = Constants.SEMICOLON.split (theItems);
		return (items);
	}                     
                         
	
	/**
	 * Returns the text "null" instead of a null reference when the address is unknown or empty.
	 */
	public static String getLocalHostAddress ()
	{
		String ipAddress = "";
		try
		{
			ipAddress = InetAddress.getLocalHost().getHostAddress();
			if ("".equals (ipAddress))
			{
				ipAddress = "null";
			}
		} 
		catch (UnknownHostException e) 
		{
			ipAddress = "null";
		}

		return (ipAddress);
	}

	
	public static List splitItemsToList (String itemsText)
	{
		List rtrValue = new ArrayList ();
		String[] items = null;
		items = Constants.SEMICOLON.split (itemsText);
		if (items == null)
		{
			return (rtrValue);
		}
		String aItem;
		for (String item: items)
		{
			aItem = item;
			// Each piece is trimmed before it is stored.
			rtrValue.add (aItem.trim ());
		}
		return (rtrValue);
	}     
	
	/*
	 * Generate a string of random digits, for security code generation..for instance
	 */
	public static String generateRandomDigits (int countNumbers)
	{
		// Each position is an independent digit from 0 to 9, so leading zeros are kept, as in
		// "0371". A count of zero or less gives "". Before initialize the shared random is null,
		// and the failure is logged and gives null.
		String rtrValue = null;
		try
		{
			int max = 10;
			rtrValue = "";
			for (int i = 0; i < countNumbers; i++)
			{
				int digit = random.nextInt (max);
				rtrValue = rtrValue + digit;
			}
		}
		catch (Throwable e)
		{
			Log.logException(e);
			rtrValue = null;
		}
		return (rtrValue);
	}


	public static void setCookie (HttpServletRequest req, HttpServletResponse resp, String cookieName, String cookieValue)
	{
		if (cookieName == null || "".equals (cookieName))
		{
			return;
		}
		
		// Every incoming cookie with the name is updated and sent back, and a new cookie is
		// created only when none matched. Both paths set the path to "/", so updates and new
		// cookies share one scope.
		Boolean valueUpdated = false;

		if (req.getCookies () != null)
		{
			for (Cookie adcookie: req.getCookies ())
			{
				if (cookieName.equals (adcookie.getName ()))
				{
					adcookie.setValue (cookieValue);
					adcookie.setPath("/");
					resp.addCookie (adcookie);
					valueUpdated = true;
				}
			}
		}
		
		if (! valueUpdated)
		{
			Cookie newCookie = new Cookie (cookieName, cookieValue);
			newCookie.setPath("/");
			resp.addCookie (newCookie);
		}
	}		

	public static String getCookieValue (HttpServletRequest req, String cookieName)
	{
		if (cookieName == null || "".equals (cookieName))
		{
			return (null);
		}
		
		// The first cookie with the name wins; a request without cookies or an empty name gives
		// null.
		String retour = null;

		if (req.getCookies () != null)
		{
			for (Cookie adcookie: req.getCookies ())
			{
				if (cookieName.equals (adcookie.getName ()))
				{
					retour = adcookie.getValue ();
					break;
				}
			}
		}
		return (retour);
	}

	/**
	 * Keeps empty and trailing fields: "a;;b;" gives ["a", "", "b", ""], and "" gives [""].
	 */
	public static String[] splitByDelimiter (String string, String delim)
    {
        // initialize empty vector
        java.util.Vector<String> v = new java.util.Vector<String>();

        int i = 0;
        int i_new = 0;

        //search up to last
        while (i_new != -1)//stop when no delimiter found anymore
        {
            i_new = string.indexOf(delim, i); // find next
            if (i_new != -1) // if delimiter found
            {
                v.add(string.substring(i, i_new));
            }
            else
            {
                //add rest of the input String
                v.add(string.substring(i));
            }
            // The scan resumes one character past the start of each match; every caller in this
            // class passes ";".
            i = i_new + 1;
        }

        // make array of vector
        String[] fields = new String[v.size()];
        v.toArray(fields);
        return fields;
    }
	
	/**
	 * The MAC key is the first argument, which shadows the privateKey field. Both strings use the
	 * platform default charset, and the Base64 comparison is exact and case-sensitive. Only
	 * algorithm and key errors are swallowed, as false.
	 */
	public static boolean verifyHmacSha1Base64(String privateKey, String propertiesString, String signature)
	{
		try
		{
			SecretKeySpec signingKey = new SecretKeySpec(privateKey.getBytes(), "HmacSHA1");
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(signingKey);
			mac.update(propertiesString.getBytes());
			byte[] rawHmac = mac.doFinal();
			String encodedData = new String(org.apache.commons.codec.binary.Base64.encodeBase64(rawHmac));
			if (encodedData.equals(signature))
			{
				return (true);
			}
		}
		catch (NoSuchAlgorithmException nsaex)
		{
		}
		catch (InvalidKeyException ikex)
		{
		}
		return (false);
	}
	
	/**
	 * Entries that contain neither a space nor '@' are kept verbatim. The others are normalized
	 * through EmailAddress and lower-cased. Duplicates and empty results are dropped, so "Bob;Bob"
	 * gives "Bob".
	 */
	public static String normalizeEmailList (String theEmailList)
	{
		if (theEmailList == null)
		{
			return ("");
		}
		if (theEmailList.length () <= 0)
		{
			return ("");
		}
		String[] emailList = Constants.SEMICOLON.split (theEmailList);
		if (emailList == null)
		{
			return ("");
		}
		StringBuffer retour = new StringBuffer (theEmailList.length ());

		for (String email: emailList)
		{
			String normalizedMail = "";
			if (email.indexOf (" ") < 0 && email.indexOf ("@") < 0)
			{
				normalizedMail = email;
			}
			else
			{
				normalizedMail = new EmailAddress (email).getEmailAddress ().toLowerCase ();
			}
			if (! "".equals (normalizedMail) && (";" + retour + ";").indexOf (";" + normalizedMail + ";") < 0)
			{
				if (retour.length () > 0)
				{
					retour.append (';');
				}
				retour.append (normalizedMail);
			}
		}
		return (retour.toString ());
	}
	
	public static String mergeEmailLists (String currentList, String additionalList)
	{
		// The capacity is only a size hint; for a null list it guesses 10.
		StringBuffer retour = new StringBuffer ((currentList == null ? 10 : currentList.length ()) + (additionalList == null ? 10 : additionalList.length ()));
		
		// Current entries come first, then additional ones. All entries are normalized to
		// lower-case addresses, and a later duplicate is skipped.
		if (currentList != null && currentList.length () > 0)
		{
			String[] currItems = Constants.SEMICOLON.split (currentList);
			if (currItems != null)
			{
				for (String addItem: currItems)
				{
					String normalizedMail = new EmailAddress (addItem).getEmailAddress ().toLowerCase ();
					if (! "".equals (normalizedMail) && (";" + retour + ";").indexOf (";" + normalizedMail + ";") < 0)
					{
						if (retour.length () > 0)
						{
							retour.append (';');
						}
						retour.append (normalizedMail);
					}
				}
			}
		}

		if (additionalList != null && additionalList.length () > 0)
		{
			String[] additionalItems =Constants.SEMICOLON.split (additionalList);
			if (additionalItems != null)
			{
				for (String addItem: additionalItems)
				{
					String normalizedMail = new EmailAddress (addItem).getEmailAddress ().toLowerCase ();
					if (! "".equals (normalizedMail) && (";" + retour + ";").indexOf (";" + normalizedMail + ";") < 0)
					{
						if (retour.length () > 0)
						{
							retour.append (';');
						}
						retour.append (normalizedMail);
					}
				}
			}
		}
		return (retour.toString ());
	}
	
	/**
	 * return the child text values if exists, null if none
	 */
	public static List getChildTexts (Element el, String childName)
	{
		if (el == null || childName == null || "".equals (childName))
		{
			return (null);
		}
		List childs = el.getChildren (childName);
		if (childs == null || childs.size () <= 0)
		{
			return (null);
		}
		ArrayList rtrValue = new ArrayList ();
		Iterator it = childs.iterator ();
		while (it.hasNext ())
		{
			Element aChild = (Element) it.next ();
			// getText is the raw, untrimmed text, whitespace included.
			rtrValue.add (aChild.getText ());
		}
		return (rtrValue);
	}

	/**
	 * Twelve, four, four, four and twelve lower-case hex digits plus four hyphens make exactly 40
	 * characters, which isUuid checks first. Upper-case digits never match.
	 */
	private static Pattern uuidPattern = Pattern.compile ("[a-f0-9]{12}\\-[a-f0-9]{4}\\-[a-f0-9]{4}\\-[a-f0-9]{4}\\-[a-f0-9]{12}");

	public static boolean isUuid (String uuid)
	{
		if (uuid == null || uuid.length () != 40)
		{
			return (false);
		}
		Matcher m = uuidPattern.matcher (uuid);
		return (m.matches ());
	}

	private static MimetypesFileTypeMap mimeTypes = new MimetypesFileTypeMap ();

	/**
	 * The default map answers "application/octet-stream" for an extension it does not know.
	 */
	public static String getMimeType (String filePath)
	{
		return (mimeTypes.getContentType (filePath));
	}

	/**
	 * Prepends '0' until the text reaches the size: "7" with 3 gives "007". Longer text is
	 * returned unchanged, because the count is then zero or negative.
	 */
	public static String padLeft (String itemNumber, int newLabelSize)
	{
		String outputString = "0";
		int finalSize = newLabelSize;

		if (itemNumber != null)
		{
			finalSize = newLabelSize - itemNumber.length ();
		}

		for (int i = 0; i < finalSize; i++)
		{
			itemNumber = outputString + itemNumber;
		}

		return (itemNumber);
	}

	public static int countChar (String aString, char aChar)
	{
		int retour = 0;

		for (int i = 0; i < aString.length (); i++)
		{
			if (aString.charAt (i) == aChar)
			{
				retour++;
			}
		}

		return (retour);
	}

    /**
     * The exponent comes from logarithms. With 1536 bytes and si false, the unit is 1024 and exp
     * is 1, giving "1.5 KiB"; with si true the result is "1.5 kB". The decimal separator follows
     * the default locale.
     */
    public static String formatByteSize (long bytes, boolean si)
	{
	    int unit = si ? 1000 : 1024;
	    if (bytes < unit) return (bytes + " B");
	    int exp = (int) (Math.log(bytes) / Math.log(unit));
	    String pre = ((si ? "kMGTPE" : "KMGTPE").charAt(exp-1)) + (si ? "" : "i");
	    return (String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre));
	}

    public static int getKeySizeBits (SecretKey sk)
    {
    	// 16 encoded bytes give 128 bits, and 8 bytes give 64, which makes encryptAes choose DES.
    	return (sk.getEncoded ().length * 8);
    }
}
