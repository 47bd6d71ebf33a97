/*
 * Wraps a JDI monitor-wait event: it returns the monitor object through JRWrapper for the same
 * virtual machine and passes the wait timeout through unchanged, since a primitive long needs no
 * wrapping.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.MonitorWaitEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMonitorWaitEvent extends JRLocatableEvent implements MonitorWaitEvent {

  public JRMonitorWaitEvent(JRVirtualMachine virtualMachine, MonitorWaitEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected MonitorWaitEvent underlying() {
    return (MonitorWaitEvent) super.underlying();
  }

  public ObjectReference monitor() {
    return JRWrapper.wrap(virtualMachine(), underlying().monitor());
  }

  public long timeout() {
    return underlying().timeout();
  }

}
