package com.talnolio.jdi.proxy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.sun.jdi.ClassType;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.BreakpointEvent;
import com.talnolio.jdi.Session;
import com.talnolio.jdi.debuggee.ProxyArgsApp;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * The proxies of JDI implementation classes in a session (J20): the specialised factories of the
 * VM and of stack frames, and the object references handed to the agent's integration.
 */
class ProxySessionTest {

	@Test
	void sessionGetsTheSpecialisedProxiesAndIntegrationCallsGetObjectReferenceProxies() throws Exception {
		VirtualMachine vm = launchReloadable();
		try {
			// SunVirtualMachineProxyFactory adds objectMirror, StackFrameProxyFactory the frame's id
			assertNotNull(vm.getClass().getDeclaredMethod("objectMirror", long.class, int.class));
			// Runs the debuggee until ProxyArgsApp is loaded, then takes its type so the
			// breakpoint can be placed; the first method named tag is used.
			ClassType type = (ClassType) Session.runToClass(vm, ProxyArgsApp.class.getName()).referenceType();
			var tag = type.methodsByName("tag").get(0);
			vm.eventRequestManager().createBreakpointRequest(tag.location()).enable();
			vm.resume();
			BreakpointEvent hit = Session.waitFor(vm, BreakpointEvent.class);
			StackFrame frame = hit.thread().frame(0);
			// The private id of StackFrameImpl is read reflectively; getField finds only public
			// fields, so a match shows the proxy class exposes a public id holding the frame's own
			// value.
			Field implId = Class.forName("com.sun.tools.jdi.StackFrameImpl").getDeclaredField("id");
			implId.setAccessible(true);
			assertEquals(implId.get(frame), frame.getClass().getField("id").get(frame));

			ObjectReference self = frame.thisObject();
			StringReference y = vm.mirrorOf("y");
			// Invocation options of 0 mean the call is not single-threaded, so every debuggee
			// thread resumes while tag runs on the breakpoint thread.
			assertEquals("y!", ((StringReference) self.invokeMethod(hit.thread(), tag, List.of(y), 0)).value());
			// the call went through the integration, with its arguments as $$$jror proxies
			assertNotNull(Class.forName("com.sun.tools.jdi.StringReferenceImpl$$$jror", false, Class.forName("com.sun.tools.jdi.StringReferenceImpl").getClassLoader()));
		} finally {
			// Ends the session in finally so a failed assertion leaves no debuggee process
			// running.
			Session.end(vm);
		}
	}

	/** Launches ProxyArgsApp, made reloadable, with the stand-in agent. */
	private static VirtualMachine launchReloadable() throws Exception {
		// The rewritten class goes into a fresh temp directory that is placed ahead of the test
		// classes on the debuggee's classpath.
		Path dir = Files.createTempDirectory("reloadable");
		String name = ProxyArgsApp.class.getName().replace('.', '/') + ".class";
		ClassWriter writer = new ClassWriter(0);
		// ClassWriter(0) computes no frames or stack sizes, which is enough here because only the
		// interface list changes. visit replaces the whole interface list with Reloadable, so any
		// interfaces the class had are dropped.
		new ClassReader(ProxyArgsApp.class.getResourceAsStream("/" + name)).accept(new ClassVisitor(Opcodes.ASM9, writer) {
			@Override
			public void visit(int version, int access, String n, String signature, String superName, String[] interfaces) {
				super.visit(version, access, n, signature, superName, new String[] { "com/talnolio/javarebel/stub/Reloadable" });
			}
		}, 0);
		// Creates the package directories so the class file sits at the path its binary name maps
		// to.
		Files.createDirectories(dir.resolve(name).getParent());
		Files.write(dir.resolve(name), writer.toByteArray());
		// The temp directory comes first in -cp, so the JVM loads the rewritten copy of
		// ProxyArgsApp instead of the one in TEST_CLASSES.
		return Session.launch("-cp " + dir + File.pathSeparator + Session.TEST_CLASSES + " -javaagent:" + Session.AGENT_JAR, ProxyArgsApp.class);
	}
}
