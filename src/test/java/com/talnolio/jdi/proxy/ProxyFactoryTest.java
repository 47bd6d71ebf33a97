package com.talnolio.jdi.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/**
 * Shapes as in JDI: Impl is the implementation class, Wrapper wraps an Impl and implements the
 * same interface, first of its interfaces. The proxy is a generated subclass of Impl.
 */
class ProxyFactoryTest {

	interface Greeter {
		String greet(String whom);

		String name();
	}

	static class Base {
		private final int secret;

		Base(int secret) {
			this.secret = secret;
		}

		public int secret() {
			return secret;
		}
	}

	static class Impl extends Base implements Greeter {
		private final String name;
		private final Impl self;

		Impl(String name) {
			super(name.length());
			this.name = name;
			this.self = this;
		}

		@Override
		public String greet(String whom) {
			return "impl greets " + whom;
		}

		@Override
		public String name() {
			return name;
		}

		/** Not in Wrapper, so the proxy keeps this implementation. */
		public String describe() {
			return name + "/" + secret() + "/" + (self == this);
		}
	}

	static class Wrapper implements Greeter {
		private final Greeter underlying;

		Wrapper(Greeter underlying) {
			this.underlying = underlying;
		}

		@Override
		public String greet(String whom) {
			return "wrapper greets " + whom;
		}

		@Override
		public String name() {
			return "wrapped " + underlying.name();
		}

		@Override
		public String toString() {
			return "Wrapper of " + underlying.name();
		}
	}

	@Test
	void proxyForwardsMethodsTheWrapperHasToItsOwnWrapper() {
		Impl ann = new Impl("ann"), bob = new Impl("bob");
		Wrapper annWrapper = new Wrapper(ann);
		Greeter annProxy = ProxyFactory.wrap(annWrapper, ann);
		Greeter bobProxy = ProxyFactory.wrap(new Wrapper(bob), bob);

		assertInstanceOf(Impl.class, annProxy);
		assertEquals("wrapper greets x", annProxy.greet("x"));
		assertEquals("wrapped ann", annProxy.name());
		assertEquals("wrapped bob", bobProxy.name());
		assertEquals("Wrapper of ann", annProxy.toString());
		assertSame(annWrapper, ProxyFactory.unwrap(annProxy));
		assertSame(ann, ProxyFactory.unwrap(ann));
	}

	@Test
	void proxyKeepsTheUnderlyingState() {
		Impl ann = new Impl("ann");
		Impl proxy = (Impl) ProxyFactory.wrap((Greeter) new Wrapper(ann), ann);

		// own and superclass fields copied; a field pointing at the underlying object now points at the proxy
		assertEquals("ann/3/true", proxy.describe());
	}

	@Test
	void proxyIsNotWrappedAgain() {
		Impl ann = new Impl("ann");
		Greeter proxy = ProxyFactory.wrap(new Wrapper(ann), ann);
		assertThrows(IllegalArgumentException.class, () -> ProxyFactory.wrap(new Wrapper(ann), proxy));
	}
}
