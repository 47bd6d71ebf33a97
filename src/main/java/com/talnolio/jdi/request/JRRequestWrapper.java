/*
 * Converts raw JDI request objects into this package's wrapper types and back again. Each
 * single-request wrap returns null for null input, builds the matching wrapper bound to the given
 * virtual machine, and passes it through proxy() before returning it. The EventRequest and
 * WatchpointRequest overloads dispatch on runtime type to the specific overloads, and the list
 * variants apply those overloads per element. The unwrappers reverse the steps: they call unproxy
 * first and then take the underlying request out of a wrapper.
 */
package com.talnolio.jdi.request;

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
import com.sun.jdi.request.WatchpointRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapperProxy;
import com.talnolio.jdi.util.EnvironmentUtil;

import java.util.ArrayList;
import java.util.List;

public class JRRequestWrapper {

  /**
   * Every wrapper built in this class is returned through this call, which is why the unwrappers
   * below call unproxy before testing for JREventRequest.
   */
  private static <T> T proxy(T t) {
    return JRWrapperProxy.p(t);
  }

  /**
   * Counterpart of proxy(). It is used only by the unwrappers, ahead of their instanceof checks.
   */
  private static <T> T unproxy(T t) {
    return JRWrapperProxy.up(t);
  }

  /**
   * Wraps the request manager in the same way as single requests. A null manager gives null rather
   * than a wrapper around nothing.
   */
  public static EventRequestManager wrap(JRVirtualMachine vm, EventRequestManager manager) {
    if (manager == null) return null;
    return proxy(new JREventRequestManager(vm, manager));
  }

  /**
   * Picks a wrapper by the runtime type of the request. Each cast makes Java choose the specific
   * overload below at compile time, so this method never calls itself. For example, a raw
   * StepRequest fails the first ten checks, goes to wrap(vm, StepRequest) and comes back as a
   * JRStepRequest. Access and modification watchpoints fall through to the final WatchpointRequest
   * check and are split again there.
   */
  public static EventRequest wrap(JRVirtualMachine vm, EventRequest request) {
    if (request == null) return null;
    if (request instanceof BreakpointRequest) return wrap(vm, (BreakpointRequest) request);
    if (request instanceof ClassPrepareRequest) return wrap(vm, (ClassPrepareRequest) request);
    if (request instanceof ClassUnloadRequest) return wrap(vm, (ClassUnloadRequest) request);
    if (request instanceof ExceptionRequest) return wrap(vm, (ExceptionRequest) request);
    if (request instanceof MethodEntryRequest) return wrap(vm, (MethodEntryRequest) request);
    if (request instanceof MethodExitRequest) return wrap(vm, (MethodExitRequest) request);
    // Entered and Enter, and Waited and Wait, are separate JDI interfaces, so these four checks do
    // not shadow one another whatever their order.
    if (request instanceof MonitorContendedEnteredRequest) return wrap(vm, (MonitorContendedEnteredRequest) request);
    if (request instanceof MonitorContendedEnterRequest) return wrap(vm, (MonitorContendedEnterRequest) request);
    if (request instanceof MonitorWaitedRequest) return wrap(vm, (MonitorWaitedRequest) request);
    if (request instanceof MonitorWaitRequest) return wrap(vm, (MonitorWaitRequest) request);
    if (request instanceof StepRequest) return wrap(vm, (StepRequest) request);
    if (request instanceof ThreadDeathRequest) return wrap(vm, (ThreadDeathRequest) request);
    if (request instanceof ThreadStartRequest) return wrap(vm, (ThreadStartRequest) request);
    if (request instanceof VMDeathRequest) return wrap(vm, (VMDeathRequest) request);
    if (request instanceof WatchpointRequest) return wrap(vm, (WatchpointRequest) request);
    // Reached only by a request that implements none of the listed interfaces. The message
    // includes the request's own string form to identify it.
    throw new IllegalArgumentException("unknown request type: "+request);
  }

  /**
   * Reached either directly or through the WatchpointRequest dispatcher; both paths yield a
   * JRAccessWatchpointRequest bound to vm.
   */
  public static AccessWatchpointRequest wrap(JRVirtualMachine vm, AccessWatchpointRequest request) {
    if (request == null) return null;
    return proxy(new JRAccessWatchpointRequest(vm, request));
  }

  public static BreakpointRequest wrap(JRVirtualMachine vm, BreakpointRequest request) {
    if (request == null) return null;
    return proxy(new JRBreakpointRequest(vm, request));
  }

  public static ClassPrepareRequest wrap(JRVirtualMachine vm, ClassPrepareRequest request) {
    if (request == null) return null;
    return proxy(new JRClassPrepareRequest(vm, request));
  }

  public static ClassUnloadRequest wrap(JRVirtualMachine vm, ClassUnloadRequest request) {
    if (request == null) return null;
    return proxy(new JRClassUnloadRequest(vm, request));
  }

  public static ExceptionRequest wrap(JRVirtualMachine vm, ExceptionRequest request) {
    if (request == null) return null;
    return proxy(new JRExceptionRequest(vm, request));
  }

  public static MethodEntryRequest wrap(JRVirtualMachine vm, MethodEntryRequest request) {
    if (request == null) return null;
    return proxy(new JRMethodEntryRequest(vm, request));
  }

  /**
   * The JRMethodExitRequest built here mirrors each filter and enable change into the virtual
   * machine's method breakpoint manager.
   */
  public static MethodExitRequest wrap(JRVirtualMachine vm, MethodExitRequest request) {
    if (request == null) return null;
    return proxy(new JRMethodExitRequest(vm, request));
  }

  public static ModificationWatchpointRequest wrap(JRVirtualMachine vm, ModificationWatchpointRequest request) {
    if (request == null) return null;
    return proxy(new JRModificationWatchpointRequest(vm, request));
  }

  public static MonitorContendedEnteredRequest wrap(JRVirtualMachine vm, MonitorContendedEnteredRequest request) {
    if (request == null) return null;
    return proxy(new JRMonitorContendedEnteredRequest(vm, request));
  }

  public static MonitorContendedEnterRequest wrap(JRVirtualMachine vm, MonitorContendedEnterRequest request) {
    if (request == null) return null;
    return proxy(new JRMonitorContendedEnterRequest(vm, request));
  }

  public static MonitorWaitedRequest wrap(JRVirtualMachine vm, MonitorWaitedRequest request) {
    if (request == null) return null;
    return proxy(new JRMonitorWaitedRequest(vm, request));
  }

  public static MonitorWaitRequest wrap(JRVirtualMachine vm, MonitorWaitRequest request) {
    if (request == null) return null;
    return proxy(new JRMonitorWaitRequest(vm, request));
  }

  public static StepRequest wrap(JRVirtualMachine vm, StepRequest request) {
    if (request == null) return null;
    return proxy(new JRStepRequest(vm, request));
  }

  /**
   * Builds the Java 19 variant when EnvironmentUtil.hasJava19() is true. That subclass adds
   * addPlatformThreadsOnlyFilter, reached by reflection, and otherwise behaves like
   * JRThreadDeathRequest.
   */
  public static ThreadDeathRequest wrap(JRVirtualMachine vm, ThreadDeathRequest request) {
    if (request == null) return null;
    return EnvironmentUtil.hasJava19()
      ? proxy(new JRThreadDeathRequest19(vm, request))
      : proxy(new JRThreadDeathRequest(vm, request));
  }

  /**
   * Makes the same runtime choice as for thread-death requests. The 19 variant adds the reflective
   * platform-threads filter on top of JRThreadStartRequest, which keeps its thread-filter
   * unwrapping.
   */
  public static ThreadStartRequest wrap(JRVirtualMachine vm, ThreadStartRequest request) {
    if (request == null) return null;
    return EnvironmentUtil.hasJava19()
      ? proxy(new JRThreadStartRequest19(vm, request))
      : proxy(new JRThreadStartRequest(vm, request));
  }

  public static VMDeathRequest wrap(JRVirtualMachine vm, VMDeathRequest request) {
    if (request == null) return null;
    return proxy(new JRVMDeathRequest(vm, request));
  }

  /**
   * Splits watchpoints into access and modification wrappers. A watchpoint request of any other
   * kind is rejected with IllegalArgumentException instead of being wrapped as a plain
   * JRWatchpointRequest.
   */
  public static WatchpointRequest wrap(JRVirtualMachine vm, WatchpointRequest request) {
    if (request == null) return null;
    if (request instanceof AccessWatchpointRequest) return wrap(vm, (AccessWatchpointRequest) request);
    if (request instanceof ModificationWatchpointRequest) return wrap(vm, (ModificationWatchpointRequest) request);
    throw new IllegalArgumentException("unknown watchpoint request type: "+request);
  }

  /**
   * All the list variants follow one pattern. Null input gives null output; otherwise a new
   * ArrayList sized to the input holds one wrapper per element in the same order. A null element
   * becomes a null entry, and the input list is not modified.
   */
  public static List<AccessWatchpointRequest> wrapAccessWatchpointRequests(JRVirtualMachine vm, List<AccessWatchpointRequest> list) {
    if (list == null) return null;
    List<AccessWatchpointRequest> result = new ArrayList<AccessWatchpointRequest>(list.size());
    for (AccessWatchpointRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  public static List<BreakpointRequest> wrapBreakpointRequests(JRVirtualMachine vm, List<BreakpointRequest> list) {
    if (list == null) return null;
    List<BreakpointRequest> result = new ArrayList<BreakpointRequest>(list.size());
    for (BreakpointRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  public static List<ClassPrepareRequest> wrapClassPrepareRequests(JRVirtualMachine vm, List<ClassPrepareRequest> list) {
    if (list == null) return null;
    List<ClassPrepareRequest> result = new ArrayList<ClassPrepareRequest>(list.size());
    for (ClassPrepareRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  public static List<ClassUnloadRequest> wrapClassUnloadRequests(JRVirtualMachine vm, List<ClassUnloadRequest> list) {
    if (list == null) return null;
    List<ClassUnloadRequest> result = new ArrayList<ClassUnloadRequest>(list.size());
    for (ClassUnloadRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  public static List<ExceptionRequest> wrapExceptionRequests(JRVirtualMachine vm, List<ExceptionRequest> list) {
    if (list == null) return null;
    List<ExceptionRequest> result = new ArrayList<ExceptionRequest>(list.size());
    for (ExceptionRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  public static List<MethodEntryRequest> wrapMethodEntryRequests(JRVirtualMachine vm, List<MethodEntryRequest> list) {
    if (list == null) return null;
    List<MethodEntryRequest> result = new ArrayList<MethodEntryRequest>(list.size());
    for (MethodEntryRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  public static List<MethodExitRequest> wrapMethodExitRequests(JRVirtualMachine vm, List<MethodExitRequest> list) {
    if (list == null) return null;
    List<MethodExitRequest> result = new ArrayList<MethodExitRequest>(list.size());
    for (MethodExitRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  public static List<ModificationWatchpointRequest> wrapModificationWatchpointRequests(JRVirtualMachine vm, List<ModificationWatchpointRequest> list) {
    if (list == null) return null;
    List<ModificationWatchpointRequest> result = new ArrayList<ModificationWatchpointRequest>(list.size());
    for (ModificationWatchpointRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  public static List<MonitorContendedEnteredRequest> wrapMonitorContendedEnteredRequests(JRVirtualMachine vm, List<MonitorContendedEnteredRequest> list) {
    if (list == null) return null;
    List<MonitorContendedEnteredRequest> result = new ArrayList<MonitorContendedEnteredRequest>(list.size());
    for (MonitorContendedEnteredRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  public static List<MonitorContendedEnterRequest> wrapMonitorContendedEnterRequests(JRVirtualMachine vm, List<MonitorContendedEnterRequest> list) {
    if (list == null) return null;
    List<MonitorContendedEnterRequest> result = new ArrayList<MonitorContendedEnterRequest>(list.size());
    for (MonitorContendedEnterRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  public static List<MonitorWaitedRequest> wrapMonitorWaitedRequests(JRVirtualMachine vm, List<MonitorWaitedRequest> list) {
    if (list == null) return null;
    List<MonitorWaitedRequest> result = new ArrayList<MonitorWaitedRequest>(list.size());
    for (MonitorWaitedRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  public static List<MonitorWaitRequest> wrapMonitorWaitRequests(JRVirtualMachine vm, List<MonitorWaitRequest> list) {
    if (list == null) return null;
    List<MonitorWaitRequest> result = new ArrayList<MonitorWaitRequest>(list.size());
    for (MonitorWaitRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  public static List<StepRequest> wrapStepRequests(JRVirtualMachine vm, List<StepRequest> list) {
    if (list == null) return null;
    List<StepRequest> result = new ArrayList<StepRequest>(list.size());
    for (StepRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  /**
   * Thread-death elements go through the version-checking wrap, so each entry may be a
   * JRThreadDeathRequest19.
   */
  public static List<ThreadDeathRequest> wrapThreadDeathRequests(JRVirtualMachine vm, List<ThreadDeathRequest> list) {
    if (list == null) return null;
    List<ThreadDeathRequest> result = new ArrayList<ThreadDeathRequest>(list.size());
    for (ThreadDeathRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  /**
   * Thread-start elements likewise may come back as JRThreadStartRequest19 when the Java 19 check
   * passes.
   */
  public static List<ThreadStartRequest> wrapThreadStartRequests(JRVirtualMachine vm, List<ThreadStartRequest> list) {
    if (list == null) return null;
    List<ThreadStartRequest> result = new ArrayList<ThreadStartRequest>(list.size());
    for (ThreadStartRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  public static List<VMDeathRequest> wrapVMDeathRequests(JRVirtualMachine vm, List<VMDeathRequest> list) {
    if (list == null) return null;
    List<VMDeathRequest> result = new ArrayList<VMDeathRequest>(list.size());
    for (VMDeathRequest item : list ) result.add(wrap(vm, item));
    return result;
  }

  //***************************************************************************
  // Unwrappers

  public static EventRequest unwrap(EventRequest request) {
    // Removes the proxy layer first, then returns the underlying() request of a JREventRequest.
    // Anything else, including a request that was never wrapped, comes back as the unproxied
    // object. For example, a proxied JRStepRequest yields its underlying() StepRequest.
    request = unproxy(request);
    if (request instanceof JREventRequest) return ((JREventRequest) request).underlying();
    return request;
  }

  public static Object unwrap(Object request) {
    // Untyped counterpart of the unwrap above. It also unproxies first and gives JREventRequest
    // instances special handling; any other object is returned unproxied.
    request = unproxy(request);
    if (request instanceof JREventRequest) return unwrap((JREventRequest) request);
    return request;
  }

  public static List<? extends EventRequest> unwrapEventRequests(List<? extends EventRequest> list) {
    // Null gives null. Otherwise a new list of the same size and order holds each element
    // unproxied and unwrapped, typed as EventRequest whatever the element type of the input.
    if (list == null) return null;
    List<EventRequest> result = new ArrayList<EventRequest>(list.size());
    for (EventRequest item : list) result.add(unwrap(item));
    return result;
  }
}
