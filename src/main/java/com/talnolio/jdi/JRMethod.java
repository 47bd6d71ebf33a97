/*
 * Wraps a JDI Method under one JRVirtualMachine. Results that are mirrors, such as the return and
 * argument types, locations and local variables, are rewrapped through JRWrapper's single and list
 * helpers, while names, kind flags and bytecodes pass straight through. When the four-argument
 * constructor supplies modifiers, every predicate derived from modifiers() follows them, including
 * the inherited access and static/final checks. isVarArgs, isBridge, isConstructor and the other
 * kind flags still read the underlying method.
 */
package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.Type;
import com.talnolio.jdi.util.RebelConventions;

import java.lang.reflect.Modifier;
import java.util.List;

/**
 * Method wrapper. The second constructor fixes the modifiers and records the proxy method and
 * versioned status. The first leaves modifiers to the underlying method, with proxyMethod null and
 * isVersioned false.
 */
public class JRMethod extends JRTypeComponent implements Method {

	/**
	 * Read only when hasModifiers is true, so its default of 0 is never returned for a method
	 * built with the two-argument constructor.
	 */
	private int modifiers;
	/**
	 * Set only by the four-argument constructor, where it selects the fixed modifiers over the
	 * underlying ones.
	 */
	private boolean hasModifiers;
	/**
	 * Returned exactly as given, with no wrapping; it is null for the two-argument constructor.
	 */
	private Method proxyMethod;
	/**
	 * Computed once at construction from the declaring type's name, not on each call.
	 */
	private boolean isVersioned;

	public JRMethod(JRVirtualMachine virtualMachine, Method underlying) {
		super(virtualMachine, underlying);
	}

	public JRMethod(JRVirtualMachine virtualMachine, Method underlying, Method proxyMethod, int modifiers) {
		super(virtualMachine, underlying);
		hasModifiers = true;
		// This reads the raw underlying method's declaring type, so the check sees the target's
		// real class name rather than any fake name a wrapper might show.
		isVersioned = RebelConventions.isVersionedClassName(underlying.declaringType().name());
		this.proxyMethod = proxyMethod;
		this.modifiers = modifiers;
	}

	@Override
	protected Method underlying() {
		return (Method)super.underlying();
	}

	@Override
	public int modifiers() {
		// Explicit modifiers override the underlying method's. isAbstract, isSynchronized and
		// isNative all read through here.
		if (hasModifiers) {
			return modifiers;
		}
		return underlying().modifiers();
	}

	public boolean isVersionedMethod() {
		return isVersioned;
	}

	public Method proxyMethod() {
		return proxyMethod;
	}

	public String returnTypeName() {
		return underlying().returnTypeName();
	}

	public Type returnType() throws ClassNotLoadedException {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().returnType());
	}

	public List<String> argumentTypeNames() {
		return underlying().argumentTypeNames();
	}

	/**
	 * The whole list is wrapped at once; ClassNotLoadedException from the underlying call
	 * propagates before any wrapping.
	 */
	public List<Type> argumentTypes() throws ClassNotLoadedException {
		return JRWrapper.wrapTypes(jrVirtualMachine(), underlying().argumentTypes());
	}

	public boolean isAbstract() {
		return Modifier.isAbstract(modifiers());
	}

	/**
	 * Delegated, because the interface's default implementation throws.
	 */
	public boolean isDefault() {
		return underlying().isDefault();
	}

	public boolean isSynchronized() {
		return Modifier.isSynchronized(modifiers());
	}

	public boolean isNative() {
		return Modifier.isNative(modifiers());
	}

	public boolean isVarArgs() {
		return underlying().isVarArgs();
	}

	public boolean isBridge() {
		return underlying().isBridge();
	}

	public boolean isConstructor() {
		return underlying().isConstructor();
	}

	public boolean isStaticInitializer() {
		return underlying().isStaticInitializer();
	}

	public boolean isObsolete() {
		return underlying().isObsolete();
	}

	/**
	 * Both overloads rewrap each Location through wrapLocations, so callers can compare them with
	 * other wrapped locations.
	 */
	public List<Location> allLineLocations() throws AbsentInformationException {
		return JRWrapper.wrapLocations(jrVirtualMachine(), underlying().allLineLocations());
	}

	public List<Location> allLineLocations(String stratum, String sourceName) throws AbsentInformationException {
		return JRWrapper.wrapLocations(jrVirtualMachine(), underlying().allLineLocations(stratum, sourceName));
	}

	public List<Location> locationsOfLine(int lineNumber) throws AbsentInformationException {
		return JRWrapper.wrapLocations(jrVirtualMachine(), underlying().locationsOfLine(lineNumber));
	}

	public List<Location> locationsOfLine(String stratum, String sourceName, int lineNumber)
			throws AbsentInformationException {
		return JRWrapper.wrapLocations(jrVirtualMachine(), underlying().locationsOfLine(stratum, sourceName, lineNumber));
	}

	public Location locationOfCodeIndex(long codeIndex) {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().locationOfCodeIndex(codeIndex));
	}

	/**
	 * variables, variablesByName and arguments all rewrap through wrapLocalVariables, and
	 * AbsentInformationException propagates unchanged.
	 */
	public List<LocalVariable> variables() throws AbsentInformationException {
		return JRWrapper.wrapLocalVariables(jrVirtualMachine(), underlying().variables());
	}

	public List<LocalVariable> variablesByName(String name) throws AbsentInformationException {
		return JRWrapper.wrapLocalVariables(jrVirtualMachine(), underlying().variablesByName(name));
	}

	public List<LocalVariable> arguments() throws AbsentInformationException {
		return JRWrapper.wrapLocalVariables(jrVirtualMachine(), underlying().arguments());
	}

	public byte[] bytecodes() {
		return underlying().bytecodes();
	}

	public Location location() {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().location());
	}

	/**
	 * The other method is unwrapped, so two underlying methods are compared.
	 */
	public int compareTo(Method other) {
		return underlying().compareTo(JRWrapper.unwrap(other));
	}

}
