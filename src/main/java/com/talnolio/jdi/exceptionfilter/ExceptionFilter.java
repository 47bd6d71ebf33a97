package com.talnolio.jdi.exceptionfilter;

import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.StackTraceUtil;
import com.talnolio.jdi.util.log.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Failures caught inside the wrappers come here. They are logged, and written to
 * Configuration.getFileToLogJDIExceptions() when that is set; processException then throws the
 * failure on, so the debugger gets it unchanged.
 */
public final class ExceptionFilter {

	private static final Logger log = Logger.getLogger("exceptionfilter");

	private ExceptionFilter() {
	}

	/**
	 * Never returns normally: runtime exceptions and errors are rethrown as they are, checked ones
	 * wrapped in a RuntimeException. T only lets callers write "return processException(...)".
	 */
	public static <T> T processException(Object source, Throwable thr, Object... args) {
		logException(source, thr, args);
		if (thr instanceof RuntimeException) {
			throw (RuntimeException) thr;
		}
		if (thr instanceof Error) {
			throw (Error) thr;
		}
		throw new RuntimeException(thr);
	}

	public static void logException(Object source, Throwable thr) {
		logException(source, thr, new Object[0]);
	}

	public static void warning(Object source, String message) {
		write(describe(source) + ": " + message);
	}

	private static void logException(Object source, Throwable thr, Object[] args) {
		StringBuilder sb = new StringBuilder(describe(source)).append(" failed");
		for (int i = 0; i < args.length; i++) {
			sb.append(i == 0 ? " with " : ", ").append(describe(args[i]));
		}
		write(sb.append('\n').append(StackTraceUtil.getStackTrace(thr)).toString());
	}

	private static void write(String text) {
		if (log.isEnabled()) {
			log.log(text);
		}
		File file = Configuration.getInstance().getFileToLogJDIExceptions();
		if (file != null) {
			synchronized (ExceptionFilter.class) {
				try (PrintWriter out = new PrintWriter(new FileWriter(file, true))) {
					out.println("[" + new Date() + "] " + text);
				} catch (IOException e) {
					log.error(e);
				}
			}
		}
	}

	/**
	 * A mirror's toString may itself fail, e.g. after the VM disconnected.
	 */
	private static String describe(Object o) {
		if (o == null) {
			return "null";
		}
		try {
			return o.getClass().getName() + "(" + o + ")";
		} catch (Throwable t) {
			return o.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(o));
		}
	}

}
