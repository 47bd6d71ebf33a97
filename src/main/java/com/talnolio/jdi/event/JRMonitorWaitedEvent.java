/*
 * Wraps a JDI monitor-waited event: it returns the monitor object wrapped for the same virtual
 * machine and passes the timed-out flag straight through from the underlying event unchanged.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.event.MonitorWaitedEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMonitorWaitedEvent extends JRLocatableEvent implements MonitorWaitedEvent {

  public JRMonitorWaitedEvent(JRVirtualMachine virtualMachine, MonitorWaitedEvent underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected MonitorWaitedEvent underlying() {
    return (MonitorWaitedEvent) super.underlying();
  }

  public ObjectReference monitor() {
    return JRWrapper.wrap(virtualMachine(), underlying().monitor());
  }

  public boolean timedout() {
    return underlying().timedout();
  }

}
