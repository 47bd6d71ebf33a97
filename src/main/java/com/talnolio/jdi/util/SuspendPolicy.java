package com.talnolio.jdi.util;

/**
 * Suspend policy of a breakpoint as the IDE set it; UNKNOWN where it can't be told.
 */
public enum SuspendPolicy {
	ALL, THREAD, NONE, UNKNOWN
}
