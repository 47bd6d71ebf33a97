/*
 * Wraps a JDI ByteValue for the owning VM; value() reads straight through to the underlying value.
 */
package com.talnolio.jdi;

import com.sun.jdi.ByteValue;

public class JRByteValue extends JRPrimitiveValue implements ByteValue {

	public JRByteValue(JRVirtualMachine virtualMachine, ByteValue underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected ByteValue underlying() {
		return (ByteValue)super.underlying();
	}

	public byte value() {
		return underlying().value();
	}

	/**
	 * The argument is unwrapped so the underlying compareTo receives a raw value rather than this
	 * layer's wrapper.
	 */
	public int compareTo(ByteValue other) {
		return underlying().compareTo(JRWrapper.unwrap(other));
	}

}
