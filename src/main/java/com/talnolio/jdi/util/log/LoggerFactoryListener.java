package com.talnolio.jdi.util.log;

/**
 * beforeWrite runs once before each formatted line, but not for the unformatted header.
 */
public interface LoggerFactoryListener {

	/**
	 * To be called in synchronized context, so listener code must not call directly or indirectly
	 * FileLoggerFactory synchronized functions.
	 */
	public void beforeWrite();

}
