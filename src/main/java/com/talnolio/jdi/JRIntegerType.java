/*
 * Wraps an IntegerType mirror; two wrappers of one mirror compare equal, since JRMirror unwraps
 * before comparing.
 */
package com.talnolio.jdi;

import com.sun.jdi.IntegerType;

public class JRIntegerType extends JRPrimitiveType implements IntegerType {

	public JRIntegerType(JRVirtualMachine virtualMachine, IntegerType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected IntegerType underlying() {
		return (IntegerType)super.underlying();
	}

}
