/*
 * Presents a breakpoint hit as a method-entry event. Thread, location and method all come from the
 * wrapped BreakpointEvent. request() reports the given MethodEntryRequest, and virtualMachine()
 * returns the JRVirtualMachine's underlying machine.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.talnolio.jdi.JRVirtualMachine;

public class FakeMethodEntryEvent implements MethodEntryEvent {
  private final JRVirtualMachine virtualMachine;
  private final MethodEntryRequest mer;
  private final BreakpointEvent be;

  public FakeMethodEntryEvent(JRVirtualMachine virtualMachine, MethodEntryRequest mer, BreakpointEvent be) {
    this.virtualMachine = virtualMachine;
    this.mer = mer;
    this.be = be;
  }
  
  @Override
  public ThreadReference thread() {
    return be.thread();
  }
  
  @Override
  public EventRequest request() {
    // Returns the method-entry request, not be.request(), so the event is attributed to that
    // request rather than to the breakpoint's.
    return mer;
  }
  
  @Override
  public VirtualMachine virtualMachine() {
    // Hands out the unwrapped machine from virtualMachine.underlying(), not the JR wrapper.
    return virtualMachine.underlying();
  }

  @Override
  public Location location() {
    return be.location();
  }
  
  @Override
  public Method method() {
    // Taken from the breakpoint's location, so method() always matches location().
    return be.location().method();
  }
}
