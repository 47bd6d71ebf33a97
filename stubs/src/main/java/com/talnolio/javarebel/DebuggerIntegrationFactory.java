/*
 * Stand-in for the debuggee-side class-reloading agent (the real agent is outside code that this
 * project cannot have). The wrapper puts a breakpoint on trap(), which the agent's control thread
 * "rebel-debugger-thread" calls in a loop, and then calls attach on that parked thread; attach
 * answers with the integration class whose static methods the wrapper invokes.
 */
package com.talnolio.javarebel;

import com.talnolio.javarebel.stub.StandInIntegration;

public final class DebuggerIntegrationFactory {

	/** The protocol version the stand-in speaks (the wrapper sends major 1, minor 0). */
	private static final int MAJOR_VERSION = 1;

	private DebuggerIntegrationFactory() {
	}

	/**
	 * Does nothing; the debugger's breakpoint on its first instruction is the whole point.
	 */
	public static void trap() {
	}

	/**
	 * @return the integration class, or null (refused) for another major protocol version
	 */
	public static Object attach(int major, int minor, long ideCode) {
		return major == MAJOR_VERSION ? StandInIntegration.class : null;
	}
}
