/*
 * Wraps a JDI ArrayType. Component names and signature come straight from the underlying type,
 * while created arrays and the component Type are wrapped for the owning VM.
 */
package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Type;

import java.util.Collections;
import java.util.List;

public class JRArrayType extends JRReferenceType implements ArrayType {

	public JRArrayType(JRVirtualMachine virtualMachine, ArrayType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected ArrayType underlying() {
		return (ArrayType)super.underlying();
	}

	/**
	 * The underlying type creates the array in the target VM, and the result goes through
	 * JRWrapper.wrap so it joins this layer's object model.
	 */
	public ArrayReference newInstance(int length) {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().newInstance(length));
	}

	public String componentSignature() {
		return underlying().componentSignature();
	}

	public String componentTypeName() {
		return underlying().componentTypeName();
	}

	public Type componentType() throws ClassNotLoadedException {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().componentType());
	}

	/**
	 * Reports no nested types for an array type, returning an immutable empty list instead of the
	 * inherited result.
	 */
	@Override
	public List<ReferenceType> nestedTypes() {
		return Collections.<ReferenceType>emptyList();
	}

}
