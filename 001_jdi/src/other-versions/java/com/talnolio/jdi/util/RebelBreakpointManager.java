/*
 * Tracks breakpoint requests set in proxy types and keeps companion breakpoint requests in step
 * with them. createBreakpointRequest registers a request with an empty RequestInfo and passes it
 * on to the VM's event manager. Later filter, enable and suspend-policy calls are recorded in that
 * RequestInfo and pushed to every companion. When resubmit finds the latest request no longer
 * usable, it creates fresh companions at the same source line and replays the recorded state onto
 * them. It also remembers which original each companion stands for, so events and deletions can be
 * mapped back.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.InternalException;
import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.InvalidRequestStateException;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RebelBreakpointManager {

  private static final Logger log = Logger.getLogger("breakpoint");

  private final JRVirtualMachine vm;

  /**
   * Keyed by the caller's original request and holding its recorded state and companions; a
   * request missing here is not managed, so every public mutator silently ignores it.
   */
  private Map/*<BreakpointRequest, RequestInfo>*/ requestInfo = Collections.synchronizedMap(new HashMap());

  /**
   * Reverse index from each companion created by resubmit to the original request it replaces;
   * entries go away when that original is deleted.
   */
  private Map/*<BreakpointRequest, BreakpointRequest>*/ originalRequest = Collections.synchronizedMap(new HashMap());

  public RebelBreakpointManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  /**
   * Does nothing unless the configuration enables breakpoint handling and the location's declaring
   * type is a proxy type; otherwise registers the request with a fresh RequestInfo (disabled,
   * SUSPEND_ALL, no companions) before handing it to the VM's event manager.
   */
  public void createBreakpointRequest(BreakpointRequest req) {
    if (!Configuration.getInstance().handleBreakpoints()) {
      return;
    }
    Location loc = req.location();
    ReferenceType rt = loc.declaringType();
    boolean isRebelType = vm.isProxyType(rt);
    if (log.isEnabled()) log.log(loc + " " + rt.name() + "#" + loc.method().name() + " " + isRebelType);
    if (isRebelType) {
      requestInfo.put(req, new RequestInfo());
      vm.eventManager().createBreakpointRequest(req);
    }
  }

  public void resubmit(BreakpointRequest req) {
    if (log.isEnabled()) {
      Location loc = req.location();
      ReferenceType rt = loc.declaringType();
      log.log("maybe resubmit " + loc + " " + rt.name() + "#" + loc.method().name() + " " + req.isEnabled());
    }
    // Only tracked and currently enabled requests are resubmitted; anything else returns without
    // change.
    RequestInfo ri = getRequestInfo(req);
    if (ri == null) return;
    if (!req.isEnabled()) return;
    // The most recently added companion is tested, or the caller's own request when none exists
    // yet; with two companions, the one at index 1 is toggled.
    BreakpointRequest latestRequest = ri.ourRequests.isEmpty() ? req : (BreakpointRequest) ri.ourRequests.get(ri.ourRequests.size() - 1);
    // Disabling and re-enabling makes the target VM clear and set the breakpoint again; if that
    // works nothing more is needed, while a deleted or rejected request throws one of the two
    // caught exceptions and falls through to creating new requests.
    try {
      latestRequest.disable();
      latestRequest.enable();
      return;
    } catch (InvalidRequestStateException e) {
    } catch (InternalException e) {
    }
    Location loc = req.location();
    try {
      // Every code location of the same line in the declaring type gets its own companion, created
      // directly on the underlying request manager; a line with two locations adds two companions,
      // and a type without line information gets none.
      List/*<Location>*/ locations = loc.declaringType().locationsOfLine(loc.lineNumber());
      for (Iterator i = locations.iterator(); i.hasNext();) {
        Location newLoc = (Location) i.next();
        BreakpointRequest newReq = vm.underlying().eventRequestManager().createBreakpointRequest(newLoc);
        // addRequest replays the recorded filters and policy and applies the recorded enabled
        // flag, which comes from setEnabled calls on this manager rather than from req.
        ri.addRequest(newReq);
        originalRequest.put(newReq, req);
        if (log.isEnabled()) log.log("resubmit " + loc + " " + loc.declaringType().name() + "#" + loc.method().name());
      }
    } catch (AbsentInformationException e) {
    }
  }

  /**
   * Maps a companion back to the request the caller created; null for any request resubmit did not
   * create.
   */
  public EventRequest originalBreakpointRequest(EventRequest req) {
    return (EventRequest) originalRequest.get(req);
  }

  /**
   * Removes tracking for an original request and deletes each of its companions from both the
   * event manager and the underlying request manager; the original request itself is left to the
   * caller, and unknown requests are ignored.
   */
  private void deleteBreakpointRequest(BreakpointRequest req) {
    RequestInfo ri = (RequestInfo) requestInfo.remove(req);
    if (ri == null) return;
    if (log.isEnabled()) {
      Location loc = req.location();
      ReferenceType rt = loc.declaringType();
      log.log("delete request " + loc + " " + rt.name() + "#" + loc.method().name());
    }
    for (Iterator i = ri.ourRequests.iterator(); i.hasNext();) {
      BreakpointRequest r = (BreakpointRequest) i.next();
      vm.eventManager().deleteBreakpointRequest(r);
      try {
        // An InternalException here is ignored so the remaining companions are still deleted and
        // unmapped.
        vm.underlying().eventRequestManager().deleteEventRequest(r);
      } catch (InternalException e) {
      }
      originalRequest.remove(r);
    }
  }

  /**
   * Only forgets the bookkeeping; no request is deleted in the target VM.
   */
  public void deleteAll() {
    requestInfo.clear();
    originalRequest.clear();
  }

  public void deleteEventRequest(EventRequest er) {
    if (er instanceof BreakpointRequest) {
      deleteBreakpointRequest((BreakpointRequest) er);
    }
  }

  /**
   * A null list is a no-op, and entries that are not breakpoint requests are skipped by
   * deleteEventRequest.
   */
  public void deleteEventRequests(List/*<? extends EventRequest>*/ requests) {
    if (requests == null) return;
    for (Iterator i = requests.iterator(); i.hasNext();) {
      EventRequest er = (EventRequest) i.next();
      deleteEventRequest(er);
    }
  }

  public void addInstanceFilter(BreakpointRequest req, ObjectReference or) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addInstanceFilter(or);
    }
  }

  public void addThreadFilter(BreakpointRequest req, ThreadReference tr) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addThreadFilter(tr);
    }
  }

  public void addCountFilter(BreakpointRequest req, int count) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addCountFilter(count);
    }
  }

  public void disable(BreakpointRequest req) {
    setEnabled(req, false);
  }

  public void enable(BreakpointRequest req) {
    setEnabled(req, true);
  }

  public void setEnabled(BreakpointRequest req, boolean val) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setEnabled(val);
    }
  }

  public void setSuspendPolicy(BreakpointRequest req, int policy) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setSuspendPolicy(policy);
    }
  }

  private RequestInfo getRequestInfo(BreakpointRequest req) {
    return (RequestInfo) requestInfo.get(req);
  }

  /**
   * Recorded state for one original request plus its companions; each mutator both stores the
   * value and applies it to every existing companion, so companions added later by addRequest end
   * up with the same filters, policy and enabled flag.
   */
  static class RequestInfo {

    List/*<ObjectReference>*/ instanceFilters = new ArrayList(1);
    List/*<ThreadReference>*/ threadFilters = new ArrayList(1);
    List/*<Integer>*/ countFilters = new ArrayList(1);

    boolean enabled = false;
    int suspendPolicy = EventRequest.SUSPEND_ALL;

    List/*<BreakpointRequest>*/ ourRequests = new ArrayList(1);

    public void addInstanceFilter(ObjectReference or) {
      instanceFilters.add(or);
      for (Iterator i = ourRequests.iterator(); i.hasNext();) {
        BreakpointRequest req = (BreakpointRequest) i.next();
        req.addInstanceFilter(or);
      }
    }

    public void addThreadFilter(ThreadReference tr) {
      threadFilters.add(tr);
      for (Iterator i = ourRequests.iterator(); i.hasNext();) {
        BreakpointRequest req = (BreakpointRequest) i.next();
        req.addThreadFilter(tr);
      }
    }

    public void addCountFilter(int count) {
      countFilters.add(Integer.valueOf(count));
      for (Iterator i = ourRequests.iterator(); i.hasNext();) {
        BreakpointRequest req = (BreakpointRequest) i.next();
        req.addCountFilter(count);
      }
    }

    public void setEnabled(boolean val) {
      enabled = val;

      for (Iterator i = ourRequests.iterator(); i.hasNext();) {
        BreakpointRequest req = (BreakpointRequest) i.next();
        req.setEnabled(val);
      }
    }

    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;

      for (Iterator i = ourRequests.iterator(); i.hasNext();) {
        BreakpointRequest req = (BreakpointRequest) i.next();
        req.setSuspendPolicy(policy);
      }
    }

    /**
     * Filters and suspend policy are applied before the enabled flag because JDI accepts them only
     * on disabled requests; enabling first would make these calls throw
     * InvalidRequestStateException.
     */
    public void addRequest(BreakpointRequest req) {
      ourRequests.add(req);

      for (Iterator i = instanceFilters.iterator(); i.hasNext();) {
        ObjectReference val = (ObjectReference) i.next();
        req.addInstanceFilter(val);
      }
      for (Iterator i = threadFilters.iterator(); i.hasNext();) {
        ThreadReference val = (ThreadReference) i.next();
        req.addThreadFilter(val);
      }
      for (Iterator i = countFilters.iterator(); i.hasNext();) {
        int val = ((Integer) i.next()).intValue();
        req.addCountFilter(val);
      }
      req.setSuspendPolicy(suspendPolicy);
      req.setEnabled(enabled);
    }
  }
}
