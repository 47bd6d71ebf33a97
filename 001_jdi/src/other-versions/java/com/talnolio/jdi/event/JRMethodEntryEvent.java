/*
 * Wraps a JDI method-entry event and returns the entered method through JRWrapper for the same
 * virtual machine; location, thread and request come from the parent classes.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Method;
import com.sun.jdi.event.MethodEntryEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMethodEntryEvent extends JRLocatableEvent implements MethodEntryEvent {

  public JRMethodEntryEvent(JRVirtualMachine virtualMachine, MethodEntryEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected MethodEntryEvent underlying() {
    return (MethodEntryEvent) super.underlying();
  }

  public Method method() {
    return JRWrapper.wrap(virtualMachine(), underlying().method());
  }

}
