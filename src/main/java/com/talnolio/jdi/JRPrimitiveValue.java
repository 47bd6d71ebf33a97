/*
 * Abstract base of the primitive value wrappers. Each conversion from booleanValue to doubleValue
 * delegates to the underlying PrimitiveValue, so the narrowing and widening rules are the
 * underlying implementation's. JRDoubleValue, JRFloatValue and JRShortValue add a typed value()
 * and a compareTo that unwraps the other operand.
 */
package com.talnolio.jdi;

import com.sun.jdi.PrimitiveValue;

public abstract class JRPrimitiveValue extends JRValue implements PrimitiveValue {

	public JRPrimitiveValue(JRVirtualMachine virtualMachine, PrimitiveValue underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected PrimitiveValue underlying() {
		return (PrimitiveValue)super.underlying();
	}

	public boolean booleanValue() {
		return underlying().booleanValue();
	}

	public byte byteValue() {
		return underlying().byteValue();
	}

	public char charValue() {
		return underlying().charValue();
	}

	public short shortValue() {
		return underlying().shortValue();
	}

	public int intValue() {
		return underlying().intValue();
	}

	public long longValue() {
		return underlying().longValue();
	}

	public float floatValue() {
		return underlying().floatValue();
	}

	public double doubleValue() {
		return underlying().doubleValue();
	}

}
