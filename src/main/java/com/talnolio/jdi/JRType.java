/*
 * Abstract base of the type wrappers; name() and signature() pass straight through, so a wrapper
 * reports its underlying type's identity.
 */
package com.talnolio.jdi;

import com.sun.jdi.Type;

public abstract class JRType extends JRMirror implements Type {

	public JRType(JRVirtualMachine virtualMachine, Type underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected Type underlying() {
		return (Type)super.underlying();
	}

	public String name() {
		return underlying().name();
	}

	public String signature() {
		return underlying().signature();
	}

}
