package com.talnolio.jdi.debuggee;

/**
 * A debuggee with objects, strings, arrays, a second thread, a monitor and an exception.
 */
public class Basics {

	static int counter = 7;
	String name = "hello";
	int[] nums = { 1, 2, 3 };
	double ratio = 2.5;
	final Object lock = new Object();

	int add(int a, int b) {
		int sum = a + b;
		return sum;
	}

	public static void main(String[] args) throws Exception {
		Basics b = new Basics();
		Thread worker = new Thread(() -> {
			synchronized (b.lock) {
				counter++;
			}
		}, "worker-thread");
		worker.start();
		worker.join();
		int r = b.add(3, 4);
		try {
			throw new IllegalStateException("boom " + r);
		} catch (IllegalStateException e) {
			counter = r;
		}
	}
}
