package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.Value;

import java.util.List;

/**
 * Wraps a JDI array. Elements read are wrapped for this VM, and values written are unwrapped
 * before they reach the underlying array.
 */
public class JRArrayReference extends JRObjectReference implements ArrayReference {

	public JRArrayReference(JRVirtualMachine virtualMachine, ArrayReference underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected ArrayReference underlying() {
		return (ArrayReference)super.underlying();
	}

	public Value getValue(int index) {
		return JRWrapper.wrap(jrVirtualMachine(), underlying().getValue(index));
	}

	public List<Value> getValues() {
		return JRWrapper.wrapValues(jrVirtualMachine(), underlying().getValues());
	}

	public List<Value> getValues(int index, int length) {
		return JRWrapper.wrapValues(jrVirtualMachine(), underlying().getValues(index, length));
	}

	public void setValue(int index, Value value) throws InvalidTypeException, ClassNotLoadedException {
		underlying().setValue(index, JRWrapper.unwrap(value));
	}

	/**
	 * The destination index, source index and length pass through unchanged. Only the list
	 * contents are unwrapped.
	 */
	public void setValues(int index, List<? extends Value> values, int srcIndex,
			int length) throws InvalidTypeException, ClassNotLoadedException {
		underlying().setValues(index, JRWrapper.unwrapValues(values), srcIndex, length);
	}

	public void setValues(List<? extends Value> values) throws InvalidTypeException, ClassNotLoadedException {
		underlying().setValues(JRWrapper.unwrapValues(values));
	}

	public int length() {
		return underlying().length();
	}

}
