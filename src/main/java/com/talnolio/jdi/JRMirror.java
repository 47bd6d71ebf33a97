package com.talnolio.jdi;

import com.sun.jdi.Mirror;

/**
 * Base of all wrappers. Equality, hash code and string form are those of underlying(), and the
 * argument of equals is unwrapped first, so two wrappers of the same mirror are equal.
 */
public abstract class JRMirror implements Mirror {

	private final JRVirtualMachine virtualMachine;
	private final Mirror underlying;

	public JRMirror(JRVirtualMachine virtualMachine, Mirror underlying) {
		this.virtualMachine = virtualMachine;
		this.underlying = underlying;
	}

	protected Mirror underlying() {
		return underlying;
	}

	public JRVirtualMachine jrVirtualMachine() {
		return virtualMachine;
	}

	public JRVirtualMachine virtualMachine() {
		return jrVirtualMachine();
	}

	@Override
	public String toString() {
		return underlying().toString();
	}

	@Override
	public int hashCode() {
		return underlying().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return underlying().equals(JRWrapper.unwrap(obj));
	}

}
