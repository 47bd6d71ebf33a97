package com.talnolio.jdi;

import com.sun.jdi.Bootstrap;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.event.ClassPrepareEvent;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.event.VMStartEvent;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * A debug session as a host runs it: the JDK's manager is replaced by the wrapped one, as the
 * example host does, and debuggees from the test classes are launched through its connector.
 */
public final class Session {

	public static final String TEST_CLASSES = new File(Session.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
	public static final String AGENT_JAR = System.getProperty("standInAgentJar");

	private static VirtualMachineManager manager;

	private Session() {
	}

	public static synchronized VirtualMachineManager manager() {
		if (manager == null) {
			System.setProperty(JRVirtualMachineManager.FORCE_WRAP_KEY, "true");
			try {
				Field vmm = Class.forName("com.sun.tools.jdi.VirtualMachineManagerImpl").getDeclaredField("vmm");
				vmm.setAccessible(true);
				vmm.set(null, JRWrapper.wrapVirtualMachineManager(Bootstrap.virtualMachineManager()));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			manager = Bootstrap.virtualMachineManager();
		}
		return manager;
	}

	/**
	 * Launches main suspended at its start; with the stand-in agent when agent is set.
	 */
	public static VirtualMachine launch(Class<?> main, boolean agent, String... args) throws Exception {
		return launch("-cp " + TEST_CLASSES + (agent ? " -javaagent:" + AGENT_JAR : ""), main, args);
	}

	/**
	 * Launches main suspended at its start, with the given JVM options.
	 */
	public static VirtualMachine launch(String options, Class<?> main, String... args) throws Exception {
		LaunchingConnector connector = manager().defaultConnector();
		Map<String, Connector.Argument> arguments = connector.defaultArguments();
		arguments.get("options").setValue(options);
		arguments.get("main").setValue(main.getName() + " " + String.join(" ", args));
		VirtualMachine vm = connector.launch(arguments);
		drain(vm.process().getInputStream());
		drain(vm.process().getErrorStream());
		return vm;
	}

	private static void drain(InputStream in) {
		Thread t = new Thread(() -> {
			try {
				in.transferTo(System.out);
			} catch (Exception e) {
				// the debuggee ended
			}
		});
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Resumes event sets until one holds an event of the given kind, and returns that event with
	 * its set left suspended.
	 */
	public static <T extends Event> T waitFor(VirtualMachine vm, Class<T> kind) throws InterruptedException {
		while (true) {
			EventSet set = vm.eventQueue().remove(30000);
			if (set == null) {
				throw new AssertionError("no " + kind.getSimpleName() + " within 30 s");
			}
			for (Event e : set) {
				if (kind.isInstance(e)) {
					return kind.cast(e);
				}
			}
			set.resume();
		}
	}

	/**
	 * Resumes the just launched VM from its start until the class is prepared, and returns its prepare event.
	 */
	public static ClassPrepareEvent runToClass(VirtualMachine vm, String className) throws InterruptedException {
		ClassPrepareRequest req = vm.eventRequestManager().createClassPrepareRequest();
		req.addClassFilter(className);
		req.setSuspendPolicy(EventRequest.SUSPEND_ALL);
		req.enable();
		waitFor(vm, VMStartEvent.class);
		vm.resume();
		ClassPrepareEvent e = waitFor(vm, ClassPrepareEvent.class);
		vm.eventRequestManager().deleteEventRequest(req);
		return e;
	}

	public static void end(VirtualMachine vm) {
		try {
			vm.exit(0);
		} catch (Exception e) {
			// already gone
		}
	}

}
