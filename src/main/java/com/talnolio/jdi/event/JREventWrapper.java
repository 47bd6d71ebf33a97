package com.talnolio.jdi.event;

import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.ClassUnloadEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.ModificationWatchpointEvent;
import com.sun.jdi.event.MonitorContendedEnterEvent;
import com.sun.jdi.event.MonitorContendedEnteredEvent;
import com.sun.jdi.event.MonitorWaitEvent;
import com.sun.jdi.event.MonitorWaitedEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.event.WatchpointEvent;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapperProxy;

/**
 * Converts raw JDI event objects into JR wrappers and back. Every wrap method returns null for null
 * input instead of building a wrapper.
 */
public class JREventWrapper {

  private static <T> T proxy(T t) {
    return JRWrapperProxy.p(t);
  }

  private static <T> T unproxy(T t) {
    return JRWrapperProxy.up(t);
  }

  public static EventQueue wrap(JRVirtualMachine vm, EventQueue queue) {
    if (queue == null) return null;
    return proxy(new JREventQueue(vm, queue));
  }

  /**
   * A timed-out remove gives null, which stays null.
   */
  public static EventSet wrap(JRVirtualMachine vm, EventSet eventSet) {
    if (eventSet == null) return null;
    return proxy(new JREventSet(vm, eventSet));
  }

  /**
   * The iterator wrapper is not a mirror, so it is not proxied.
   */
  public static EventIterator wrap(JRVirtualMachine vm, EventIterator iterator) {
    if (iterator == null) return null;
    return new JREventIterator(vm, iterator);
  }

  /**
   * Dispatches on the runtime type of the event, sub-interfaces first. Access watchpoint events get
   * the plain watchpoint wrapper. Events with no wrapper of their own (VM death, VM disconnect) get
   * a plain JREvent rather than an exception, so the event loop keeps running at VM exit.
   */
  public static Event wrap(JRVirtualMachine vm, Event event) {
    if (event == null) return null;
    if (event instanceof BreakpointEvent) return proxy(new JRBreakpointEvent(vm, (BreakpointEvent) event));
    if (event instanceof StepEvent) return proxy(new JRStepEvent(vm, (StepEvent) event));
    if (event instanceof MethodEntryEvent) return proxy(new JRMethodEntryEvent(vm, (MethodEntryEvent) event));
    if (event instanceof MethodExitEvent) return proxy(new JRMethodExitEvent(vm, (MethodExitEvent) event));
    if (event instanceof ExceptionEvent) return proxy(new JRExceptionEvent(vm, (ExceptionEvent) event));
    if (event instanceof ModificationWatchpointEvent) return proxy(new JRModificationWatchpointEvent(vm, (ModificationWatchpointEvent) event));
    if (event instanceof WatchpointEvent) return proxy(new JRWatchpointEvent(vm, (WatchpointEvent) event));
    if (event instanceof MonitorContendedEnterEvent) return proxy(new JRMonitorContendedEnterEvent(vm, (MonitorContendedEnterEvent) event));
    if (event instanceof MonitorContendedEnteredEvent) return proxy(new JRMonitorContendedEnteredEvent(vm, (MonitorContendedEnteredEvent) event));
    if (event instanceof MonitorWaitEvent) return proxy(new JRMonitorWaitEvent(vm, (MonitorWaitEvent) event));
    if (event instanceof MonitorWaitedEvent) return proxy(new JRMonitorWaitedEvent(vm, (MonitorWaitedEvent) event));
    if (event instanceof LocatableEvent) return proxy(new JRLocatableEvent(vm, (LocatableEvent) event));
    if (event instanceof ClassPrepareEvent) return proxy(new JRClassPrepareEvent(vm, (ClassPrepareEvent) event));
    if (event instanceof ClassUnloadEvent) return proxy(new JRClassUnloadEvent(vm, (ClassUnloadEvent) event));
    if (event instanceof ThreadStartEvent) return proxy(new JRThreadStartEvent(vm, (ThreadStartEvent) event));
    if (event instanceof ThreadDeathEvent) return proxy(new JRThreadDeathEvent(vm, (ThreadDeathEvent) event));
    if (event instanceof VMStartEvent) return proxy(new JRVMStartEvent(vm, (VMStartEvent) event));
    return proxy(new JREvent(vm, event));
  }

  //***************************************************************************
  // Unwrappers

  /**
   * Anything that is not a JR event wrapper comes back as unproxy gives it.
   */
  public static Object unwrap(Object o) {
    o = unproxy(o);
    if (o instanceof JREvent) return ((JREvent) o).underlying();
    return o;
  }
}
