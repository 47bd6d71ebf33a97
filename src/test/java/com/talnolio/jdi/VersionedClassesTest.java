/*
 * Launches the Reloading debuggee without the agent, over the classes VersionedClasses writes to a
 * temporary directory. Each test checks, through the wrapped JDI, that requests the host makes on
 * p.Foo also catch what happens in its version p.Foo$$M$_jr_1. Each test launches its own VM, sets
 * its requests through vm.eventRequestManager(), resumes, waits for events with Session.waitFor
 * and ends the VM in a finally block. The raw helper reaches the manager underneath, so a test can
 * count the companion requests that the wrapped lists leave out.
 */
package com.talnolio.jdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.IntegerValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.LocatableEvent;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.event.MethodExitEvent;
import com.sun.jdi.event.StepEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.EventRequestManager;
import com.sun.jdi.request.MethodEntryRequest;
import com.sun.jdi.request.MethodExitRequest;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.debuggee.Reloading;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Requests on p.Foo that also act on its version p.Foo$$M$_jr_1 (no agent needed): method entry and
 * exit (J9), stepping over marker lines (J10) and class prepare (J11), each reporting the host's
 * request while the library's companions stay out of the request lists.
 */
class VersionedClassesTest {

	/**
	 * Directory of the generated class files, written once by writeClasses and read by every
	 * launch in the class.
	 */
	private static File classes;

	@BeforeAll
	static void writeClasses() throws Exception {
		// A new temporary directory on each run, so a launch never sees class files left from an
		// earlier run.
		classes = VersionedClasses.write(Files.createTempDirectory("versioned").toFile());
	}

	@Test
	void methodEntryAndExitOnTheOriginalFireForTheVersion() throws Exception {
		VirtualMachine vm = VersionedClasses.launch(classes, Reloading.class, false);
		try {
			EventRequestManager erm = vm.eventRequestManager();
			MethodEntryRequest entry = erm.createMethodEntryRequest();
			entry.addClassFilter(VersionedClasses.FOO);
			entry.enable();
			MethodExitRequest exit = erm.createMethodExitRequest();
			exit.addClassFilter(VersionedClasses.FOO);
			exit.enable();
			vm.resume();
			// A filter on p.Foo also matches methods of p.Foo itself, such as its constructor
			// called from Sub's or run, so waitInMethod resumes past those until an event lands in
			// work.
			MethodEntryEvent in = waitInMethod(vm, MethodEntryEvent.class, "work");
			assertEquals(entry, in.request());
			assertEquals("work", in.thread().frame(0).location().method().name(), "held at the event: the companion at the request's default policy, SUSPEND_ALL");
			assertEquals(20, in.location().lineNumber(), "the first line after the marker lines");
			vm.resume();
			MethodExitEvent out = waitInMethod(vm, MethodExitEvent.class, "work");
			assertEquals(exit, out.request());
			// The constructor of p.Foo sets x to 1, run passes x to work, and work returns its
			// argument plus one, so the exit value is 1 + 1 = 2.
			assertEquals(2, ((IntegerValue) out.returnValue()).value());
			// The host's lists hold just the request it made; the companion that acts on the
			// version is not among them.
			assertEquals(List.of(entry), erm.methodEntryRequests());
			assertEquals(List.of(exit), erm.methodExitRequests());
		} finally {
			Session.end(vm);
		}
	}

	@Test
	void companionIsEnabledOnlyForAnExactClassFilter() throws Exception {
		VirtualMachine vm = VersionedClasses.launch(classes, Reloading.class, false);
		try {
			MethodEntryRequest pattern = vm.eventRequestManager().createMethodEntryRequest();
			pattern.addClassFilter("p.*");
			pattern.enable();
			EventRequestManager raw = raw(vm);
			// Even a pattern filter such as p.* gets a companion on the raw manager, giving 2
			// requests, but that companion is left disabled.
			assertEquals(2, raw.methodEntryRequests().size());
			assertFalse(raw.methodEntryRequests().stream().allMatch(EventRequest::isEnabled), "the companion stays off");

			MethodEntryRequest exact = vm.eventRequestManager().createMethodEntryRequest();
			exact.addClassFilter(VersionedClasses.FOO);
			exact.enable();
			// The exact filter adds a request and its companion, making 4; only the pattern's
			// companion is off, so 3 are enabled.
			assertEquals(4, raw.methodEntryRequests().size());
			assertEquals(3, raw.methodEntryRequests().stream().filter(EventRequest::isEnabled).count());
			vm.eventRequestManager().deleteEventRequest(exact);
			assertEquals(2, raw.methodEntryRequests().size(), "the companion goes with its request");
		} finally {
			Session.end(vm);
		}
	}

	@Test
	void stepsNeverStopOnMarkerLines() throws Exception {
		VirtualMachine vm = VersionedClasses.launch(classes, Reloading.class, false);
		try {
			ReferenceType foo = Session.runToClass(vm, VersionedClasses.FOO).referenceType();
			vm.eventRequestManager().createBreakpointRequest(foo.methodsByName("run").get(0).location()).enable();
			vm.resume();
			BreakpointEvent bp = Session.waitFor(vm, BreakpointEvent.class);
			assertEquals(30, bp.location().lineNumber());
			// Enabling and then disabling must leave the request off. It is then deleted because
			// JDI allows one pending step request per thread, and step() creates the next one on
			// this same thread.
			StepRequest disabled = vm.eventRequestManager().createStepRequest(bp.thread(), StepRequest.STEP_LINE, StepRequest.STEP_OUT);
			disabled.setEnabled(true);
			disabled.setEnabled(false);
			assertFalse(disabled.isEnabled());
			vm.eventRequestManager().deleteEventRequest(disabled);

			StepEvent into = step(vm, bp, StepRequest.STEP_INTO);
			assertEquals("work", into.location().method().name());
			assertEquals(20, into.location().lineNumber(), "past 65531 and 50001");
			StepEvent out = step(vm, into, StepRequest.STEP_OUT);
			assertEquals(30, out.location().lineNumber());
			// as jdb's next: a count filter of 1, the request kept after its event
			StepRequest next = vm.eventRequestManager().createStepRequest(out.thread(), StepRequest.STEP_LINE, StepRequest.STEP_OVER);
			next.addCountFilter(1);
			next.enable();
			vm.resume();
			StepEvent over = Session.waitFor(vm, StepEvent.class);
			assertEquals(31, over.location().lineNumber(), "past 65532");
			assertEquals(List.of(next), vm.eventRequestManager().stepRequests(), "the replacement not listed");
			vm.resume();
			// The count filter of 1 is spent, so the request does not fire again and the debuggee
			// runs to its end; waiting for another step event meets the disconnect.
			assertThrows(VMDisconnectedException.class, () -> Session.waitFor(vm, StepEvent.class), "no stop after the step");
		} finally {
			Session.end(vm);
		}
	}

	@Test
	void classPrepareOfTheOriginalHearsOfItsVersion() throws Exception {
		VirtualMachine vm = VersionedClasses.launch(classes, Reloading.class, false);
		try {
			ClassPrepareRequest req = vm.eventRequestManager().createClassPrepareRequest();
			req.addClassFilter(VersionedClasses.FOO);
			req.enable();
			vm.resume();
			// The first prepare event is for p.Foo itself. Resuming lets the loading of
			// p.Foo$$M$_jr_1 bring a second event, reported under the same host request.
			ClassPrepareEvent original = Session.waitFor(vm, ClassPrepareEvent.class);
			assertEquals(req, original.request());
			original.virtualMachine().resume();
			ClassPrepareEvent version = Session.waitFor(vm, ClassPrepareEvent.class);
			assertEquals(req, version.request());
			assertTrue(version.thread().isSuspended(), "at JDI's default policy, SUSPEND_ALL");
			assertTrue(version.referenceType().methodsByName("work").size() == 1, "the version's type");
			List<ClassPrepareRequest> listed = vm.eventRequestManager().classPrepareRequests();
			assertTrue(listed.contains(req));
			// The raw manager holds every request the host sees plus the companion made for req,
			// so the host's list is exactly one shorter.
			assertEquals(raw(vm).classPrepareRequests().size() - 1, listed.size(), "all but the companion");
		} finally {
			Session.end(vm);
		}
	}

	private static EventRequestManager raw(VirtualMachine vm) {
		// Unwraps the VM proxy to the library's JRVirtualMachine and returns the manager it wraps,
		// which lists the companion requests as well.
		return ((JRVirtualMachine) JRWrapperProxy.up(vm)).underlying().eventRequestManager();
	}

	private static StepEvent step(VirtualMachine vm, LocatableEvent at, int depth) throws Exception {
		// Makes a single line step at the given depth, skipping JDK code through the java.* and
		// jdk.* exclusions. It checks that the event came from this request and deletes the
		// request so the thread is free for the next one.
		StepRequest req = vm.eventRequestManager().createStepRequest(at.thread(), StepRequest.STEP_LINE, depth);
		req.addClassExclusionFilter("java.*");
		req.addClassExclusionFilter("jdk.*");
		req.addCountFilter(1);
		req.enable();
		vm.resume();
		StepEvent e = Session.waitFor(vm, StepEvent.class);
		assertEquals(req, e.request());
		vm.eventRequestManager().deleteEventRequest(req);
		return e;
	}

	/**
	 * Waits for events of the given kind, resuming the VM after each whose method has another
	 * name; it returns the first match with the VM still stopped at it.
	 */
	private static <T extends LocatableEvent> T waitInMethod(VirtualMachine vm, Class<T> kind, String method) throws Exception {
		while (true) {
			T e = Session.waitFor(vm, kind);
			if (e.location().method().name().equals(method)) {
				return e;
			}
			vm.resume();
		}
	}
}
