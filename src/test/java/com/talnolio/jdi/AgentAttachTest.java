/*
 * Each test launches a debuggee and checks the attach outcome in two places: the StaticNotifier
 * events gathered into a shared list, and the state of the unwrapped JRVirtualMachine. The tests
 * clear that list before launching and end the session in a finally block. runToEnd resumes the
 * debuggee until it disconnects and hands each thread start and death to a callback, which lets
 * the tests check that no thread named with the rebel- prefix ever reaches the host.
 */
package com.talnolio.jdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.ThreadDeathEvent;
import com.sun.jdi.event.ThreadStartEvent;
import com.sun.jdi.event.VMDisconnectEvent;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.talnolio.jdi.debuggee.AgentApp;
import com.talnolio.jdi.debuggee.TrapCaller;
import com.talnolio.jdi.exceptionfilter.StaticNotifier;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

/**
 * Attach to the agent's integration through the trap and detach when its shutdown thread starts
 * (J4), with the agent's threads hidden from the host (J5).
 */
class AgentAttachTest {

	/**
	 * The listener registered below fills this list once for the whole class, so each test clears
	 * it before its launch and compares the whole list afterwards.
	 */
	private static final List<StaticNotifier.Event> notified = new ArrayList<>();

	static {
		StaticNotifier.addListener((event, args) -> notified.add(event));
	}

	@Test
	void attachesThroughTheTrapAndDetachesWhenTheAgentShutsDown() throws Exception {
		notified.clear();
		// The VM starts suspended, so awaitAttach can watch the attach finish before main runs.
		VirtualMachine vm = AgentDebuggees.launch(AgentApp.class, true, "");
		try {
			AgentDebuggees.awaitAttach(vm);
			JRVirtualMachine jr = AgentDebuggees.jr(vm);
			assertEquals(List.of(StaticNotifier.Event.ATTACHED), notified);
			assertNotNull(jr.getDebuggerIntegration());
			ThreadReference control = jr.getDebuggerThread();
			assertEquals("rebel-debugger-thread", control.name());
			assertTrue(control.isAtBreakpoint(), "parked in trap()");
			assertTrue(jr.underlying().allThreads().contains(control));
			assertFalse(vm.allThreads().stream().anyMatch(t -> t.name().startsWith("rebel-")));

			List<String> seen = new ArrayList<>();
			runToEnd(vm, e -> {
				String name = e instanceof ThreadStartEvent ? ((ThreadStartEvent) e).thread().name() : ((ThreadDeathEvent) e).thread().name();
				seen.add(name);
				if (name.equals("DestroyJavaVM") && e instanceof ThreadDeathEvent) {
					// after the shutdown thread has started: detached, the control thread running
					assertFalse(jr.canAttach());
					assertNull(jr.getDebuggerIntegration());
					// A suspend count of 0 means the detach resumed the control thread that was
					// parked at its breakpoint in the trap.
					assertEquals(0, control.suspendCount());
				}
			});
			assertTrue(seen.contains("DestroyJavaVM"), seen.toString());
			assertFalse(seen.stream().anyMatch(n -> n.startsWith("rebel-")), seen.toString());
		} finally {
			Session.end(vm);
		}
	}

	@Test
	void attachesOnTheFirstTrapWhileThreadStartsSuspendAll() throws Exception {
		notified.clear();
		VirtualMachine vm = AgentDebuggees.launch(AgentApp.class, true, "", "t:2000");
		try {
			// as jdb: thread starts at JDI's default policy, each set resumed when it arrives
			vm.eventRequestManager().createThreadStartRequest().enable();
			// Each set is resumed as soon as it arrives, because under the default suspend-all
			// policy a set left alone would keep every thread stopped. The loop waits for the
			// first notification for at most 300 polls of 100 ms, 30 s in all.
			vm.resume();
			for (int i = 0; i < 300 && notified.isEmpty(); i++) {
				EventSet set = vm.eventQueue().remove(100);
				if (set != null) set.resume();
			}
			// The loop stops at the first notification, so a CANT_ATTACH arriving before ATTACHED
			// would leave the list as [CANT_ATTACH] and fail here.
			assertEquals(List.of(StaticNotifier.Event.ATTACHED), notified, "no CANT_ATTACH before");
		} finally {
			Session.end(vm);
		}
	}

	@Test
	void attachFailsCleanlyWhenAttachGivesNoIntegration() throws Exception {
		for (boolean nullResult : new boolean[] { true, false }) {
			notified.clear();
			VirtualMachine vm = AgentDebuggees.launch(TrapCaller.class, false, "-DnullAttach=" + nullResult);
			try {
				JRVirtualMachine jr = AgentDebuggees.jr(vm);
				List<String> seen = new ArrayList<>();
				runToEnd(vm, e -> {
					if (e instanceof ThreadStartEvent) seen.add(((ThreadStartEvent) e).thread().name());
				});
				// null: a plain failure; String.class lacks the integration's methods: CANT_ATTACH
				assertEquals(nullResult ? List.of() : List.of(StaticNotifier.Event.CANT_ATTACH), notified);
				assertNull(jr.getDebuggerIntegration());
				// Seeing plain-worker proves that thread events did arrive, so the absence of
				// rebel- names is not just an absence of events.
				assertTrue(seen.contains("plain-worker"), seen.toString());
				assertFalse(seen.stream().anyMatch(n -> n.startsWith("rebel-")), "hidden by name: " + seen);
			} finally {
				Session.end(vm);
			}
		}
	}

	/** With thread start and death requests of its own, resumes the VM until it is gone. */
	private static void runToEnd(VirtualMachine vm, Consumer<Event> threadEvents) throws Exception {
		EventRequestManager erm = vm.eventRequestManager();
		for (EventRequest r : new EventRequest[] { erm.createThreadStartRequest(), erm.createThreadDeathRequest() }) {
			// SUSPEND_EVENT_THREAD stops only the thread of each event, so the callback can query
			// that thread while the others go on.
			r.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
			r.enable();
		}
		vm.resume();
		while (true) {
			// Waits at most 30 s per set; a null set means the debuggee never ended, and the test
			// fails instead of blocking.
			EventSet set = vm.eventQueue().remove(30000);
			assertNotNull(set, "the debuggee should end");
			for (Event e : set) {
				// Returns without resuming the set, because after a disconnect there is nothing
				// left to resume.
				if (e instanceof VMDisconnectEvent) return;
				if (e instanceof ThreadStartEvent || e instanceof ThreadDeathEvent) threadEvents.accept(e);
			}
			set.resume();
		}
	}
}
