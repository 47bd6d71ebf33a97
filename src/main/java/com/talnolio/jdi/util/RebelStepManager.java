/*
 * Replaces the debugger client's step requests with internal STEP_LINE step requests wherever the
 * stepping location has a special line number, class-name prefix or method name. The swap happens
 * in two places: in handleStepRequest when a client request is checked against the suspended
 * thread, and in handleStepEvent each time a step event lands on such a location. Two synchronized
 * maps link each replacement to the client's request, and each client request to its latest
 * replacement, so events and deletions can be translated back. The client's exclusion and count
 * filters are stored per client request. handleStepEvent copies them onto each replacement it
 * creates.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.Location;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.InvalidRequestStateException;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RebelStepManager {

  private final static Logger log = Logger.getLogger("step");

  /**
   * Property key under which a request carries the StepKind to use once the special locations are
   * passed; both handlers set it and handleStepEvent reads it.
   */
  private final static String REBEL_LAST_STEP = "REBEL_LAST_STEP";

  // step request to original step request
  private final Map<StepRequest, StepRequest> originalRequest = Collections.synchronizedMap(new HashMap<StepRequest, StepRequest>());
  /**
   * Reverse of originalRequest: client request to the replacement most recently created for it. A
   * newer replacement overwrites the entry, and deleteStepRequest uses it to find what to delete.
   */
  private final Map<StepRequest, StepRequest> ourRequest = Collections.synchronizedMap(new HashMap<StepRequest, StepRequest>());
  /**
   * Exclusion and count filters the client asked for, keyed by the client's request and copied
   * onto every replacement.
   */
  private Map<StepRequest, RequestInfo> requestInfo = Collections.synchronizedMap(new HashMap<StepRequest, RequestInfo>());

  private final JRVirtualMachine vm;

  public RebelStepManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  /**
   * Maps a replacement back to the client's request; returns null for any request not created
   * here, including the client's own.
   */
  public EventRequest originalRequest(EventRequest request) {
    return originalRequest.get(request);
  }

  /**
   * Each kind carries the JDI depth its replacement is created with. STEP_INTO_SAME also gets a
   * class filter in handleStepEvent. STEP_OUT2 makes the replacement after it step into.
   */
  enum StepKind {
    STEP_INTO(StepRequest.STEP_INTO), STEP_INTO_SAME(StepRequest.STEP_INTO), STEP_OVER(StepRequest.STEP_OVER), STEP_OUT(StepRequest.STEP_OUT), STEP_OUT2(StepRequest.STEP_OUT);

    int depth;

    StepKind(int depth) {
      this.depth = depth;
    }

    /**
     * Only the three plain JDI depths are mapped, so STEP_INTO_SAME and STEP_OUT2 are never
     * returned, and any other value throws.
     */
    static StepKind fromDepth(int depth) {
      switch(depth) {
        case StepRequest.STEP_INTO:
          return STEP_INTO;
        case StepRequest.STEP_OVER:
          return STEP_OVER;
        case StepRequest.STEP_OUT:
          return STEP_OUT;
        default:
          throw new IllegalArgumentException("unexpected step depth: " + depth);
      }
    }
  }

  /**
   * The kind comes first from the event location. Failing that, it comes from the REBEL_LAST_STEP
   * property, which makes this the last replacement. Failing that, an indy forwarding frame gives
   * STEP_OUT or STEP_OUT2. Returns true after disabling the stepping request and enabling a
   * replacement, and false when the location needs none.
   */
  public boolean handleStepEvent(StepEvent event) {
    if (!Configuration.getInstance().handleStepping()) {
      return false;
    }
    StepRequest request = (StepRequest) event.request();
    Location loc = event.location();
    String className = loc.method().declaringType().name();
    StepKind stepKind = getStepKindForLocation(loc, request.depth());
    boolean lastRequest = false;
    if (stepKind == null) {
      stepKind = (StepKind) request.getProperty(REBEL_LAST_STEP);
      if (stepKind == null && StackFrameUtil.isIndyForwardingFrame(request.thread(), loc)) {
        stepKind = request.depth() == StepRequest.STEP_OUT ? StepKind.STEP_OUT : StepKind.STEP_OUT2;
      } else {
        // Reached both when the property supplied the kind and when nothing did; in the second
        // case stepKind stays null and the method returns false.
        lastRequest = true;
      }
    }
    if (stepKind != null) {
      if (log.isEnabled()) {
        log.log("submit next request " + stepKind + " from " + event.location() + " " + event.location().method());
      }

      try {
        // A request that is already deleted throws here; swallowing that lets the replacement
        // still be created.
        request.disable();
      } catch (InvalidRequestStateException e) {
        // Ignore
      }

      EventRequestManager emr = vm.underlying().eventRequestManager();
      // Always line granularity; only the depth varies by kind.
      StepRequest newRequest = emr.createStepRequest(event.thread(), StepRequest.STEP_LINE, stepKind.depth);
      newRequest.setSuspendPolicy(request.suspendPolicy());
      if (stepKind == StepKind.STEP_INTO_SAME) {
        // Limits stops to classes whose names start with the original class name of the current
        // location.
        newRequest.addClassFilter(RebelConventions.originalClassName(className) + "*");
      }

      // try to fetch original step request
      StepRequest origin = originalRequest.remove(request);
      if (origin == null) {
        origin = (StepRequest) event.request();
      } else {
        emr.deleteEventRequest(request);
      }

      // Stored on the request that raised the event and copied below unless this is the last
      // replacement. After a STEP_OUT2, the next location without a kind of its own therefore
      // continues with STEP_INTO.
      if (stepKind == StepKind.STEP_OUT2) {
        request.putProperty(REBEL_LAST_STEP, StepKind.STEP_INTO);
      }

      // A last replacement gets no REBEL_LAST_STEP, so at its next ordinary location the property
      // lookup yields null and the event is not replaced again.
      if (!lastRequest) {
        newRequest.putProperty(REBEL_LAST_STEP, request.getProperty(REBEL_LAST_STEP));
      }


      RequestInfo ri = getRequestInfo(origin);
      // Filters are looked up by the client's request, not the replacement, and exclusion filters
      // are left off replacements of depth STEP_OUT.
      if (ri != null && stepKind.depth != StepRequest.STEP_OUT) {
        for (String name : ri.classExclusionFilters) {
          newRequest.addClassExclusionFilter(name);
        }
      }
      // A count filter keeps the last replacement from stopping again once the client's step is
      // done.
      if (ri != null) {
        for (int count : ri.countFilters) {
          newRequest.addCountFilter(count);
        }
      }

      // The next event from newRequest finds origin through the first map, and deleting origin
      // finds newRequest through the second.
      originalRequest.put(newRequest, origin);
      ourRequest.put(origin, newRequest);

      newRequest.enable();
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns true to leave the request as it is: when stepping handling is off, for STEP_OUT, when
   * the thread is not suspended, or when the top frame needs no replacement. Otherwise it deletes
   * the client's request, enables a replacement and returns false.
   */
  public boolean handleStepRequest(StepRequest request) {
    if (!Configuration.getInstance().handleStepping()) {
      return true;
    }
    if (request.depth() == StepRequest.STEP_OUT) {
      return true;
    }
    ThreadReference tr = request.thread();
    Location loc;
    try {
      loc = tr.frame(0).location();
    } catch (IncompatibleThreadStateException e) {
      // thread not suspended, leave the request as it is
      return true;
    }

    int lineNumber = loc.lineNumber();
    String className = loc.method().declaringType().name();

    StepKind stepKind = getStepKindForLocation(loc, request.depth());
    if (stepKind != null) {
      if (log.isEnabled()) {
        log.log("replace original request " + stepKind + " from " + loc + " " + loc.method());
      }
      EventRequestManager emr = vm.underlying().eventRequestManager();
      emr.deleteEventRequest(request);
      StepRequest newRequest = emr.createStepRequest(tr, StepRequest.STEP_LINE, stepKind.depth);
      newRequest.setSuspendPolicy(request.suspendPolicy());

      // Same line number that getStepKindForLocation maps to STEP_INTO_SAME, so the replacement
      // gets the class filter handleStepEvent adds for that kind.
      if (lineNumber == 65534) {
        newRequest.addClassFilter(RebelConventions.originalClassName(className) + "*");
      }

      StepRequest origin = request;
      // Depth is STEP_INTO or STEP_OVER here because STEP_OUT returned above, so fromDepth does
      // not throw. The last replacement then steps with the client's own depth.
      newRequest.putProperty(REBEL_LAST_STEP, StepKind.fromDepth(origin.depth()));

      originalRequest.put(newRequest, origin);
      ourRequest.put(origin, newRequest);


      newRequest.enable();

      return false;
    } else {
      return true;
    }
  }

  private StepKind getStepKindForLocation(Location loc, int stepDepth) {
    int lineNumber = loc.lineNumber();
    String className = loc.method().declaringType().name();

    StepKind stepKind = null;
    switch (lineNumber) {
      case RebelConstants.LINE_STEP_INTO:
        stepKind = StepKind.STEP_INTO;
        break;
      case RebelConstants.LINE_STEP_OVER:
        stepKind = StepKind.STEP_OVER;
        break;
      case RebelConstants.LINE_STEP_OUT:
        stepKind = StepKind.STEP_OUT;
        break;
      case 65534:
        stepKind = StepKind.STEP_INTO_SAME;
        break;
      case 65535:
        stepKind = StepKind.STEP_OUT2;
        break;
    }
    if (stepKind != null) {
      return stepKind;
    }
    if ((RebelConventions.isVersionedClassName(className) || RebelConventions.isStaticInitializer(loc.method().name()))
            && lineNumber >= 50001 && lineNumber <= 50003) {
      stepKind = StepKind.STEP_INTO;
    } else if (Configuration.getInstance().preventSteppingToRebelCode()
            && (className.startsWith("com.talnolio.javarebel")
            || className.startsWith("com.talnolio.jrebel")
            || className.startsWith("org.zeroturnaround.javarebel")
            || className.startsWith("org.zeroturnaround.jrebel")
            || className.startsWith("com.talnolio.reload"))) {
      // avoid stepping into our code
      stepKind = stepDepth == StepRequest.STEP_OUT ? StepKind.STEP_OUT : StepKind.STEP_OUT2;
    } else if (RebelConventions.isRebelMethodName(loc.method().name())) {
      stepKind = StepKind.STEP_OUT2;
    }
    return stepKind;
  }

  /**
   * Deletes only our replacement and forgets it and the filters. The client's request is not
   * deleted here.
   */
  private void deleteStepRequest(StepRequest sr) {
    EventRequest er = ourRequest.remove(sr);
    if (er != null) {
      originalRequest.remove(er);
      vm.underlying().eventRequestManager().deleteEventRequest(er);
    }
    // Filters are keyed by the client's request, the same key addClassExclusionFilter and
    // addCountFilter use.
    requestInfo.remove(sr);
  }

  public void deleteEventRequest(EventRequest er) {
    if (er instanceof StepRequest) {
      deleteStepRequest((StepRequest) er);
    }
  }

  /**
   * Lists the client's request in place of our replacements, each request once, so the client
   * deletes its step by the request it knows.
   */
  public List<StepRequest> filterOurStepRequest(List<StepRequest> requests) {
    List<StepRequest> result = new ArrayList<StepRequest>();
    for (StepRequest sr : requests) {
      StepRequest origin = originalRequest.get(sr);
      if (origin != null) {
        sr = origin;
      }
      // A client request and its replacement both resolve to the client request, and contains
      // keeps one copy in first-seen order.
      if (!result.contains(sr)) {
        result.add(sr);
      }
    }
    return result;
  }

  public void deleteEventRequests(List<? extends EventRequest> requests) {
    // A null list is treated as empty.
    if(requests == null) {
      return;
    }
    for (EventRequest er : requests) {
      deleteEventRequest(er);
    }
  }

  private RequestInfo getRequestInfo(StepRequest req) {
    return requestInfo.get(req);
  }

  /**
   * Filters added before any step event are kept under the client's request until handleStepEvent
   * copies them.
   */
  private RequestInfo getOrCreateRequestInfo(StepRequest req) {
    RequestInfo ri = requestInfo.get(req);
    if (ri == null) {
      ri = new RequestInfo();
      requestInfo.put(req, ri);
    }
    return ri;
  }

  public void addClassExclusionFilter(StepRequest req, String name) {
    RequestInfo ri = getOrCreateRequestInfo(req);
    if (ri != null) {
      ri.addClassExclusionFilter(name);
    }
  }

  /**
   * Each count value is kept in order and added to every replacement handleStepEvent builds.
   */
  public void addCountFilter(StepRequest req, int count) {
    getOrCreateRequestInfo(req).countFilters.add(count);
  }

  /**
   * Plain holder with unsynchronized lists, filled by the add methods and read in handleStepEvent.
   */
  static class RequestInfo {

    List<String> classExclusionFilters = new ArrayList<String>();
    List<Integer> countFilters = new ArrayList<Integer>(1);

    void addClassExclusionFilter(String name) {
      classExclusionFilters.add(name);
    }
  }
}
