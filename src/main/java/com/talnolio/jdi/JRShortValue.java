package com.talnolio.jdi;

import com.sun.jdi.ShortValue;

public class JRShortValue extends JRPrimitiveValue implements ShortValue {

	public JRShortValue(JRVirtualMachine virtualMachine, ShortValue underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected ShortValue underlying() {
		return (ShortValue)super.underlying();
	}

	public short value() {
		return underlying().value();
	}

	/**
	 * The other value is unwrapped, so two underlying short values are compared.
	 */
	public int compareTo(ShortValue other) {
		return underlying().compareTo(JRWrapper.unwrap(other));
	}

}
