/*
 * Contract for anything that can report the current breakpoint requests.
 */
package com.talnolio.jdi.monitor;

public interface IBreakpointsMonitor {
  void dump();
}
