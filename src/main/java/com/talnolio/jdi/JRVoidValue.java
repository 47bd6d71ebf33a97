/*
 * Wraps a JDI VoidValue for a JRVirtualMachine, and underlying() casts the inherited value back to
 * VoidValue.
 */
package com.talnolio.jdi;

import com.sun.jdi.VoidValue;

public class JRVoidValue extends JRValue implements VoidValue {

	public JRVoidValue(JRVirtualMachine virtualMachine, VoidValue underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected VoidValue underlying() {
		return (VoidValue)super.underlying();
	}

}
