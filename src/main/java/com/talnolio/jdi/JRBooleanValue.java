/*
 * Wraps a JDI BooleanValue for the owning VM; value() reads straight through to the underlying
 * value.
 */
package com.talnolio.jdi;

import com.sun.jdi.BooleanValue;

public class JRBooleanValue extends JRPrimitiveValue implements BooleanValue {

	public JRBooleanValue(JRVirtualMachine virtualMachine, BooleanValue underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected BooleanValue underlying() {
		return (BooleanValue)super.underlying();
	}

	public boolean value() {
		return underlying().value();
	}
}
