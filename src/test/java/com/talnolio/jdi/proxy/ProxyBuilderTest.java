/*
 * Checks which factory DefaultFactoryBuilder returns for an underlying class under each IDE type,
 * that a registered specializer takes over a wrapped method, and that accept() turns down a class
 * the JDK declares final. factoryUnder installs a Configuration that reports the chosen IDE type,
 * builds the factory, and puts a plain Configuration back in finally, so no later test sees a
 * stale IDE type. The JDI VM and stack-frame implementation classes are expected to get their own
 * factories whatever the IDE type.
 */
package com.talnolio.jdi.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.talnolio.jdi.JRStackFrame;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.Configuration;

import org.junit.jupiter.api.Test;

/**
 * The default builder's factory per underlying class and IDE type. A proxy class is generated once
 * per underlying class, so each case has a class of its own.
 */
class ProxyBuilderTest {

	static class Plain {
	}

	static class ForEclipse {
	}

	static class ForIdea {
	}

	static class Wrapper implements Runnable {
		@Override
		public void run() {
		}
	}

	public static class Counter {
		public int count() {
			return 1;
		}
	}

	public static class CounterWrapper implements Runnable {
		@Override
		public void run() {
		}
	}

	/**
	 * Takes the wrapper in its constructor, and its count() returns 42 against Counter's 1, so the
	 * result of a call shows which implementation ran.
	 */
	public static class CounterSpecializer {
		public CounterSpecializer(CounterWrapper wrapper) {
		}

		public int count() {
			return 42;
		}
	}

	private final DefaultFactoryBuilder builder = new DefaultFactoryBuilder();

	@Test
	void factoryFollowsTheIdeTypeButNotForTheVmAndFrames() throws Exception {
		assertEquals(DefaultFactory.class, factoryUnder(0, Plain.class).getClass());
		assertEquals(EclipseProxyFactory.class, factoryUnder(Configuration.IDETYPE_ECLIPSE, ForEclipse.class).getClass());
		assertEquals(IntellijProxyFactory.class, factoryUnder(Configuration.IDETYPE_IDEA, ForIdea.class).getClass());
		assertEquals(SunVirtualMachineProxyFactory.class, factoryUnder(Configuration.IDETYPE_IDEA, Class.forName("com.sun.tools.jdi.VirtualMachineImpl")).getClass());
		assertEquals(StackFrameProxyFactory.class, factoryUnder(Configuration.IDETYPE_ECLIPSE, Class.forName("com.sun.tools.jdi.StackFrameImpl")).getClass());
	}

	@Test
	void specializerMethodReturningAPrimitive() {
		IntellijProxyFactory.registerWrapperSpecializer(CounterWrapper.class, CounterSpecializer.class);
		Counter proxy = (Counter) new IntellijProxyFactory(Counter.class, CounterWrapper.class).newInstance(new CounterWrapper(), new Counter());
		// A result of 42 shows the proxy sent count() to the registered specializer rather than to
		// the underlying Counter.
		assertEquals(42, proxy.count());
	}

	@Test
	void finalClassesAreNotProxied() throws Exception {
		assertTrue(builder.accept(Plain.class, Object.class));
		// ClassTypeImpl is expected to be final on the running JDK, so the builder must refuse to
		// proxy it.
		assertFalse(builder.accept(Class.forName("com.sun.tools.jdi.ClassTypeImpl"), Object.class), "final in JDK 17");
	}

	private Factory factoryUnder(int ideType, Class<?> underlying) {
		Configuration.setInstance(new Configuration() {
			@Override
			public long ideIdentificationAsCode() {
				// The IDE type goes into the top byte of the code. The cast to long comes before
				// the shift because Java masks an int shift count to five bits, so an int shifted
				// by 56 would move by only 24.
				return (long) ideType << 56;
			}
		});
		try {
			// Gives each underlying class the wrapper the builder expects with it:
			// JRVirtualMachine for the VM implementation, JRStackFrame for frames, and otherwise
			// the empty Runnable Wrapper.
			Class<?> wrapper = underlying.getName().endsWith("VirtualMachineImpl") ? JRVirtualMachine.class
					: underlying.getName().endsWith("StackFrameImpl") ? JRStackFrame.class : Wrapper.class;
			return builder.newFactory(underlying, wrapper);
		} finally {
			// Restores a default Configuration even when newFactory throws, so the IDE type set
			// here does not leak into other tests.
			Configuration.setInstance(new Configuration());
		}
	}
}
