/*
 * Wraps a JDI method-exit request and passes each filter straight to the underlying request,
 * unwrapping wrapped arguments first. Unlike the breakpoint and class-prepare wrappers, it reports
 * nothing to a manager.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MethodExitRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMethodExitRequest extends JREventRequest implements MethodExitRequest {

  public JRMethodExitRequest(JRVirtualMachine virtualMachine, MethodExitRequest underlying) {
    super(virtualMachine, underlying);
  }

  protected MethodExitRequest underlying() {
    return (MethodExitRequest) super.underlying();
  }

  public void addClassExclusionFilter(String classPattern) {
    underlying().addClassExclusionFilter(classPattern);
  }

  public void addClassFilter(ReferenceType referenceType) {
    // Reference, instance and thread filters must receive the raw JDI objects, so each argument is
    // unwrapped before the call.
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
}
