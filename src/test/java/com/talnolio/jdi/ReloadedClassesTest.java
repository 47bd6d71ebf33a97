package com.talnolio.jdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StringReference;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.BreakpointRequest;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.debuggee.Reloading;
import com.talnolio.jdi.util.log.CapturedLog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Once the stand-in has reloaded the reloadable p.Foo, its fields (J12) and methods (J13) are
 * reached through the integration class; the integration methods called are read from the "di" log.
 */
class ReloadedClassesTest {

	static {
		CapturedLog.install("di");
	}

	/** The integration methods invoked since the last CapturedLog.clear(). */
	private static List<String> called() {
		return CapturedLog.lines("di").stream().filter(m -> m.startsWith("enter invokeOnThread"))
			.map(m -> m.replaceAll(".*#(\\S+) .*", "$1")).toList();
	}

	private static File classes;

	@BeforeAll
	static void writeClasses() throws Exception {
		classes = VersionedClasses.write(Files.createTempDirectory("reloaded").toFile());
	}

	@Test
	void fieldsOfAReloadedClassGoThroughTheIntegration() throws Exception {
		VirtualMachine vm = VersionedClasses.launch(classes, Reloading.class, true);
		try {
			BreakpointEvent at = reloadedFoo(vm);
			ObjectReference foo = at.thread().frame(0).thisObject();
			ClassType type = (ClassType) foo.referenceType();
			Field x = type.fieldByName("x");
			Field s = type.fieldByName("s");
			Field arr = type.fieldByName("arr");

			assertEquals(1, ((IntegerValue) foo.getValue(x)).value());
			assertTrue(called().contains("getFieldIntValue"), () -> called().toString());
			// one batch call per kind, its names grouped by declaring class: "p.Foo#x|p.Sub#z"
			CapturedLog.clear();
			Map<Field, Value> values = foo.getValues(List.of(x, s, arr, type.fieldByName("z")));
			assertEquals(1, ((IntegerValue) values.get(x)).value());
			assertEquals(3, ((IntegerValue) values.get(type.fieldByName("z"))).value());
			assertEquals("one", ((StringReference) values.get(s)).value());
			assertTrue(called().containsAll(List.of("getMultipleFieldIntValues", "getMultipleFieldValues")), () -> called().toString());
			assertFalse(called().contains("getFieldIntValue"), () -> called().toString());
			// the marker, the one interface of p.Sub's types that the target is asked about
			foo.getValues(List.of(x, type.fieldByName("self")));
			ReferenceType marker = vm.classesByName("com.talnolio.javarebel.stub.Reloadable").get(0);
			assertFalse(((JRVirtualMachine) JRWrapperProxy.up(vm)).isReloadableType(marker), "asked, not taken from a placeholder");
			foo.setValue(x, vm.mirrorOf(7));
			assertTrue(called().contains("setFieldIntValue"), () -> called().toString());
			assertEquals(7, ((IntegerValue) foo.getValue(x)).value());

			ArrayReference array = (ArrayReference) values.get(arr);
			array.setValue(1, vm.mirrorOf(9));
			assertEquals(9, ((IntegerValue) array.getValue(1)).value());
			assertTrue(called().contains("arrayOriginal"), () -> called().toString());
			assertEquals(5, ((IntegerValue) type.getValue(type.fieldByName("count"))).value());

			ClassType version = version(vm, at);
			assertEquals(5, ((IntegerValue) version.getValue(version.fieldByName("count"))).value(), "the original's static");
			Field y = version.fieldByName("y");
			assertEquals(0, ((IntegerValue) foo.getValue(y)).value(), "a field the version adds, from its default");
			foo.setValue(y, vm.mirrorOf(4));
			assertEquals(4, ((IntegerValue) foo.getValue(y)).value());
		} finally {
			Session.end(vm);
		}
	}

	@Test
	void methodsOfAReloadedClassGoThroughTheIntegration() throws Exception {
		VirtualMachine vm = VersionedClasses.launch(classes, Reloading.class, true);
		try {
			BreakpointEvent at = reloadedFoo(vm);
			ObjectReference foo = at.thread().frame(0).thisObject();
			ClassType type = (ClassType) foo.referenceType();

			Value m = foo.invokeMethod(at.thread(), type.methodsByName("m").get(0), List.of(), 0);
			assertEquals(2, ((IntegerValue) m).value());
			assertTrue(called().contains("invokeMethod0"), () -> called().toString());
			CapturedLog.clear();
			ObjectReference made = type.newInstance(at.thread(), type.methodsByName("<init>").get(0), List.of(), 0);
			assertEquals(type, made.referenceType());
			assertTrue(called().contains("invokeMethod0"), () -> called().toString());

			ClassType version = version(vm, at);
			made = version.newInstance(at.thread(), version.methodsByName("<init>").get(0), List.of(), 0);
			assertEquals(VersionedClasses.FOO, JRWrapper.unwrap(made.referenceType()).name());
		} finally {
			Session.end(vm);
		}
	}

	/**
	 * Stops main at the start of p.Foo.run() and reloads p.Foo there, as jdb's redefine does. Only
	 * main is suspended, so the agent's control thread reaches its trap; p.Foo is looked at only once
	 * the library has attached, since it keeps whether a type is reloadable from its first look.
	 */
	private static BreakpointEvent reloadedFoo(VirtualMachine vm) throws Exception {
		ClassPrepareRequest prepare = vm.eventRequestManager().createClassPrepareRequest();
		prepare.addClassFilter(VersionedClasses.FOO);
		prepare.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
		prepare.enable();
		Session.waitFor(vm, VMStartEvent.class);
		vm.resume();
		ClassPrepareEvent prepared = Session.waitFor(vm, ClassPrepareEvent.class);
		for (int i = 0; i < 150 && ((JRVirtualMachine) JRWrapperProxy.up(vm)).getDebuggerIntegration() == null; i++) {
			Thread.sleep(100);
		}
		ClassType type = (ClassType) prepared.referenceType();
		BreakpointRequest bp = vm.eventRequestManager().createBreakpointRequest(type.methodsByName("run").get(0).location());
		bp.setSuspendPolicy(EventRequest.SUSPEND_EVENT_THREAD);
		bp.enable();
		prepared.thread().resume();
		BreakpointEvent at = Session.waitFor(vm, BreakpointEvent.class);
		vm.redefineClasses(Map.of(type, Files.readAllBytes(new File(classes, "p/Foo.class").toPath())));
		CapturedLog.clear();
		return at;
	}

	/**
	 * Runs on from run() to helper(), by when p.Foo$$M$_jr_1 is loaded, and returns what
	 * classesByName gives for p.Foo: that version, which the library hands to the integration.
	 */
	private static ClassType version(VirtualMachine vm, BreakpointEvent at) throws Exception {
		Method helper = at.location().declaringType().methodsByName("helper").get(0);
		vm.eventRequestManager().createBreakpointRequest(helper.location()).enable();
		at.thread().resume();
		Session.waitFor(vm, BreakpointEvent.class);
		ClassType version = (ClassType) vm.classesByName(VersionedClasses.FOO).get(0);
		assertEquals(VersionedClasses.FOO_V1, JRWrapper.unwrap(version).name());
		return version;
	}
}
