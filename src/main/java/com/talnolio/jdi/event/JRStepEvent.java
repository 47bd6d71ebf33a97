/*
 * Wraps a JDI step event so that request() reports the request the step manager maps the
 * underlying one to, and otherwise falls back to the superclass's wrapped underlying request.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.request.JRRequestWrapper;

public class JRStepEvent extends JRLocatableEvent implements StepEvent {

  private final EventRequest request;

  public JRStepEvent(JRVirtualMachine virtualMachine, StepEvent underlying) {
    super(virtualMachine, underlying);

    // The step manager is asked once at construction, and its answer, null or not, decides every
    // later request() call.
    request = virtualMachine.stepManager().originalRequest(underlying.request());
  }

  @Override
  protected StepEvent underlying() {
    return (StepEvent) super.underlying();
  }

  public EventRequest request() {
    if (request != null) {
      return JRRequestWrapper.wrap(virtualMachine(), request);
    }
    return super.request();
  }
}
