/*
 * The app's logger: each instance carries the name of the class that logs, and hands its lines to
 * the implementation that getInstance gives out (LogImpl, which writes the ui_ log files).
 */
package com.solvanor.android.access.logging;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class Log {
	private static volatile boolean skypeLibLoaded = false;
	private String tag;

	public static Log getInstance(String tag) {
		Log log = new LogImpl();
		log.tag = tag;
		return log;
	}

	/** Marks that the native library is loaded; nothing reads the mark. */
	public static void SkypeLibLoaded() {
		skypeLibLoaded = true;
	}

	protected abstract void debugImpl(Object message);

	public void debug(Object message) {
		debugImpl(tag + ": " + message);
	}

	public void printStackTrace(Throwable t) {
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw));
		debug(sw);
	}

	/** Logs every frame of the throwable and of each cause. */
	public void DumpFullStackTrace(Throwable t) {
		for (Throwable c = t; c != null; c = c.getCause()) {
			debug(c);
			for (StackTraceElement e : c.getStackTrace())
				debug("    at " + e);
		}
	}
}
