/*
 * Tracks breakpoint requests made by the debugger and, when a type is resubmitted, deletes them
 * and places replacement requests at every location of the same source line. Three synchronized
 * maps hold the shared state: requestInfo keeps per-request filters, the enabled flag, the suspend
 * policy and the replacements; originalRequest maps each replacement back to the debugger's
 * request; requestsByType groups tracked requests by declaring type. Filter, enable and
 * suspend-policy calls are recorded in RequestInfo and forwarded to existing replacements, and
 * RequestInfo.addRequest replays them onto new ones. Nothing is tracked when Configuration turns
 * breakpoint handling off or when the class name is versioned.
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
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RebelBreakpointManager {

  private static final Logger log = Logger.getLogger("breakpoint");

  private final JRVirtualMachine vm;

  /**
   * Has an entry only for tracked requests; every setter below ignores requests without one.
   */
  private Map<BreakpointRequest, RequestInfo> requestInfo = Collections.synchronizedMap(new HashMap<BreakpointRequest, RequestInfo>());

  private Map<BreakpointRequest, BreakpointRequest> originalRequest = Collections.synchronizedMap(new HashMap<BreakpointRequest, BreakpointRequest>());

  /**
   * synchronizedMap guards single calls only, so the get-then-put, the iteration over values and
   * every access to the ArrayList values lock the map explicitly.
   */
  private Map<ReferenceType, Collection<BreakpointRequest>> requestsByType = Collections.synchronizedMap(new HashMap<ReferenceType, Collection<BreakpointRequest>>());

  public RebelBreakpointManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  public void createBreakpointRequest(BreakpointRequest req) {
    // When handling is off, nothing is recorded, so later filter, enable and delete calls for this
    // request do nothing.
    if (!Configuration.getInstance().handleBreakpoints()) {
      return;
    }

    Location loc = req.location();
    ReferenceType rt = loc.declaringType();

    boolean isRebelType = vm.isReloadableType(rt);
    if (log.isEnabled()) {
      String locationString = loc.toString();
      log.log("create " + locationString + " " + rt.name() + "#" + loc.method().name() + " "
          + isRebelType);

      // Logs the stack of this call for reloadable types whose location string names that source
      // file.
      if (isRebelType && locationString.contains("sourcename: Bean.java, ")) {
        log.error(new Throwable());
      }
    }

    if (RebelConventions.isVersionedClassName(rt.name())) {
      // requests on versioned classes are not tracked
      return;
    }

    // A fresh RequestInfo starts disabled, with no filters and suspend policy 0, until the setter
    // calls update it.
    requestInfo.put(req, new RequestInfo());

    synchronized (requestsByType) {
      Collection<BreakpointRequest> requests = requestsByType.get(rt);
      if (requests == null) {
        requests = new ArrayList<>(1);
        requestsByType.put(rt, requests);
      }
      requests.add(req);
    }
  }

  public void resubmitBreakpoints(ReferenceType rt) {
    Collection<BreakpointRequest> requests;
    // A copy taken under the lock, so requests added or deleted meanwhile do not disturb the loops.
    synchronized (requestsByType) {
      requests = requestsByType.get(rt);
      if (requests == null) {
        return;
      }
      requests = new ArrayList<>(requests);
    }

    // First pass: removes each tracked request and all of its earlier replacements from the VM,
    // while the bookkeeping entries stay in place.
    for (BreakpointRequest req : requests) {
      delete(req);
      RequestInfo ri = getRequestInfo(req);
      if (ri != null) {
        for (BreakpointRequest br : ri.ourRequests) {
          delete(br);
        }
        // Emptied so that recreateBreakpoint starts from no replacements instead of adding to
        // stale ones.
        ri.ourRequests.clear();
      }
    }

    for (BreakpointRequest req : requests) {
      RequestInfo ri = getRequestInfo(req);
      if (ri == null) {
        continue;
      }
      // Disabled requests get no replacements here. The request itself was just deleted, which
      // disables it, so the recorded flag is asked.
      if (!ri.enabled) {
        continue;
      }
      recreateBreakpoint(req, ri);
    }
  }

  /**
   * InternalException from the VM is ignored so that one failed deletion does not stop the loops;
   * the monitor dump follows each attempt.
   */
  private void delete(BreakpointRequest req) {
    try {
      vm.underlying().eventRequestManager().deleteEventRequest(req);
    } catch (InternalException e) {
    }

    vm.getBreakpointsMonitor().dump();
  }

  /**
   * Creates one replacement for each location on the original line; a line that compiles to two
   * locations gets two requests. AbsentInformationException leaves the request with no
   * replacements.
   */
  private void recreateBreakpoint(BreakpointRequest req, RequestInfo ri) {
    Location loc = req.location();
    // The replacements suspend as the debugger's request does, also at JDI's default policy.
    ri.suspendPolicy = req.suspendPolicy();
    try {
      List<Location> locations = loc.declaringType().locationsOfLine(loc.lineNumber());
      for (Location newLoc : locations) {
        BreakpointRequest newReq =
            vm.underlying().eventRequestManager().createBreakpointRequest(newLoc);
        // Registers the replacement with RequestInfo, which copies the recorded filters and
        // settings onto it.
        ri.addRequest(newReq);
        originalRequest.put(newReq, req);
        if (log.isEnabled()) {
          log.log("resubmit " + loc + " " + loc.declaringType().name() + "#"
              + loc.method().name());
        }
        vm.getBreakpointsMonitor().dump();
      }
    } catch (AbsentInformationException e) {
    }
  }

  /**
   * Returns the debugger's request for a replacement, and null for any request that is not a
   * replacement.
   */
  public EventRequest originalBreakpointRequest(EventRequest req) {
    return originalRequest.get(req);
  }

  /**
   * Acts only on tracked requests. It deletes their replacements from the VM, drops the map
   * entries, and removes the request from the type list that holds it.
   */
  private void deleteBreakpointRequest(BreakpointRequest req) {
    RequestInfo ri = requestInfo.remove(req);
    if (ri == null) {
      return;
    }

    if (log.isEnabled()) {
      Location loc = req.location();
      ReferenceType rt = loc.declaringType();
      log.log("delete request " + loc + " " + rt.name() + "#" + loc.method().name());
    }

    for (BreakpointRequest r : ri.ourRequests) {
      try {
        vm.underlying().eventRequestManager().deleteEventRequest(r);
      } catch (InternalException e) {
      }
      vm.getBreakpointsMonitor().dump();
      originalRequest.remove(r);
    }

    synchronized (requestsByType) {
      for (Collection<BreakpointRequest> requests : requestsByType.values()) {
        // A request is added under one declaring type only in createBreakpointRequest, so the
        // search stops at the first list that held it.
        if (requests.remove(req)) {
          break;
        }
      }
    }

  }

  /**
   * Clears the bookkeeping only; no request is deleted through the VM's event request manager.
   */
  public void deleteAll() {
    requestInfo.clear();
    originalRequest.clear();
    requestsByType.clear();
  }

  public void deleteEventRequest(EventRequest er) {
    // Requests of other kinds are ignored here.
    if (er instanceof BreakpointRequest) {
      BreakpointRequest req = (BreakpointRequest) er;
      deleteBreakpointRequest(req);
      vm.getBreakpointsMonitor().dump();
    }
  }

  public void deleteEventRequests(List<? extends EventRequest> requests) {
    // A null list is treated as empty.
    if (requests == null) {
      return;
    }
    for (EventRequest er : requests) {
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
    return requestInfo.get(req);
  }

  /**
   * Records the debugger's settings for one request so they can be applied to each replacement
   * created later; it does no locking of its own.
   */
  static class RequestInfo {
    List<ObjectReference> instanceFilters = new ArrayList<>(1);
    List<ThreadReference> threadFilters = new ArrayList<>(1);
    List<Integer> countFilters = new ArrayList<>(1);
    /**
     * Starts disabled, as JDI event requests are when created.
     */
    boolean enabled = false;
    /**
     * Stays 0 until setSuspendPolicy is called or recreateBreakpoint copies the policy from the
     * debugger's request.
     */
    int suspendPolicy;
    List<BreakpointRequest> ourRequests = new ArrayList<>(1);

    public void addInstanceFilter(ObjectReference or) {
      instanceFilters.add(or);
      for (BreakpointRequest req : ourRequests) {
        req.addInstanceFilter(or);
      }
    }

    public void addThreadFilter(ThreadReference tr) {
      threadFilters.add(tr);
      for (BreakpointRequest req : ourRequests) {
        req.addThreadFilter(tr);
      }
    }

    public void addCountFilter(int count) {
      countFilters.add(Integer.valueOf(count));
      for (BreakpointRequest req : ourRequests) {
        req.addCountFilter(count);
      }
    }

    public void setEnabled(boolean val) {
      enabled = val;
      for (BreakpointRequest req : ourRequests) {
        req.setEnabled(val);
      }
    }

    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;
      for (BreakpointRequest req : ourRequests) {
        req.setSuspendPolicy(policy);
      }

    }

    public void addRequest(BreakpointRequest req) {
      ourRequests.add(req);
      for (ObjectReference val : instanceFilters) {
        req.addInstanceFilter(val);
      }
      for (ThreadReference val : threadFilters) {
        req.addThreadFilter(val);
      }
      // Count filters are replayed in the order they were added.
      for (int val : countFilters) {
        req.addCountFilter(val);
      }
      req.setSuspendPolicy(suspendPolicy);
      // Enabled last because JDI refuses new filters on an enabled request, so every filter must
      // already be in place.
      req.setEnabled(enabled);
    }
  }
}
