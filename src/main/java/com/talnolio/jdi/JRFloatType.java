/*
 * Wraps a FloatType mirror; JRVirtualMachine.floatType builds it once and returns it on every
 * later call.
 */
package com.talnolio.jdi;

import com.sun.jdi.FloatType;

public class JRFloatType extends JRPrimitiveType implements FloatType {

	public JRFloatType(JRVirtualMachine virtualMachine, FloatType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected FloatType underlying() {
		return (FloatType)super.underlying();
	}

}
