package com.talnolio.jdi.debuggee;

/**
 * Runs p.Foo, a class made by VersionedClasses, whose run() calls its version
 * p.Foo$$M$_jr_1.work(int), on an instance of its subclass p.Sub.
 */
public class Reloading {

	public static void main(String[] args) throws Exception {
		Class<?> c = Class.forName("p.Foo");
		Object foo = Class.forName("p.Sub").getConstructor().newInstance();
		System.out.println("run " + c.getMethod("run").invoke(foo));
	}
}
