package com.talnolio.jdi.util;

import com.sun.jdi.event.Event;

/**
 * Provide some info in debugged VM.
 *
 */
public interface BreakPointAccessor{

  /**
   * Returns debugged VM's bp suspend policy.
   */
	SuspendPolicy getBreakpointSuspendPolicy(Event event);
}
