/*
 * Wraps a ByteType mirror; JRVirtualMachine builds one per machine, and underlying() narrows the
 * stored mirror back.
 */
package com.talnolio.jdi;

import com.sun.jdi.ByteType;

public class JRByteType extends JRPrimitiveType implements ByteType {

	public JRByteType(JRVirtualMachine virtualMachine, ByteType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected ByteType underlying() {
		return (ByteType)super.underlying();
	}

}
