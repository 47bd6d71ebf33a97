/*
 * Wraps a JDI IntegerValue for the owning VM; value() reads straight through to the underlying
 * value.
 */
package com.talnolio.jdi;

import com.sun.jdi.IntegerValue;

public class JRIntegerValue extends JRPrimitiveValue implements IntegerValue {

	public JRIntegerValue(JRVirtualMachine virtualMachine, IntegerValue underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected IntegerValue underlying() {
		return (IntegerValue)super.underlying();
	}

	public int value() {
		return underlying().value();
	}

	/**
	 * The argument is unwrapped so the underlying compareTo receives a raw value rather than this
	 * layer's wrapper.
	 */
	public int compareTo(IntegerValue other) {
		return underlying().compareTo(JRWrapper.unwrap(other));
	}

}
