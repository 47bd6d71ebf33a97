/*
 * Wraps a JDI VoidType for a JRVirtualMachine, and underlying() casts the inherited value back to
 * VoidType.
 */
package com.talnolio.jdi;

import com.sun.jdi.VoidType;

public class JRVoidType extends JRType implements VoidType {

	public JRVoidType(JRVirtualMachine virtualMachine, VoidType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected VoidType underlying() {
		return (VoidType)super.underlying();
	}

}
