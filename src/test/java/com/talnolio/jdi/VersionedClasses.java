package com.talnolio.jdi;

import static org.objectweb.asm.Opcodes.*;

import com.sun.jdi.VirtualMachine;

import java.io.File;
import java.nio.file.Files;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;

/**
 * Writes the classes the agent would make, with ASM, into a directory for a debuggee's class path:
 * p.Foo (reloadable, fields x, s, arr and static count; m() on line 10; run() on lines 30, the step
 * over marker 65532 and 31; helper() on line 40) and its version p.Foo$$M$_jr_1 whose work(int)
 * runs over the step into marker 65531 and the generated line 50001 to lines 20 and 21, with a
 * static count of its own, a field y it adds and a constructor; p.Sub, a reloadable subclass of
 * p.Foo with field z and field self, the object itself.
 */
public final class VersionedClasses {

	public static final String FOO = "p.Foo";
	public static final String FOO_V1 = "p.Foo$$M$_jr_1";

	private VersionedClasses() {
	}

	/** Writes the classes into dir and returns it. */
	public static File write(File dir) throws Exception {
		new File(dir, "p").mkdirs();
		Files.write(new File(dir, "p/Foo.class").toPath(), foo());
		Files.write(new File(dir, "p/Foo$$M$_jr_1.class").toPath(), version());
		Files.write(new File(dir, "p/Sub.class").toPath(), sub());
		return dir;
	}

	/**
	 * Launches main suspended at its start, with the classes of dir and the stand-in (home of the
	 * marker interface) on its class path; as the agent too when agent is set.
	 */
	public static VirtualMachine launch(File dir, Class<?> main, boolean agent) throws Exception {
		return Session.launch("-cp " + String.join(File.pathSeparator, Session.TEST_CLASSES, dir.getPath(), Session.AGENT_JAR) + (agent ? " -javaagent:" + Session.AGENT_JAR : ""), main);
	}

	private static byte[] foo() {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V17, ACC_PUBLIC | ACC_SUPER, "p/Foo", null, "java/lang/Object", new String[] { "com/talnolio/javarebel/stub/Reloadable" });
		cw.visitSource("Foo.java", null);
		cw.visitField(ACC_PUBLIC, "x", "I", null, null);
		cw.visitField(ACC_PUBLIC, "s", "Ljava/lang/String;", null, null);
		cw.visitField(ACC_PUBLIC, "arr", "[I", null, null);
		cw.visitField(ACC_PUBLIC | ACC_STATIC, "count", "I", null, 5);
		MethodVisitor mv = method(cw, ACC_PUBLIC, "<init>", "()V", 5);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitInsn(ICONST_1);
		mv.visitFieldInsn(PUTFIELD, "p/Foo", "x", "I");
		mv.visitVarInsn(ALOAD, 0);
		mv.visitLdcInsn("one");
		mv.visitFieldInsn(PUTFIELD, "p/Foo", "s", "Ljava/lang/String;");
		mv.visitVarInsn(ALOAD, 0);
		mv.visitInsn(ICONST_2);
		mv.visitIntInsn(NEWARRAY, T_INT);
		mv.visitFieldInsn(PUTFIELD, "p/Foo", "arr", "[I");
		mv.visitInsn(RETURN);
		end(mv);
		mv = method(cw, ACC_PUBLIC, "m", "()I", 10);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, "p/Foo", "x", "I");
		mv.visitInsn(ICONST_1);
		mv.visitInsn(IADD);
		mv.visitInsn(IRETURN);
		end(mv);
		mv = method(cw, ACC_PUBLIC, "run", "()I", 30);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, "p/Foo", "x", "I");
		mv.visitMethodInsn(INVOKESTATIC, "p/Foo$$M$_jr_1", "work", "(I)I", false);
		mv.visitVarInsn(ISTORE, 1);
		line(mv, 65532);
		mv.visitMethodInsn(INVOKESTATIC, "p/Foo", "helper", "()V", false);
		line(mv, 31);
		mv.visitVarInsn(ILOAD, 1);
		mv.visitInsn(IRETURN);
		end(mv);
		mv = method(cw, ACC_PUBLIC | ACC_STATIC, "helper", "()V", 40);
		mv.visitInsn(RETURN);
		end(mv);
		cw.visitEnd();
		return cw.toByteArray();
	}

	private static byte[] sub() {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V17, ACC_PUBLIC | ACC_SUPER, "p/Sub", null, "p/Foo", new String[] { "com/talnolio/javarebel/stub/Reloadable" });
		cw.visitSource("Sub.java", null);
		cw.visitField(ACC_PUBLIC, "z", "I", null, null);
		cw.visitField(ACC_PUBLIC, "self", "Lp/Foo;", null, null);
		MethodVisitor mv = method(cw, ACC_PUBLIC, "<init>", "()V", 3);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, "p/Foo", "<init>", "()V", false);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitInsn(ICONST_3);
		mv.visitFieldInsn(PUTFIELD, "p/Sub", "z", "I");
		mv.visitVarInsn(ALOAD, 0);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(PUTFIELD, "p/Sub", "self", "Lp/Foo;");
		mv.visitInsn(RETURN);
		end(mv);
		cw.visitEnd();
		return cw.toByteArray();
	}

	private static byte[] version() {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		cw.visit(V17, ACC_PUBLIC | ACC_SUPER, "p/Foo$$M$_jr_1", null, "java/lang/Object", null);
		cw.visitSource("Foo.java", null);
		MethodVisitor mv = method(cw, ACC_PUBLIC | ACC_STATIC, "work", "(I)I", 65531);
		mv.visitInsn(NOP);
		line(mv, 50001);
		mv.visitInsn(NOP);
		line(mv, 20);
		mv.visitVarInsn(ILOAD, 0);
		mv.visitInsn(ICONST_1);
		mv.visitInsn(IADD);
		mv.visitVarInsn(ISTORE, 1);
		line(mv, 21);
		mv.visitVarInsn(ILOAD, 1);
		mv.visitInsn(IRETURN);
		end(mv);
		cw.visitField(ACC_PUBLIC | ACC_STATIC, "count", "I", null, null);
		cw.visitField(ACC_PUBLIC, "y", "I", null, null);
		mv = method(cw, ACC_PUBLIC, "<init>", "()V", 5);
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
		mv.visitInsn(RETURN);
		end(mv);
		cw.visitEnd();
		return cw.toByteArray();
	}

	private static MethodVisitor method(ClassWriter cw, int access, String name, String desc, int firstLine) {
		MethodVisitor mv = cw.visitMethod(access, name, desc, null, null);
		mv.visitCode();
		line(mv, firstLine);
		return mv;
	}

	private static void line(MethodVisitor mv, int line) {
		Label l = new Label();
		mv.visitLabel(l);
		mv.visitLineNumber(line, l);
	}

	private static void end(MethodVisitor mv) {
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}
}
