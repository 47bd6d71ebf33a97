/*
 * Keeps the suspend count of the debugger control thread balanced while an event set is handled
 * and then resumed by the IDE. The fields carry state from beforeEventProcessing to
 * afterEventProcessing and from there to onResume, so the three must run in that order. All three
 * hold the VM's thread lock while they change thread state. An early resume in the first call is
 * undone in the second, and a resume done in the second for a non-rebel set is undone in onResume
 * before the set itself resumes.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.event.JREventSet;
import com.talnolio.jdi.util.log.Logger;

/**
 * A facade of sorts to manage the suspended state of JDI internal and debugger internal (rebel debugger) thread.
 */
public class JRSuspendStrategy {
  private static final Logger log = Logger.getLogger("evset");
  private final JREventSet wrapped;
  private final EventSet unwrapped;
  private final JRVirtualMachine vm;
  /**
   * Set by afterEventProcessing; when true, the set was already resumed there, so onResume resumes
   * nothing.
   */
  private volatile boolean rebelResume;
  private volatile boolean earlyDebuggerResume;

  public JRSuspendStrategy(JREventSet wrapped, EventSet unwrapped) {
    this.wrapped = wrapped;
    this.unwrapped = unwrapped;
    vm = wrapped.jrVirtualMachine();
  }

  public void beforeEventProcessing() {
    synchronized (vm.threadLock()) {
      logAfterSuspend();
      // Resumes the debugger thread early only when the event suspended it but was raised on
      // another thread, so that it runs while the events are handled.
      if (debuggerThreadSuspendingEvent() && !onDebuggerThread()) {
        resumeDebugger();
        earlyDebuggerResume = true;
      }
    }
  }

  public void afterEventProcessing(boolean rebelResume) {
    this.rebelResume = rebelResume;
    synchronized (vm.threadLock()) {
      if (earlyDebuggerResume) {
        // Undoes the early resume, so the count is back where the event left it, for example 1
        // after a SUSPEND_ALL event.
        suspendDebugger();
      }
      if (rebelResume) {
        unwrapped.resume();
        log.log("end handling events with REBEL_RESUME");
      }
      else {
        if (debuggerThreadSuspendingEvent()) {
          // For a non-rebel set, the debugger thread runs while the others stay suspended for the
          // IDE. For SUSPEND_ALL raised on another thread the count goes 1, then 0 before
          // handling, 1 then 0 here, and in onResume 1 then 0.
          resumeDebugger();
        }
        log.log("end handling events with NOT_REBEL");
      }
    }
  }

  public void onResume() {
    log.log("ide resume, ignore " + rebelResume + ", policy " + VmUtil.getSuspendPolicy(unwrapped));
    synchronized (vm.threadLock()) {
      if (!rebelResume) {
        // With resume-all disabled, a SUSPEND_ALL set that suspended the debugger thread goes to
        // vm.resumeAllExceptControlThread instead of re-suspending the debugger thread and
        // resuming the set.
        if (vm.disableResumeAllThreads() && unwrapped.suspendPolicy() == EventRequest.SUSPEND_ALL && debuggerThreadSuspendingEvent()) {
          vm.resumeAllExceptControlThread();
        }
        else {
          if (debuggerThreadSuspendingEvent())
            suspendDebugger();
          unwrapped.resume();
        }
      }
      logAfterResume();
    }
  }

  private boolean onDebuggerThread() {
    ThreadReference eventThread = wrapped.getEventThread();
    return eventThread != null && VmUtil.isRebelDebuggerThread(eventThread);
  }

  /**
   * True for SUSPEND_ALL, or for SUSPEND_EVENT_THREAD when the event thread is the debugger
   * thread; SUSPEND_NONE always gives false.
   */
  private boolean debuggerThreadSuspendingEvent() {
    return wrapped.suspendPolicy() == EventRequest.SUSPEND_ALL ||
        wrapped.suspendPolicy() == EventRequest.SUSPEND_EVENT_THREAD && onDebuggerThread();
  }

  private void resumeDebugger() {
    DebuggerIntegration di = vm.getDebuggerIntegration();
    // Without debugger integration there is no control thread to manage, so nothing happens.
    if (di != null) {
      ThreadReference t = di.getDebuggerThread();
      log.log("resuming debugger control thread suspendCount=" + t.suspendCount());
      t.resume();
    }
  }

  private void suspendDebugger() {
    DebuggerIntegration di = vm.getDebuggerIntegration();
    if (di != null) {
      ThreadReference t = di.getDebuggerThread();
      log.log("suspending debugger control thread suspendCount=" + t.suspendCount());
      t.suspend();
    }
  }

  private void logAfterSuspend() {
    // Walks all VM threads, so it runs only when the log is enabled, and any exception is logged
    // rather than thrown into event handling.
    if (log.isEnabled()) {
      try {
        ThreadReference eventThread = wrapped.getEventThread();
        log.log("---------------------");
        log.log(String.format("start handling events: policy %s, thread '%s'", VmUtil.getSuspendPolicy(unwrapped), eventThread != null ? eventThread.name() : "<none>"));
        for (ThreadReference tr : vm.underlying().allThreads()) {
          log.log("after suspend " + tr.name() + " " + tr.suspendCount());
        }
      } catch (Exception e) {
        log.log("got exception while logging: " + e);
      }
    }
  }

  private void logAfterResume() {
    if (Configuration.getInstance().disableLogAfterResume())
      return;
    if (log.isEnabled()) {
      try {
        for (ThreadReference tr : vm.underlying().allThreads()) {
          log.log("after resume " + tr.name() + " " + tr.suspendCount());
        }
      } catch (Exception e) {
        log.log("got exception while logging: " + e);
      }
    }
  }
}
