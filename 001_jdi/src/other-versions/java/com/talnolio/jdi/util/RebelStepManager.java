/*
 * Intercepts JDI step events that stop on marked lines or in helper classes and swaps the
 * triggering step request for a new one-shot step request, so the debugger moves past that code
 * without stopping there. Two synchronized maps tie the requests together: originalRequest maps
 * each replacement back to the request that began the step, and ourRequest maps that origin to its
 * latest replacement. The caller passes each step event to handleStepEvent before treating it as a
 * stop, and routes its own request deletions through deleteEventRequest so any replacement is
 * deleted too.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RebelStepManager {

  private static final Logger log = Logger.getLogger("step");

  private final Map<EventRequest, EventRequest> originalRequest = Collections.synchronizedMap(new HashMap<EventRequest, EventRequest>());

  private final Map<EventRequest, EventRequest> ourRequest = Collections.synchronizedMap(new HashMap<EventRequest, EventRequest>());

  private final JRVirtualMachine vm;

  public RebelStepManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  public EventRequest originalRequest(EventRequest request) {
    return originalRequest.get(request);
  }

  /**
   * Returns true when the event was consumed and a replacement step was submitted, and false when
   * the caller should handle the event normally, which includes when stepping handling is switched
   * off in Configuration.
   */
  public boolean handleStepEvent(StepEvent event) {
    if (!Configuration.getInstance().handleStepping()) {
      return false;
    }

    EventRequest request = event.request();
    int stepKind = -1;
    int lineNumber = event.location().lineNumber();
    String className = event.location().method().declaringType().name();
    // special lines
    switch (lineNumber) {
    // 65531, 65532 and 65533 are the same values as LINE_STEP_INTO, LINE_STEP_OVER and
    // LINE_STEP_OUT in StackFrameUtil (0xFFFB to 0xFFFD), and each picks its own step depth.
    case 65531:
      stepKind = StepRequest.STEP_INTO;
      break;
    case 65533:
      stepKind = StepRequest.STEP_OUT;
      break;
    case 65532:
      stepKind = StepRequest.STEP_OVER;
      break;
    }
    if (RebelConventions.isAccessorClassName(className) && stepKind == -1) {
      stepKind = StepRequest.STEP_INTO;
    } else if (RebelConventions.isVersionedClassName(className) && stepKind == -1
        && lineNumber >= 50001
        && lineNumber <= 50003) {
      stepKind = StepRequest.STEP_INTO;
    } else if (Configuration.getInstance().preventSteppingToRebelCode()
        && className.startsWith("com.talnolio.javarebel")
        && stepKind == -1) {
      stepKind = StepRequest.STEP_OUT;
    }

    if (stepKind != -1) {
      if (log.isEnabled()) {
        log.log("submit next request " + stepKind + " from " + event.location() + " " + event.location().method());
      }
      // disable current request
      request.disable();

      EventRequestManager emr = vm.underlying().eventRequestManager();
      // STEP_LINE with a count filter of 1 fires once, at the next line reached, and the copied
      // suspend policy makes the thread stop the way the original request would.
      EventRequest newRequest = emr.createStepRequest(event.thread(), StepRequest.STEP_LINE, stepKind);
      newRequest.setSuspendPolicy(request.suspendPolicy());
      newRequest.addCountFilter(1);
      // If the triggering request was already a replacement, its origin is carried forward and
      // that intermediate request is deleted, so chained skips still lead back to the user's
      // request, which is only disabled and never deleted here.
      EventRequest origin = originalRequest.remove(request);
      if (origin == null) {
        origin = event.request();
      } else {
        emr.deleteEventRequest(request);
      }
      originalRequest.put(newRequest, origin);
      ourRequest.put(origin, newRequest);
      newRequest.enable();
      return true;
    } else {
      return false;
    }

  }

  private void deleteStepRequest(StepRequest sr) {
    // The lookup key is the caller's own request, the origin, so this finds the latest replacement
    // made for it.
    EventRequest er = ourRequest.get(sr);
    if (er != null) {
      vm.underlying().eventRequestManager().deleteEventRequest(er);
    }
  }

  public void deleteEventRequest(EventRequest er) {
    if (er instanceof StepRequest) {
      deleteStepRequest((StepRequest)er);
    }
  }

  public void deleteEventRequests(List<? extends EventRequest> requests) {
    if (requests == null) {
      return;
    }
    for (EventRequest er : requests) {
      deleteEventRequest(er);
    }
  }

}
