/*
 * Wraps a JDI ExceptionEvent. It adds the catch location and the thrown object, both wrapped for
 * the same JRVirtualMachine, to the location and thread it inherits from JRLocatableEvent.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRExceptionEvent extends JRLocatableEvent implements ExceptionEvent {

  /**
   * Accepts any LocatableEvent, but underlying() casts to ExceptionEvent, so the argument must be
   * one for that cast to succeed.
   */
  public JRExceptionEvent(JRVirtualMachine virtualMachine, LocatableEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ExceptionEvent underlying() {
    return (ExceptionEvent) super.underlying();
  }

  @Override
  public Location catchLocation() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().catchLocation());
  }

  @Override
  public ObjectReference exception() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().exception());
  }

}
