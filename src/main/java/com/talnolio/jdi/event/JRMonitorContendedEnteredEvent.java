/*
 * Wraps a JDI contended-monitor-entered event and returns the monitor object through JRWrapper for
 * the same virtual machine; location, thread and request come from the parent wrapper classes.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.MonitorContendedEnteredEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMonitorContendedEnteredEvent extends JRLocatableEvent implements MonitorContendedEnteredEvent {

  public JRMonitorContendedEnteredEvent(JRVirtualMachine virtualMachine, MonitorContendedEnteredEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected MonitorContendedEnteredEvent underlying() {
    return (MonitorContendedEnteredEvent) super.underlying();
  }

  public ObjectReference monitor() {
    return JRWrapper.wrap(virtualMachine(), underlying().monitor());
  }

}
