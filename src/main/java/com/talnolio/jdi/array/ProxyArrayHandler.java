package com.talnolio.jdi.array;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.DebuggerIntegration;

import java.util.List;

/**
 * Routes element access through the debugger integration's ArrayIntegration: reads and writes go
 * to the original array of a proxy array, and object values are converted to be compatible with
 * that array's component type before they are stored. The integration is fetched on each call,
 * because attach may complete after the array is wrapped; while there is none, this behaves like
 * NopArrayHandler.
 */
public class ProxyArrayHandler implements ArrayHandler {

	private final JRVirtualMachine vm;
	private final ArrayReference array;

	public ProxyArrayHandler(JRVirtualMachine vm, ArrayReference array) {
		this.vm = vm;
		this.array = array;
	}

	private DebuggerIntegration.ArrayIntegration arrayIntegration() {
		DebuggerIntegration di = vm.getDebuggerIntegration();
		return di == null ? null : di.getArrayIntegration();
	}

	private ArrayReference original(DebuggerIntegration.ArrayIntegration ai) {
		return ai == null ? array : ai.getOriginal(array);
	}

	public Value getValue(int index) {
		return original(arrayIntegration()).getValue(index);
	}

	public List<Value> getValues() {
		return original(arrayIntegration()).getValues();
	}

	public List<Value> getValues(int index, int length) {
		return original(arrayIntegration()).getValues(index, length);
	}

	/**
	 * Primitive values and null are stored unchanged.
	 */
	public void setValue(int index, Value value) throws InvalidTypeException, ClassNotLoadedException {
		DebuggerIntegration.ArrayIntegration ai = arrayIntegration();
		ArrayReference target = original(ai);
		if (ai != null && value instanceof ObjectReference) {
			value = ai.convertToArrayCompatible(target, (ObjectReference) value);
		}
		target.setValue(index, value);
	}

	public void setValues(List<? extends Value> values) throws InvalidTypeException, ClassNotLoadedException {
		DebuggerIntegration.ArrayIntegration ai = arrayIntegration();
		ArrayReference target = original(ai);
		if (ai != null) {
			values = ai.convertToArrayCompatible(target, values);
		}
		target.setValues(values);
	}

	/**
	 * The whole list is converted; index, source index and length pass through unchanged.
	 */
	public void setValues(int index, List<? extends Value> values, int srcIndex, int length)
			throws InvalidTypeException, ClassNotLoadedException {
		DebuggerIntegration.ArrayIntegration ai = arrayIntegration();
		ArrayReference target = original(ai);
		if (ai != null) {
			values = ai.convertToArrayCompatible(target, values);
		}
		target.setValues(index, values, srcIndex, length);
	}

	public int length() {
		return original(arrayIntegration()).length();
	}

}
