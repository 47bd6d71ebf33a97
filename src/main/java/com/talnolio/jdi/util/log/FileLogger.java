/*
 * A Logger bound to one category that hands each message to its FileLoggerFactory, which adds the
 * timestamp, thread and category and writes the line. The factory decides whether anything is
 * written, so all loggers of one factory switch on or off together.
 */
package com.talnolio.jdi.util.log;

import com.talnolio.jdi.util.StackTraceUtil;

public class FileLogger extends Logger {

	private final FileLoggerFactory loggerFactory;
	private final String category;

	public FileLogger(final FileLoggerFactory factory, final String category) {
		this.loggerFactory = factory;
		this.category = category;
	}

    public String getCategory() {
		return category;
	}
	
	@Override
	public boolean isEnabled() {
		return loggerFactory.isEnabled();
	}

	/**
	 * Null messages are dropped.
	 */
	@Override
	public void log(String string) {
		if (loggerFactory.isEnabled() && string != null) {
			loggerFactory.writeIntoFile(this, string);
		}
	}

	@Override
	public void error(Throwable thr) {
		if (loggerFactory.isEnabled() && thr != null) {
			log(StackTraceUtil.getStackTrace(thr));
		}
	}

	/**
	 * Guards against toString throwing, so building an error message never fails because of a bad
	 * argument.
	 */
	private static String obj2str(Object obj) {
		String text;
		try {
			text = String.valueOf(obj);
		} catch (Exception ex) {
			text = "Can't get text for an Object";
		}
		return  text;
	}

	/**
	 * The argument text is built before the enabled check. The message and the stack trace go out
	 * as one log entry, separated by a newline.
	 */
	public void error(Object arg, Throwable thr) {
		String text = obj2str(arg);
		if (loggerFactory.isEnabled()) {
			String stackTrace = StackTraceUtil.getStackTrace(thr);
			StringBuilder buffer = new StringBuilder(text == null ? "" : text);
			buffer.append('\n');
			buffer.append(stackTrace);
			log(buffer.toString());
		}
	}

	public void error(Object arg1, Object arg2, Throwable thr) {
		String text1 = obj2str(arg1);
		String text2 = obj2str(arg2);
		error(text1 + ", " + text2, thr);
	}

	public void error(Object arg1, Object arg2, Object arg3, Throwable thr) {
		String text1 = obj2str(arg1);
		String text2 = obj2str(arg2);
		String text3 = obj2str(arg3);
		error(text1 + ", " + text2 + ", " + text3, thr);
	}

	/**
	 * Joins the arguments with ", " and delegates. A null or empty array gives empty text, so only
	 * the stack trace follows the newline.
	 */
	public void error(Object[] args, Throwable thr) {
		StringBuilder buffer = new StringBuilder(256);
		if (args != null && args.length > 0) {
			boolean nofirst = false;
			for (Object obj: args) {
				if (nofirst)
					buffer.append(", ");
				else
					nofirst = true;
				buffer.append(obj2str(obj));
			}
		}
		error(buffer.toString(), thr);
	}
}
