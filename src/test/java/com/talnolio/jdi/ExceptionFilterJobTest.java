/*
 * Checks that a JDI exception thrown inside a wrapper reaches the caller with its own type and is
 * also recorded, both in the "exceptionfilter" captured log and in the file that the installed
 * Config names. The static initializer installs CapturedLog with that Config before any test runs.
 * Each test clears the capture just before the failing call, so the first captured line belongs to
 * that call.
 */
package com.talnolio.jdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.InvalidRequestStateException;
import com.talnolio.jdi.debuggee.Basics;
import com.talnolio.jdi.util.log.CapturedLog;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/**
 * JDI failures inside the wrappers reach the host as they are, and are logged, also to the file the
 * host's Configuration names (J21).
 */
class ExceptionFilterJobTest {

	/**
	 * Temporary file that the installed Config names for recording JDI exceptions.
	 */
	static final File JDI_EXCEPTIONS;

	static {
		try {
			JDI_EXCEPTIONS = File.createTempFile("jdi-exceptions", ".txt");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// The category name given here is the one later passed to CapturedLog.lines.
		CapturedLog.install(new CapturedLog.Config() {
			@Override
			public File getFileToLogJDIExceptions() {
				return JDI_EXCEPTIONS;
			}
		}, "exceptionfilter");
	}

	@Test
	void failureOfADeletedRequestReachesTheHostAndIsLogged() throws Exception {
		VirtualMachine vm = Session.launch(Basics.class, false);
		try {
			var add = Session.runToClass(vm, Basics.class.getName()).referenceType().methodsByName("add").get(0);
			BreakpointRequest bp = vm.eventRequestManager().createBreakpointRequest(add.location());
			// Deleting first makes the later enable call fail on a request that no longer exists.
			vm.eventRequestManager().deleteEventRequest(bp);
			CapturedLog.clear();
			// assertThrows accepts any RuntimeException subclass; comparing getClass then demands
			// the JDI exception itself, not a wrapping one.
			assertEquals(InvalidRequestStateException.class, assertThrows(RuntimeException.class, bp::enable).getClass());
			String logged = CapturedLog.lines("exceptionfilter").get(0);
			// The entry names the wrapper class, then " failed" and, on the next line, the JDI
			// exception's class.
			assertTrue(logged.startsWith("com.talnolio.jdi.request.JRBreakpointRequest(") && logged.contains(" failed\ncom.sun.jdi.request.InvalidRequestStateException"), logged);
			// The same text must also be in the file from the Config.
			assertTrue(Files.readString(JDI_EXCEPTIONS.toPath()).contains(logged));
		} finally {
			Session.end(vm);
		}
	}

	@Test
	void unsupportedCallsReachTheHostAsTheyAre() throws Exception {
		VirtualMachine vm = Session.launch(Basics.class, false);
		// The first set from a just launched VM holds its VMStartEvent.
		EventSet start = vm.eventQueue().remove();
		assertTrue(start.iterator().next() instanceof VMStartEvent);
		CapturedLog.clear();
		// JDI event sets are unmodifiable; the exception must come through unchanged while the
		// call is still logged.
		assertThrows(UnsupportedOperationException.class, () -> start.add(start.iterator().next()));
		assertTrue(CapturedLog.lines("exceptionfilter").get(0).endsWith(": Called add(Event)"));
		Session.end(vm);
	}
}
