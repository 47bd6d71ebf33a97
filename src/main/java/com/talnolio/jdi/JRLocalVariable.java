package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.StackFrame;
import com.sun.jdi.Type;

public class JRLocalVariable extends JRMirror implements LocalVariable {

	public JRLocalVariable(JRVirtualMachine virtualMachine, LocalVariable underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected LocalVariable underlying() {
		return (LocalVariable)super.underlying();
	}

	public String name() {
		return underlying().name();
	}

	public String typeName() {
		return underlying().typeName();
	}

	public Type type() throws ClassNotLoadedException {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().type());
	}

	public String signature() {
		return underlying().signature();
	}

	public String genericSignature() {
		return underlying().genericSignature();
	}

	/**
	 * The frame is unwrapped, so the underlying variable is checked against the underlying frame.
	 */
	public boolean isVisible(StackFrame frame) {
		return underlying().isVisible(JRWrapper.unwrap(frame));
	}

	public boolean isArgument() {
		return underlying().isArgument();
	}

	/**
	 * The other variable is unwrapped, so two underlying variables are compared.
	 */
	public int compareTo(LocalVariable other) {
		return underlying().compareTo(JRWrapper.unwrap(other));
	}

}
