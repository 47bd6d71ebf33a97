/*
 * Stand-in for the debuggee-side class-reloading agent (the real agent is outside code that this
 * project cannot have). This is its -javaagent entry: it keeps the Instrumentation, runs the
 * control thread "rebel-debugger-thread" that calls DebuggerIntegrationFactory.trap() every 200 ms,
 * and at JVM shutdown starts "rebel-debugger-shutdown-thread", on whose start the wrapper detaches.
 */
package com.talnolio.javarebel.stub;

import com.talnolio.javarebel.DebuggerIntegrationFactory;

import java.lang.instrument.Instrumentation;

public final class StandInAgent implements Runnable {

	static final String CONTROL_THREAD_NAME = "rebel-debugger-thread";
	static final String SHUTDOWN_THREAD_NAME = "rebel-debugger-shutdown-thread";
	private static final long TRAP_INTERVAL_MS = 200;

	private static volatile Instrumentation instrumentation;
	private static volatile boolean shuttingDown;

	private StandInAgent() {
	}

	public static void premain(String args, Instrumentation inst) {
		instrumentation = inst;
		Thread control = new Thread(new StandInAgent(), CONTROL_THREAD_NAME);
		control.setDaemon(true);
		control.start();
		// The hook thread itself carries the name, so its start is the signal the wrapper waits for.
		Runtime.getRuntime().addShutdownHook(new Thread(StandInAgent::shutdown, SHUTDOWN_THREAD_NAME));
	}

	static Instrumentation instrumentation() {
		Instrumentation inst = instrumentation;
		if (inst == null) throw new IllegalStateException("the stand-in agent was not started with -javaagent");
		return inst;
	}

	private static void shutdown() {
		shuttingDown = true;
	}

	/**
	 * The control thread. The factory and the integration are initialised first, so that a
	 * breakpoint on trap() can be set as soon as the debugger wraps the VM and the first
	 * integration calls load nothing more. trap() is called holding no lock: the thread may stay
	 * parked in it for the whole debug session.
	 */
	@Override
	public void run() {
		ClassLoader loader = StandInAgent.class.getClassLoader();
		try {
			Class.forName(DebuggerIntegrationFactory.class.getName(), true, loader);
			Class.forName(StandInIntegration.class.getName(), true, loader);
			Class.forName(RetransformMarkerLoader.class.getName(), true, loader);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		while (!shuttingDown) {
			DebuggerIntegrationFactory.trap();
			try {
				Thread.sleep(TRAP_INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
