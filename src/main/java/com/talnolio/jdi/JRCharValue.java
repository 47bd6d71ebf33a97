/*
 * Wraps a JDI CharValue for the owning VM; value() reads straight through to the underlying value.
 */
package com.talnolio.jdi;

import com.sun.jdi.CharValue;

public class JRCharValue extends JRPrimitiveValue implements CharValue {

	public JRCharValue(JRVirtualMachine virtualMachine, CharValue underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected CharValue underlying() {
		return (CharValue)super.underlying();
	}

	public char value() {
		return underlying().value();
	}

	/**
	 * The argument is unwrapped so the underlying compareTo receives a raw value rather than this
	 * layer's wrapper.
	 */
	public int compareTo(CharValue other) {
		return underlying().compareTo(JRWrapper.unwrap(other));
	}

}
