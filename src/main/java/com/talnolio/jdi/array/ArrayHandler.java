package com.talnolio.jdi.array;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.Value;

import java.util.List;

/**
 * Element access of one array for JRArrayReference. It works on unwrapped values; wrapping stays
 * in JRArrayReference.
 */
public interface ArrayHandler {

	Value getValue(int index);

	List<Value> getValues();

	List<Value> getValues(int index, int length);

	void setValue(int index, Value value) throws InvalidTypeException, ClassNotLoadedException;

	void setValues(List<? extends Value> values) throws InvalidTypeException, ClassNotLoadedException;

	void setValues(int index, List<? extends Value> values, int srcIndex, int length)
			throws InvalidTypeException, ClassNotLoadedException;

	int length();

}
