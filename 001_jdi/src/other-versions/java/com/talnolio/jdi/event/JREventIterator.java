/*
 * Adapts a JDI event iterator so that every event it yields goes through JREventWrapper.wrap for
 * the owning virtual machine, while hasNext and remove go straight to the underlying iterator.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.talnolio.jdi.JRVirtualMachine;

public class JREventIterator implements EventIterator {

  private final JRVirtualMachine virtualMachine;

  private final EventIterator underlying;

  public JREventIterator(JRVirtualMachine virtualMachine, EventIterator underlying) {
    this.virtualMachine = virtualMachine;
    this.underlying = underlying;
  }

  public JRVirtualMachine virtualMachine() {
    return virtualMachine;
  }

  protected EventIterator underlying() {
    return underlying;
  }

  public boolean hasNext() {
    return underlying().hasNext();
  }

  /**
   * next and nextEvent both advance the one underlying iterator, so mixing the two calls consumes
   * a single shared sequence.
   */
  public Event next() {
    return JREventWrapper.wrap(virtualMachine(), underlying().next());
  }

  public void remove() {
    underlying().remove();
  }

  public Event nextEvent() {
    return JREventWrapper.wrap(virtualMachine(), underlying().nextEvent());
  }

}
