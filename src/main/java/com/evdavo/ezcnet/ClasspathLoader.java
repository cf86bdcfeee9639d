/*
 * Adds a URL to one shared URLClassLoader so that classes loaded later can be found in it.
 * addToClasspath parses the string into a URL and returns 0 without change when JARS already holds
 * the same URL. Otherwise it calls the loader's protected addURL through reflection. JARS is the
 * single loader that every addition accumulates in.
 */
package com.evdavo.ezcnet;

import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

public class ClasspathLoader {

	private static Hashtable cache = new Hashtable();

	// Since Java 9 the system class loader is no URLClassLoader: loaded jars go to this loader,
	// the parent of the plugin class loaders (ResourceClassLoader)
	static final URLClassLoader JARS = new URLClassLoader(new URL[0], ClasspathLoader.class.getClassLoader()) {
		protected void addURL(URL url) {
			super.addURL(url);
		}
	};

	public static int addToClasspath(XmlResponse inpContext, String myFileName) {
		int errorCode = 0;

		// An empty or null name returns -730; a string that new URL rejects returns -740.
		if ((myFileName == null) || "".equals(myFileName))
			return -730;

		URL myUrl = null;

		try {
			myUrl = new URL(myFileName);
		} catch (Throwable E) {
			myUrl = null;
		}

		if (myUrl == null)
			return -740; // URL mal formee

		URLClassLoader sysLoader = JARS;
		URL[] existingUrls = sysLoader.getURLs();

		String testUrl = myUrl.toString();
		int i = 0;

		for (i = 0; i < existingUrls.length; i++) {
			// Duplicates are found by comparing URL text without regard to case, so "FILE:/a.jar"
			// matches "file:/a.jar".
			if (testUrl.equalsIgnoreCase(existingUrls[i].toString())) {
				Log.logWithWriter(inpContext.getConcernId(),
						"URL " + myUrl + " is already in the CLASSPATH", 3, null);
				return 0;
			}
		}

		Class sysClass = JARS.getClass();

		try {
			Method method = sysClass.getDeclaredMethod("addURL", new Class[] { URL.class });
			method.setAccessible(true);
			method.invoke(sysLoader, new Object[] { myUrl });
		} catch (Throwable E) {
			inpContext.logError(E);
			Log.logWithWriter(inpContext.getConcernId(), "Error, could not add URL " + myUrl.toString()
					+ " to system classloader", 0, null);
			// A failed reflective add returns the same -740 code as a malformed URL.
			errorCode = -740;
		}

		return errorCode;
	}

}
