/*
 * Wraps a CharType mirror; name and signature come from JRType, and equality comes from the
 * underlying mirror.
 */
package com.talnolio.jdi;

import com.sun.jdi.CharType;

public class JRCharType extends JRPrimitiveType implements CharType {

	public JRCharType(JRVirtualMachine virtualMachine, CharType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected CharType underlying() {
		return (CharType)super.underlying();
	}

}
