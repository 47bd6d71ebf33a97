/*
 * Wraps a JDI modification-watchpoint event and adds the value about to be stored, wrapped for the
 * same virtual machine. The constructor accepts any WatchpointEvent, yet valueToBe casts it to
 * ModificationWatchpointEvent and throws otherwise.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Value;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRModificationWatchpointEvent extends JRWatchpointEvent implements ModificationWatchpointEvent {

  public JRModificationWatchpointEvent(JRVirtualMachine virtualMachine, WatchpointEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ModificationWatchpointEvent underlying() {
    return (ModificationWatchpointEvent) super.underlying();
  }

  public Value valueToBe() {
    return JRWrapper.wrap(virtualMachine(), underlying().valueToBe());
  }

}
