/*
 * Exposes a target Location through the wrapper layer. Results that are mirrors are rewrapped
 * under the same JRVirtualMachine, and plain values keep the underlying behaviour, including
 * AbsentInformationException when source data is missing.
 */
package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;

/**
 * Location wrapper. Type and method are wrapped; code index, source and line pass through.
 */
public class JRLocation extends JRMirror implements Location {

	public JRLocation(JRVirtualMachine virtualMachine, Location underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected Location underlying() {
		return (Location)super.underlying();
	}

	/**
	 * The declaring type is wrapped with this location's machine, so comparing it with other
	 * wrappers still works through JRMirror's unwrapping equals.
	 */
	public ReferenceType declaringType() {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().declaringType());
	}

	public Method method() {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().method());
	}

	public long codeIndex() {
		return underlying().codeIndex();
	}

	/**
	 * All four source name and path methods, with or without a stratum, pass the underlying
	 * exception through unchanged.
	 */
	public String sourceName() throws AbsentInformationException {
		return underlying().sourceName();
	}

	public String sourceName(String stratum) throws AbsentInformationException {
		return underlying().sourceName(stratum);
	}

	public String sourcePath() throws AbsentInformationException {
		return underlying().sourcePath();
	}

	public String sourcePath(String stratum) throws AbsentInformationException {
		return underlying().sourcePath(stratum);
	}

	public int lineNumber() {
		return underlying().lineNumber();
	}

	public int lineNumber(String stratum) {
		return underlying().lineNumber(stratum);
	}

	/**
	 * The other location is unwrapped, so two underlying locations are compared.
	 */
	public int compareTo(Location other) {
		return underlying().compareTo(JRWrapper.unwrap(other));
	}

}
