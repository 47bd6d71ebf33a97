/*
 * Delegates each ExceptionRequest call to the underlying request, converting mirrors between
 * wrapped and raw forms on the way in and out. Unlike the base class's addCountFilter and
 * setSuspendPolicy, these filter methods neither append to the description nor route failures
 * through ExceptionFilter, so exceptions from the underlying request reach the caller directly.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.ExceptionRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

/**
 * Wraps a JDI exception request. Mirror arguments are unwrapped before being passed on, and the
 * exception type is wrapped; it is null for a request on all exceptions.
 */
public class JRExceptionRequest extends JREventRequest implements ExceptionRequest {

  public JRExceptionRequest(JRVirtualMachine virtualMachine, ExceptionRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public ExceptionRequest underlying() {
    // The cast holds because the constructor only accepts an ExceptionRequest.
    return (ExceptionRequest) super.underlying();
  }

  public ReferenceType exception() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().exception());
  }

  public boolean notifyCaught() {
    return underlying().notifyCaught();
  }

  public boolean notifyUncaught() {
    return underlying().notifyUncaught();
  }

  public void addClassExclusionFilter(String classPattern) {
    underlying().addClassExclusionFilter(classPattern);
  }

  public void addClassFilter(ReferenceType rt) {
    // The underlying request belongs to the raw virtual machine, so it receives the raw mirror
    // rather than the wrapper.
    underlying().addClassFilter(JRWrapper.unwrap(rt));
  }

  public void addClassFilter(String classPattern) {
    underlying().addClassFilter(classPattern);
  }

  public void addInstanceFilter(ObjectReference or) {
    underlying().addInstanceFilter(JRWrapper.unwrap(or));
  }

  public void addThreadFilter(ThreadReference thread) {
    underlying().addThreadFilter(JRWrapper.unwrap(thread));
  }

}
