/*
 * Helpers for the JDI layer that read thread names and pick out the "rebel-" helper threads. They
 * drop hidden threads and classes from lists according to Configuration, map wrapped fields and
 * methods to the ones the target VM holds, and guess what kind of VM is attached. Several methods
 * reach into JDI implementation internals through reflection. Those handles are looked up once
 * when the class loads and stay null if that implementation is absent. Each flush or remove call
 * first checks the runtime class package, so only the matching implementation is touched.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ClassType;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.event.EventSet;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRField;
import com.talnolio.jdi.JRMethod;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.JRWrapperProxy;
import com.talnolio.jdi.proxy.MemberAccess;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VmUtil {

	/**
	 * Declared before the reflective static fields below, so it is already set when their
	 * initializers call log.error during class loading.
	 */
	private static final Logger log = Logger.getLogger("util");

	static final String DEBUGGER_THREAD_NAME = "rebel-debugger-thread";
	private static final String CHANGE_DETECTOR_THREAD_NAME = "rebel-change-detector-thread";
	private static final String BUILD_INFO_THREAD_NAME = "rebel-build-info";
	private static final String LOGGER_THREAD_NAME = "rebel-logger";

	/**
	 * Returns the same list when hiding is off and a new filtered list when it is on. A thread
	 * whose name cannot be read stays in, since isRebelThread treats a null name as not matching.
	 */
	public static List<ThreadReference> filterThreads(List<ThreadReference> threads) {
		if (threads == null) return threads;
		if (Configuration.getInstance().hideRebelThreads()) {
			List<ThreadReference> result = new ArrayList<ThreadReference>(threads.size());
			for (ThreadReference tr : threads) {
				if (!VmUtil.isRebelThread(tr))
					result.add(tr);
			}
			return result;
		}
		return threads;
	}


	/**
	 * Retries up to five times while the thread object reports it was collected, then logs and
	 * returns null. Callers comparing against a constant name treat null as no match. The stop
	 * watch stops in finally, so failed calls are timed too.
	 */
	public static String getThreadName(ThreadReference tr) {
		StopWatch sw = StopWatchImpl.create("util#getThreadName");
		try {
			for (int i = 0; i < 5; i++) {
				try {
					return tr.name();
				} catch (ObjectCollectedException e) {
				}
			}
			if (log.isEnabled()) {
				log.log("Failed to get thread " + tr.getClass().getName() + "@" + tr.uniqueID() + " name in multiple attempts");
			}
			return null;
		} finally {
			sw.stop();
		}
	}

	/**
	 * Returns null instead of a count when the thread has been collected, so callers must check
	 * for null before unboxing.
	 */
	public static Integer getThreadSuspendCount(ThreadReference tr) {
		try {
			return tr.suspendCount();
		} catch (ObjectCollectedException e) {
			return null;
		}
	}

	/**
	 * Any name with the "rebel-" prefix counts, which covers the four named constants above and
	 * any other thread using that prefix.
	 */
	public static boolean isRebelThread(ThreadReference tr) {
		String name = getThreadName(tr);
		return name != null && name.startsWith("rebel-");
	}

	public static boolean isRebelDebuggerThread(ThreadReference tr) {
		String name = getThreadName(tr);
		return DEBUGGER_THREAD_NAME.equals(name);
	}

	public static boolean isRebelDebuggerThreadName(String name) {
		return DEBUGGER_THREAD_NAME.equals(name);
	}

	public static boolean isRebelChangeDetectorThread(ThreadReference tr) {
		String name = getThreadName(tr);
		return CHANGE_DETECTOR_THREAD_NAME.equals(name);
	}

	public static boolean isRebelChangeDetectorThreadName(String name) {
		return CHANGE_DETECTOR_THREAD_NAME.equals(name);
	}

	public static boolean isBuildInfoThread(ThreadReference tr) {
		String name = getThreadName(tr);
		return BUILD_INFO_THREAD_NAME.equals(name);
	}

	public static boolean isBuildInfoThreadName(String name) {
		return BUILD_INFO_THREAD_NAME.equals(name);
	}

	public static boolean isRebelLoggerThread(ThreadReference tr) {
		String name = getThreadName(tr);
		return LOGGER_THREAD_NAME.equals(name);
	}

	public static boolean isRebelLoggerThreadName(String name) {
		return LOGGER_THREAD_NAME.equals(name);
	}

	/**
	 * Always builds a new list, dropping every entry equal to the VM's Griffin marker, which is
	 * fetched again for each element. A null list is returned as is.
	 */
	public static <T extends ReferenceType> List<T> filterGriffinMarker(JRVirtualMachine vm, List<T> types) {
		if (types == null) return types;
		List<T> result = new ArrayList<T>(types.size());
		for (T rt : types) {
			if (!rt.equals(vm.getGriffinMarker()))
				result.add(rt);
		}
		return result;
	}

	/**
	 * Returns the input list itself when it is null or when hiding is off. Otherwise it returns a
	 * new list without the types whose names RebelConventions treats as its own.
	 */
	public static List<ReferenceType> filterReferenceTypes(List<ReferenceType> types) {
		if (types == null || !Configuration.getInstance().hideRebelClasses()) {
			return types;
		}
		List<ReferenceType> result = new ArrayList<>(types.size());
		for (ReferenceType rt : types) {
			String name = rt.name();
			if (!RebelConventions.isRebelClassName(name)) {
				result.add(rt);
			}
		}
		return result;
	}

	/**
	 * Keys are the targets from getTargetField and values are the unwrapped originals, in input
	 * order. Two inputs with the same target leave one entry holding the later value.
	 */
	public static Map<com.sun.jdi.Field, com.sun.jdi.Field> getTargetFields(List<? extends com.sun.jdi.Field> fields) {
		if (fields == null) {
			return null;
		}
		Map<com.sun.jdi.Field, com.sun.jdi.Field> result = new LinkedHashMap<com.sun.jdi.Field, com.sun.jdi.Field>();
		for (com.sun.jdi.Field f : fields) {
			result.put(getTargetField(f), JRWrapper.unwrap(f));
		}
		return result;
	}

	/**
	 * A field that does not resolve through JRWrapperProxy.up to a JRField is returned unchanged.
	 * A versioned field with a proxy resolves to that proxy field; otherwise the JRField is
	 * unwrapped to the underlying JDI field.
	 */
	public static com.sun.jdi.Field getTargetField(com.sun.jdi.Field field) {
		if (field == null) return null;
		com.sun.jdi.Field f = JRWrapperProxy.up(field);
		if (!(f instanceof JRField)) return field;
		JRField jf = (JRField) f;
		if (jf.isVersionedField() && jf.proxyField() != null)
			return jf.proxyField();
		return JRWrapper.unwrap(jf);
	}


	/**
	 * Same resolution as getTargetField, for methods: non-JRMethod inputs come back as given,
	 * versioned methods with a proxy resolve to the proxy, and the rest are unwrapped.
	 */
	public static com.sun.jdi.Method getTargetMethod(com.sun.jdi.Method method) {
		if (method == null) return null;
		com.sun.jdi.Method m = JRWrapperProxy.up(method);
		if (!(m instanceof JRMethod)) return method;
		JRMethod jm = (JRMethod) m;
		if (jm.isVersionedMethod() && jm.proxyMethod() != null)
			return jm.proxyMethod();
		return JRWrapper.unwrap(jm);
	}


	/**
	 * Checks run in order and the first one that decides wins. The proxy marker in the VM
	 * description gives true, a loaded Integration class gives false, and a loaded Thread class
	 * gives true only when its superclass is outside com.talnolio.
	 */
	public static boolean isNotRebelVm(VirtualMachine vm) {
		if (vm.description().contains("[JRebel JDWP Proxy]"))
			return true;
		// Detect JRebel by its integration class or by a patched Thread superclass.

		List<ReferenceType> classes = vm.classesByName("org.zeroturnaround.javarebel.Integration");
		if (! classes.isEmpty())
			return false;

		classes = vm.classesByName("java.lang.Thread");
		if (! classes.isEmpty()) {
			// The cast holds because java.lang.Thread is a class, not an interface or array type.
			ClassType threadClass = (ClassType) classes.get(0);
			return ! threadClass.superclass().name().startsWith("com.talnolio.");
		}

		// Fallback: if the first thread is not suspended, assume detach mode.
		boolean allThreadsRunning = false;
		List<ThreadReference> threads =  vm.allThreads();
		Iterator<ThreadReference> iterator = threads.iterator();
		if (iterator.hasNext()) {
			ThreadReference t = iterator.next();
			if (t.isSuspended())
				return false;
			allThreadsRunning = true;
		}

		return allThreadsRunning;
	}

	/**
	 * Each type goes through every flush variant, and only the one matching the type's
	 * implementation does any work.
	 */
	public static void flushTypes(List<ReferenceType> types) {
		for (ReferenceType rt: types) {
			VmUtil.flushType(rt);
		}
	}

	/**
	 * Resolved during class loading. It stays null when this implementation is not on the
	 * classpath, which turns flushTypeSun into a no-op.
	 */
	private static Method typeFlushMethodSun = getTypeFlushMethodSun();
	private static Method getTypeFlushMethodSun() {
		try {
			Class<?> c = Class.forName("com.sun.tools.jdi.ReferenceTypeImpl");
			Method m = c.getDeclaredMethod("noticeRedefineClass");
			MemberAccess.setAccessible(m, true);
			return m;
		} catch (ClassNotFoundException e) {
		} catch (Exception e) {
			// Any other lookup failure, such as a missing method, is logged and leaves the handle
			// null.
			log.error(e);
		}
		return null;
	}

	private static Method typeFlushMethodJetbrains = getTypeFlushMethodJetbrains();
	private static Method getTypeFlushMethodJetbrains() {
		try {
			Class<?> c = Class.forName("com.jetbrains.jdi.ReferenceTypeImpl");
			Method m = c.getDeclaredMethod("noticeRedefineClass");
			MemberAccess.setAccessible(m, true);
			return m;
		} catch (ClassNotFoundException e) {
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	/**
	 * The Eclipse VM keeps cached reference types in this field. flushTypeEclipse removes entries
	 * from it by the type ID obtained through typeIdMethodEclipse.
	 */
	private static Field typeCacheFieldEclipse = getTypeCacheFieldEclipse();
	private static Field getTypeCacheFieldEclipse() {
		try {
			Class<?> c = Class.forName("org.eclipse.jdi.internal.VirtualMachineImpl");
			Field f = c.getDeclaredField("fCachedReftypes");
			MemberAccess.setAccessible(f, true);
			return f;
		} catch (ClassNotFoundException e) {
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	private static Method typeIdMethodEclipse = getTypeIdMethodEclipse();
	private static Method getTypeIdMethodEclipse() {
		try {
			Class<?> c = Class.forName("org.eclipse.jdi.internal.ReferenceTypeImpl");
			Method m = c.getDeclaredMethod("getRefTypeID");
			MemberAccess.setAccessible(m, true);
			return m;
		} catch (ClassNotFoundException e) {
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	/**
	 * Calling all three is harmless because each returns early unless the runtime class of rt
	 * belongs to its implementation.
	 */
	public static void flushType(ReferenceType rt) {
	    flushTypeSun(rt);
	    flushTypeJetbrains(rt);
	    flushTypeEclipse(rt);
	}

    /**
     * Invokes the implementation's noticeRedefineClass on the type; any exception is ignored.
     */
    private static void flushTypeSun(ReferenceType rt) {
        if (typeFlushMethodSun == null || ! rt.getClass().getName().startsWith("com.sun.tools.jdi"))
            return;
        try {
            MemberAccess.invoke(typeFlushMethodSun, rt);
        } catch (Exception e) {
        } // ignore
    }
    
    private static void flushTypeJetbrains(ReferenceType rt) {
        try {
            if (typeFlushMethodJetbrains == null || ! rt.getClass().getName().startsWith("com.jetbrains.jdi"))
                return;
            MemberAccess.invoke(typeFlushMethodJetbrains, rt);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the VM's cached reference type map and calls its remove(Object) reflectively with the
     * type's ID. The remove method is looked up on the cache's runtime class on each call, and any
     * failure along the way, including a null cache, is ignored.
     */
    private static void flushTypeEclipse(ReferenceType rt) {
        if (typeCacheFieldEclipse == null || typeIdMethodEclipse == null || ! rt.getClass().getName().startsWith("org.eclipse.jdi.internal"))
            return;
        try {
            Object cache = MemberAccess.get(typeCacheFieldEclipse, rt.virtualMachine());
            Method m = cache.getClass().getDeclaredMethod("remove", Object.class);
            MemberAccess.invoke(m, cache, MemberAccess.invoke(typeIdMethodEclipse, rt));
        } catch (Exception e) {
        } // ignore
    }

	private static Method typeRemoveMethodSun = getTypeRemoveMethodSun();
	private static Method getTypeRemoveMethodSun() {
		try {
			Class<?> c = Class.forName("com.sun.tools.jdi.VirtualMachineImpl");
			Method m = c.getDeclaredMethod("removeReferenceType", String.class);
			MemberAccess.setAccessible(m, true);
			return m;
		} catch (ClassNotFoundException e) {
		} catch (Exception e) {
			log.error(e);
		}
		return null;
	}

	/**
	 * Acts only when the VM, not the type, belongs to the com.sun.tools.jdi implementation, and
	 * passes the type's JNI signature to removeReferenceType.
	 */
	public static void removeReferenceType(ReferenceType rt) {
		VirtualMachine vm = rt.virtualMachine();
		if (typeRemoveMethodSun == null || ! vm.getClass().getName().startsWith("com.sun.tools.jdi"))
			return;
		try {
			MemberAccess.invoke(typeRemoveMethodSun, vm, rt.signature());
		} catch (Exception e) {
		} // ignore
	}

	/**
	 * Scans the current thread's own stack, so the answer depends on who is calling. It returns
	 * true when any frame's class name contains JavaHotCodeReplaceManager.
	 */
	public static boolean popToProxyFrame() {
		StackTraceElement[] trace = Thread.currentThread().getStackTrace();
		for (StackTraceElement st : trace) {
			String s = st.getClassName();
			if (s != null && s.contains("JavaHotCodeReplaceManager"))
				return true;
		}
		return false;
	}

	/**
	 * A JRVirtualMachine wrapper is checked through its underlying VM, so wrapped Eclipse VMs are
	 * recognized too. The comparison uses the exact class name.
	 */
	public static boolean isEclipseVMImpl(VirtualMachine vm) {
		if (vm == null) return false;
		if (vm instanceof JRVirtualMachine) {
			return "org.eclipse.jdi.internal.VirtualMachineImpl".equals(((JRVirtualMachine) vm).underlying().getClass().getName());
		}
		return "org.eclipse.jdi.internal.VirtualMachineImpl".equals(vm.getClass().getName());
	}

	/**
	 * Maps the three JDI suspend policies to short labels; any other value throws with the number
	 * as the message.
	 */
	public static String getSuspendPolicy(EventSet eventSet) {
		int policy = eventSet.suspendPolicy();
		switch (policy) {
			case EventRequest.SUSPEND_NONE:
				return "NONE";
			case EventRequest.SUSPEND_EVENT_THREAD:
				return "THREAD";
			case EventRequest.SUSPEND_ALL:
				return "ALL";
			default:
				throw new IllegalArgumentException(String.valueOf(policy));
		}
	}

	/**
	 * Builds the default Object.toString form from the class name and identity hash, so an
	 * overridden toString or hashCode is never called.
	 */
	public static String identityToString(Object obj) {
		if (obj == null) {
			return "null";
		}

		return obj.getClass().getName() + '@' + Integer.toHexString(System.identityHashCode(obj));
	}

}
