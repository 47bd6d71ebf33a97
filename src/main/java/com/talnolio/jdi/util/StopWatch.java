package com.talnolio.jdi.util;

/**
 * A running time measurement, stopped in a finally block.
 */
public interface StopWatch {

	void stop();

}
