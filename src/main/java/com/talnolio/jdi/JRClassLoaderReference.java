/*
 * Wraps a JDI ClassLoaderReference. Both class lists are fetched from the underlying loader, and
 * each type is wrapped for the owning VM through JRWrapper.wrapReferenceTypes.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ReferenceType;

import java.util.List;

public class JRClassLoaderReference extends JRObjectReference implements ClassLoaderReference {

	public JRClassLoaderReference(JRVirtualMachine virtualMachine, ClassLoaderReference underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	public ClassLoaderReference underlying() {
		return (ClassLoaderReference)super.underlying();
	}

	/**
	 * Returns the types this loader defined, as opposed to visibleClasses(), which also covers
	 * types it can see through delegation.
	 */
	public List<ReferenceType> definedClasses() {
		return JRWrapper.wrapReferenceTypes(jrVirtualMachine(), underlying().definedClasses());
	}

	public List<ReferenceType> visibleClasses() {
		return JRWrapper.wrapReferenceTypes(jrVirtualMachine(), underlying().visibleClasses());
	}

}
