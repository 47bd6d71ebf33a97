/*
 * Wraps a BooleanType mirror; the cast in underlying() holds because the constructor accepts only
 * a BooleanType.
 */
package com.talnolio.jdi;

import com.sun.jdi.BooleanType;

public class JRBooleanType extends JRPrimitiveType implements BooleanType {

	public JRBooleanType(JRVirtualMachine virtualMachine, BooleanType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected BooleanType underlying() {
		return (BooleanType)super.underlying();
	}

}
