package com.talnolio.jdi.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class StackTraceUtil {

	private StackTraceUtil() {
	}

	/**
	 * The full printed stack trace, causes included; "null" for no throwable.
	 */
	public static String getStackTrace(Throwable t) {
		if (t == null) {
			return "null";
		}
		StringWriter sw = new StringWriter();
		t.printStackTrace(new PrintWriter(sw, true));
		return sw.toString();
	}

}
