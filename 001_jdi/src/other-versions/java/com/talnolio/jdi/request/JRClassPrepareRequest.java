/*
 * Wraps a JDI class-prepare request. Each filter or state change is applied to the underlying
 * request and then reported to the virtual machine's class-prepare manager, with the raw request
 * as the key. Wrapped reference types are unwrapped before they reach either side.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRClassPrepareRequest extends JREventRequest implements ClassPrepareRequest {

  public JRClassPrepareRequest(JRVirtualMachine virtualMachine,
                               ClassPrepareRequest underlying) {
    super(virtualMachine, underlying);
  }


  protected ClassPrepareRequest underlying() {
    return (ClassPrepareRequest) super.underlying();
  }


  public void addClassExclusionFilter(String classPattern) {
    underlying().addClassExclusionFilter(classPattern);
    virtualMachine().classPrepareManager().addClassExclusionFilter(underlying(), classPattern);
  }

  public void addClassFilter(ReferenceType referenceType) {
    // The raw type is passed to both calls, so the manager sees the same object that the
    // underlying request was filtered on.
    ReferenceType unwrappedReferenceType = JRWrapper.unwrap(referenceType);
    underlying().addClassFilter(unwrappedReferenceType);
    virtualMachine().classPrepareManager().addClassFilter(underlying(), unwrappedReferenceType);
  }

  public void addClassFilter(String classPattern) {
    // The pattern string is passed unchanged to both the request and the manager.
    underlying().addClassFilter(classPattern);
    virtualMachine().classPrepareManager().addClassFilter(underlying(), classPattern);
  }

  public void addSourceNameFilter(String sourceNamePattern) {
    underlying().addSourceNameFilter(sourceNamePattern);
    virtualMachine().classPrepareManager().addSourceNameFilter(underlying(), sourceNamePattern);
  }

  public void disable() {
    // Enable and disable go through the superclass, which forwards them to the underlying request,
    // before the manager records the change.
    super.disable();
    virtualMachine().classPrepareManager().disable(underlying());
  }

  public void enable() {
    super.enable();
    virtualMachine().classPrepareManager().enable(underlying());
  }

  public void setEnabled(boolean val) {
    super.setEnabled(val);
    virtualMachine().classPrepareManager().setEnabled(underlying(), val);
  }

  public void setSuspendPolicy(int policy) {
    super.setSuspendPolicy(policy);
    virtualMachine().classPrepareManager().setSuspendPolicy(underlying(), policy);
  }
}
