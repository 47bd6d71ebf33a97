package com.talnolio.jdi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.jdi.InvalidStackFrameException;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.talnolio.jdi.debuggee.AgentApp;
import com.talnolio.jdi.util.StackFrameUtil;

import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The agent's frames and generated locations hidden from the host (J7), on p.Frames of
 * AgentDebuggees.
 */
class FrameFilterTest {

	@Test
	void agentFramesAndMarkerLinesAreHidden() throws Exception {
		VirtualMachine vm = AgentDebuggees.launch(AgentApp.class, true, "", "r:p.Frames");
		try {
			AgentDebuggees.awaitAttach(vm);
			BreakpointEvent hit = AgentDebuggees.runTo(vm, "p.Frames", "top");
			assertEquals(50001, hit.location().lineNumber());
			ThreadReference main = hit.thread();
			// _jr$ig$hop, onMarker (line 65531), StandInIntegration.invokeMethod, fwd() with the
			// forwarding invokeWithNoParams and between are gone; top's marker line moves to 41
			List<String> shown = main.frames().stream().map(StackFrame::location)
				.filter(l -> !l.declaringType().name().startsWith("j")).map(FrameFilterTest::describe).toList();
			assertEquals(List.of("p.Frames.top()V:41", "p.Frames.fwd(I)V:34", "p.Frames.viaAgent()V:30", "p.Frames.run()V:10",
				"com.talnolio.jdi.debuggee.AgentApp.main([Ljava/lang/String;)V:22"), shown);
			// The count must match the filtered list, or frame indexes would disagree with it.
			assertEquals(main.frames().size(), main.frameCount());
			// Index 1 is fwd, so frame(int) indexes the filtered stack, not the raw one.
			assertEquals("p.Frames.fwd(I)V:34", describe(main.frame(1).location()));

			// Answers toString for messages; any other call, location() included, throws.
			StackFrame unreadable = (StackFrame) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { StackFrame.class }, (p, m, a) -> {
				if (m.getName().equals("toString")) {
					return "unreadable frame";
				}
				throw new InvalidStackFrameException();
			});
			// JRWrapperProxy.up yields the wrapper's JRVirtualMachine, which filter needs.
			assertEquals(List.of(), StackFrameUtil.filter((JRVirtualMachine) JRWrapperProxy.up(vm), List.of(unreadable), false), "a frame without a location is dropped");
		} finally {
			Session.end(vm);
		}
	}

	private static String describe(Location l) {
		// Builds "type.name signature:line", e.g. "p.Frames.fwd(I)V:34".
		return l.declaringType().name() + "." + l.method().name() + l.method().signature() + ":" + l.lineNumber();
	}
}
