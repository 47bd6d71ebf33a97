/*
 * Wraps a JDI Field, optionally with modifiers, a proxy field and a versioned flag supplied at
 * construction. modifiers() prefers the supplied value. isEnumConstant, isTransient and isVolatile
 * are all derived from modifiers(), so they follow that override too.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.Type;
import com.talnolio.jdi.util.RebelConventions;

import java.lang.reflect.Modifier;

public class JRField extends JRTypeComponent implements Field {

	private int modifiers;
	/**
	 * Set only by the four-argument constructor. It makes modifiers() return the stored value
	 * instead of the underlying one, even when that stored value is 0.
	 */
	private boolean hasModifiers;
	private Field proxyField;
	/**
	 * Computed once from the declaring type's name. With the two-argument constructor it stays
	 * false and proxyField stays null.
	 */
	private boolean isVersioned;

	public JRField(JRVirtualMachine virtualMachine, Field underlying) {
		super(virtualMachine, underlying);
	}

	public JRField(JRVirtualMachine virtualMachine, Field underlying, Field proxyField, int modifiers) {
		super(virtualMachine, underlying);
		hasModifiers = true;
		isVersioned = RebelConventions.isVersionedClassName(underlying.declaringType().name());
		this.proxyField = proxyField;
		this.modifiers = modifiers;
	}

	@Override
	protected Field underlying() {
		return (Field)super.underlying();
	}

	@Override
	public int modifiers() {
		if (hasModifiers) {
			return modifiers;
		}
		return underlying().modifiers();
	}

	public boolean isVersionedField() {
		return isVersioned;
	}

	public Field proxyField() {
		return proxyField;
	}

	public boolean isEnumConstant() {
		// 0x4000 is the ACC_ENUM modifier flag
		return (0x4000 & modifiers()) != 0;
	}

	public boolean isTransient() {
		return Modifier.isTransient(modifiers());
	}

	public boolean isVolatile() {
		return Modifier.isVolatile(modifiers());
	}

	public Type type() throws ClassNotLoadedException {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().type());
	}

	public String typeName() {
		return underlying().typeName();
	}

	public int compareTo(Field other) {
		return underlying().compareTo(JRWrapper.unwrap(other));
	}

}
