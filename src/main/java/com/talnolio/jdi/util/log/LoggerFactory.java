/*
 * Abstract source of category loggers; the active factory comes from Configuration.
 */
package com.talnolio.jdi.util.log;

import com.talnolio.jdi.util.Configuration;

public abstract class LoggerFactory {

	public static LoggerFactory getInstance() {
		return Configuration.getInstance().getLoggerFactory();
	}

	public abstract Logger getLogger(String category);
	
	public abstract void addLoggerFactoryListener(LoggerFactoryListener listener);
	
}
