/*
 * Wraps a JDI breakpoint event so that request() reports the request the breakpoint manager maps
 * the underlying one to, falling back to the wrapped underlying request when that lookup returns
 * null.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.request.JRRequestWrapper;

public class JRBreakpointEvent extends JRLocatableEvent implements BreakpointEvent {

  private final EventRequest request;

  public JRBreakpointEvent(JRVirtualMachine virtualMachine, BreakpointEvent underlying) {
    super(virtualMachine, underlying);
    // The lookup runs once and its result is kept in a final field, so request() always reports
    // what was found at construction.
    request = virtualMachine.breakpointManager().originalBreakpointRequest(underlying.request());
  }

  @Override
  protected BreakpointEvent underlying() {
    return (BreakpointEvent) super.underlying();
  }

  public Location location() {
    return super.location();
  }

  public EventRequest request() {
    if (request != null) {
      return JRRequestWrapper.wrap(virtualMachine(), request);
    }
    return super.request();
  }

}
