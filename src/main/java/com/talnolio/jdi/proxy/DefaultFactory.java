/*
 * Builds, at runtime with ASM, a subclass of a given class that holds a reference typed as the
 * wrapper's first declared interface and forwards each method shared by that class and the wrapper
 * class to it. The constructor generates and defines the class once. newInstance builds an
 * instance through the cached constructor, injects the wrapper through the generated __setWrapper,
 * and copies field values from the original object. Subclasses add members by overriding
 * processProxyClass, which runs after the forwarding methods are written and before the class is
 * finished.
 */
package com.talnolio.jdi.proxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

class DefaultFactory implements Factory, Opcodes {
	protected final Class<?> proxyClass;
	protected final Class<?> underlyingClass;
	protected final Class<?> wrapperClass;
	/**
	 * Looked up lazily under this factory's lock by getConstructor and reused for every instance.
	 */
	private Constructor<?> ctor;
	/**
	 * ClassLoader.findLoadedClass, made accessible on first use and shared by all factories.
	 */
	private static Method findLoadedClassMethod;

	DefaultFactory(Class<?> underlyingClass, Class<?> wrapperClass) {
		this.underlyingClass = underlyingClass;
		this.wrapperClass = wrapperClass;
		// Generating here means a final superclass or a define failure surfaces when the factory
		// is built, not on first newInstance.
		proxyClass = makeProxyClass(underlyingClass, wrapperClass);
	}

	@Override
	public Object newInstance(Object wrapper, Object underlying) {
		try {
			// construct the proxy instance normally, inject the wrapper and
			// copy the field values over from the underlying object
			Constructor<?> c = getConstructor();
			Object proxyObject = c.newInstance();
			// The wrapper must be in place before any forwarded call, since each generated method
			// reads __wrapper.
			setWrapper(proxyObject, wrapper);
			ProxyUtil.copyFieldValues(underlying, proxyObject, true);

			return proxyObject;
		} catch (Exception e) {
			// Checked reflective failures are rethrown unchecked with the original as cause.
			throw new RuntimeException(e);
		}
	}

	private static void setWrapper(Object proxy, Object wrapper) throws Exception {
		// __setWrapper exists only on generated classes, so other objects fail with
		// NoSuchMethodException.
		Method m = proxy.getClass().getDeclaredMethod("__setWrapper", Object.class);
		MemberAccess.setAccessible(m, true);
		MemberAccess.invoke(m, proxy, wrapper);
	}

	private synchronized Constructor<?> getConstructor() throws Exception {
		if (ctor == null) {
			ctor = ProxyUtil.getConstructor(proxyClass);
		}
		return ctor;
	}

	private Class<?> makeProxyClass(Class<?> superClass, Class<?> wrapperClass) {
		// The name is fixed per superclass, e.g. com.x.Foo gives com.x.Foo$$$jr, so a later
		// factory for the same superclass in the same loader finds the class already there.
		String proxyClassName = superClass.getName() + "$$$jr";
		byte[] bytes = genProxyBytes(superClass, wrapperClass, proxyClassName);
		ClassLoader targetLoader = superClass.getClassLoader();
		// the loader may already have this proxy class - reuse that one
		Class<?> existing = findLoadedClass(targetLoader, proxyClassName);
		if (existing != null) {
			return existing;
		}
		try {
			// Defined into the superclass's loader under the superclass's package name, which
			// keeps the proxy in the same runtime package.
			return ProxyUtil.defineClass(targetLoader, superClass, proxyClassName, bytes);
		} catch (Throwable e) {
			// as a last attempt, just try again to see if some other thread has
			// already loaded it
			existing = findLoadedClass(targetLoader, proxyClassName);
			if (existing != null) {
				return existing;
			}

			// Throwable is caught so a LinkageError from a concurrent duplicate definition can be
			// resolved by the lookup above; unchecked throwables otherwise pass through and
			// checked ones are wrapped.
			if (e instanceof RuntimeException)
				throw (RuntimeException) e;
			if (e instanceof Error)
				throw (Error) e;
			throw new RuntimeException(e);
		}
	}

	private static Class<?> findLoadedClass(ClassLoader loader, String proxyClassName) {
		// The bootstrap loader is represented by null and has no instance to call findLoadedClass
		// on.
		if (loader == null) {
			return null;
		}
		try {
			if (findLoadedClassMethod == null) {
				Method m = ClassLoader.class.getDeclaredMethod("findLoadedClass", String.class);
				MemberAccess.setAccessible(m, true);
				findLoadedClassMethod = m;
			}
			return (Class<?>) MemberAccess.invoke(findLoadedClassMethod, loader, proxyClassName);
		} catch (Throwable t) {
			// Any reflection failure just reports no existing class, and the caller goes on to
			// define one.
			return null;
		}
	}

	private byte[] genProxyBytes(Class<?> superClass, Class<?> wrapperClass, String proxyClassName) {
		if (Modifier.isFinal(superClass.getModifiers())) {
			throw new IllegalStateException("can't proxy final class " + superClass);
		}

		// COMPUTE_MAXS makes ASM compute stack and local sizes, which is why each generated method
		// ends with visitMaxs(0, 0); V1_5 class files need no stack map frames.
		ClassWriter cv = new ClassWriter(ClassWriter.COMPUTE_MAXS);

		String internalSuperName = Type.getInternalName(superClass);
		String internalClassName = proxyClassName.replace('.', '/');
		// Only interfaces the wrapper class declares directly count, so a wrapper class declaring
		// none fails here with ArrayIndexOutOfBoundsException.
		String targetTypeName = Type.getInternalName(wrapperClass.getInterfaces()[0]);
		cv.visit(V1_5, ACC_PUBLIC | ACC_SUPER, internalClassName, null, internalSuperName, new String[] {});
		cv.visitSource("<generated>", null);

		cv.visitField(ACC_PRIVATE, "__wrapper", "L" + targetTypeName + ";", null, null);
		genGetWrapper(internalClassName, targetTypeName, cv);
		genSetWrapper(internalClassName, targetTypeName, cv);

		Collection<org.objectweb.asm.commons.Method> proxyMethods = getMethods(superClass);
		Collection<org.objectweb.asm.commons.Method> wrapperMethods = getMethods(wrapperClass);

		// Only public, non-static, non-final methods present on both classes with equal name and
		// descriptor are overridden; the rest keep superclass behaviour on the copied fields.
		for (org.objectweb.asm.commons.Method m : proxyMethods) {
			if (!wrapperMethods.contains(m))
				continue;
			GeneratorAdapter ga = new GeneratorAdapter(ACC_PUBLIC, m, null, null, cv);
			ga.visitCode();
			Label label = new Label();
			ga.visitLabel(label);
			ga.visitLineNumber(60000, label); // you can see that method call
												// originates from proxy
			ga.loadThis();
			// Each body pushes the wrapper and all arguments, calls the same method, and
			// returnValue emits the return matching the method's descriptor.
			ga.visitFieldInsn(GETFIELD, internalClassName, "__wrapper", "L" + targetTypeName + ";");
			ga.loadArgs();
			Collection<org.objectweb.asm.commons.Method> objectMethods = getMethods(Object.class);
			// Methods declared by Object are called through Object with INVOKEVIRTUAL, which still
			// dispatches to the wrapper's own override.
			if (objectMethods.contains(m)) {
				ga.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", m.getName(), m.getDescriptor(), false);
			} else {
				ga.visitMethodInsn(INVOKEINTERFACE, targetTypeName, m.getName(), m.getDescriptor(), true);
			}
			ga.returnValue();
			ga.visitMaxs(0, 0);
			ga.visitEnd();
		}

		processProxyClass(cv, proxyClassName);

		cv.visitEnd();
		return cv.toByteArray();
	}

	protected void processProxyClass(ClassWriter cv, String proxyClassName) {
	}

	private static void genGetWrapper(String internalClassName, String wrapperInternalName, ClassVisitor cv) {
		GeneratorAdapter ga = new GeneratorAdapter(ACC_PUBLIC, new org.objectweb.asm.commons.Method("__getWrapper", "()Ljava/lang/Object;"), null, null, cv);
		ga.visitCode();
		ga.loadThis();
		ga.visitFieldInsn(GETFIELD, internalClassName, "__wrapper", "L" + wrapperInternalName + ";");
		ga.returnValue();
		ga.visitMaxs(0, 0);
		ga.visitEnd();
	}

	/**
	 * The checkcast makes a wrapper not implementing the field's interface fail with
	 * ClassCastException at injection rather than at a later forwarded call.
	 */
	private static void genSetWrapper(String internalClassName, String wrapperInternalName, ClassVisitor cv) {
		GeneratorAdapter ga = new GeneratorAdapter(ACC_PUBLIC, new org.objectweb.asm.commons.Method("__setWrapper", "(Ljava/lang/Object;)V"), null, null, cv);
		ga.visitCode();
		ga.loadThis();
		ga.loadArgs();
		ga.checkCast(Type.getObjectType(wrapperInternalName));
		ga.visitFieldInsn(PUTFIELD, internalClassName, "__wrapper", "L" + wrapperInternalName + ";");
		ga.returnValue();
		ga.visitMaxs(0, 0);
		ga.visitEnd();
	}

	/**
	 * Collects public instance methods, inherited ones included, as ASM name-and-descriptor pairs;
	 * the set drops duplicates that several supertypes declare with one signature and keeps
	 * getMethods order.
	 */
	static Collection<org.objectweb.asm.commons.Method> getMethods(Class<?> c) {
		Set<org.objectweb.asm.commons.Method> result = new LinkedHashSet<org.objectweb.asm.commons.Method>();
		for (Method m : c.getMethods()) {
			// finalize is never collected, even when declared public, so it is never forwarded.
			if ("finalize".equals(m.getName())) {
				continue;
			}
			if (Modifier.isStatic(m.getModifiers())) {
				continue;
			}
			// can't override final methods
			if (Modifier.isFinal(m.getModifiers())) {
				continue;
			}
			result.add(org.objectweb.asm.commons.Method.getMethod(m));
		}
		return result;
	}
}
