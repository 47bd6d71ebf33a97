/*
 * Adapts a JDI ArrayReference so that each element value crossing the boundary is converted.
 * Handler results pass through JRWrapper.wrap with the owning VM, and caller values pass through
 * JRWrapper.unwrap before the handler sees them. The handler is fixed at construction; the
 * two-argument constructor builds a NopArrayHandler over the same underlying array.
 */
package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.Value;
import com.talnolio.jdi.array.ArrayHandler;
import com.talnolio.jdi.array.NopArrayHandler;

import java.util.List;

/**
 * Wraps a JDI array. Elements read are wrapped for this VM, and values written are unwrapped
 * before they reach the underlying array.
 * Element access and length go through the ArrayHandler.
 */
public class JRArrayReference extends JRObjectReference implements ArrayReference {

	/**
	 * Set once in the constructor. Element reads, element writes and length() all delegate to it
	 * rather than to underlying().
	 */
	private final ArrayHandler arrayHandler;

	public JRArrayReference(JRVirtualMachine virtualMachine, ArrayReference underlying) {
		this(virtualMachine, underlying, new NopArrayHandler(underlying));
	}

	public JRArrayReference(JRVirtualMachine virtualMachine, ArrayReference underlying, ArrayHandler arrayHandler) {
		super(virtualMachine, underlying);
		this.arrayHandler = arrayHandler;
	}

	@Override
	public ArrayReference underlying() {
		return (ArrayReference)super.underlying();
	}

	public Value getValue(int index) {
		return JRWrapper.wrap(jrVirtualMachine(), arrayHandler.getValue(index));
	}

	public List<Value> getValues() {
		return JRWrapper.wrapValues(jrVirtualMachine(), arrayHandler.getValues());
	}

	public List<Value> getValues(int index, int length) {
		return JRWrapper.wrapValues(jrVirtualMachine(), arrayHandler.getValues(index, length));
	}

	/**
	 * The value is unwrapped before delegating so the handler and the underlying array receive
	 * target-VM values, not this layer's wrappers. InvalidTypeException and
	 * ClassNotLoadedException propagate from the handler as thrown.
	 */
	public void setValue(int index, Value value) throws InvalidTypeException, ClassNotLoadedException {
		arrayHandler.setValue(index, JRWrapper.unwrap(value));
	}

	/**
	 * srcIndex and length select the slice of values to copy, starting at index in the array. Only
	 * the list is unwrapped; the three ints pass to the handler as given.
	 */
	public void setValues(int index, List<? extends Value> values, int srcIndex,
			int length) throws InvalidTypeException, ClassNotLoadedException {
		arrayHandler.setValues(index, JRWrapper.unwrapValues(values), srcIndex, length);
	}

	public void setValues(List<? extends Value> values) throws InvalidTypeException, ClassNotLoadedException {
		arrayHandler.setValues(JRWrapper.unwrapValues(values));
	}

	public int length() {
		return arrayHandler.length();
	}

}
