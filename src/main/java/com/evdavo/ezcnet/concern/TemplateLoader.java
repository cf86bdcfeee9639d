/*
 * Reads a named HTML mail template from the classpath into a string, yielding an empty string when
 * reading fails, and exposes the default template by name.
 */
package com.evdavo.ezcnet.concern;

import com.evdavo.ezcnet.FileUtils;
import com.evdavo.ezcnet.Log;

import java.io.InputStream;

public class TemplateLoader {

    public static String loadDefaultTemplate() {
	return loadTemplate("defaulttemplate");
    }
    
    public static String loadTemplate(String templateName) {

	String t = "";
	InputStream is = null;
	try {
	    is = EmailBuilder.class.getResourceAsStream("/com/evdavo/ezcnet/mail/templates/" + templateName + ".html");
	    t = FileUtils.readStream(is);
	} catch (Exception e) {
	    Log.logException(e);
	} finally {
	    try {
		if (is != null) is.close();
	    } catch (Exception e) {
		Log.logException(e);
	    }
	}

	return t;
    }
}
