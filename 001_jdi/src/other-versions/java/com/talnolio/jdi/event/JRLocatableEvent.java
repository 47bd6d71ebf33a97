/*
 * Base wrapper for events tied to a code location: it returns the location and the thread of the
 * underlying LocatableEvent through JRWrapper for the same virtual machine. Subclasses narrow
 * underlying() to their own event type.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.LocatableEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRLocatableEvent extends JREvent implements LocatableEvent {

  public JRLocatableEvent(JRVirtualMachine virtualMachine, LocatableEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected LocatableEvent underlying() {
    return (LocatableEvent) super.underlying();
  }

  public Location location() {
    return JRWrapper.wrap(virtualMachine(), underlying().location());
  }

  public ThreadReference thread() {
    return JRWrapper.wrap(virtualMachine(), underlying().thread());
  }

}
