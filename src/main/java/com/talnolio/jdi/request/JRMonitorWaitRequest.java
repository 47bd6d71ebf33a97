/*
 * Wraps a JDI monitor-wait request. Each filter is forwarded to the underlying request; reference
 * types, objects and threads are unwrapped to the underlying mirrors first, and string patterns
 * are passed as given.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MonitorWaitRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMonitorWaitRequest extends JREventRequest implements MonitorWaitRequest {
  public JRMonitorWaitRequest(JRVirtualMachine virtualMachine, MonitorWaitRequest underlying) {
    super(virtualMachine, underlying);
  }

  /**
   * Narrowed by a cast that holds because the constructor accepts only a MonitorWaitRequest.
   */
  public MonitorWaitRequest underlying() {
    return (MonitorWaitRequest) super.underlying();
  }

  public void addClassExclusionFilter(String className) {
    underlying().addClassExclusionFilter(className);
  }

  public void addClassFilter(ReferenceType rt) {
    underlying().addClassFilter(JRWrapper.unwrap(rt));
  }

  public void addClassFilter(String className) {
    underlying().addClassFilter(className);
  }

  public void addInstanceFilter(ObjectReference or) {
    // The object is unwrapped because the underlying request expects its own mirror.
    underlying().addInstanceFilter(JRWrapper.unwrap(or));
  }

  public void addThreadFilter(ThreadReference thread) {
    underlying().addThreadFilter(JRWrapper.unwrap(thread));
  }
}
