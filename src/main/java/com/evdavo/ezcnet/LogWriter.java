/*
 * A PrintWriter that collects text in a StringWriter; each println() sends the collected text to
 * Log as one entry, with a fixed source and level, and clears the buffer. An optional mirror
 * receives the entry plus an extra line break.
 */
package com.evdavo.ezcnet;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogWriter extends PrintWriter{

	private StringWriter buffer = null;
	private int level;
	private String source;
	private PrintWriter mirror = null;
	
	public LogWriter(String inpSource, int inpLevel, StringWriter inpWriter) {
		super(inpWriter);
		buffer = inpWriter;
		level = inpLevel;
		source = inpSource;
	}
	
	public void setMirror(StringWriter inpMirror) {
		mirror = (inpMirror == null ? null : new PrintWriter(inpMirror));
	}

	@Override
	public void println() {
		Log.logWithWriter(source, buffer.toString(), level, mirror);
		buffer.getBuffer().setLength(0);
		if (mirror != null) mirror.println();
	}

}
