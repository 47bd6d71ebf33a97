/*
 * Wraps a JDI watchpoint request. Filters are forwarded to the underlying request with wrapped
 * arguments unwrapped, and the watched field is returned wrapped for this virtual machine. No
 * manager is notified of filter changes.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.WatchpointRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRWatchpointRequest extends JREventRequest implements WatchpointRequest {

  public JRWatchpointRequest(JRVirtualMachine virtualMachine, WatchpointRequest underlying) {
    super(virtualMachine, underlying);
  }

  protected WatchpointRequest underlying() {
    return (WatchpointRequest) super.underlying();
  }

  public void addClassExclusionFilter(String classPattern) {
    underlying().addClassExclusionFilter(classPattern);
  }

  public void addClassFilter(ReferenceType referenceType) {
    underlying().addClassFilter(JRWrapper.unwrap(referenceType));
  }

  public void addClassFilter(String classPattern) {
    underlying().addClassFilter(classPattern);
  }

  public void addInstanceFilter(ObjectReference instance) {
    underlying().addInstanceFilter(JRWrapper.unwrap(instance));
  }

  public void addThreadFilter(ThreadReference thread) {
    underlying().addThreadFilter(JRWrapper.unwrap(thread));
  }

  public Field field() {
    // The raw field from the underlying request is wrapped against this wrapper's virtual machine
    // before it reaches the caller.
    return JRWrapper.wrap(virtualMachine(), underlying().field());
  }
}
