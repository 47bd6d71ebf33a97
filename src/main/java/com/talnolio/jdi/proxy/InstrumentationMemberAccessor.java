/*
 * Tries, as each instance is built, to obtain an Instrumentation through the Byte Buddy agent and
 * open com.sun.tools.jdi to this class's module; canDefineClass reports the outcome, and
 * defineClass defines bytes beside a given class through a private lookup.
 */
package com.talnolio.jdi.proxy;

import com.sun.jdi.VirtualMachineManager;
import com.talnolio.jdi.util.log.Logger;
import net.bytebuddy.agent.ByteBuddyAgent;

import java.lang.instrument.Instrumentation;
import java.lang.invoke.MethodHandles;
import java.util.Collections;
import java.util.Set;

/**
 * Reflection for when jdk.jdi does not open com.sun.tools.jdi to this code: an Instrumentation
 * instance opens the package first. Without one it stays plain reflection and defines no classes.
 */
class InstrumentationMemberAccessor extends ReflectionMemberAccessor {
	private static final Logger log = Logger.getLogger("proxy");

	private final boolean opened = openJdiTools();

	private static boolean openJdiTools() {
		try {
			Instrumentation inst = ByteBuddyAgent.install();
			Module jdi = VirtualMachineManager.class.getModule();
			Set<Module> us = Collections.singleton(InstrumentationMemberAccessor.class.getModule());
			// Only an opens entry is added; extra reads, exports, uses and provides stay empty.
			inst.redefineModule(jdi, Collections.emptySet(), Collections.emptyMap(),
					Collections.singletonMap("com.sun.tools.jdi", us), Collections.emptySet(), Collections.emptyMap());
			return true;
		} catch (Throwable t) {
			log.log("No instrumentation to open com.sun.tools.jdi");
			log.error(t);
			return false;
		}
	}

	@Override
	public Class<?> defineClass(Class<?> neighbour, byte[] classBytes) {
		try {
			// The new class joins the neighbour's package, and this method does not check opened
			// first.
			return MethodHandles.privateLookupIn(neighbour, MethodHandles.lookup()).defineClass(classBytes);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean canDefineClass() {
		return opened;
	}
}
