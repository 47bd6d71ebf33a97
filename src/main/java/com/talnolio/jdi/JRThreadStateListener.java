package com.talnolio.jdi;

/**
 * Told by JRVirtualMachine when thread states may have changed (resume, suspend, class
 * redefinition).
 */
public interface JRThreadStateListener {

	void threadStateMayHaveChanged();

}
