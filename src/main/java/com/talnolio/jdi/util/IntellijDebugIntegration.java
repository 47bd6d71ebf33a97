/*
 * Replaces one particular IntelliJ Location class with a delegating wrapper. The wrapper's
 * method() and virtualMachine() pass their results through JRWrapper.unwrap, and every other
 * Location call goes straight to the original. wrapLocationCodeIndexOnly picks the instances to
 * wrap by exact class name and returns any other Location unchanged.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class IntellijDebugIntegration {

	/**
	 * Every call forwards to delegate, including equals and hashCode, so a wrapper compares and
	 * hashes as its delegate does.
	 */
	private static class JRLocCodeIndexOnly implements Location {
		private final Location delegate;

		public JRLocCodeIndexOnly(Location delegate) {
			this.delegate = delegate;
		}

		@Override
		public long codeIndex() {
			return delegate.codeIndex();
		}

		@Override
		public int compareTo(Location o) {
			return delegate.compareTo(o);
		}

		@Override
		public ReferenceType declaringType() {
			return delegate.declaringType();
		}

		@Override
		public boolean equals(Object obj) {
			return delegate.equals(obj);
		}

		@Override
		public int hashCode() {
			return delegate.hashCode();
		}

		@Override
		public int lineNumber() {
			return delegate.lineNumber();
		}

		@Override
		public int lineNumber(String stratum) {
			return delegate.lineNumber(stratum);
		}

		@Override
		public Method method() {
			return JRWrapper.unwrap(delegate.method());
		}

		@Override
		public String sourceName() throws AbsentInformationException {
			return delegate.sourceName();
		}

		@Override
		public String sourceName(String stratum) throws AbsentInformationException {
			return delegate.sourceName(stratum);
		}

		@Override
		public String sourcePath() throws AbsentInformationException {
			return delegate.sourcePath();
		}

		@Override
		public String sourcePath(String stratum) throws AbsentInformationException {
			return delegate.sourcePath(stratum);
		}

		@Override
		public String toString() {
			return delegate.toString();
		}

		@Override
		public VirtualMachine virtualMachine() {
			return JRWrapper.unwrap(delegate.virtualMachine());
		}

	}

	public static Location wrapLocationCodeIndexOnly(Location location) {
		// The class is matched by its name string, so no IntelliJ class is needed at compile time,
		// and subclasses or other Location types are returned as they are.
		if ("com.intellij.debugger.ui.breakpoints.MethodBreakpoint$LocationCodeIndexOnly".equals(location.getClass().getName())) {
			return new JRLocCodeIndexOnly(location);
		}

		return location;
	}
}
