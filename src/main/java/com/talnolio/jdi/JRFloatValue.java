package com.talnolio.jdi;

import com.sun.jdi.FloatValue;

public class JRFloatValue extends JRPrimitiveValue implements FloatValue {

	public JRFloatValue(JRVirtualMachine virtualMachine, FloatValue underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected FloatValue underlying() {
		return (FloatValue)super.underlying();
	}

	public float value() {
		return underlying().value();
	}

	/**
	 * The other value is unwrapped, so two underlying float values are compared.
	 */
	public int compareTo(FloatValue other) {
		return underlying().compareTo(JRWrapper.unwrap(other));
	}

}
