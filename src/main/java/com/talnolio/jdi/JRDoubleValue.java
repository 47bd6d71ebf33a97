package com.talnolio.jdi;

import com.sun.jdi.DoubleValue;

public class JRDoubleValue extends JRPrimitiveValue implements DoubleValue {

	public JRDoubleValue(JRVirtualMachine virtualMachine, DoubleValue underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected DoubleValue underlying() {
		return (DoubleValue)super.underlying();
	}

	public double value() {
		return underlying().value();
	}

	/**
	 * The other value is unwrapped, so two underlying double values are compared.
	 */
	public int compareTo(DoubleValue other) {
		return underlying().compareTo(JRWrapper.unwrap(other));
	}

}
