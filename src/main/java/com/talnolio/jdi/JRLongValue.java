/*
 * Wraps a JDI LongValue for the owning VM; value() reads straight through to the underlying value.
 */
package com.talnolio.jdi;

import com.sun.jdi.LongValue;

public class JRLongValue extends JRPrimitiveValue implements LongValue {

	public JRLongValue(JRVirtualMachine virtualMachine, LongValue underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected LongValue underlying() {
		return (LongValue)super.underlying();
	}

	public long value() {
		return underlying().value();
	}

	/**
	 * The argument is unwrapped so the underlying compareTo receives a raw value rather than this
	 * layer's wrapper.
	 */
	public int compareTo(LongValue other) {
		return underlying().compareTo(JRWrapper.unwrap(other));
	}

}
