/*
 * Wraps a JDI ModificationWatchpointEvent on top of JRWatchpointEvent. It adds valueToBe(), the
 * value about to be stored, wrapped for this JRVirtualMachine.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Value;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRModificationWatchpointEvent extends JRWatchpointEvent implements ModificationWatchpointEvent {

  /**
   * The argument must be a ModificationWatchpointEvent for the cast in underlying() to succeed.
   */
  public JRModificationWatchpointEvent(JRVirtualMachine virtualMachine, WatchpointEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ModificationWatchpointEvent underlying() {
    return (ModificationWatchpointEvent) super.underlying();
  }

  @Override
  public Value valueToBe() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().valueToBe());
  }
}
