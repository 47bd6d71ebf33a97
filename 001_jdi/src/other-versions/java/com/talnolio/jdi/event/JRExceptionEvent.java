/*
 * Wraps a JDI exception event so that the catch location and the thrown object come back as
 * wrappers for the same virtual machine; location and thread are inherited from JRLocatableEvent.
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
   * The parameter is typed as LocatableEvent, yet underlying() casts it to ExceptionEvent, so
   * passing another event type makes the accessors throw ClassCastException.
   */
  public JRExceptionEvent(JRVirtualMachine virtualMachine, LocatableEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ExceptionEvent underlying() {
    return (ExceptionEvent) super.underlying();
  }

  public Location catchLocation() {
    return JRWrapper.wrap(virtualMachine(), underlying().catchLocation());
  }

  public ObjectReference exception() {
    return JRWrapper.wrap(virtualMachine(), underlying().exception());
  }

}
