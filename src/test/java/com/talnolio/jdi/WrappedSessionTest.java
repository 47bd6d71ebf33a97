/*
 * Drives the Basics debuggee through the wrapped virtual machine manager. It checks that the VM,
 * the mirrors and the events the host gets are wrapped, yet answer with the debuggee's real values
 * and report the host's own requests. Each launched VM is ended in a finally block. The last test
 * launches nothing: it gives JREventQueue an event queue whose every call but toString throws.
 */
package com.talnolio.jdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.ClassType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ExceptionEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.debuggee.Basics;
import com.talnolio.jdi.event.JREventQueue;
import com.talnolio.jdi.event.JRExceptionEvent;
import com.talnolio.jdi.event.JRVMStartEvent;
import com.talnolio.jdi.proxy.ProxyFactory;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A host's session through the wrapped manager: VMs created wrapped (J1), the plain JDI API
 * answering with the debuggee's real values through wrappers (J2), and wrapped events (J3).
 */
class WrappedSessionTest {

	@Test
	void launchedVmIsWrappedUnlessSuppressed() throws Exception {
		VirtualMachine vm = Session.launch(Basics.class, false);
		try {
			assertTrue(ProxyFactory.isWrapped(vm), "a proxy of the JDK's VirtualMachineImpl");
			assertTrue(Class.forName("com.sun.tools.jdi.VirtualMachineImpl").isInstance(vm));
		} finally {
			Session.end(vm);
		}
		// With this property set to true, Session.launch returns an unwrapped VM; clearing it in
		// finally keeps later launches wrapped.
		System.setProperty("rebel.di.suppress.wrapping", "true");
		try {
			VirtualMachine raw = Session.launch(Basics.class, false);
			// Ended before the check, so this VM is shut down even when the assertion fails.
			Session.end(raw);
			assertFalse(JRWrapper.isWrapped(raw));
		} finally {
			System.clearProperty("rebel.di.suppress.wrapping");
		}
		// Wrapping the manager that the session already uses is refused with
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> JRWrapper.wrapVirtualMachineManager(Session.manager()));
	}

	@Test
	void plainJdiApiGivesTheDebuggeesValues() throws Exception {
		VirtualMachine vm = Session.launch(Basics.class, false);
		try {
			ClassType type = (ClassType) Session.runToClass(vm, Basics.class.getName()).referenceType();
			Method add = type.methodsByName("add").get(0);
			// Index 0 of add's line locations is the line computing sum and index 1 the return
			// line, so the breakpoint stops after sum = 3 + 4 = 7 is stored.
			Location returnLine = add.allLineLocations().get(1);
			BreakpointRequest bp = vm.eventRequestManager().createBreakpointRequest(returnLine);
			bp.enable();
			vm.resume();
			BreakpointEvent hit = Session.waitFor(vm, BreakpointEvent.class);
			assertEquals(bp, hit.request());

			ThreadReference main = hit.thread();
			assertEquals(List.of("add", "main"), main.frames().stream().map(f -> f.location().method().name()).toList());
			StackFrame frame = main.frame(0);
			assertTrue(JRWrapper.isWrapped(frame));
			LocalVariable sum = frame.visibleVariableByName("sum");
			assertEquals(7, ((IntegerValue) frame.getValue(sum)).value());
			// The map from getValues is keyed by variable, so a second lookup of sum must give a
			// mirror equal to the first or the get would miss.
			assertEquals(7, ((IntegerValue) frame.getValues(frame.visibleVariables()).get(frame.visibleVariableByName("sum"))).value());

			ObjectReference self = frame.thisObject();
			assertTrue(JRWrapper.isWrapped(self));
			assertEquals("hello", ((StringReference) self.getValue(type.fieldByName("name"))).value());
			ArrayReference nums = (ArrayReference) self.getValue(type.fieldByName("nums"));
			assertEquals(2, ((IntegerValue) nums.getValue(1)).value());
			// The worker thread raises counter from 7 to 8 before main calls add; the later
			// counter = r has not run yet at this breakpoint.
			assertEquals(8, ((IntegerValue) type.getValue(type.fieldByName("counter"))).value(), "7, raised by the worker thread");

			// Disabled so that the invoke of add below, which runs on main alone under
			// INVOKE_SINGLE_THREADED, does not stop on it; the invoke adds 10 + 20 = 30.
			bp.disable();
			IntegerValue thirty = (IntegerValue) self.invokeMethod(main, add, List.of(vm.mirrorOf(10), vm.mirrorOf(20)), ObjectReference.INVOKE_SINGLE_THREADED);
			assertEquals(30, thirty.value());
			self.setValue(type.fieldByName("ratio"), vm.mirrorOf(3.5));
			assertEquals(vm.mirrorOf(3.5), self.getValue(type.fieldByName("ratio")));

			assertTrue(vm.allThreads().stream().anyMatch(t -> t.name().equals("main")));
			assertTrue(JRWrapper.isWrapped(main.threadGroup().parent()), "the parent group wrapped too");
			// Declaration order, including the static counter and the final lock.
			assertEquals(List.of("counter", "name", "nums", "ratio", "lock"), type.fields().stream().map(f -> f.name()).toList());
			assertEquals(List.of(type), vm.classesByName(Basics.class.getName()));
		} finally {
			Session.end(vm);
		}
	}

	@Test
	void eventsArriveWrappedAndReportTheHostsRequests() throws Exception {
		VirtualMachine vm = Session.launch(Basics.class, false);
		try {
			// The first event set of a launched VM holds the VM start event. ArrayList's
			// constructor goes through toArray(), so both ways of reading the set must hand out
			// the library's event.
			EventSet start = vm.eventQueue().remove(30000);
			assertEquals(JRVMStartEvent.class, ProxyFactory.unwrap(start.iterator().next()).getClass());
			assertEquals(JRVMStartEvent.class, ProxyFactory.unwrap(new ArrayList<>(start).get(0)).getClass(), "toArray() wraps as iterator() does");
			// A null type with caught and uncaught both true matches any exception; the one
			// expected is the IllegalStateException that Basics throws and catches in main.
			var req = vm.eventRequestManager().createExceptionRequest(null, true, true);
			req.setSuspendPolicy(EventRequest.SUSPEND_ALL);
			req.enable();
			vm.resume();
			ExceptionEvent e = Session.waitFor(vm, ExceptionEvent.class);
			assertEquals(JRExceptionEvent.class, ProxyFactory.unwrap(e).getClass());
			assertEquals(req, e.request());
			assertEquals("java.lang.IllegalStateException", e.exception().referenceType().name());
			assertEquals("main", e.location().method().name());
			assertTrue(e.thread().isSuspended());
			assertEquals(List.of(req), vm.eventRequestManager().exceptionRequests());
		} finally {
			Session.end(vm);
		}
	}

	@Test
	void anEventPumpFailureEndsTheQueueAsADisconnectDoes() {
		EventQueue failing = (EventQueue) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { EventQueue.class }, (p, m, a) -> {
			if (m.getName().equals("toString")) {
				return "failing queue";
			}
			throw new IllegalStateException("broken");
		});
		// No VM is given, as the queue is driven directly.
		JREventQueue queue = new JREventQueue(null, failing);
		// The failure of the underlying queue must reach remove() as a VMDisconnectedException
		// rather than leave it blocked; the preemptive 10 s limit turns a hang into a test
		// failure.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(VMDisconnectedException.class, queue::remove));
	}
}
