/*
 * Wraps a JDI thread-death event and returns the dying thread through JRWrapper for the same
 * virtual machine; it has no location, so it extends JREvent directly.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ThreadDeathEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRThreadDeathEvent extends JREvent implements ThreadDeathEvent {

  public JRThreadDeathEvent(JRVirtualMachine virtualMachine, ThreadDeathEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ThreadDeathEvent underlying() {
    return (ThreadDeathEvent) super.underlying();
  }

  public ThreadReference thread() {
    return JRWrapper.wrap(virtualMachine(), underlying().thread());
  }

}
