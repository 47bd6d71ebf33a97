/*
 * Helpers for a JDI debugger layer: they hide rebel-named threads and classes, map wrapped fields
 * and methods to the member that should be used, probe a target VM, and clear cached type data
 * inside two known JDI implementations through reflection. The reflective handles are looked up
 * once when the class initialises and stay null when an implementation is absent, so its flush
 * step then does nothing. The filters read Configuration on each call.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.talnolio.jdi.JRField;
import com.talnolio.jdi.JRMethod;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.JRWrapperProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class VmUtil {

    private static final String DEBUGGER_THREAD_NAME = "rebel-debugger-thread";

    /**
     * Returns the same list object when it is null or hiding is off; otherwise it returns a new
     * list, in the same order, without rebel threads.
     */
    public static List<ThreadReference> filterThreads(List<ThreadReference> threads) {
        if (threads == null || !Configuration.getInstance().hideRebelThreads()) {
            return threads;
        }
        List<ThreadReference> result = new ArrayList<>(threads.size());
        for (ThreadReference tr : threads) {
            if (!isRebelThread(tr)) {
                result.add(tr);
            }
        }
        return result;
    }

    public static boolean isRebelThread(ThreadReference tr) {
        String name = null;
        // A thread already collected on the VM side throws here, so name stays null, the equals
        // test fails, and the thread is kept as an ordinary one.
        try {
            name = tr.name();
        } catch (ObjectCollectedException e) {
            // ignore
        }
        return DEBUGGER_THREAD_NAME.equals(name);
    }

    /**
     * Unlike filterReferenceTypes, this keeps a type whose name is both rebel-specific and
     * versioned, so a versioned class passes here but is dropped there.
     */
    public static List<ReferenceType> filterGenReferenceTypes(List<ReferenceType> types) {
        if (types == null || !Configuration.getInstance().hideRebelClasses()) {
            return types;
        }
        List<ReferenceType> result = new ArrayList<>(types.size());
        for (ReferenceType rt : types) {
            String name = rt.name();
            if (!RebelConventions.isRebelClassName(name) || RebelConventions.isVersionedClassName(name)) {
                result.add(rt);
            }
        }
        return result;
    }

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

    /*returns map with orig target fields */
    public static Map<com.sun.jdi.Field, com.sun.jdi.Field> getTargetFields(List<? extends com.sun.jdi.Field> fields) {
        // Keys are the resolved target fields and values the unwrapped inputs, kept in input
        // order; if two inputs share a target, the later value replaces the earlier one and the
        // key keeps its first position. Null input gives null, not an empty map.
        if (fields == null) return null;
        Map<com.sun.jdi.Field, com.sun.jdi.Field> result = new LinkedHashMap<>();
        for (com.sun.jdi.Field f : fields) {
            /* map diff field object into original one */
            result.put(getTargetField(f), JRWrapper.unwrap(f));
        }
        return result;
    }

    public static com.sun.jdi.Field getTargetField(com.sun.jdi.Field field) {
        if (field == null) return null;
        // When the JRWrapperProxy view is not a JRField, the argument itself is returned
        // unchanged. A versioned field with a proxy resolves to that proxy, and every other
        // JRField resolves to its unwrapped form.
        com.sun.jdi.Field f = JRWrapperProxy.up(field);
        if (!(f instanceof JRField)) {
            return field;
        }
        JRField jf = (JRField) f;
        if (jf.isVersionedField() && jf.proxyField() != null) {
            return jf.proxyField();
        }
        return JRWrapper.unwrap(jf);
    }

    /**
     * Resolves methods the same way getTargetField resolves fields.
     */
    public static com.sun.jdi.Method getTargetMethod(com.sun.jdi.Method method) {
        if (method == null) return null;
        com.sun.jdi.Method m = JRWrapperProxy.up(method);
        if (!(m instanceof JRMethod)) {
            return method;
        }
        JRMethod jm = (JRMethod) m;
        if (jm.isVersionedMethod() && jm.proxyMethod() != null) {
            return jm.proxyMethod();
        }
        return JRWrapper.unwrap(jm);
    }

    public static boolean isNotRebelVm(VirtualMachine vm) {
        // If the integration class is loaded, the VM counts as a rebel VM and the thread check is
        // skipped.
        List<ReferenceType> classes = vm.classesByName("org.zeroturnaround.javarebel.Integration");
        if (!classes.isEmpty()) return false;

        // verify that all threads in the vm are running
        List<ThreadReference> threads = vm.allThreads();
        // Starts false, so an empty thread list yields false. Running, running, suspended gives
        // false at the first suspended thread; two running threads give true.
        boolean allThreadsRunning = false;
        for (ThreadReference t : threads) {
            if (t.isSuspended()) {
                allThreadsRunning = false;
                break;
            } else {
                allThreadsRunning = true;
            }
        }
        return allThreadsRunning;
    }
    
    public static void flushTypes(List<ReferenceType> types) {
        for (ReferenceType rt: types) {
            flushType(rt);
        }
    }

    /* known supported sun's jdi impl */
    private static Method typeFlushMethodSun = getTypeFlushMethodSun();

    /**
     * Runs during class initialisation; any failure, such as the class missing from the class
     * path, leaves the handle null.
     */
    private static Method getTypeFlushMethodSun() {
        try {
            Class<?> c = Class.forName("com.sun.tools.jdi.ReferenceTypeImpl");
            Method m = c.getDeclaredMethod("noticeRedefineClass");
            m.setAccessible(true);
            return m;
        } catch (Exception e) {
            //ignore
        }
        return null;
    }

    /* known supported eclipse's jdi impl */
    private static Field typeCacheFielddEclipse = getTypeCacheFielddEclipse();

    private static Field getTypeCacheFielddEclipse() {
        try {
            Class<?> c = Class.forName("org.eclipse.jdi.internal.VirtualMachineImpl");
            Field f = c.getDeclaredField("fCachedReftypes");
            f.setAccessible(true);
            return f;
        } catch (Exception e) {
            //ignore
        }
        return null;
    }

    private static Method typeIdMethoddEclipse = getTypeIdMethoddEclipse();

    /**
     * Its result is the key removed from the fCachedReftypes cache; both Eclipse handles must be
     * non-null for a flush to run.
     */
    private static Method getTypeIdMethoddEclipse() {
        try {
            Class<?> c = Class.forName("org.eclipse.jdi.internal.ReferenceTypeImpl");
            Method m = c.getDeclaredMethod("getRefTypeID");
            m.setAccessible(true);
            return m;
        } catch (Exception e) {
            //ignore
        }
        return null;
    }

    /**
     * Each step checks the runtime class of rt, so at most one of them acts, and types from any
     * other implementation are left alone.
     */
    public static void flushType(ReferenceType rt) {
        flushTypeSun(rt);
        flushTypeEclipse(rt);
    }

    /*
     * flushing sun impl JDI implementation
     */
    private static void flushTypeSun(ReferenceType rt) {
        // The package-prefix test keeps the reflective call off objects of other classes, and
        // errors from the call are swallowed so a flush never throws.
        if (typeFlushMethodSun == null || !rt.getClass().getName().startsWith("com.sun.tools.jdi")) {
            return;
        }
        try {
            typeFlushMethodSun.invoke(rt);
        } catch (Exception e) {
            // ignore
        }
    }

    /*
     * flushing eclipse impl JDI implementation
     */
    private static void flushTypeEclipse(ReferenceType rt) {
        if (typeCacheFielddEclipse == null || typeIdMethoddEclipse == null || !rt.getClass().getName().startsWith("org.eclipse.jdi.internal")) {
            return;
        }
        try {
            // The cache belongs to the VM, so the type's entry is removed from a VM-wide cache by
            // its type ID. getDeclaredMethod sees only a remove declared on the cache's own class;
            // if none is found, the exception is swallowed and nothing is removed.
            Object cache = typeCacheFielddEclipse.get(rt.virtualMachine());
            Method m = cache.getClass().getDeclaredMethod("remove", Object.class);
            m.invoke(cache, typeIdMethoddEclipse.invoke(rt));
        } catch (Exception e) {
            // ignore
        }
    }
    
    /**
     * Checks whether the current call comes from JavaHotCodeReplaceManager.
     * @return true if pop is required
     */
    public static boolean popToProxyFrame() {
        // Scans the whole current stack and returns true at the first frame whose class name
        // contains the text as a substring, whatever its package.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        for (StackTraceElement st : trace) {
            String s = st.getClassName();
            if (s != null && s.contains("JavaHotCodeReplaceManager")) {
                return true;
            }
        }
        return false;
    }


}
