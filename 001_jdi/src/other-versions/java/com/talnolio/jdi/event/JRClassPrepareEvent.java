/*
 * Wraps a JDI class-prepare event so that the prepared type and the thread come back as wrappers
 * bound to the same JRVirtualMachine, and so that request() can report a request other than the
 * raw one.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.request.JRRequestWrapper;

public class JRClassPrepareEvent extends JREvent implements ClassPrepareEvent {

  private final EventRequest request;

  public JRClassPrepareEvent(JRVirtualMachine virtualMachine, ClassPrepareEvent underlying) {
    super(virtualMachine, underlying);

    // The class-prepare manager maps the underlying request once, here; when that lookup returns
    // null, request() falls back to the superclass, which wraps the underlying request.
    request = virtualMachine.classPrepareManager().originalClassPrepareRequest(underlying.request());
  }

  @Override
  protected ClassPrepareEvent underlying() {
    return (ClassPrepareEvent) super.underlying();
  }

  public ReferenceType referenceType() {
    return JRWrapper.wrap(virtualMachine(), underlying().referenceType());
  }

  public ThreadReference thread() {
    return JRWrapper.wrap(virtualMachine(), underlying().thread());
  }

  /**
   * The mapped request is wrapped on every call rather than stored wrapped.
   */
  public EventRequest request() {
    if (request != null) {
      return JRRequestWrapper.wrap(virtualMachine(), request);
    }
    return super.request();
  }

}
