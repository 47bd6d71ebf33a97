/*
 * Wraps JDI ObjectReference implementations in generated subclasses whose validateAssignment has
 * an empty body, so the superclass check is skipped. wrap returns null for null and returns the
 * argument itself for types it cannot subclass. Otherwise it uses one factory per runtime class,
 * kept in a shared map, which generates and defines a subclass named after the original. Each
 * wrapped object is a fresh instance built without running constructors, then given copies of all
 * the original's instance fields.
 */
package com.talnolio.jdi.proxy;

import com.sun.jdi.ObjectReference;

import java.lang.reflect.Constructor;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class SunObjectReferenceProxyFactory implements Opcodes {

    private static final Map<Class<?>, SunObjectReferenceProxyFactory> factories = new HashMap<>();

    private final Class<?> proxyClass;
    private Constructor<?> ctor;

    /**
     * Example: wrap(null) gives null, and a final ObjectReference implementation or a
     * non-ObjectReference comes back as the same object.
     */
    public static <T> T wrap(T underlying) {
        if (underlying == null) {
            return null;
        }

        Class<?> underlyingClass = underlying.getClass();
        if (!accept(underlyingClass)) {
            return underlying;
        }

        SunObjectReferenceProxyFactory pf = getFactory(underlyingClass);
        if (pf == null) {
            return underlying;
        }

        return (T) pf.newInstance(underlying);
    }

    private static boolean accept(Class<?> underlyingClass) {
        return ObjectReference.class.isAssignableFrom(underlyingClass)
                && !Modifier.isFinal(underlyingClass.getModifiers());
    }

    /**
     * Locking the map makes creation happen once per class. If generation throws, nothing is
     * stored, so the next call tries again.
     */
    private static SunObjectReferenceProxyFactory getFactory(Class<?> underlyingClass) {
        synchronized (factories) {
            SunObjectReferenceProxyFactory pf = factories.get(underlyingClass);
            if (pf == null) {
                pf = newFactory(underlyingClass);
                factories.put(underlyingClass, pf);
            }
            return pf;
        }
    }

    private static SunObjectReferenceProxyFactory newFactory(Class<?> underlyingClass) {
        return new SunObjectReferenceProxyFactory(underlyingClass);
    }

    private SunObjectReferenceProxyFactory(Class<?> underlyingClass) {
        proxyClass = makeProxyClass(underlyingClass);
    }

    /**
     * processThis is false, so fields that point back at the original still point at it in the
     * proxy.
     */
    public Object newInstance(Object underlying) {
        try {
            Constructor<?> c = getConstructor();
            Object proxyObject = c.newInstance();
            ProxyUtil.copyFieldValues(underlying, proxyObject, false);
            return proxyObject;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Built lazily and cached. The method is synchronized so concurrent callers create the
     * constructor at most once per factory.
     */
    private synchronized Constructor<?> getConstructor() throws Exception {
        if (ctor == null) {
            ctor = ProxyUtil.getConstructor(proxyClass);
        }
        return ctor;
    }

    private Class<?> makeProxyClass(Class<?> superClass) {
        // Example: for a.b.C the proxy is a.b.C$$$jror. It keeps the superclass's package and is
        // defined with the superclass's loader, as the package-private override below requires.
        String proxyClassName = superClass.getName() + "$$$jror";
        byte[] bytes = genProxyBytes(superClass, proxyClassName);
        try {
            return ProxyUtil.defineClass(superClass.getClassLoader(), superClass, proxyClassName, bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private byte[] genProxyBytes(Class<?> superClass, String proxyClassName) {
        if (Modifier.isFinal(superClass.getModifiers())) {
            throw new IllegalStateException("can't proxy final class " + superClass);
        }
        // COMPUTE_MAXS makes ASM compute stack and local sizes, so the visitMaxs(0, 0) call is
        // only a placeholder.
        ClassWriter cv = new ClassWriter(ClassWriter.COMPUTE_MAXS);

        String internalSuperName = Type.getInternalName(superClass);
        String internalClassName = proxyClassName.replace('.', '/');

        // No constructor is emitted. Instances are created only through ProxyUtil.getConstructor,
        // which does not need one.
        cv.visit(V1_5, ACC_PUBLIC + ACC_SUPER, internalClassName, null, internalSuperName, new String[0]);
        cv.visitSource("<generated>", null);

        {
            // Access 0 declares the method package-private, matching the signature it overrides.
            // Its body returns immediately.
            MethodVisitor mv = cv.visitMethod(0, "validateAssignment", "(Lcom/sun/tools/jdi/ValueContainer;)V", null, null);
            mv.visitCode();
            mv.visitInsn(RETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }

        cv.visitEnd();

        return cv.toByteArray();
    }
}
