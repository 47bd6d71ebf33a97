/*
 * Wraps a JDI InterfaceType. Implementors, subinterfaces and superinterfaces are read from
 * underlyingType() and wrapped for the owning VM.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassType;
import com.sun.jdi.InterfaceType;

import java.util.List;

public class JRInterfaceType extends JRReferenceType implements InterfaceType {

	/**
	 * fakeName goes to JRReferenceType unchanged; the two-argument constructor omits it.
	 */
	public JRInterfaceType(JRVirtualMachine virtualMachine, InterfaceType underlying, String fakeName) {
		super(virtualMachine, underlying, fakeName);
	}

	public JRInterfaceType(JRVirtualMachine virtualMachine, InterfaceType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected InterfaceType underlying() {
		return (InterfaceType)super.underlying();
	}

	@Override
	protected InterfaceType underlyingType() {
		return (InterfaceType)super.underlyingType();
	}

	public List<ClassType> implementors() {
		return JRWrapper.wrapClassTypes(jrVirtualMachine(), underlyingType().implementors());
	}

	/**
	 * Unlike JRClassType's interface lists, these lists are not passed through
	 * VmUtil.filterGriffinMarker before wrapping.
	 */
	public List<InterfaceType> subinterfaces() {
		return JRWrapper.wrapInterfaceTypes(jrVirtualMachine(), underlyingType().subinterfaces());
	}

	public List<InterfaceType> superinterfaces() {
		return JRWrapper.wrapInterfaceTypes(jrVirtualMachine(), underlyingType().superinterfaces());
	}

}
