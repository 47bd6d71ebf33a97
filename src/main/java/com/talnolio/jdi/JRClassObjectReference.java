/*
 * Wraps a JDI ClassObjectReference for the owning VM.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ReferenceType;

public class JRClassObjectReference extends JRObjectReference implements ClassObjectReference {

	public JRClassObjectReference(JRVirtualMachine virtualMachine, ClassObjectReference underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	public ClassObjectReference underlying() {
		return (ClassObjectReference)super.underlying();
	}

	/**
	 * The reflected type is wrapped before it is returned, so callers keep working with this
	 * layer's ReferenceType instead of the raw JDI type.
	 */
	public ReferenceType reflectedType() {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().reflectedType());
	}

}
