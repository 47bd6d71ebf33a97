/*
 * Implements the JDI EventRequestManager by delegating each call to the underlying manager held by
 * JRMirror. Arguments that are JR proxies are unwrapped before the call, and results go through
 * JRRequestWrapper, so callers only ever hold wrapped requests. Creating breakpoint, class
 * prepare, method entry and method exit requests also registers the raw request with the matching
 * manager on jrVirtualMachine(). The delete methods repeat the deletion on the breakpoint, class
 * prepare, step and method breakpoint managers, so those managers follow the same raw objects the
 * target VM holds. Each interface method catches Throwable and passes it, with this object and
 * call arguments, to ExceptionFilter.processException.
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

import java.util.List;

/**
 * {@link EventRequestManager} proxy extension. 
 * It filters our own breakpoint and class prepare requests out of the returned lists
 * and keeps the breakpoint, class prepare, step and method breakpoint managers in sync.
 *
 */
public class JREventRequestManager extends JRMirror implements EventRequestManager {
  /**
   * Takes the owning JR virtual machine, through which every manager below is reached, and the JDI
   * manager that does the real work; both are passed to JRMirror.
   */
  public JREventRequestManager(JRVirtualMachine virtualMachine, EventRequestManager underlying) {
    super(virtualMachine, underlying);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public EventRequestManager underlying() {
    // The cast holds because the constructor accepts only an EventRequestManager as the underlying
    // object.
    return (EventRequestManager)super.underlying();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<AccessWatchpointRequest> accessWatchpointRequests() {
    // No JR manager takes part here: the target VM's list is wrapped as it stands, and the same
    // holds for every listing method except breakpoints and class prepares.
    try {
      return JRRequestWrapper.wrapAccessWatchpointRequests(
        jrVirtualMachine(),
        underlying().accessWatchpointRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<BreakpointRequest> breakpointRequests() {
    try {
      List<BreakpointRequest> requests = underlying().breakpointRequests();
      // Filtering runs on the raw list before wrapping, so a request removed by
      // filterOurBreakpointRequest never gets a wrapper; e.g. three raw requests with one removed
      // give the caller a two-element list.
      requests = jrVirtualMachine().eventManager().filterOurBreakpointRequest(requests);
      return JRRequestWrapper.wrapBreakpointRequests(
        jrVirtualMachine(),
        requests
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ClassPrepareRequest> classPrepareRequests() {
    try {
      List<ClassPrepareRequest> requests = underlying().classPrepareRequests();
      // Same filter-then-wrap order as breakpointRequests, but the filter lives on the class
      // prepare manager rather than the event manager.
      requests = jrVirtualMachine().classPrepareManager().filterOurClassPrepareRequest(requests);
      return JRRequestWrapper.wrapClassPrepareRequests(
        jrVirtualMachine(),
        requests
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
 public List<ClassUnloadRequest> classUnloadRequests() {
    try {
      return JRRequestWrapper.wrapClassUnloadRequests(
        jrVirtualMachine(),
        underlying().classUnloadRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public AccessWatchpointRequest createAccessWatchpointRequest(Field field) {
    try {
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        underlying().createAccessWatchpointRequest(
          JRWrapper.unwrap(field)
        )
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr, field);
    }
  }

  /**
   * <p>
   * Creates breakpoint request and registers it with the breakpoint manager.
   * </p>
   */
  @Override
  public BreakpointRequest createBreakpointRequest(Location location) {
    try {
      // Reassigning the parameter means the catch block also sees the unwrapped value, so
      // processException receives the raw JDI Location rather than the caller's object.
      location = JRWrapper.unwrap(location); 
      // If the target VM refuses the location and throws here, nothing has been registered with
      // the breakpoint manager yet.
      BreakpointRequest req = underlying().createBreakpointRequest(location);
      // The manager is handed the raw request, not the wrapper returned below; deleteEventRequest
      // also unwraps before calling the managers, so both sides work with raw objects.
      jrVirtualMachine().breakpointManager().createBreakpointRequest(req);

      return JRRequestWrapper.wrap(jrVirtualMachine(), req);
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr, location);
    }
  }

  /**
   * <p>
   * Creates class prepare request and registers it with the class prepare manager.
   * </p>
   */
  @Override
  public ClassPrepareRequest createClassPrepareRequest() {
    try {
      ClassPrepareRequest req = underlying().createClassPrepareRequest();
      // Registered before wrapping, like breakpoints, so the class prepare manager only sees raw
      // requests; a failed creation registers nothing.
      jrVirtualMachine().classPrepareManager().createClassPrepareRequest(req);
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        req
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ClassUnloadRequest createClassUnloadRequest() {
    try {
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        underlying().createClassUnloadRequest()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ExceptionRequest createExceptionRequest(ReferenceType rt, boolean notifyCaught, boolean notifyUncaught) {
    try {
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        underlying().createExceptionRequest(
          JRWrapper.unwrap(rt),
          notifyCaught,
          notifyUncaught
        )
      );
    } catch (Throwable thr) {
      // Both flags are forwarded so the exception handler sees the full call.
      return ExceptionFilter.processException(this, thr, rt, notifyCaught, notifyUncaught);
    }
  }

  /**
   * <p>
   * Creates method entry request and registers it with the method breakpoint manager.
   * </p> 
   */
  @Override
  public MethodEntryRequest createMethodEntryRequest() {
    try {
      MethodEntryRequest req = underlying().createMethodEntryRequest(); 
      // Method entry requests are registered so the method breakpoint manager can later be told of
      // filters, enablement and suspend policy changes made through JRMethodEntryRequest.
      jrVirtualMachine().methodBreakpointManager().createMethodEntryRequest(req);
      return JRRequestWrapper.wrap(jrVirtualMachine(), req);
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MethodExitRequest createMethodExitRequest() {
    try {
      MethodExitRequest req = underlying().createMethodExitRequest();
      // Registered in the same way as method entry requests, for JRMethodExitRequest to report to.
      jrVirtualMachine().methodBreakpointManager().createMethodExitRequest(req);
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        req
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ModificationWatchpointRequest createModificationWatchpointRequest(Field field) {
    try {
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        underlying().createModificationWatchpointRequest(
          JRWrapper.unwrap(field)
        )
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr, field);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MonitorContendedEnterRequest createMonitorContendedEnterRequest() {
    try {
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        underlying().createMonitorContendedEnterRequest()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MonitorContendedEnteredRequest createMonitorContendedEnteredRequest() {
    try {
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        underlying().createMonitorContendedEnteredRequest()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MonitorWaitRequest createMonitorWaitRequest() {
    try {
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        underlying().createMonitorWaitRequest()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public MonitorWaitedRequest createMonitorWaitedRequest() {
    try {
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        underlying().createMonitorWaitedRequest()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StepRequest createStepRequest(ThreadReference tr, int size, int depth) {
    try {
      // Step requests are not registered with the step manager on creation, although
      // deleteEventRequest and deleteEventRequests still notify it.
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        underlying().createStepRequest(
          JRWrapper.unwrap(tr),
          size,
          depth
        )
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr, size, depth);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ThreadDeathRequest createThreadDeathRequest() {
    try {
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        underlying().createThreadDeathRequest()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ThreadStartRequest createThreadStartRequest() {
    try {
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        underlying().createThreadStartRequest()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public VMDeathRequest createVMDeathRequest() {
    try {
      return JRRequestWrapper.wrap(
        jrVirtualMachine(),
        underlying().createVMDeathRequest()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteAllBreakpoints() {
    try {
      // The target VM deletes first; if it throws, control jumps to the catch and neither manager
      // below is updated.
      underlying().deleteAllBreakpoints();
      // The breakpoint manager drops everything, while the method breakpoint manager is only
      // notified, since method entry and exit requests are not breakpoints in JDI terms.
      jrVirtualMachine().breakpointManager().deleteAll();
      jrVirtualMachine().methodBreakpointManager().allBreakpointsDeleted();
    } catch (Throwable thr) {
      // This method returns void, so whatever processException returns is discarded.
      ExceptionFilter.processException(this, thr);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteEventRequest(EventRequest er) {
    try {
      // Managers get the unwrapped request, matching the raw objects they were given at creation
      // time.
      EventRequest req = JRRequestWrapper.unwrap(er);
      // Only an InternalException from the target VM is tolerated; any other Throwable goes to the
      // outer catch and the four managers are left unchanged.
      try {
        underlying().deleteEventRequest(req);
      } catch (InternalException e) {
        // ignored, the managers below are still cleaned up
      }
      // Every manager is called whatever the request's kind; e.g. deleting a step request also
      // reaches the breakpoint, class prepare and method breakpoint managers.
      jrVirtualMachine().breakpointManager().deleteEventRequest(req);
      jrVirtualMachine().classPrepareManager().deleteEventRequest(req);
      jrVirtualMachine().stepManager().deleteEventRequest(req);
      jrVirtualMachine().methodBreakpointManager().deleteEventRequest(req);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, er);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void deleteEventRequests(List<? extends EventRequest> requests) {
    try {
      // This unwrapped list is the one handed to all four managers after the target VM's bulk
      // delete.
      List<? extends EventRequest> list = JRRequestWrapper.unwrapEventRequests(requests);

      underlying().deleteEventRequests(
        JRRequestWrapper.unwrapEventRequests(requests)
      );

      // Unlike the single-request delete, an InternalException from the underlying call is not
      // tolerated here, so any failure skips every manager update.
      jrVirtualMachine().breakpointManager().deleteEventRequests(list);
      jrVirtualMachine().classPrepareManager().deleteEventRequests(list);
      jrVirtualMachine().stepManager().deleteEventRequests(list);
      jrVirtualMachine().methodBreakpointManager().deleteEventRequests(list);
    } catch (Throwable thr) {
      // The original wrapped list, not the unwrapped one, is passed to the exception handler.
      ExceptionFilter.processException(this, thr, requests);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ExceptionRequest> exceptionRequests() {
    try {
      return JRRequestWrapper.wrapExceptionRequests(
        jrVirtualMachine(),
        underlying().exceptionRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<MethodEntryRequest> methodEntryRequests() {
    try {
      // Method entry requests are tracked by the method breakpoint manager, yet the listing is not
      // filtered; every request the target VM reports is wrapped.
      return JRRequestWrapper.wrapMethodEntryRequests(
        jrVirtualMachine(),
        underlying().methodEntryRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<MethodExitRequest> methodExitRequests() {
    try {
      return JRRequestWrapper.wrapMethodExitRequests(
        jrVirtualMachine(),
        underlying().methodExitRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ModificationWatchpointRequest> modificationWatchpointRequests() {
    try {
      return JRRequestWrapper.wrapModificationWatchpointRequests(
        jrVirtualMachine(),
        underlying().modificationWatchpointRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<MonitorContendedEnterRequest> monitorContendedEnterRequests() {
    try {
      return JRRequestWrapper.wrapMonitorContendedEnterRequests(
        jrVirtualMachine(),
        underlying().monitorContendedEnterRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<MonitorContendedEnteredRequest> monitorContendedEnteredRequests() {
    try {
      return JRRequestWrapper.wrapMonitorContendedEnteredRequests(
        jrVirtualMachine(),
        underlying().monitorContendedEnteredRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<MonitorWaitRequest> monitorWaitRequests() {
    try {
      return JRRequestWrapper.wrapMonitorWaitRequests(
        jrVirtualMachine(),
        underlying().monitorWaitRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<MonitorWaitedRequest> monitorWaitedRequests() {
    try {
      return JRRequestWrapper.wrapMonitorWaitedRequests(
        jrVirtualMachine(),
        underlying().monitorWaitedRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<StepRequest> stepRequests() {
    try {
      // Step requests are listed unfiltered even though the step manager is notified on deletion.
      return JRRequestWrapper.wrapStepRequests(
        jrVirtualMachine(),
        underlying().stepRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ThreadDeathRequest> threadDeathRequests() {
    try {
      return JRRequestWrapper.wrapThreadDeathRequests(
        jrVirtualMachine(),
        underlying().threadDeathRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ThreadStartRequest> threadStartRequests() {
    try {
      return JRRequestWrapper.wrapThreadStartRequests(
        jrVirtualMachine(),
        underlying().threadStartRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<VMDeathRequest> vmDeathRequests() {
    try {
      // As in every listing method, an exception makes the caller receive whatever
      // processException returns in place of the list.
      return JRRequestWrapper.wrapVMDeathRequests(
        jrVirtualMachine(),
        underlying().vmDeathRequests()
      );
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

}
