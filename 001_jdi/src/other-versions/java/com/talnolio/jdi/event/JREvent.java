/*
 * Base wrapper for the JDI events: it keeps the underlying event through JRMirror and returns that
 * event's request wrapped for the same virtual machine.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.Event;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.request.JRRequestWrapper;

public class JREvent extends JRMirror implements Event {

  public JREvent(JRVirtualMachine virtualMachine, Event underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected Event underlying() {
    return (Event) super.underlying();
  }

  public EventRequest request() {
    return JRRequestWrapper.wrap(virtualMachine(), underlying().request());
  }

// Object

  @Override
  public int hashCode() {
    return underlying().hashCode();
  }

  @Override
  public boolean equals(Object o) {
    // hashCode and equals both defer to the underlying event, which keeps them consistent with
    // each other; the other object is passed through JREventWrapper.unwrap before the comparison.
    return underlying().equals(JREventWrapper.unwrap(o));
  }

}
