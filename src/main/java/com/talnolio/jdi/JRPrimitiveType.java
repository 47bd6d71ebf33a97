/*
 * Abstract base of the primitive type wrappers; it adds nothing to JRType except narrowing
 * underlying() to PrimitiveType.
 */
package com.talnolio.jdi;

import com.sun.jdi.PrimitiveType;

public abstract class JRPrimitiveType extends JRType implements PrimitiveType {

	public JRPrimitiveType(JRVirtualMachine virtualMachine, PrimitiveType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected PrimitiveType underlying() {
		return (PrimitiveType)super.underlying();
	}

}
