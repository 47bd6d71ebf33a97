/*
 * Base wrapper for JDI events; JRMirror holds the underlying event. request() wraps the underlying
 * request with JRRequestWrapper and hands any Throwable to ExceptionFilter.processException, whose
 * result is returned. Hash code and equality both delegate to the underlying event.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.Event;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.request.JRRequestWrapper;

/**
 * The JRDI version of Event object.  Very simple.
 */

public class JREvent extends JRMirror implements Event {
  public JREvent(JRVirtualMachine virtualMachine, Event underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected Event underlying() {
    return (Event) super.underlying();
  }

  @Override
  public EventRequest request() {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().request());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  @Override
  public int hashCode() {
    return underlying().hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    // Unwraps the argument through JREventWrapper first, so two wrappers of the same underlying
    // event are equal, which agrees with hashCode.
    return underlying().equals(JREventWrapper.unwrap(obj));
  }
}
