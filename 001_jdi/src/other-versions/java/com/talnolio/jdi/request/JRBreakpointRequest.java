/*
 * Wraps a JDI breakpoint request. Each filter, enablement or suspend-policy change goes to the
 * underlying request first and is then passed to the virtual machine's breakpoint manager, keyed
 * by the raw request. Wrapped arguments are unwrapped before use, and the location is wrapped
 * again before it is returned.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.BreakpointRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRBreakpointRequest extends JREventRequest implements BreakpointRequest {

  public JRBreakpointRequest(JRVirtualMachine virtualMachine, BreakpointRequest underlying) {
    super(virtualMachine, underlying);
  }

  /**
   * Narrows the stored request to the breakpoint type; the cast holds because the constructor
   * accepts only a BreakpointRequest.
   */
  protected BreakpointRequest underlying() {
    return (BreakpointRequest) super.underlying();
  }

  public void addInstanceFilter(ObjectReference instance) {
    // Unwraps once so that the underlying request and the manager receive the same raw object
    // reference.
    ObjectReference unwrappedInstance = JRWrapper.unwrap(instance);
    underlying().addInstanceFilter(unwrappedInstance);
    virtualMachine().breakpointManager().addInstanceFilter(underlying(), unwrappedInstance);
  }

  public void addThreadFilter(ThreadReference thread) {
    ThreadReference unwrappedThread = JRWrapper.unwrap(thread);
    underlying().addThreadFilter(unwrappedThread);
    virtualMachine().breakpointManager().addThreadFilter(underlying(), unwrappedThread);
  }

  public Location location() {
    return JRWrapper.wrap(virtualMachine(), underlying().location());
  }

  public void addCountFilter(int count) {
    // The inherited call changes the underlying request first; the manager hears of the change
    // only if that call returns without throwing.
    super.addCountFilter(count);
    virtualMachine().breakpointManager().addCountFilter(underlying(), count);
  }

  public void disable() {
    super.disable();
    virtualMachine().breakpointManager().disable(underlying());
  }

  public void enable() {
    super.enable();
    virtualMachine().breakpointManager().enable(underlying());
  }

  public void setEnabled(boolean val) {
    super.setEnabled(val);
    virtualMachine().breakpointManager().setEnabled(underlying(), val);
  }

  public void setSuspendPolicy(int policy) {
    super.setSuspendPolicy(policy);
    virtualMachine().breakpointManager().setSuspendPolicy(underlying(), policy);
  }
}
