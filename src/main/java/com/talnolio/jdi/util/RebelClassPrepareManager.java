/*
 * Mirrors each class prepare request with a companion request whose class filters are narrowed to
 * versioned class names. createClassPrepareRequest records a RequestInfo and creates one companion
 * on the underlying request manager. Filter, policy and enable calls made for the original are
 * stored and forwarded to its companions. A companion is only switched on once an exact class name
 * filter has been added. The reverse map lets callers translate companion events back to the
 * original and drop companions from request lists.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RebelClassPrepareManager {

  private static final Logger log = Logger.getLogger("classprepare");

  private final JRVirtualMachine vm;

  /**
   * Keyed by the caller's request; requests absent from it are ignored by every mutator.
   */
  private Map/*<ClassPrepareRequest, RequestInfo>*/ requestInfo = Collections.synchronizedMap(new HashMap());

  /**
   * Companion to original; its key set is also how filterOurClassPrepareRequest recognises
   * companions.
   */
  private Map/*<ClassPrepareRequest, ClassPrepareRequest>*/ originalRequest = Collections.synchronizedMap(new HashMap());

  public RebelClassPrepareManager(JRVirtualMachine vm) {
    this.vm = vm;
  }

  public void createClassPrepareRequest(ClassPrepareRequest req) {
    if (!Configuration.getInstance().handleBreakpoints()) {
      return;
    }

    RequestInfo ri = new RequestInfo();
    // Copied before addRequest so the companion inherits the original's suspend policy.
    ri.suspendPolicy = req.suspendPolicy();
    requestInfo.put(req, ri);
    // Only the request's suspend policy is known at this point, so the companion starts disabled
    // with no filters.
    ClassPrepareRequest newReq = vm.underlying().eventRequestManager().createClassPrepareRequest();
    ri.addRequest(newReq);
    originalRequest.put(newReq, req);
  }

  /**
   * The type a class prepare event reports: the current version of the prepared class.
   */
  public ReferenceType getReferenceType(ReferenceType rt) {
    return vm.getCurrentType(rt);
  }

  /**
   * Returns the original request for a companion, or null for any other request.
   */
  public EventRequest originalClassPrepareRequest(EventRequest req) {
    return (EventRequest) originalRequest.get(req);
  }

  /**
   * Deletes every companion from the underlying request manager and drops its reverse mapping; the
   * original request is not deleted here, and an unknown request is a no-op.
   */
  private void deleteClassPrepareRequest(ClassPrepareRequest req) {
    RequestInfo ri = (RequestInfo) requestInfo.remove(req);
    if (ri == null) return;
    for (Iterator i = ri.ourRequests.iterator(); i.hasNext();) {
      ClassPrepareRequest r = (ClassPrepareRequest) i.next();
      vm.underlying().eventRequestManager().deleteEventRequest(r);
      originalRequest.remove(r);
    }
  }

  /**
   * Builds a new list holding, in order, only the requests that are not companions; [original,
   * companion] gives [original], and the input list is not changed.
   */
  public List/*<ClassPrepareRequest>*/ filterOurClassPrepareRequest(List/*<ClassPrepareRequest>*/requests) {
    List/*<ClassPrepareRequest>*/ result = new ArrayList();
    for (Iterator it = requests.iterator(); it.hasNext();) {
      ClassPrepareRequest cpr =  (ClassPrepareRequest) it.next();
      if (!originalRequest.containsKey(cpr)) {
        result.add(cpr);
      }
    }
    return result;
  }

  public void deleteEventRequest(EventRequest er) {
    if (er instanceof ClassPrepareRequest) {
      deleteClassPrepareRequest((ClassPrepareRequest) er);
    }
  }

  public void deleteEventRequests(List/*<? extends EventRequest>*/ requests) {
    if (requests == null) return;
    for (Iterator i = requests.iterator(); i.hasNext();) {
      EventRequest er = (EventRequest) i.next();
      deleteEventRequest(er);
    }
  }

  public void addClassExclusionFilter(ClassPrepareRequest req, String classPattern) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addClassExclusionFilter(classPattern);
    }
  }

  public void addClassFilter(ClassPrepareRequest req, ReferenceType rt) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addClassFilter(rt);
    }
  }

  public void addClassFilter(ClassPrepareRequest req, String classPattern) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      // Only a pattern with no leading or trailing '*' is treated as an exact class name: "a.B"
      // becomes "a.B" followed by VERSIONED_NAME_INSERT and "*", while "a.*" or "*.B" pass through
      // unchanged and do not allow the companion to be enabled.
      if (!classPattern.startsWith("*") && !classPattern.endsWith("*")) {
        // Narrow the filter to the versioned classes of the requested class
        classPattern = classPattern + RebelConstants.VERSIONED_NAME_INSERT + "*";
        // Must happen before enable for the companion to switch on, since setEnabled only forwards
        // the flag after mayEnable is set.
        ri.mayEnable();
        if(log.isEnabled()) log.log("submit additional request for " + classPattern);
      }
      // Stored as well as applied, so any companion added later gets the rewritten pattern.
      ri.addClassFilter(classPattern);
    }
  }

  public void addCountFilter(ClassPrepareRequest req, int count) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addCountFilter(count);
    }
  }

  public void addSourceNameFilter(ClassPrepareRequest req, String sourceNamePattern) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.addSourceNameFilter(sourceNamePattern);
    }
  }

  public void disable(ClassPrepareRequest req) {
    setEnabled(req, false);
  }

  public void enable(ClassPrepareRequest req) {
    setEnabled(req, true);
  }

  public void setEnabled(ClassPrepareRequest req, boolean val) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setEnabled(val);
    }
  }

  public void setSuspendPolicy(ClassPrepareRequest req, int policy) {
    RequestInfo ri = getRequestInfo(req);
    if (ri != null) {
      ri.setSuspendPolicy(policy);
    }
  }

  private RequestInfo getRequestInfo(ClassPrepareRequest req) {
    return (RequestInfo) requestInfo.get(req);
  }

  /**
   * Stored filters and flags for one original; each setter records the value and forwards it to
   * existing companions so addRequest can replay it.
   */
  static class RequestInfo {

    List/*<String>*/ classExclusionFilters = new ArrayList(1);
    List/*<String>*/ classFilters = new ArrayList(1);
    List/*<ReferenceType>*/ classTypeFilters = new ArrayList(1);
    List/*<String>*/ sourceNamePatternFilters = new ArrayList(1);

    boolean enabled = false;
    boolean mayEnable = false;
    /**
     * Zero until set; createClassPrepareRequest copies the original's policy here before the first
     * companion is added.
     */
    int suspendPolicy;

    List/*<ClassPrepareRequest>*/ ourRequests = new ArrayList(1);

    public void addClassExclusionFilter(String classPattern) {
      classExclusionFilters.add(classPattern);
      for (Iterator i = ourRequests.iterator(); i.hasNext();) {
        ClassPrepareRequest req = (ClassPrepareRequest) i.next();
        req.addClassExclusionFilter(classPattern);
      }
    }

    public void addClassFilter(String classPattern) {
      classFilters.add(classPattern);
      for (Iterator i = ourRequests.iterator(); i.hasNext();) {
        ClassPrepareRequest req = (ClassPrepareRequest) i.next();
        req.addClassFilter(classPattern);
      }
    }

    public void addClassFilter(ReferenceType rt) {
      classTypeFilters.add(rt);
      for (Iterator i = ourRequests.iterator(); i.hasNext();) {
        ClassPrepareRequest req = (ClassPrepareRequest) i.next();
        req.addClassFilter(rt);
      }
    }

    public void addSourceNameFilter(String sourceNamePattern) {
      sourceNamePatternFilters.add(sourceNamePattern);
      for (Iterator i = ourRequests.iterator(); i.hasNext();) {
        ClassPrepareRequest req = (ClassPrepareRequest) i.next();
        req.addSourceNameFilter(sourceNamePattern);
      }
    }

    /**
     * Unlike the other filters the count is not stored, so only companions existing at the time of
     * the call receive it and addRequest does not replay it.
     */
    public void addCountFilter(int count) {
      for (Iterator i = ourRequests.iterator(); i.hasNext();) {
        ClassPrepareRequest req = (ClassPrepareRequest) i.next();
        req.addCountFilter(count);
      }
    }

    /**
     * The flag is always recorded, but companions are switched only after mayEnable: after
     * addClassFilter with "a.*" an enable call leaves the companion disabled, while after "a.B" it
     * enables it. An enable call made before the exact filter leaves companions untouched until
     * setEnabled runs again.
     */
    public void setEnabled(boolean val) {
      enabled = val;
      if (!mayEnable) {
        return;
      }

      for (Iterator i = ourRequests.iterator(); i.hasNext();) {
        ClassPrepareRequest req = (ClassPrepareRequest) i.next();
        req.setEnabled(val);
      }
    }

    public void setSuspendPolicy(int policy) {
      suspendPolicy = policy;

      for (Iterator i = ourRequests.iterator(); i.hasNext();) {
        ClassPrepareRequest req = (ClassPrepareRequest) i.next();
        req.setSuspendPolicy(policy);
      }
    }

    public void addRequest(ClassPrepareRequest req) {
      ourRequests.add(req);

      for (Iterator i = classExclusionFilters.iterator(); i.hasNext();) {
        String s = (String) i.next();
        req.addClassExclusionFilter(s);
      }
      for (Iterator i = classFilters.iterator(); i.hasNext();) {
        String s = (String) i.next();
        req.addClassFilter(s);
      }
      for (Iterator i = classTypeFilters.iterator(); i.hasNext();) {
        ReferenceType rt = (ReferenceType) i.next();
        req.addClassFilter(rt);
      }
      for (Iterator i = sourceNamePatternFilters.iterator(); i.hasNext();) {
        String s = (String) i.next();
        req.addSourceNameFilter(s);
      }

      // Policy and enabled flag come after the filters because JDI only accepts filters on
      // disabled requests.
      req.setSuspendPolicy(suspendPolicy);
      req.setEnabled(enabled);
    }

    /**
     * One-way switch; nothing clears it.
     */
    void mayEnable() {
      this.mayEnable = true;
    }

  }
}
