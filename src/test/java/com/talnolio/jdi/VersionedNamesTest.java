package com.talnolio.jdi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.sun.jdi.ClassType;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.talnolio.jdi.debuggee.AgentApp;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Versioned classes shown as their originals, the agent's classes hidden (J6), on p.Foo, its
 * versions and p.Bar of AgentDebuggees.
 */
class VersionedNamesTest {

	@Test
	void classesByNameGivesTheLatestVersionPerLoaderUnderTheOriginalName() throws Exception {
		VirtualMachine vm = AgentDebuggees.launch(AgentApp.class, false, "", "c:p.Foo", "c:p.Foo$$M$_jr_1", "c:p.Foo$$M$_jr_10",
			"c:p.Foo$$M$_jr_2", "o:p.Foo$$M$_jr_3", "c:p.Foo$$A$1", "c:p.Foo$$I");
		try {
			AgentDebuggees.runTo(vm, AgentApp.class.getName(), "done");
			List<ReferenceType> foo = vm.classesByName("p.Foo");
			assertEquals(List.of("p.Foo", "p.Foo"), foo.stream().map(ReferenceType::name).toList());
			// _jr_10 beats _jr_2 by number; the loader holding only _jr_3 adds its own latest
			assertEquals(List.of("p.Foo$$M$_jr_10", "p.Foo$$M$_jr_3"), foo.stream().map(t -> JRWrapper.unwrap(t).name()).toList());
			for (String hidden : new String[] { "p.Foo$$M$_jr_1", "p.Foo$$A$1", "p.Foo$$I" }) {
				assertEquals(List.of(), vm.classesByName(hidden), hidden);
			}
			// jdb's classes: the versioned and agent names hidden, the loaded p.Foo shown once
			assertEquals(List.of("p.Foo"), vm.allClasses().stream().map(ReferenceType::name).filter(n -> n.startsWith("p.Foo")).toList());
		} finally {
			Session.end(vm);
		}
	}

	@Test
	void markerInterfaceAndAgentBaseClassAreHidden() throws Exception {
		VirtualMachine vm = AgentDebuggees.launch(AgentApp.class, true, "", "c:p.Bar");
		try {
			AgentDebuggees.awaitAttach(vm);
			AgentDebuggees.runTo(vm, AgentApp.class.getName(), "done");
			ClassType bar = (ClassType) vm.classesByName("p.Bar").get(0);
			assertEquals(List.of("java.io.Serializable"), bar.interfaces().stream().map(ReferenceType::name).toList());
			assertEquals("java.lang.Object", bar.superclass().name());
		} finally {
			Session.end(vm);
		}
	}
}
