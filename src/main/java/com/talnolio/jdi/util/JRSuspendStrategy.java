/*
 * Balances thread suspension around one JDI event set so that a designated debugger thread in the
 * target VM can run while events are handled. The constructor detects a VM start event and reports
 * it to the VM. beforeEventProcessing, afterEventProcessing and, if the IDE later resumes,
 * onResume run in that order, and each holds vm.threadLock() while it suspends or resumes threads.
 * The flag passed to afterEventProcessing decides whether the set is resumed there at once or left
 * for the IDE to resume.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventIterator;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.event.JREventSet;
import com.talnolio.jdi.monitor.ThreadsMonitor;
import com.talnolio.jdi.util.log.Logger;

/**
 * Class to handle suspending and resuming of threads upon JRVirtualMachine events.
 */
public class JRSuspendStrategy {
	private static final Logger log = Logger.getLogger("evset");
	private final JREventSet wrapped;
	private final EventSet unwrapped;
	private final JRVirtualMachine vm;
	private final boolean isVmStartEvent;

	/**
	 * Written by afterEventProcessing and read by onResume, possibly on another thread; when true
	 * the set was already resumed, so onResume does not resume it again.
	 */
	private volatile boolean rebelResume;
	/**
	 * True only when beforeEventProcessing resumed the debugger thread, so afterEventProcessing
	 * suspends it once to restore its count.
	 */
	private volatile boolean earlyDebuggerResume;

	public JRSuspendStrategy(JREventSet wrapped, EventSet unwrapped) {
		this.wrapped = wrapped;
		this.unwrapped = unwrapped;
		this.vm = wrapped.jrVirtualMachine();
		this.isVmStartEvent = isVmStartEvent(unwrapped);
		if (isVmStartEvent) {
			vm.vmStartEventReceived();
		}
	}

	private static boolean isVmStartEvent(EventSet es) {
		EventIterator i = es.eventIterator();
		while (i.hasNext()) {
			Event e = i.next();
			if (e instanceof VMStartEvent) {
				return true;
			}
		}
		return false;
	}

	public void beforeEventProcessing() {
		synchronized (vm.threadLock()) {
			logAfterSuspend();

			if (!isVmStartEvent) {
				// If this event set suspended the debugger thread while not occurring on it,
				// resume the debugger thread early for the time of event processing.
				if (debuggerThreadSuspendingEvent() && !onDebuggerThread()) {
					resumeDebugger();
					earlyDebuggerResume = true;
				}
			}
		}
	}

	/**
	 * Finishes event processing.
	 * When rebelResume: resumes the event set
	 * else: resumes the debugger thread if the event set suspended it
	 */
	public void afterEventProcessing(boolean rebelResume) {
		this.rebelResume = rebelResume;
		synchronized (vm.threadLock()) {

			if (earlyDebuggerResume) {
				// Example for SUSPEND_ALL off the debugger thread: the event leaves the debugger
				// thread's suspend count at 1, the early resume drops it to 0, and this brings it
				// back to 1.
				suspendDebugger();
			}

			if (rebelResume) {
				unwrapped.resume();
				log.log("end handling events with REBEL_RESUME");
				ThreadsMonitor.verificationLog("evset (policy=" + unwrapped.suspendPolicy() + ") resume", vm.underlying());
			} else {
				// Keeps the debugger thread running while the IDE holds the other threads: in the
				// trace above its count goes from 1 to 0 here.
				if (!isVmStartEvent) {
					if (debuggerThreadSuspendingEvent()) {
						resumeDebugger();
					}
				}
				log.log("end handling events with NOT_REBEL");
			}
		}
	}

	public void onResume() {
		if (log.isEnabled()) {
			log.log("ide resume, ignore " + rebelResume + ", policy " + VmUtil.getSuspendPolicy(unwrapped));
		}
		StackFrameUtil.showUnfilteredFrames.set(false);
		synchronized (vm.threadLock()) {
			// The debugger thread is suspended before the set is resumed, so the set's resume has
			// a suspension to remove from it: its count goes 0 to 1 and back to 0 while the other
			// threads drop from 1 to 0.
			if (!rebelResume) {
				if (debuggerThreadSuspendingEvent()) {
					suspendDebugger();
				}
				unwrapped.resume();
				ThreadsMonitor.verificationLog("evset (policy=" + unwrapped.suspendPolicy() + ") resume", vm.underlying());
			}
			logAfterResume();
		}
	}

	// Whether the event occurred on the rebel debugger thread
	private boolean onDebuggerThread() {
		ThreadReference eventThread = wrapped.getEventThread();
		return eventThread != null && VmUtil.isRebelDebuggerThread(eventThread);
	}

	// Determine if this event set will suspend the debugger thread
	//   - SUSPEND_ALL will suspend everything
	//   - SUSPEND_EVENT_THREAD will only suspend if the event thread is the debugger thread
	private boolean debuggerThreadSuspendingEvent() {
		// && binds before ||, so this means SUSPEND_ALL, or SUSPEND_EVENT_THREAD with the event on
		// the debugger thread; SUSPEND_NONE never counts.
		return wrapped.suspendPolicy() == EventRequest.SUSPEND_ALL || wrapped.suspendPolicy() == EventRequest.SUSPEND_EVENT_THREAD && onDebuggerThread();
	}

	// Resume vm thread suspension for the rebel debugger thread
	private void resumeDebugger() {
		// Does nothing while no debugger thread is known; the stopwatch times only the
		// suspendCount query made for the log line.
		ThreadReference t = vm.getDebuggerThread();
		if (t != null) {
			if (log.isEnabled()) {
				StopWatch sw = StopWatchImpl.create("JRSuspendStrategy#resumeDebugger#suspendCount");
				try {
					log.log("resuming debugger control thread suspendCount=" + t.suspendCount());
				} finally {
					sw.stop();
				}
			}
			t.resume();
		}
	}

	private void suspendDebugger() {
		ThreadReference t = vm.getDebuggerThread();
		if (t != null) {
			if (log.isEnabled()) {
				StopWatch sw = StopWatchImpl.create("JRSuspendStrategy#suspendDebugger#suspendCount");
				try {
					log.log("suspending debugger control thread suspendCount=" + t.suspendCount());
				} finally {
					sw.stop();
				}
			}
			t.suspend();
		}
	}

	private void logAfterSuspend() {
		// Skipped when configuration disables it or logging is off, since it queries every thread;
		// any exception while logging is caught so event handling continues.
		if (Configuration.getInstance().disableLogSuspendCounts()) {
			return;
		}
        if (!log.isEnabled()) {
            return;
        }
		StopWatch sw = StopWatchImpl.create("JRSuspendStrategy#logAfterSuspend");
		try {
			ThreadReference eventThread = wrapped.getEventThread();
			log.log("---------------------");
			log.log(String.format("start handling events: policy %s, thread '%s'", VmUtil.getSuspendPolicy(unwrapped), eventThread != null ? eventThread.name() : "<none>"));
			for (ThreadReference tr : vm.underlying().allThreads()) {
				log.log("after suspend " + tr.name() + " " + tr.suspendCount());
			}
		} catch (Exception e) {
			log.log("got exception while logging: " + e);
		} finally {
			sw.stop();
		}
	}

	private void logAfterResume() {
		if (Configuration.getInstance().disableLogSuspendCounts()) {
			return;
		}
        if (!log.isEnabled()) {
            return;
        }
		StopWatch sw = StopWatchImpl.create("JRSuspendStrategy#logAfterResume");
		try {
			for (ThreadReference tr : vm.underlying().allThreads()) {
				log.log("after resume " + tr.name() + " " + tr.suspendCount());
			}
		} catch (Exception e) {
			log.log("got exception while logging: " + e);
		} finally {
			sw.stop();
		}
	}

}
