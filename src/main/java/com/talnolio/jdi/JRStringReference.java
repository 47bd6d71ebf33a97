/*
 * Wraps a StringReference, and value() passes the target string through. Here underlying() is
 * public, unlike the protected overrides in the other wrappers.
 */
package com.talnolio.jdi;

import com.sun.jdi.StringReference;

public class JRStringReference extends JRObjectReference implements StringReference {

	public JRStringReference(JRVirtualMachine virtualMachine, StringReference underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	public StringReference underlying() {
		return (StringReference)super.underlying();
	}

	public String value() {
		return underlying().value();
	}

}
