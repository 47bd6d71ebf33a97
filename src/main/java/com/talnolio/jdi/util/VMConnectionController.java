package com.talnolio.jdi.util;

/**
 * Hooks into every wrapped JDWP connection. Arguments are typed Object so that an implementation
 * need not see JDI or wrapper types.
 */
public interface VMConnectionController {

	void onVirtualMachineCreated(Object unwrappedVm, Object connection);

	/**
	 * Returns the packet JDI gets instead of the one read.
	 */
	byte[] connectionReadPacket(Object connection, byte[] data);

	/**
	 * Returns the packet written instead of the one JDI wrote.
	 */
	byte[] connectionWritePacket(Object connection, byte[] data);

	/**
	 * False vetoes the close; the controller then closes the connection itself.
	 */
	boolean connectionClosing(Object connection);

	void onConnectionWrapped(Object wrappedConnection, Object originalConnection);

}
