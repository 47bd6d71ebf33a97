package com.talnolio.jdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.ClassType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.request.EventRequestManager;
import com.talnolio.jdi.debuggee.AgentApp;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * redefineClasses of a reloadable class routed to the agent (J14), the host's line breakpoint kept
 * across the reload (J8), on p.Counter of AgentDebuggees.
 */
class ReloadBreakpointTest {

	@Test
	void redefineReloadsThroughTheAgentAndTheBreakpointStillFires() throws Exception {
		VirtualMachine vm = AgentDebuggees.launch(AgentApp.class, true, "", "loop:p.Counter");
		try {
			AgentDebuggees.awaitAttach(vm);
			BreakpointEvent hit = AgentDebuggees.runTo(vm, "p.Counter", "value");
			EventRequestManager erm = vm.eventRequestManager();
			byte[] second = AgentDebuggees.counter(2);
			AgentDebuggees.write(AgentDebuggees.DIR, "p/Counter", second);
			vm.redefineClasses(Map.of(hit.location().declaringType(), second));
			// Any breakpoint the library made to replace the original must not be listed.
			assertEquals(List.of(hit.request()), erm.breakpointRequests(), "the library's replacement hidden");

			vm.resume();
			// waitFor resumes unrelated event sets until a breakpoint event arrives.
			BreakpointEvent again = Session.waitFor(vm, BreakpointEvent.class);
			// The event must report the host's original request, not a replacement.
			assertEquals(hit.request(), again.request());
			assertTrue(again.thread().isSuspended(), "the replacement at the request's default policy");
			assertEquals(5, again.location().lineNumber());
			vm.resume();
			// One more hit makes sure the new code has run, and leaves the VM stopped so the
			// static can be read.
			Session.waitFor(vm, BreakpointEvent.class);
			ClassType app = (ClassType) vm.classesByName(AgentApp.class.getName()).get(0);
			assertEquals(2, ((IntegerValue) app.getValue(app.fieldByName("seen"))).value(), "the new code ran");
		} finally {
			Session.end(vm);
		}
	}
}
