/*
 * Stand-in for the debuggee-side class-reloading agent (the real agent is outside code that this
 * project cannot have). This is its base class, returned by getObjectClass: the wrapper skips it
 * in superclass(), so a reloadable class may extend it without the host seeing it.
 */
package com.talnolio.javarebel.stub;

public abstract class ReloadableBase {

	protected ReloadableBase() {
	}
}
