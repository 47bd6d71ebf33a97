/*
 * Wraps a JDI method-exit event, returning both the exited method and its return value through
 * JRWrapper for the same virtual machine; location, thread and request come from the parent
 * classes.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Method;
import com.sun.jdi.Value;
import com.sun.jdi.event.MethodExitEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMethodExitEvent extends JRLocatableEvent implements MethodExitEvent {

  public JRMethodExitEvent(JRVirtualMachine virtualMachine, MethodExitEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected MethodExitEvent underlying() {
    return (MethodExitEvent) super.underlying();
  }

  public Method method() {
    return JRWrapper.wrap(virtualMachine(), underlying().method());
  }

  public Value returnValue() {
    return JRWrapper.wrap(virtualMachine(), underlying().returnValue());
  }

}
