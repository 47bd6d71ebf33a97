/*
 * Stand-in for the debuggee-side class-reloading agent (the real agent is outside code that this
 * project cannot have). After a class p.Foo is reloaded, the agent loads a marker class named
 * "$$RE$p.Foo"; the debugger hears of its preparation and strips the five characters "$$RE$" to
 * learn which class changed. That binary name lies in the package "$$RE$p", so each marker is
 * written by hand as a minimal class file and defined by a fresh loader of its own: one loader can
 * define a name once, and p.Foo may be reloaded many times.
 */
package com.talnolio.javarebel.stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

final class RetransformMarkerLoader extends ClassLoader {

	static final String PREFIX = "$$RE$";

	private RetransformMarkerLoader() {
		super(null);
	}

	/**
	 * Defines and initialises the marker for the class named className (Class.getName() form), so
	 * that the JVM prepares it and reports it to the debugger before this returns.
	 */
	static Class<?> announce(String className) throws ClassNotFoundException {
		String name = PREFIX + className;
		RetransformMarkerLoader loader = new RetransformMarkerLoader();
		byte[] bytes = classFile(name.replace('.', '/'));
		loader.defineClass(name, bytes, 0, bytes.length);
		return Class.forName(name, true, loader);
	}

	/**
	 * A class file of version 52 for "public final synthetic class <internalName> extends Object"
	 * with no members. DataOutputStream.writeUTF writes exactly a CONSTANT_Utf8 body.
	 */
	private static byte[] classFile(String internalName) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(0xCAFEBABE);
			out.writeShort(0);			// minor version
			out.writeShort(52);			// major version
			out.writeShort(5);			// constant pool count: four entries
			out.writeByte(1);			// #1 Utf8 this class name
			out.writeUTF(internalName);
			out.writeByte(7);			// #2 Class #1
			out.writeShort(1);
			out.writeByte(1);			// #3 Utf8 super class name
			out.writeUTF("java/lang/Object");
			out.writeByte(7);			// #4 Class #3
			out.writeShort(3);
			out.writeShort(0x1031);		// ACC_PUBLIC | ACC_FINAL | ACC_SUPER | ACC_SYNTHETIC
			out.writeShort(2);			// this_class
			out.writeShort(4);			// super_class
			out.writeShort(0);			// interfaces
			out.writeShort(0);			// fields
			out.writeShort(0);			// methods
			out.writeShort(0);			// attributes
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}
}
