package com.talnolio.jdi;

import static org.objectweb.asm.Opcodes.*;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.talnolio.jdi.proxy.ProxyFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;

/**
 * Debuggee classes that follow the agent's naming conventions, made with ASM into a directory of
 * their own, and a launch that puts that directory on the debuggee's class path.
 * <ul>
 * <li>p.Foo and its versions p.Foo$$M$_jr_1, _2, _3, _10; p.Foo$$A$1 and the interface p.Foo$$I;</li>
 * <li>p.Bar extends the agent's base class and implements its marker interface and Serializable;</li>
 * <li>p.Frames: run (line 10) -> _jr$ig$hop (20) -> onMarker (65531) -> viaAgent (30) ->
 * StandInIntegration.invokeMethod -> fwd() (31) -> invokeWithNoParams (32) -> between (33) ->
 * fwd(I) (34) -> top (50001, then 41);</li>
 * <li>p.Counter implements the marker: static int value() returns 1 on line 5 (version 2 returns 2);</li>
 * <li>in the sub-directory "trap": a DebuggerIntegrationFactory whose attach returns null when the
 * debuggee's property nullAttach is set, else String.class (a class with no integration methods).</li>
 * </ul>
 */
final class AgentDebuggees {

	static final Path DIR = generate();

	private AgentDebuggees() {
	}

	/**
	 * Launches main suspended with DIR on the class path, and with the stand-in agent when agent is
	 * set; without it, the failing factory in DIR/trap is on the class path too.
	 */
	static VirtualMachine launch(Class<?> main, boolean agent, String options, String... args) throws Exception {
		String cp = Session.TEST_CLASSES + File.pathSeparator + DIR + (agent ? " -javaagent:" + Session.AGENT_JAR : File.pathSeparator + DIR.resolve("trap"));
		return Session.launch(options + " -cp " + cp, main, args);
	}

	static JRVirtualMachine jr(VirtualMachine vm) {
		return (JRVirtualMachine) ProxyFactory.unwrap(vm);
	}

	/** Waits (the debuggee's main still suspended) until the trap has been hit and attach has ended. */
	static void awaitAttach(VirtualMachine vm) throws InterruptedException {
		for (int i = 0; i < 100 && jr(vm).canAttach() && !jr(vm).isDebuggerIntegrationSet(); i++) {
			Thread.sleep(100);
		}
		jr(vm).waitForAttachToComplete();
	}

	/**
	 * Resumes the launched VM until a breakpoint in the method named so is hit.
	 */
	static BreakpointEvent runTo(VirtualMachine vm, String className, String method) throws Exception {
		ReferenceType type = Session.runToClass(vm, className).referenceType();
		vm.eventRequestManager().createBreakpointRequest(type.methodsByName(method).get(0).location()).enable();
		vm.resume();
		return Session.waitFor(vm, BreakpointEvent.class);
	}

	static byte[] counter(int result) {
		ClassWriter cw = type("p/Counter", "java/lang/Object", "com/talnolio/javarebel/stub/Reloadable");
		MethodVisitor mv = method(cw, "value", "()I", 5);
		mv.visitLdcInsn(result);
		mv.visitInsn(IRETURN);
		end(mv);
		return cw.toByteArray();
	}

	private static Path generate() {
		try {
			Path dir = Files.createTempDirectory("agent-debuggees");
			for (String n : new String[] { "p/Foo", "p/Foo$$M$_jr_1", "p/Foo$$M$_jr_2", "p/Foo$$M$_jr_3", "p/Foo$$M$_jr_10", "p/Foo$$A$1" }) {
				write(dir, n, type(n, "java/lang/Object").toByteArray());
			}
			ClassWriter accessor = new ClassWriter(0);
			accessor.visit(V1_8, ACC_PUBLIC | ACC_INTERFACE | ACC_ABSTRACT, "p/Foo$$I", null, "java/lang/Object", null);
			write(dir, "p/Foo$$I", accessor.toByteArray());
			write(dir, "p/Bar", type("p/Bar", "com/talnolio/javarebel/stub/ReloadableBase", "com/talnolio/javarebel/stub/Reloadable", "java/io/Serializable").toByteArray());
			write(dir, "p/Counter", counter(1));
			write(dir, "p/Frames", frames());
			write(dir.resolve("trap"), "com/talnolio/javarebel/DebuggerIntegrationFactory", failingFactory());
			return dir;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] frames() {
		ClassWriter cw = type("p/Frames", "java/lang/Object");
		call(cw, "run", "()V", 10, "_jr$ig$hop", "()V");
		call(cw, "_jr$ig$hop", "()V", 20, "onMarker", "()V");
		call(cw, "onMarker", "()V", 65531, "viaAgent", "()V");
		MethodVisitor mv = method(cw, "viaAgent", "()V", 30);
		mv.visitLdcInsn(Type.getObjectType("p/Frames"));
		mv.visitInsn(ACONST_NULL);
		mv.visitLdcInsn("fwd");
		mv.visitLdcInsn("()V");
		mv.visitInsn(ICONST_0);
		mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
		mv.visitMethodInsn(INVOKESTATIC, "com/talnolio/javarebel/stub/StandInIntegration", "invokeMethod",
			"(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;", false);
		mv.visitInsn(POP);
		mv.visitInsn(RETURN);
		end(mv);
		call(cw, "fwd", "()V", 31, "invokeWithNoParams", "()V");
		call(cw, "invokeWithNoParams", "()V", 32, "between", "()V");
		mv = method(cw, "between", "()V", 33);
		mv.visitInsn(ICONST_1);
		mv.visitMethodInsn(INVOKESTATIC, "p/Frames", "fwd", "(I)V", false);
		mv.visitInsn(RETURN);
		end(mv);
		call(cw, "fwd", "(I)V", 34, "top", "()V");
		mv = method(cw, "top", "()V", 50001);
		mv.visitInsn(NOP);
		Label real = new Label();
		mv.visitLabel(real);
		mv.visitLineNumber(41, real);
		mv.visitInsn(RETURN);
		end(mv);
		return cw.toByteArray();
	}

	private static byte[] failingFactory() {
		ClassWriter cw = type("com/talnolio/javarebel/DebuggerIntegrationFactory", "java/lang/Object");
		MethodVisitor mv = method(cw, "trap", "()V", 1);
		mv.visitInsn(RETURN);
		end(mv);
		mv = method(cw, "attach", "(IIJ)Ljava/lang/Object;", 2);
		mv.visitLdcInsn("nullAttach");
		mv.visitMethodInsn(INVOKESTATIC, "java/lang/Boolean", "getBoolean", "(Ljava/lang/String;)Z", false);
		Label aClass = new Label();
		mv.visitJumpInsn(IFEQ, aClass);
		mv.visitInsn(ACONST_NULL);
		mv.visitInsn(ARETURN);
		mv.visitLabel(aClass);
		mv.visitLdcInsn(Type.getObjectType("java/lang/String"));
		mv.visitInsn(ARETURN);
		end(mv);
		return cw.toByteArray();
	}

	/** A public class with a public no-argument constructor calling its superclass's. */
	private static ClassWriter type(String name, String superName, String... interfaces) {
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS);
		cw.visit(V1_8, ACC_PUBLIC | ACC_SUPER, name, null, superName, interfaces);
		cw.visitSource(name.substring(name.lastIndexOf('/') + 1) + ".java", null);
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
		mv.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitMethodInsn(INVOKESPECIAL, superName, "<init>", "()V", false);
		mv.visitInsn(RETURN);
		end(mv);
		return cw;
	}

	/** A public static method whose code starts on the given line. */
	private static MethodVisitor method(ClassWriter cw, String name, String desc, int line) {
		MethodVisitor mv = cw.visitMethod(ACC_PUBLIC | ACC_STATIC, name, desc, null, null);
		mv.visitCode();
		Label start = new Label();
		mv.visitLabel(start);
		mv.visitLineNumber(line, start);
		return mv;
	}

	private static void call(ClassWriter cw, String name, String desc, int line, String callee, String calleeDesc) {
		MethodVisitor mv = method(cw, name, desc, line);
		mv.visitMethodInsn(INVOKESTATIC, "p/Frames", callee, calleeDesc, false);
		mv.visitInsn(RETURN);
		end(mv);
	}

	private static void end(MethodVisitor mv) {
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	static void write(Path dir, String internalName, byte[] bytes) throws Exception {
		Path file = dir.resolve(internalName + ".class");
		Files.createDirectories(file.getParent());
		Files.write(file, bytes);
	}
}
