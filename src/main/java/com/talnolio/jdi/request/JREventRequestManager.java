/*
 * Each call is forwarded to the wrapped manager, and breakpoint, class-prepare, method entry/exit
 * and step requests are also reported to per-kind managers reached through jrVirtualMachine().
 * Creation asks the underlying manager for a raw request, registers that raw request with the
 * matching side manager, and only then wraps it. The listing methods for those kinds pass the raw
 * list through the side manager's filter before wrapping. Deletion removes requests from the
 * target VM first and then from every side manager. Arguments that are JR wrappers are unwrapped
 * through JRWrapper or JRRequestWrapper before they reach the underlying manager.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.Field;
import com.sun.jdi.InternalException;
import com.sun.jdi.Location;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.AccessWatchpointRequest;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.ClassUnloadRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.ExceptionRequest;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.ModificationWatchpointRequest;
import com.sun.jdi.request.MonitorContendedEnterRequest;
import com.sun.jdi.request.MonitorContendedEnteredRequest;
import com.sun.jdi.request.MonitorWaitRequest;
import com.sun.jdi.request.MonitorWaitedRequest;
import com.sun.jdi.request.StepRequest;
import com.sun.jdi.request.ThreadDeathRequest;
import com.sun.jdi.request.ThreadStartRequest;
import com.sun.jdi.request.VMDeathRequest;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.IntellijDebugIntegration;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Wraps a JDI EventRequestManager. Each call goes to the underlying manager, and results come back
 * as JR wrappers. Any Throwable is passed to ExceptionFilter.processException, and whatever that
 * returns becomes the result.
 */
public class JREventRequestManager extends JRMirror implements EventRequestManager {
  /**
   * Hands the VM wrapper and the raw manager to JRMirror, which underlying() later reads back.
   */
  public JREventRequestManager(JRVirtualMachine virtualMachine, EventRequestManager underlying) {
    super(virtualMachine,underlying);
  }

  /**
   * Casts the object held by JRMirror back to EventRequestManager; each method calls it inside its
   * try block, so a failed cast would also go to ExceptionFilter.
   */
  public EventRequestManager underlying () {
    return (EventRequestManager) super.underlying();
  }

  /**
   * Not filtered or registered anywhere: the raw list is wrapped as it comes from the underlying
   * manager, as for the other plain request kinds below.
   */
  public List<AccessWatchpointRequest> accessWatchpointRequests() {
    try {
      return JRRequestWrapper.wrapAccessWatchpointRequests(jrVirtualMachine(), underlying().accessWatchpointRequests());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<BreakpointRequest> breakpointRequests() {
    try {
      List<BreakpointRequest> requests = underlying().breakpointRequests();
      // The event manager's filter decides which raw breakpoint requests are listed at all, before
      // any replacement mapping is applied.
      requests = jrVirtualMachine().eventManager().filterOurBreakpointRequest(requests);
      // Replacements made after a reload stand for the request they replaced, shown once.
      Set<BreakpointRequest> shown = new LinkedHashSet<BreakpointRequest>();
      // Example: for raw [R1, R2, B] where the breakpoint manager maps R2 back to R1, both R1 and
      // R2 add R1 to the LinkedHashSet, giving [R1, B] in first-seen order; a request with no
      // mapping stands for itself.
      for (BreakpointRequest req : requests) {
        EventRequest original = jrVirtualMachine().breakpointManager().originalBreakpointRequest(req);
        shown.add(original != null ? (BreakpointRequest) original : req);
      }
      // Copies the set into a list so that the first-seen order survives wrapping.
      return JRRequestWrapper.wrapBreakpointRequests(jrVirtualMachine(), new ArrayList<BreakpointRequest>(shown));
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<ClassPrepareRequest> classPrepareRequests() {
    try {
      List<ClassPrepareRequest> requests = underlying().classPrepareRequests();
      // Filtered by the class-prepare manager, the same manager that createClassPrepareRequest
      // registers new requests with.
      requests = jrVirtualMachine().classPrepareManager().filterOurClassPrepareRequest(requests);
      return JRRequestWrapper.wrapClassPrepareRequests(jrVirtualMachine(), requests);
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<ClassUnloadRequest> classUnloadRequests() {
    try {
      return JRRequestWrapper.wrapClassUnloadRequests(jrVirtualMachine(), underlying().classUnloadRequests());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * Only the field is unwrapped; the new request is wrapped without being registered with any side
   * manager.
   */
  public AccessWatchpointRequest createAccessWatchpointRequest( Field field ) {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createAccessWatchpointRequest(JRWrapper.unwrap(field)));
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr, field);
    }
  }

  public BreakpointRequest createBreakpointRequest(Location location) {
    try {
      // Unwrapping comes first so that both the IntelliJ location step and the underlying manager
      // receive the raw Location.
      location = JRWrapper.unwrap(location);
      // The Location given to the underlying manager is whatever this helper returns, not the
      // caller's object.
      location = IntellijDebugIntegration.wrapLocationCodeIndexOnly(location);
      BreakpointRequest req = underlying().createBreakpointRequest(location);
      // The raw request is recorded with the breakpoint manager before the wrapper is built;
      // deleteEventRequest, deleteEventRequests and deleteAllBreakpoints remove it from there
      // again.
      jrVirtualMachine().breakpointManager().createBreakpointRequest(req);
      return JRRequestWrapper.wrap(jrVirtualMachine(), req);
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr, new Object[] {location});
    }
  }

  public ClassPrepareRequest createClassPrepareRequest() {
    try {
      // The underlying manager creates the request first, so a failure there means nothing is
      // registered with the class-prepare manager.
      ClassPrepareRequest req = underlying().createClassPrepareRequest();
      jrVirtualMachine().classPrepareManager().createClassPrepareRequest(req);
      return JRRequestWrapper.wrap(jrVirtualMachine(), req);
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public ClassUnloadRequest createClassUnloadRequest() {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createClassUnloadRequest());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * The reference type is unwrapped, while the two notify flags are passed unchanged.
   */
  public ExceptionRequest createExceptionRequest( ReferenceType rt, boolean notifyCaught, boolean notifyUncaught ) {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createExceptionRequest(JRWrapper.unwrap(rt), notifyCaught, notifyUncaught));
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr, new Object[] {rt, Boolean.valueOf(notifyCaught), Boolean.valueOf(notifyUncaught)});
    }
  }

  public MethodEntryRequest createMethodEntryRequest() {
    try {
      // Registered with the method breakpoint manager, which JRMethodEntryRequest later informs of
      // every filter, enable and suspend-policy change for this raw request.
      MethodEntryRequest req = underlying().createMethodEntryRequest();
      jrVirtualMachine().methodBreakpointManager().createMethodEntryRequest(req);
      return JRRequestWrapper.wrap(jrVirtualMachine(), req);
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }


  public MethodExitRequest createMethodExitRequest() {
    try {
      // Handled like method entry: created, registered with the method breakpoint manager, then
      // wrapped.
      MethodExitRequest req = underlying().createMethodExitRequest();
      jrVirtualMachine().methodBreakpointManager().createMethodExitRequest(req);
      return JRRequestWrapper.wrap(jrVirtualMachine(), req);
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public ModificationWatchpointRequest createModificationWatchpointRequest(Field field) {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createModificationWatchpointRequest(JRWrapper.unwrap(field)));
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr,field);
    }
  }

  public MonitorContendedEnterRequest createMonitorContendedEnterRequest() {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createMonitorContendedEnterRequest());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public MonitorContendedEnteredRequest createMonitorContendedEnteredRequest() {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createMonitorContendedEnteredRequest());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public MonitorWaitRequest createMonitorWaitRequest() {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createMonitorWaitRequest());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public MonitorWaitedRequest createMonitorWaitedRequest() {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createMonitorWaitedRequest());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * Only the thread is unwrapped; size and depth are handed to the underlying manager as given, so
   * their valid values are those of the JDI StepRequest constants.
   */
  public StepRequest createStepRequest(ThreadReference tr, int size, int depth  ) {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createStepRequest(JRWrapper.unwrap(tr), size, depth));
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr, new Object[] {Integer.valueOf(size), Integer.valueOf(depth)});
    }
  }

  public ThreadDeathRequest createThreadDeathRequest() {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createThreadDeathRequest());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public ThreadStartRequest createThreadStartRequest() {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createThreadStartRequest());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public VMDeathRequest createVMDeathRequest() {
    try {
      return JRRequestWrapper.wrap(jrVirtualMachine(), underlying().createVMDeathRequest());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public void deleteAllBreakpoints() {
    try {
      // The target VM is cleared first; if that call throws, the catch skips both side-manager
      // updates.
      underlying().deleteAllBreakpoints();
      // After the VM is cleared, the breakpoint manager drops all its records and the method
      // breakpoint manager is told of the bulk deletion.
      jrVirtualMachine().breakpointManager().deleteAll();
      jrVirtualMachine().methodBreakpointManager().allBreakpointsDeleted();
    } catch (Throwable thr) {
      // In void methods the filter's return value is discarded, so a failure is reported but never
      // returned.
      ExceptionFilter.processException(this, thr);
    }
  }

  public void deleteEventRequest( EventRequest er ) {
    try {
      // The wrapper is unwrapped so that the underlying manager and the side managers see the same
      // raw request they stored.
      EventRequest req = JRRequestWrapper.unwrap(er);
      // The nested try lets an InternalException from the VM still reach the side-manager cleanup
      // below; any other Throwable skips it.
      try {
        underlying().deleteEventRequest(req);
      } catch (InternalException ex) {
        // ignored, the own managers are still cleaned up below
      }
      // All four managers receive the raw request whatever its kind, so each is asked to forget a
      // request it may never have registered.
      jrVirtualMachine().breakpointManager().deleteEventRequest(req);
      jrVirtualMachine().classPrepareManager().deleteEventRequest(req);
      jrVirtualMachine().stepManager().deleteEventRequest(req);
      jrVirtualMachine().methodBreakpointManager().deleteEventRequest(req);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, er);
    }
  }

  public void deleteEventRequests( List<? extends EventRequest> requests ) {
    try {
      // The unwrapped list is kept and passed to each side manager after the VM deletion succeeds.
      List<? extends EventRequest> list = JRRequestWrapper.unwrapEventRequests(requests);
      underlying().deleteEventRequests(JRRequestWrapper.unwrapEventRequests(requests));
      // Unlike deleteEventRequest, there is no nested catch here, so any exception from the VM
      // deletion skips all four side managers.
      jrVirtualMachine().breakpointManager().deleteEventRequests(list);
      jrVirtualMachine().classPrepareManager().deleteEventRequests(list);
      jrVirtualMachine().stepManager().deleteEventRequests(list);
      jrVirtualMachine().methodBreakpointManager().deleteEventRequests(list);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, requests);
    }
  }


  public List<ExceptionRequest> exceptionRequests() {
    try {
      return JRRequestWrapper.wrapExceptionRequests(jrVirtualMachine(), underlying().exceptionRequests());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<MethodEntryRequest> methodEntryRequests() {
    try {
      // The method breakpoint manager filters the raw list before it is wrapped, matching how
      // createMethodEntryRequest registers with that manager.
      List<MethodEntryRequest> requests = jrVirtualMachine().methodBreakpointManager().filterOurMethodEntryRequest(underlying().methodEntryRequests());
      return JRRequestWrapper.wrapMethodEntryRequests(jrVirtualMachine(), requests);
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<MethodExitRequest> methodExitRequests() {
    try {
      // Filtered by the method breakpoint manager in the same way as method entry requests.
      List<MethodExitRequest> requests = jrVirtualMachine().methodBreakpointManager().filterOurMethodExitRequest(underlying().methodExitRequests());
      return JRRequestWrapper.wrapMethodExitRequests(jrVirtualMachine(), requests);
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<ModificationWatchpointRequest> modificationWatchpointRequests() {
    try {
      return JRRequestWrapper.wrapModificationWatchpointRequests(jrVirtualMachine(), underlying().modificationWatchpointRequests());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<MonitorContendedEnterRequest> monitorContendedEnterRequests() {
    try {
      return JRRequestWrapper.wrapMonitorContendedEnterRequests(jrVirtualMachine(), underlying().monitorContendedEnterRequests());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<MonitorContendedEnteredRequest> monitorContendedEnteredRequests() {
    try {
      return JRRequestWrapper.wrapMonitorContendedEnteredRequests(jrVirtualMachine(), underlying().monitorContendedEnteredRequests());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<MonitorWaitRequest> monitorWaitRequests() {
    try {
      return JRRequestWrapper.wrapMonitorWaitRequests(jrVirtualMachine(), underlying().monitorWaitRequests());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<MonitorWaitedRequest> monitorWaitedRequests() {
    try {
      return JRRequestWrapper.wrapMonitorWaitedRequests(jrVirtualMachine(), underlying().monitorWaitedRequests());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<StepRequest> stepRequests() {
    try {
      // The step manager filters the raw step list before wrapping, and the same manager is
      // cleaned up on deletion.
      return JRRequestWrapper.wrapStepRequests(jrVirtualMachine(), jrVirtualMachine().stepManager().filterOurStepRequest(underlying().stepRequests()));
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<ThreadDeathRequest> threadDeathRequests() {
    try {
      return JRRequestWrapper.wrapThreadDeathRequests(jrVirtualMachine(), underlying().threadDeathRequests());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<ThreadStartRequest> threadStartRequests() {
    try {
      return JRRequestWrapper.wrapThreadStartRequests(jrVirtualMachine(), underlying().threadStartRequests());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public List<VMDeathRequest> vmDeathRequests() {
    try {
      return JRRequestWrapper.wrapVMDeathRequests(jrVirtualMachine(), underlying().vmDeathRequests());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }
}
