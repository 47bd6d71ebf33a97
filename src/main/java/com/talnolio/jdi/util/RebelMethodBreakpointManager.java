/*
 * Mirrors each method entry or exit request made by a debugger client with companion requests
 * created in the underlying VM through its event request manager. For each client request, an info
 * object records the request's filters, suspend policy and enabled state, and replays every change
 * onto the companions. Two reverse maps link each companion back to its client request, so events
 * can be translated back and request listings can hide companions. A create method must run first
 * for a client request; every later call looks up the info by that request and does nothing when
 * none is recorded. Through this manager, companions are switched on only after a plain class-name
 * filter has been widened, which marks the info as allowed to enable.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.request.JRMethodEntryRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RebelMethodBreakpointManager {

  /**
   * Supplies the underlying VM whose event request manager creates and deletes the companion
   * requests.
   */
  private final JRVirtualMachine vm;

  /**
   * Keyed by the client's own request; each single call on this map is synchronized on the map.
   */
  private Map<MethodEntryRequest, MethodEntryRequestInfo> mapEntryRequestToRequestInfo = Collections.synchronizedMap(new HashMap<MethodEntryRequest, MethodEntryRequestInfo>());
  /**
   * Maps each companion back to its client request; findOriginalRequest reads it, and
   * filterOurMethodEntryRequest uses its keys to hide companions.
   */
  private Map<MethodEntryRequest, MethodEntryRequest> mapEntryRequestToOriginalRequest = Collections.synchronizedMap(new HashMap<MethodEntryRequest, MethodEntryRequest>());

  /**
   * Exit-side counterpart of the entry info map, keyed by the client's exit request.
   */
  private Map<MethodExitRequest, MethodExitRequestInfo> mapExitRequestToRequestInfo = Collections.synchronizedMap(new HashMap<MethodExitRequest, MethodExitRequestInfo>());
  /**
   * Maps each exit companion back to its client request, for findOriginalRequest and
   * filterOurMethodExitRequest.
   */
  private Map<MethodExitRequest, MethodExitRequest> mapExitRequestToOriginalRequest = Collections.synchronizedMap(new HashMap<MethodExitRequest, MethodExitRequest>());

  /**
   * Set for the IDE's reactor filter: its next method entry request is parked here until undelay().
   */
  public boolean delayNextMethodEntryRequest;
  public JRMethodEntryRequest delayedMethodEntryRequest;

  public RebelMethodBreakpointManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  /**
   * Get the original requests while the new ones are used in vm
   *
   * @return the request user created, to which user should refer to as EventRequest.
   */
  public EventRequest findOriginalRequest(EventRequest r) {
    // A null request gives null back.
    if (r == null) {
      return null;
    }

    // For an entry request that is not a known companion, get returns null rather than r; only
    // request kinds other than entry and exit pass through unchanged.
    if (r instanceof MethodEntryRequest) {
      return mapEntryRequestToOriginalRequest.get(r);
    }

    if (r instanceof MethodExitRequest) {
      return mapExitRequestToOriginalRequest.get(r);
    }

    return r;
  }

  /**
   * When breakpoint handling is off, nothing is recorded, so every later call made with req finds
   * no info and does nothing.
   */
  public void createMethodExitRequest(MethodExitRequest req) {
    if (!Configuration.getInstance().handleBreakpoints()) {
      return;
    }
    MethodExitRequestInfo ri = new MethodExitRequestInfo();
    // The client's policy is copied before addRequest, so the companion starts with it; its
    // enabled flag starts false.
    ri.suspendPolicy = req.suspendPolicy();
    mapExitRequestToRequestInfo.put(req, ri);

    // Creates a fresh companion; the client's req is never sent to the underlying VM here and
    // serves only as a map key.
    MethodExitRequest newReq = vm.underlying().eventRequestManager().createMethodExitRequest();
    ri.addRequest(newReq);

    mapExitRequestToOriginalRequest.put(newReq, req);
  }

  /**
   * Entry-side twin of createMethodExitRequest, with the same no-op when breakpoint handling is
   * off.
   */
  public void createMethodEntryRequest(MethodEntryRequest req) {
    if (!Configuration.getInstance().handleBreakpoints()) {
      return;
    }
    MethodEntryRequestInfo ri = new MethodEntryRequestInfo();
    ri.suspendPolicy = req.suspendPolicy();
    mapEntryRequestToRequestInfo.put(req, ri);

    MethodEntryRequest newReq = vm.underlying().eventRequestManager().createMethodEntryRequest();
    ri.addRequest(newReq);

    mapEntryRequestToOriginalRequest.put(newReq, req);
  }

  /**
   * deleteAllBreakpoints deletes breakpoint requests only; the method entry and exit requests kept
   * here stay.
   */
  public void allBreakpointsDeleted() {
  }

  /**
   * Expects the client's request: a companion or an unknown request makes remove return null, and
   * nothing happens.
   */
  private void deleteMethodEntryRequest(MethodEntryRequest req) {
    MethodEntryRequestInfo ri = mapEntryRequestToRequestInfo.remove(req);
    if (ri == null) {
      return;
    }
    // Each companion is deleted in the VM and dropped from the reverse map, so findOriginalRequest
    // no longer translates it.
    for (MethodEntryRequest r : ri.ourRequests) {
      vm.underlying().eventRequestManager().deleteEventRequest(r);
      mapEntryRequestToOriginalRequest.remove(r);
    }
  }

  /**
   * Returns a new list in the original order without companions; for example, [client A, companion
   * of A, B] gives [client A, B]. The input list is left untouched.
   */
  public List<MethodEntryRequest> filterOurMethodEntryRequest(List<MethodEntryRequest> requests) {
    List<MethodEntryRequest> result = new ArrayList<MethodEntryRequest>();
    for (MethodEntryRequest req : requests) {
      if (!mapEntryRequestToOriginalRequest.containsKey(req)) {
        result.add(req);
      }
    }
    return result;
  }

  public List<MethodExitRequest> filterOurMethodExitRequest(List<MethodExitRequest> requests) {
    List<MethodExitRequest> result = new ArrayList<MethodExitRequest>();
    for (MethodExitRequest req : requests) {
      if (!mapExitRequestToOriginalRequest.containsKey(req)) {
        result.add(req);
      }
    }
    return result;
  }

  /**
   * Same steps as deleteMethodEntryRequest, for exit requests.
   */
  private void deleteMethodExitRequest(MethodExitRequest req) {
    MethodExitRequestInfo ri = mapExitRequestToRequestInfo.remove(req);
    if (ri == null) {
      return;
    }
    for (MethodExitRequest r : ri.ourRequests) {
      vm.underlying().eventRequestManager().deleteEventRequest(r);
      mapExitRequestToOriginalRequest.remove(r);
    }
  }

  /**
   * Other request kinds and null are ignored here.
   */
  public void deleteEventRequest(EventRequest er) {
    if (er instanceof MethodEntryRequest) {
      deleteMethodEntryRequest((MethodEntryRequest) er);
    } else if (er instanceof MethodExitRequest) {
      deleteMethodExitRequest((MethodExitRequest) er);
    }
  }

  /**
   * A null list is ignored; each element is routed on its own.
   */
  public void deleteEventRequests(List<? extends EventRequest> requests) {
    if (requests == null) {
      return;
    }
    for (EventRequest er : requests) {
      deleteEventRequest(er);
    }
  }

  /**
   * The filter is stored in the info, applied to existing companions, and replayed onto any
   * companion added later by addRequest.
   */
  public void addInstanceFilter(EventRequest req, ObjectReference or) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        ri.addInstanceFilter(or);
      }
    } else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        ri.addInstanceFilter(or);
      }
    }
  }

  /**
   * Thread filter handling follows the same store-and-replay path as instance filters.
   */
  public void addThreadFilter(EventRequest req, ThreadReference tr) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        ri.addThreadFilter(tr);
      }
    } else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        ri.addThreadFilter(tr);
      }
    }
  }

  /**
   * The count is replayed onto each companion separately, so each companion counts its own hits.
   */
  public void addCountFilter(EventRequest req, int count) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        ri.addCountFilter(count);
      }
    } else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        ri.addCountFilter(count);
      }
    }
  }

  /**
   * The result of setEnabled is dropped.
   */
  public void disable(EventRequest req) {
    setEnabled(req, false);
  }

  public boolean enable(EventRequest req) {
    return setEnabled(req, true);
  }

  /**
   * The companion requests follow the user's request, which may always be set as asked.
   */
  public boolean setEnabled(EventRequest req, boolean val) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        ri.setEnabled(val);
      }
    } else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        ri.setEnabled(val);
      }
    }
    return true;
  }

  /**
   * The policy is stored as well, so companions added later by addRequest receive it too.
   */
  public void setSuspendPolicy(MethodEntryRequest req, int policy) {
    MethodEntryRequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setSuspendPolicy(policy);
    }
  }

  public void setSuspendPolicy(MethodExitRequest req, int policy) {
    MethodExitRequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setSuspendPolicy(policy);
    }
  }

  /**
   * Returns null for companions and for requests that were never created here.
   */
  private MethodEntryRequestInfo getRequestInfo(MethodEntryRequest req) {
    return mapEntryRequestToRequestInfo.get(req);
  }

  private MethodExitRequestInfo getRequestInfo(MethodExitRequest req) {
    return mapExitRequestToRequestInfo.get(req);
  }

  /**
   * Exclusion patterns pass through unchanged and never set mayEnable.
   */
  public void addClassExclusionFilter(EventRequest req, String classPattern) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        ri.addClassExclusionFilter(classPattern);
      }
    } else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        ri.addClassExclusionFilter(classPattern);
      }
    }
  }

  /**
   * A type filter is added as given and does not set mayEnable, so on its own it never lets
   * companions be enabled.
   */
  public void addClassFilter(EventRequest req, ReferenceType rt) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        ri.addClassFilter(rt);
      }
    } else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        ri.addClassFilter(rt);
      }
    }
  }

  /**
   * A pattern with no '*' at either end is widened with RebelConstants.VERSIONED_NAME_INSERT plus
   * '*' and marks the info as enable-able. Patterns such as "com.foo.*" or "*Bar" are kept as they
   * are and leave mayEnable unchanged.
   */
  public void addClassFilter(EventRequest req, String classPattern) {
    if (req instanceof MethodEntryRequest) {
      MethodEntryRequestInfo ri = getRequestInfo((MethodEntryRequest) req);
      if (ri != null) {
        String modifiedClassPattern;
        // Example: "com.foo.Bar" becomes "com.foo.Bar" + VERSIONED_NAME_INSERT + "*". An empty
        // pattern takes this branch as well, and a null pattern throws here.
        if (!classPattern.startsWith("*") && !classPattern.endsWith("*")) {
          modifiedClassPattern = classPattern + RebelConstants.VERSIONED_NAME_INSERT + "*";
          // This does not switch anything on by itself: a setEnabled(true) made earlier only
          // stored the flag, and the companions change only on the next setEnabled call.
          ri.mayEnable();
        } else {
          modifiedClassPattern = classPattern;
        }
        ri.addClassFilter(modifiedClassPattern);
      }
    } else if (req instanceof MethodExitRequest) {
      MethodExitRequestInfo ri = getRequestInfo((MethodExitRequest) req);
      if (ri != null) {
        String modifiedClassPattern;
        if (!classPattern.startsWith("*") && !classPattern.endsWith("*")) {
          modifiedClassPattern = classPattern + RebelConstants.VERSIONED_NAME_INSERT + "*";
          ri.mayEnable();
        } else {
          modifiedClassPattern = classPattern;
        }
        ri.addClassFilter(modifiedClassPattern);
      }
    }
  }

  /**
   * The lists keep every filter in the order it was added, so addRequest can replay the full set
   * onto a new companion. Plain ArrayLists are used, so there is no locking of their own.
   */
  static class MethodEntryRequestInfo implements MethodRequestInfo {

    final List<String> classExclusionFilters = new ArrayList<String>(1);
    final List<String> classFilters = new ArrayList<String>(1);
    final List<ObjectReference> instanceFilters = new ArrayList<ObjectReference>(1);
    final List<ThreadReference> threadFilters = new ArrayList<ThreadReference>(1);
    final List<Integer> countFilters = new ArrayList<Integer>(1);
    final List<ReferenceType> classTypeFilters = new ArrayList<ReferenceType>(1);
    final List<String> sourceNamePatternFilters = new ArrayList<String>(1);
    final List<MethodEntryRequest> ourRequests = new ArrayList<MethodEntryRequest>(1);

    /**
     * Holds the client's last requested state, even while mayEnable is false.
     */
    volatile boolean enabled = false;
    /**
     * Set by mayEnable and never cleared in this class.
     */
    volatile boolean mayEnable = false;
    /**
     * Stays 0 until createMethodEntryRequest copies the client's policy.
     */
    volatile int suspendPolicy;

    @Override
    public void addClassExclusionFilter(String classPattern) {
      classExclusionFilters.add(classPattern);
      // JDI accepts filters only on disabled requests, so filters have to be added before the
      // companions are enabled.
      for (MethodEntryRequest req : ourRequests) {
        req.addClassExclusionFilter(classPattern);
      }
    }

    @Override
    public void addClassFilter(String classPattern) {
      classFilters.add(classPattern);
      for (MethodEntryRequest req : ourRequests) {
        req.addClassFilter(classPattern);
      }
    }

    @Override
    public void addClassFilter(ReferenceType rt) {
      classTypeFilters.add(rt);
      for (MethodEntryRequest req : ourRequests) {
        req.addClassFilter(rt);
      }
    }

    @Override
    public void addInstanceFilter(ObjectReference or) {
      instanceFilters.add(or);
      for (MethodEntryRequest req : ourRequests) {
        req.addInstanceFilter(or);
      }
    }

    @Override
    public void addThreadFilter(ThreadReference tr) {
      threadFilters.add(tr);
      for (MethodEntryRequest req : ourRequests) {
        req.addThreadFilter(tr);
      }
    }

    @Override
    public void addCountFilter(int count) {
      countFilters.add(count);
      for (MethodEntryRequest req : ourRequests) {
        req.addCountFilter(count);
      }
    }

    @Override
    public void setEnabled(boolean val) {
      this.enabled = val;
      // Until mayEnable is set, only the enabled field records the request.
      if (!mayEnable) {
        return;
      }
      for (MethodEntryRequest req : ourRequests) {
        req.setEnabled(val);
      }
    }

    @Override
    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;
      for (MethodEntryRequest req : ourRequests) {
        req.setSuspendPolicy(policy);
      }
    }

    @Override
    public void addRequest(EventRequest evtRequest) {
      // Throws ClassCastException if given anything other than an entry request.
      MethodEntryRequest req = (MethodEntryRequest) evtRequest;

      // The companion is listed before the replay, so later filter calls reach it as well.
      ourRequests.add(req);
      for (String s : classExclusionFilters) {
        req.addClassExclusionFilter(s);
      }

      for (String s : classFilters) {
        req.addClassFilter(s);
      }

      for (ReferenceType rt : classTypeFilters) {
        req.addClassFilter(rt);
      }

      // Count values are replayed as Integer objects and unboxed for JDI.
      for (Integer count : countFilters) {
        req.addCountFilter(count);
      }

      for (ObjectReference or : instanceFilters) {
        req.addInstanceFilter(or);
      }

      for (ThreadReference tr : threadFilters) {
        req.addThreadFilter(tr);
      }

      // The suspend policy and filters go on before setEnabled, because JDI accepts them only on a
      // disabled request.
      req.setSuspendPolicy(suspendPolicy);
      // Uses the stored flag directly, without checking mayEnable; at creation it is still false.
      req.setEnabled(enabled);
    }

    @Override
    public void mayEnable() {
      this.mayEnable = true;
    }

  }

  /**
   * Exit-side counterpart of MethodEntryRequestInfo, with the same fields, store-and-replay rule
   * and mayEnable gate.
   */
  static class MethodExitRequestInfo implements MethodRequestInfo {

    final List<String> classExclusionFilters = new ArrayList<String>(1);
    final List<String> classFilters = new ArrayList<String>(1);
    final List<ObjectReference> instanceFilters = new ArrayList<ObjectReference>(1);
    final List<ThreadReference> threadFilters = new ArrayList<ThreadReference>(1);
    final List<Integer> countFilters = new ArrayList<Integer>(1);
    final List<ReferenceType> classTypeFilters = new ArrayList<ReferenceType>(1);
    final List<String> sourceNamePatternFilters = new ArrayList<String>(1);
    final List<MethodExitRequest> ourRequests = new ArrayList<MethodExitRequest>(1);

    volatile boolean enabled = false;
    volatile boolean mayEnable = false;
    volatile int suspendPolicy;

    @Override
    public void addClassExclusionFilter(String classPattern) {
      classExclusionFilters.add(classPattern);
      // As on the entry side, filters reach companions only while those companions are disabled.
      for (MethodExitRequest req : ourRequests) {
        req.addClassExclusionFilter(classPattern);
      }
    }

    @Override
    public void addClassFilter(String classPattern) {
      classFilters.add(classPattern);
      for (MethodExitRequest req : ourRequests) {
        req.addClassFilter(classPattern);
      }
    }

    @Override
    public void addClassFilter(ReferenceType rt) {
      classTypeFilters.add(rt);
      for (MethodExitRequest req : ourRequests) {
        req.addClassFilter(rt);
      }
    }

    @Override
    public void addInstanceFilter(ObjectReference or) {
      instanceFilters.add(or);
      for (MethodExitRequest req : ourRequests) {
        req.addInstanceFilter(or);
      }
    }

    @Override
    public void addThreadFilter(ThreadReference tr) {
      threadFilters.add(tr);
      for (MethodExitRequest req : ourRequests) {
        req.addThreadFilter(tr);
      }
    }

    @Override
    public void addCountFilter(int count) {
      countFilters.add(count);
      for (MethodExitRequest req : ourRequests) {
        req.addCountFilter(count);
      }
    }

    @Override
    public void setEnabled(boolean val) {
      this.enabled = val;
      // While mayEnable is false, only the stored flag changes.
      if (!mayEnable) {
        return;
      }
      for (MethodExitRequest req : ourRequests) {
        req.setEnabled(val);
      }
    }

    @Override
    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;
      for (MethodExitRequest req : ourRequests) {
        req.setSuspendPolicy(policy);
      }
    }

    @Override
    public void addRequest(EventRequest evtRequest) {
      // Throws ClassCastException if given anything other than an exit request.
      MethodExitRequest req = (MethodExitRequest) evtRequest;

      ourRequests.add(req);
      for (String s : classExclusionFilters) {
        req.addClassExclusionFilter(s);
      }

      for (String s : classFilters) {
        req.addClassFilter(s);
      }

      for (ReferenceType rt : classTypeFilters) {
        req.addClassFilter(rt);
      }

      for (Integer count : countFilters) {
        req.addCountFilter(count);
      }

      for (ObjectReference or : instanceFilters) {
        req.addInstanceFilter(or);
      }

      for (ThreadReference tr : threadFilters) {
        req.addThreadFilter(tr);
      }

      // The suspend policy is set before enabling, for the same JDI reason as on the entry side.
      req.setSuspendPolicy(suspendPolicy);
      req.setEnabled(enabled);
    }

    @Override
    public void mayEnable() {
      this.mayEnable = true;
    }

  }

  /**
   * Shared contract for both info classes: each add or set records the value and then forwards it
   * to every companion, and addRequest replays the recorded values onto a new companion.
   */
  static interface MethodRequestInfo {
    void addClassExclusionFilter(String classPattern);

    void addClassFilter(String classPattern);

    void addClassFilter(ReferenceType rt);

    void addInstanceFilter(ObjectReference or);

    void addThreadFilter(ThreadReference tr);

    void addCountFilter(int count);

    void setEnabled(boolean val);

    void setSuspendPolicy(int policy);

    void addRequest(EventRequest evtRequest);

    void mayEnable();
  }

}
