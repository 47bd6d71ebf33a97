/*
 * Wraps a JDI ClassPrepareEvent so that the type, thread and request it reports go through the JR
 * layer. The constructor asks classPrepareManager for the original request behind the underlying
 * one. request() wraps that request when one was found, and otherwise falls back to JREvent's
 * wrapping of the underlying request.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.request.JRRequestWrapper;

public class JRClassPrepareEvent extends JREvent implements ClassPrepareEvent  {

  public JRClassPrepareEvent(JRVirtualMachine virtualMachine, ClassPrepareEvent underlying) {
    super(virtualMachine, underlying);
    request = virtualMachine.classPrepareManager().originalClassPrepareRequest(underlying.request());
  }

  @Override
  protected ClassPrepareEvent underlying() {
    return (ClassPrepareEvent) super.underlying();
  }

  @Override
  public ReferenceType referenceType() {
    ReferenceType rt = underlying().referenceType();
    // Maps the prepared type through classPrepareManager before wrapping, so callers see the type
    // that manager associates with it rather than the raw one.
    rt = jrVirtualMachine().classPrepareManager().getReferenceType(rt);
    return JRWrapper.wrap(jrVirtualMachine(), rt);
  }

  @Override
  public ThreadReference thread() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
  }
  
  private final EventRequest request;
  
  @Override
  public EventRequest request() {
    if (request != null) {
      return JRRequestWrapper.wrap(jrVirtualMachine(), request);
    } else {
      return super.request();
    }
  }
}
