/*
 * Wraps a JDI watchpoint request. Filter calls are forwarded to the underlying request, with
 * mirror arguments unwrapped first. The watched field is wrapped against this VM on the way out,
 * so callers only ever see wrapper objects.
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
    // Narrows the request stored by the base class to the watchpoint type; the constructor accepts
    // only a WatchpointRequest, so the cast holds.
    return (WatchpointRequest) super.underlying();
  }

  public void addClassExclusionFilter(String string) {
    underlying().addClassExclusionFilter(string);
  }

  public void addClassFilter(ReferenceType rt) {
    underlying().addClassFilter(JRWrapper.unwrap(rt));
  }

  public void addClassFilter(String string) {
    underlying().addClassFilter(string);
  }

  public void addInstanceFilter(ObjectReference or) {
    underlying().addInstanceFilter(JRWrapper.unwrap(or));
  }

  public void addThreadFilter(ThreadReference rt) {
    underlying().addThreadFilter(JRWrapper.unwrap(rt));
  }

  public Field field() {
    // The field comes back as the underlying mirror and is wrapped before it is returned.
    return JRWrapper.wrap(jrVirtualMachine(), underlying().field());
  }
}
