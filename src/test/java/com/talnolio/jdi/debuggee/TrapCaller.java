package com.talnolio.jdi.debuggee;

/**
 * Plays the agent's side of the trap with the factory on its class path (AgentDebuggees makes a
 * failing one): a "rebel-debugger-thread" calls trap() every 100 ms; "rebel-worker" and
 * "plain-worker" threads start and end; main ends after 3 s.
 */
public class TrapCaller {

	public static void main(String[] args) throws Exception {
		java.lang.reflect.Method trap = Class.forName("com.talnolio.javarebel.DebuggerIntegrationFactory").getMethod("trap");
		Thread control = new Thread(() -> {
			try {
				while (true) {
					trap.invoke(null);
					Thread.sleep(100);
				}
			} catch (Exception e) {
				// interrupted at the end
			}
		}, "rebel-debugger-thread");
		control.setDaemon(true);
		control.start();
		for (String name : new String[] { "rebel-worker", "plain-worker" }) {
			Thread t = new Thread(() -> { }, name);
			t.start();
			t.join();
		}
		Thread.sleep(3000);
	}
}
