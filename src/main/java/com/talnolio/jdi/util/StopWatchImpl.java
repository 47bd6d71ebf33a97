package com.talnolio.jdi.util;

import com.talnolio.jdi.util.log.Logger;

/**
 * Times an operation and logs "name took N ms" to the stopwatch log when it is stopped. While
 * that log is off every call gets the same watch, which does nothing.
 */
public class StopWatchImpl implements StopWatch {

	private static final Logger log = Logger.getLogger("stopwatch");

	private static final StopWatch NOP = new StopWatch() {
		public void stop() {
		}
	};

	private final String name;
	private final long start = System.nanoTime();

	private StopWatchImpl(String name) {
		this.name = name;
	}

	public static StopWatch create(String name) {
		return log.isEnabled() ? new StopWatchImpl(name) : NOP;
	}

	public void stop() {
		log.log(name + " took " + (System.nanoTime() - start) / 1000000 + " ms");
	}

}
