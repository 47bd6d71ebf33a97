/*
 * Builds, at runtime with ASM, a subclass of the underlying class that forwards selected calls to
 * a wrapper object, then makes instances of it that carry the underlying object's state. The
 * generated class gets a private __wrapper field typed to the wrapper's first interface, plus
 * __getWrapper and __setWrapper accessors. Each overridable public method found on both classes is
 * overridden to call the same method on __wrapper. The class is defined once, in the constructor,
 * in the underlying class's loader. newInstance then allocates an instance without running
 * constructors, sets the wrapper and copies every instance field across.
 */
package com.talnolio.jdi.proxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

import sun.reflect.ReflectionFactory;

public class DefaultFactory implements Factory, Opcodes {

    private final Class< ? > proxyClass;
    /**
     * Filled lazily by getConstructor under the instance lock and then reused by every newInstance
     * call.
     */
    private Constructor< ? > ctor; // cache

    /**
     * The proxy class is generated and defined here rather than on first use, so a final
     * underlying class or a define failure surfaces when the factory is built.
     */
    DefaultFactory(Class< ? > underlyingClass, Class< ? > wrapperClass) {
        proxyClass = makeProxyClass(underlyingClass, wrapperClass);
    }

    @SuppressWarnings("unchecked")
    public Object newInstance(Object wrapper, Object underlying) {
        try {
            Constructor< ? > ctor = getConstructor();
            // No constructor of the underlying class runs here, so the proxy's inherited fields
            // hold default values until copyFieldValues fills them.
            Object proxy = ctor.newInstance();
            setWrapper(proxy, wrapper);
            copyFieldValues(underlying, proxy);
            return proxy;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static void setWrapper(Object proxy, Object wrapper) throws Exception {
        // __setWrapper exists only on generated classes, so this lookup succeeds only for proxies
        // made by genProxyBytes.
        Method m = proxy.getClass().getDeclaredMethod("__setWrapper", Object.class);
        m.setAccessible(true);
        m.invoke(proxy, wrapper);
    }

    private synchronized Constructor< ? > getConstructor() throws Exception {
        // A serialization constructor allocates proxyClass but runs only Object's no-argument
        // constructor, skipping every constructor of the underlying class and its superclasses.
        if (ctor == null)
            ctor = ReflectionFactory.getReflectionFactory().newConstructorForSerialization(proxyClass,
                    Object.class.getConstructor());
        return ctor;
    }

    private Class< ? > makeProxyClass(Class< ? > superClass, Class< ? > wrapperClass) {
        // For example, com.sun.tools.jdi.FooImpl yields com.sun.tools.jdi.FooImpl$$$jr, in the
        // same package as its superclass.
        String proxyClassName = superClass.getName() + "$$$jr";
        byte[] bytes = genProxyBytes(superClass, wrapperClass, proxyClassName);

        try {
            // Defining it in the superclass's own loader lets the generated class resolve that
            // superclass from there.
            return defineClass(superClass.getClassLoader(), proxyClassName, bytes);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static byte[] genProxyBytes(Class< ? > superClass, Class< ? > wrapperClass, String proxyClassName) {
        // A final class can't be subclassed, so no proxy can exist for it.
        if (Modifier.isFinal(superClass.getModifiers()))
            throw new IllegalStateException("can't proxy final class " + superClass);

        // COMPUTE_MAXS makes ASM recompute stack and local sizes, which is why every generated
        // method passes visitMaxs(0, 0).
        ClassWriter classWriter = new ClassWriter(ClassWriter.COMPUTE_MAXS);

        String internalSuperName = Type.getInternalName(superClass);
        String internalClassName = proxyClassName.replace('.', '/');
        // Takes the first interface the wrapper class itself declares, so that class must declare
        // at least one; the field type and every forwarded interface call use it.
        String targetTypeName = Type.getInternalName(wrapperClass.getInterfaces()[0]);

        classWriter.visit(V1_5, ACC_PUBLIC + ACC_SUPER, internalClassName, null, internalSuperName, new String[0]);
        classWriter.visitSource("<generated>", null);
        classWriter.visitField(ACC_PRIVATE, "__wrapper", "L" + targetTypeName + ";", null, null);
        genGetWrapper(internalClassName, targetTypeName, classWriter);
        genSetWrapper(internalClassName, targetTypeName, classWriter);

        Collection<org.objectweb.asm.commons.Method> proxyMethods = getMethods(superClass);
        Collection<org.objectweb.asm.commons.Method> wrapperMethods = getMethods(wrapperClass);
        for (org.objectweb.asm.commons.Method m : proxyMethods) {
            // Methods the wrapper lacks are not overridden, so calls to them run the superclass
            // code against the copied field state.
            if (!wrapperMethods.contains(m))
                continue;

            GeneratorAdapter mw = new GeneratorAdapter(ACC_PUBLIC, m, null, null, classWriter);
            mw.visitCode();
            Label start = new Label();
            mw.visitLabel(start);
            mw.visitLineNumber(60000, start);
            mw.loadThis();
            mw.visitFieldInsn(GETFIELD, internalClassName, "__wrapper", "L" + targetTypeName + ";");
            mw.loadArgs();

            Collection<org.objectweb.asm.commons.Method> objectMethods = getMethods(Object.class);
            // equals, hashCode and toString are not interface members, so they are dispatched
            // virtually as Object methods on the wrapper instead of through the interface.
            if (objectMethods.contains(m))
                mw.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", m.getName(), m.getDescriptor());
            else
                mw.visitMethodInsn(INVOKEINTERFACE, targetTypeName, m.getName(), m.getDescriptor());

            mw.returnValue();
            mw.visitMaxs(0, 0);
            mw.visitEnd();
        }

        return classWriter.toByteArray();
    }

    private static void genGetWrapper(String internalClassName, String wrapperInternalName, ClassVisitor cw) {
        GeneratorAdapter mw = new GeneratorAdapter(ACC_PUBLIC, new org.objectweb.asm.commons.Method("__getWrapper",
                "()Ljava/lang/Object;"), null, null, cw);
        mw.visitCode();
        mw.loadThis();
        mw.visitFieldInsn(GETFIELD, internalClassName, "__wrapper", "L" + wrapperInternalName + ";");
        mw.returnValue();
        mw.visitMaxs(0, 0);
        mw.visitEnd();
    }

    private static void genSetWrapper(String internalClassName, String wrapperInternalName, ClassVisitor cw) {
        GeneratorAdapter mw = new GeneratorAdapter(ACC_PUBLIC, new org.objectweb.asm.commons.Method("__setWrapper",
                "(Ljava/lang/Object;)V"), null, null, cw);
        mw.visitCode();
        mw.loadThis();
        mw.loadArgs();
        // The cast rejects, with ClassCastException, any argument that does not implement the
        // wrapper interface before it reaches the typed field.
        mw.checkCast(Type.getObjectType(wrapperInternalName));
        mw.visitFieldInsn(PUTFIELD, internalClassName, "__wrapper", "L" + wrapperInternalName + ";");
        mw.returnValue();
        mw.visitMaxs(0, 0);
        mw.visitEnd();
    }

    /**
     * Collects public methods, inherited ones included, that a subclass can override: static and
     * final methods and finalize are dropped, and the set removes duplicates with the same name
     * and descriptor.
     */
    static Collection<org.objectweb.asm.commons.Method> getMethods(Class< ? > clazz) {
        Set<org.objectweb.asm.commons.Method> result = new LinkedHashSet<org.objectweb.asm.commons.Method>();
        Method[] methods = clazz.getMethods();
        for (Method m : methods) {
            if ("finalize".equals(m.getName()))
                continue;
            if (Modifier.isStatic(m.getModifiers()))
                continue;
            if (Modifier.isFinal(m.getModifiers()))
                continue;
            result.add(org.objectweb.asm.commons.Method.getMethod(m));
        }
        return result;
    }

    public static void copyFieldValues(Object from, Object to) {
        copyState(from, to, from.getClass());
    }

    @SuppressWarnings("unchecked")
    private static void copyState(Object from, Object to, Class type) {
        // Recursion stops at Object or at the top of an interface or primitive hierarchy, where
        // getSuperclass returns null.
        if (type == null || type == Object.class)
            return;

        Field[] fields = type.getDeclaredFields();
        for (Field field : fields) {
            if (Modifier.isStatic(field.getModifiers()))
                continue;
            // Private and final instance fields are included; setAccessible lets get and set reach
            // them.
            field.setAccessible(true);

            try {
                Object value = field.get(from);
                field.set(to, value);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        // Each superclass level is copied in turn, because getDeclaredFields returns only the
        // fields declared by one class.
        copyState(from, to, type.getSuperclass());
    }

    /**
     * Both methods are looked up at class initialization, though each define uses only one of
     * them.
     */
    private static final Method defineMethod = getDefineMethod();
    private static final Method defineMethod2 = getDefineMethod2();

    private static Method getDefineMethod() {
        try {
            Method m = ClassLoader.class.getDeclaredMethod("defineClass", new Class[] { String.class, byte[].class,
                    int.class, int.class, ProtectionDomain.class });
            m.setAccessible(true);
            return m;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Method getDefineMethod2() {
        try {
            Method m = Proxy.class.getDeclaredMethod("defineClass0", new Class[] { ClassLoader.class, String.class,
                    byte[].class, int.class, int.class });
            m.setAccessible(true);
            return m;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Class< ? > defineClass(ClassLoader cl, String name, byte[] classBytes) throws SecurityException,
            NoSuchMethodException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // ClassLoader.defineClass is an instance method and needs a loader, so a null loader takes
        // the static Proxy.defineClass0, which accepts the loader as an argument.
        if (cl != null)
            return (Class< ? >) defineMethod.invoke(cl, new Object[] { name, classBytes, 0, classBytes.length, null });
        else
            return (Class< ? >) defineMethod2.invoke(null,
                    new Object[] { cl, name, classBytes, 0, classBytes.length });
    }
}
