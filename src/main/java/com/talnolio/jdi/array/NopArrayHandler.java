/*
 * Implements ArrayHandler with no extra behaviour: each method calls the ArrayReference method of
 * the same name with the same arguments, so results, exceptions and bounds checks all come from
 * the JDI array itself.
 */
package com.talnolio.jdi.array;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.Value;

import java.util.List;

/**
 * Passes every call straight to the given array.
 */
public class NopArrayHandler implements ArrayHandler {

	/**
	 * Fixed at construction, so every call acts on this one array.
	 */
	private final ArrayReference array;

	public NopArrayHandler(ArrayReference array) {
		this.array = array;
	}

	public Value getValue(int index) {
		return array.getValue(index);
	}

	public List<Value> getValues() {
		return array.getValues();
	}

	public List<Value> getValues(int index, int length) {
		return array.getValues(index, length);
	}

	public void setValue(int index, Value value) throws InvalidTypeException, ClassNotLoadedException {
		array.setValue(index, value);
	}

	public void setValues(List<? extends Value> values) throws InvalidTypeException, ClassNotLoadedException {
		array.setValues(values);
	}

	public void setValues(int index, List<? extends Value> values, int srcIndex, int length)
			throws InvalidTypeException, ClassNotLoadedException {
		// Offsets and length reach JDI unchanged.
		array.setValues(index, values, srcIndex, length);
	}

	public int length() {
		return array.length();
	}

}
