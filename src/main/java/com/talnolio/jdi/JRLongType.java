/*
 * Wraps a LongType mirror; all type behaviour comes from JRType, which passes name and signature
 * through unchanged.
 */
package com.talnolio.jdi;

import com.sun.jdi.LongType;

public class JRLongType extends JRPrimitiveType implements LongType {

	public JRLongType(JRVirtualMachine virtualMachine, LongType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected LongType underlying() {
		return (LongType)super.underlying();
	}

}
