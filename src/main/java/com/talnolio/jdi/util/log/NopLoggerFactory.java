/*
 * A factory that disables logging: its loggers report isEnabled false and drop messages and
 * errors, and listeners are never stored.
 */
package com.talnolio.jdi.util.log;

public class NopLoggerFactory extends LoggerFactory {

	@Override
	public Logger getLogger(String category) {
		// new instance is ok. Static instance is better
		return new NopLogger();
	}

	/**
	 * Holds no state, so a fresh instance per getLogger call behaves like a shared one.
	 */
	static class NopLogger extends Logger {
		
		@Override
		public boolean isEnabled() {
			return false;
		}

		@Override
		public void log(String s) {
		}

		@Override
		public void error(Throwable t) {
		}
	}
	
	@Override
	public void addLoggerFactoryListener(LoggerFactoryListener listener) {
	}

	@Override
	public String toString() {
		return "NOP";
	}
}
