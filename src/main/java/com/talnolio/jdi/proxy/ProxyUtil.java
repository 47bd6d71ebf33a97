/*
 * Defines generated classes and fills new instances of them by reflection. getConstructor gives a
 * constructor that allocates an instance while running only Object's constructor, and
 * copyFieldValues then copies the instance fields of an existing object onto it. defineClass loads
 * class bytes, first next to a neighbour class and otherwise through ProxyUtilJdk8, whose routes
 * are resolved once when that class initialises. Each failed attempt is kept and attached as a
 * suppressed exception to the final failure.
 */
package com.talnolio.jdi.proxy;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.List;

import sun.reflect.ReflectionFactory;

class ProxyUtil {
    /**
     * The serialization constructor runs Object's constructor only, so no constructor of
     * proxyClass or its superclasses executes and every field keeps its default value until
     * copyFieldValues fills it.
     */
    static Constructor<?> getConstructor(Class<?> proxyClass) throws Exception {
        return ReflectionFactory.getReflectionFactory().newConstructorForSerialization(proxyClass, Object.class.getConstructor());
    }

    static void copyFieldValues(Object from, Object to, boolean processThis) {
        copyState(from, to, from.getClass(), processThis);
    }

    /**
     * Copies the non-static fields declared on type, then recurses into its superclass and stops
     * at Object or null. Static fields are skipped because they are not per instance. Any failure
     * is rethrown as a RuntimeException and leaves to partly copied.
     */
    static void copyState(Object from, Object to, Class<?> type, boolean processThis) {
        if (type == null || type == Object.class) {
            return;
        }
        Field[] fields = type.getDeclaredFields();
        for (Field field : fields) {
            if (!Modifier.isStatic(field.getModifiers())) {
                MemberAccess.setAccessible(field, true);
                try {
                    Object value = MemberAccess.get(field, from);
                    // Example: if from.self == from, then with processThis true to.self becomes
                    // to, and with false it stays pointing at from.
                    if (processThis && from == value) {
                        MemberAccess.set(field, to, to);
                    } else {
                        MemberAccess.set(field, to, value);
                    }
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }

        copyState(from, to, type.getSuperclass(), processThis);
    }

    /**
     * Defines the class in the runtime package and loader of neighbour. The class name comes from
     * the bytes themselves. A failure is recorded and null is returned, so the caller can fall
     * back.
     */
    private static Class<?> defineClassByMethodHandles(Class<?> neighbour, byte[] classBytes, List<Throwable> throwables) {
        try {
            MethodHandles.Lookup prvLookup = MethodHandles.privateLookupIn(neighbour, MethodHandles.lookup());
            return prvLookup.defineClass(classBytes);
        } catch (Throwable t) {
            throwables.add(t);
            return null;
        }
    }
    private static Class<?> defineClassByDelegate(Class<?> neighbour, byte[] classBytes, List<Throwable> throwables) {
        try {
            return MemberAccess.defineClass(neighbour, classBytes);
        } catch (Throwable t) {
            // suppressed after ProxyUtilJdk8
            throwables.add(t);
            return null;
        }
    }

    /**
     * Only one of the two neighbour routes is tried, chosen by MemberAccess.canDefineClass, and
     * only when neighbour is non-null. A null result falls through to ProxyUtilJdk8 with the
     * loader and name. If that also throws, the earlier throwables are attached as suppressed and
     * the same exception is rethrown.
     */
    @SuppressWarnings("deprecation")
    static Class<?> defineClass(ClassLoader cl, Class<?> neighbour, String name, byte[] classBytes) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        List<Throwable> throwables = new ArrayList<>();

        if (neighbour != null) {
            Class<?> newClass = null;
            if (MemberAccess.canDefineClass()) {
                newClass = defineClassByDelegate(neighbour, classBytes, throwables);
            } else {
                newClass = defineClassByMethodHandles(neighbour, classBytes, throwables);
            }
            if (newClass != null) {
                return newClass;
            }
        }
        try {
            return ProxyUtilJdk8.defineClass(cl, neighbour, name, classBytes);
        } catch (Throwable e) {
            throwables.forEach(e::addSuppressed);
            throw e;
        }
    }

    /**
     * Each handle is resolved once in a static initialiser, and a failed lookup leaves it null to
     * mark that route unavailable. Declaration order matters: unsafe is initialised after
     * proxyDefineClass0 because getUnsafe reads it.
     */
    @SuppressWarnings("deprecation")
    static class ProxyUtilJdk8 {
        private static final Method classLoaderDefineClass = getClassLoaderDefineClass();
        private static final Method proxyDefineClass0 = getProxyDefineClass0();
        private static final Method unsafeDefineClass = getUnsafeDefineClass();
        /**
         * unsafe is fetched only when Proxy.defineClass0 is unavailable. Otherwise it stays null,
         * and the Unsafe branch is never reached because the defineClass0 branch comes first.
         */
        private static final Object unsafe = getUnsafe();

        private static Method getClassLoaderDefineClass() {
            try {
                // Any exception, including one from setAccessible, yields null and disables this
                // route.
                Method m = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
                m.setAccessible(true);
                return m;
            } catch (Exception e) {
                return null;
            }
        }

        private static Method getProxyDefineClass0() {
            try {
                Method m = Proxy.class.getDeclaredMethod("defineClass0", ClassLoader.class, String.class, byte[].class, int.class, int.class);
                m.setAccessible(true);
                return m;
            } catch (Exception e) {
                return null;
            }
        }

        private static Method getUnsafeDefineClass() {
            try {
                Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
                return unsafeClass.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ClassLoader.class, ProtectionDomain.class);
            } catch (Exception ignored) {
                return null;
            }
        }

        private static Object getUnsafe() {
            // Unlike the other lookups, a failure here is thrown from a static initialiser, so it
            // aborts initialisation of ProxyUtilJdk8 instead of yielding null.
            if (proxyDefineClass0 == null) {
                try {
                    Field f = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
                    f.setAccessible(true);
                    return f.get(null);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return null;
        }

        /**
         * A non-null loader uses ClassLoader.defineClass where it is accessible. Otherwise
         * Proxy.defineClass0 is tried first, then Unsafe.defineClass. The protection domain is
         * always null.
         */
        static Class<?> defineClass(ClassLoader cl, Class<?> neighbour, String name, byte[] classBytes) throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {

            if (cl != null && classLoaderDefineClass != null) {
                return (Class<?>)classLoaderDefineClass.invoke(cl, name, classBytes, 0, classBytes.length, null);
            } else if (proxyDefineClass0 != null) {
                return (Class<?>)proxyDefineClass0.invoke(null, cl, name, classBytes, 0, classBytes.length);
            } else if (unsafeDefineClass != null) {
                return (Class<?>)unsafeDefineClass.invoke(unsafe, name, classBytes, 0, classBytes.length, cl, null);
            } else {
                throw new IllegalStateException("unsupported jvm version");
            }
        }
    }

}
