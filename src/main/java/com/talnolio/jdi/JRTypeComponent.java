/*
 * Holds the delegation shared by field and method wrappers. Name, signatures and the synthetic
 * flag come from the underlying component, and the declaring type is rewrapped under the same
 * machine.
 */
package com.talnolio.jdi;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.TypeComponent;

import java.lang.reflect.Modifier;

/**
 * Base of field and method wrappers. The access and static/final predicates read modifiers(), so
 * they follow a subclass that fixes the modifiers.
 */
public abstract class JRTypeComponent extends JRMirror implements TypeComponent {

	public JRTypeComponent(JRVirtualMachine virtualMachine, TypeComponent underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected TypeComponent underlying() {
		return (TypeComponent)super.underlying();
	}

	public String name() {
		return underlying().name();
	}

	public String signature() {
		return underlying().signature();
	}

	public String genericSignature() {
		return underlying().genericSignature();
	}

	public ReferenceType declaringType() {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().declaringType());
	}

	public int modifiers() {
		return underlying().modifiers();
	}

	public boolean isStatic() {
		return Modifier.isStatic(modifiers());
	}

	public boolean isFinal() {
		return Modifier.isFinal(modifiers());
	}

	/**
	 * This reads the underlying component directly rather than modifiers(), so overridden
	 * modifiers do not change it.
	 */
	public boolean isSynthetic() {
		return underlying().isSynthetic();
	}

	public boolean isPrivate() {
		return Modifier.isPrivate(modifiers());
	}

	/**
	 * Package-private means none of the three access bits is set: for example, 0x0008 (static
	 * only) gives true, and 0x0009 (public static) gives false.
	 */
	public boolean isPackagePrivate() {
		return (modifiers() & (Modifier.PRIVATE | Modifier.PROTECTED | Modifier.PUBLIC)) == 0;
	}

	public boolean isProtected() {
		return Modifier.isProtected(modifiers());
	}

	public boolean isPublic() {
		return Modifier.isPublic(modifiers());
	}

}
