/*
 * Wraps a JDI MethodExitEvent. request() prefers the original request that methodBreakpointManager
 * finds for the underlying one, and falls back to JREvent's wrapping when none is found. The
 * method and the return value are wrapped for this JRVirtualMachine.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Method;
import com.sun.jdi.Value;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.request.JRRequestWrapper;

public class JRMethodExitEvent extends JRLocatableEvent implements MethodExitEvent {
  public JRMethodExitEvent(JRVirtualMachine virtualMachine, MethodExitEvent underlying) {
    super(virtualMachine, underlying);
    // Looked up once at construction, so later changes in the manager do not affect this event.
    request = virtualMachine.methodBreakpointManager().findOriginalRequest(underlying.request());
  }

  @Override
  protected MethodExitEvent underlying() {
    return (MethodExitEvent) super.underlying();
  }

  private final EventRequest request;
  
  @Override
  public EventRequest request() {
    if (request != null) {
      return JRRequestWrapper.wrap(jrVirtualMachine(), request);
    } else {
      return super.request();
    }
  }

  @Override
  public Method method() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().method());
  }

  @Override
  public Value returnValue() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().returnValue());
  }

}
