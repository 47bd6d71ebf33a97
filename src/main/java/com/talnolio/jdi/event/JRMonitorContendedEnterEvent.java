/*
 * Wraps a JDI contended-monitor-enter event and returns the monitor object wrapped for the same
 * virtual machine. The constructor takes any LocatableEvent, but monitor() casts it to
 * MonitorContendedEnterEvent and throws for other kinds.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MonitorContendedEnterEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMonitorContendedEnterEvent extends JRLocatableEvent implements MonitorContendedEnterEvent {

  public JRMonitorContendedEnterEvent(JRVirtualMachine virtualMachine, LocatableEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected MonitorContendedEnterEvent underlying() {
    return (MonitorContendedEnterEvent) super.underlying();
  }

  public ObjectReference monitor() {
    return JRWrapper.wrap(virtualMachine(), underlying().monitor());
  }

}
