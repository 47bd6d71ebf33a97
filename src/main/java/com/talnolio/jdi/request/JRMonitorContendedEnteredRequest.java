/*
 * Wraps a JDI monitor-contended-entered request and forwards every filter call to the underlying
 * request. Mirror arguments such as types, objects and threads are unwrapped first, while class
 * name patterns pass through unchanged.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MonitorContendedEnteredRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMonitorContendedEnteredRequest extends JREventRequest implements MonitorContendedEnteredRequest {
  public JRMonitorContendedEnteredRequest(JRVirtualMachine virtualMachine, MonitorContendedEnteredRequest underlying) {
    super(virtualMachine, underlying);
  }

  /**
   * Public and narrowed to the concrete request type, so callers get it without a cast; the cast
   * holds because the constructor takes only this type.
   */
  public MonitorContendedEnteredRequest underlying() {
    return (MonitorContendedEnteredRequest) super.underlying();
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
    underlying().addInstanceFilter(JRWrapper.unwrap(or));
  }

  public void addThreadFilter(ThreadReference thread) {
    underlying().addThreadFilter(JRWrapper.unwrap(thread));
  }
}
