/*
 * Holds the five id widths in final public fields set once by the constructor; toString only
 * formats them.
 */
package com.talnolio.jdi.util;

/**
 * Sizes in bytes of the JDWP ids, in the order of the VirtualMachine.IDSizes reply.
 */
public class IDSizes {

	public final int fieldIDSize;
	public final int methodIDSize;
	public final int objectIDSize;
	public final int referenceTypeIDSize;
	public final int frameIDSize;

	/**
	 * Arguments follow the reply's order, so its five values can be passed in as read.
	 */
	public IDSizes(int fieldIDSize, int methodIDSize, int objectIDSize, int referenceTypeIDSize, int frameIDSize) {
		this.fieldIDSize = fieldIDSize;
		this.methodIDSize = methodIDSize;
		this.objectIDSize = objectIDSize;
		this.referenceTypeIDSize = referenceTypeIDSize;
		this.frameIDSize = frameIDSize;
	}

	@Override
	public String toString() {
		// With every width 8 this gives IDSizes[field=8, method=8, object=8, referenceType=8,
		// frame=8].
		return "IDSizes[field=" + fieldIDSize + ", method=" + methodIDSize + ", object=" + objectIDSize
				+ ", referenceType=" + referenceTypeIDSize + ", frame=" + frameIDSize + "]";
	}

}
