/*
 * Base wrapper for events that have a location and a thread. Both are wrapped with JRWrapper for
 * this JRVirtualMachine, and subclasses such as the exception and method events build on it.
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
    // The narrowed return type lets subclasses cast further, to their own event kind.
    return (LocatableEvent) super.underlying();
  }
  
  @Override
  public Location location() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().location());
  }
  
  @Override
  public ThreadReference thread() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
  }

}
