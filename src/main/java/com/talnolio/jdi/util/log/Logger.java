package com.talnolio.jdi.util.log;

/**
 * A logger of one category. Loggers come from the active LoggerFactory; callers keep them in
 * static fields, so the factory must be installed before the classes that log are initialised.
 */
public abstract class Logger {

	public static Logger getLogger(String category) {
		return LoggerFactory.getInstance().getLogger(category);
	}

	public abstract boolean isEnabled();

	public abstract void log(String message);

	public abstract void error(Throwable t);

}
