/*
 * Checks that the debugger library writes its diagnostics through the logger factory set on
 * Configuration. A static initializer installs a Configuration whose factory writes to a temporary
 * file. Two tests launch a debuggee through Session and read that file back: one for the session's
 * start lines, one for the breakpoint monitor's reports as a request is created, enabled, disabled
 * and deleted. A third checks that StdOutLoggerFactory prints only while its static enabled flag
 * is on.
 */
package com.talnolio.jdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.Location;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.request.BreakpointRequest;
import com.talnolio.jdi.debuggee.Basics;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.FileLoggerFactory;
import com.talnolio.jdi.util.log.Logger;
import com.talnolio.jdi.util.log.LoggerFactory;
import com.talnolio.jdi.util.log.StdOutLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The log a user gets from the logger factory of the host's Configuration (J17), and in it the
 * breakpoint monitor's lines (J19).
 */
class DiagnosticsTest {

	/**
	 * One log file shared by every test in the class, so tests search its lines rather than read
	 * fixed positions.
	 */
	static final File LOG;

	static {
		try {
			// createTempFile throws a checked IOException, which a static initializer cannot
			// declare, so it is rethrown unchecked below.
			LOG = File.createTempFile("session", ".log");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		LoggerFactory factory = new FileLoggerFactory(LOG);
		// Set during class initialization, so the file factory is in place before any test
		// launches a session; only getLoggerFactory is overridden.
		Configuration.setInstance(new Configuration() {
			@Override
			public LoggerFactory getLoggerFactory() {
				return factory;
			}
		});
	}

	@Test
	void sessionIsLoggedToTheConfiguredFactory() throws Exception {
		// Launching and ending at once is enough, since only the lines written while the session
		// starts are checked.
		Session.end(Session.launch(Basics.class, false));
		List<String> lines = Files.readAllLines(LOG.toPath());
		// Needs a line with a bracketed millisecond timestamp, a bracketed number, the VMManager
		// category and the detected class; the whole list is the failure message.
		assertTrue(lines.stream().anyMatch(l -> l.matches(
				"\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] \\[\\d+\\] \\[VMManager\\] Detected JVM class : com.sun.tools.jdi.VirtualMachineImpl")), "" + lines);
		assertTrue(lines.stream().anyMatch(l -> l.endsWith(" [vm] VirtualMachine created")));
	}

	@Test
	void breakpointMonitorLogsTheRequestsWhenTheirSetChanges() throws Exception {
		VirtualMachine vm = Session.launch(Basics.class, false);
		try {
			// runToClass leaves the VM suspended at Basics' prepare event, so add's location can
			// be taken before the method runs.
			Location add = Session.runToClass(vm, Basics.class.getName()).referenceType().methodsByName("add").get(0).location();
			BreakpointRequest bp = vm.eventRequestManager().createBreakpointRequest(add);
			bp.enable();
			// Exactly two reports are expected: one listing bp, one after its deletion.
			bp.disable(); // the same requests: nothing to report
			vm.eventRequestManager().deleteEventRequest(bp);
			List<String> lines = Files.readAllLines(LOG.toPath());
			// Starts from the first monitor line so that lines written earlier in the shared file
			// are skipped.
			int first = lines.indexOf(lines.stream().filter(l -> l.contains("[breakpointmon]")).findFirst().get());
			// Keeps monitor headers and tab-indented entries containing " > ", then strips
			// everything through the category tag; entry lines lack the tag and pass unchanged.
			List<String> reports = lines.subList(first, lines.size()).stream().filter(l -> l.contains("[breakpointmon]") || l.startsWith("\t") && l.contains(" > "))
					.map(l -> l.replaceFirst(".*\\[breakpointmon\\] ", "")).collect(Collectors.toList());
			// The request id differs per run, so it is read back from the entry itself; each entry
			// shows the request, then " > " and the wrapper's description.
			assertEquals(List.of("Breakpoints now: ",
					"\t" + idOf(reports.get(1)) + ": breakpoint request com.talnolio.jdi.debuggee.Basics:15 (enabled) > JRBreakpointRequest Location=com.talnolio.jdi.debuggee.Basics#add:15",
					"Breakpoints now: <none>"), reports);
		} finally {
			Session.end(vm);
		}
	}

	private static String idOf(String entry) {
		// Entries start with a tab, so the id lies between index 1 and the first colon, e.g.
		// "\t12: breakpoint..." gives "12".
		return entry.substring(1, entry.indexOf(':'));
	}

	@Test
	void stdOutLoggerPrintsOnlyWhenSwitchedOn() {
		// Saved so the finally block can put the real stream back.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Logger log = new StdOutLoggerFactory().getLogger("cat");
			// Relies on output being off at this point, so nothing should be printed.
			log.log("hidden");
			StdOutLoggerFactory.setEnabled(true);
			log.log("shown");
		} finally {
			// Resets the static flag so later tests see output off.
			StdOutLoggerFactory.setEnabled(false);
			System.setOut(out);
		}
		// The whole capture must be one line with timestamp, logger name and "shown"; any "hidden"
		// output breaks the full match.
		assertTrue(printed.toString().matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] cat: shown\\R"), printed.toString());
	}
}
