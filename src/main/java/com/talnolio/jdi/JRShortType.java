/*
 * Wraps a ShortType mirror; the covariant underlying() gives subclass code ShortType methods
 * without a cast.
 */
package com.talnolio.jdi;

import com.sun.jdi.ShortType;

public class JRShortType extends JRPrimitiveType implements ShortType {

	public JRShortType(JRVirtualMachine virtualMachine, ShortType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected ShortType underlying() {
		return (ShortType)super.underlying();
	}

}
