/*
 * Wraps a DoubleType mirror; underlying() narrows the stored Mirror, and the cast holds because
 * only a DoubleType reaches the constructor.
 */
package com.talnolio.jdi;

import com.sun.jdi.DoubleType;

public class JRDoubleType extends JRPrimitiveType implements DoubleType {

	public JRDoubleType(JRVirtualMachine virtualMachine, DoubleType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected DoubleType underlying() {
		return (DoubleType)super.underlying();
	}

}
