/*
 * Adds to the generated proxy: validateMirror and validateMirrorOrNull call the superclass version
 * and hand any VMMismatchException to a Consumer held in a per-instance field. When a specializer
 * class is registered for the wrapper class, methods that both the specializer and the underlying
 * class expose are forwarded reflectively to a specializer instance. Registration is static and
 * must precede factory creation, because processProxyClass reads the map while the superclass
 * constructor generates the class. newInstance then fills the handler field and builds the
 * specializer from the wrapper.
 */
package com.talnolio.jdi.proxy;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Map;
import java.util.WeakHashMap;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;
import org.objectweb.asm.commons.Method;

/**
 * Proxy factory that routes VM mismatch exceptions from mirror validation to a
 * registered handler and delegates methods to a registered wrapper
 * specializer.
 */
public class IntellijProxyFactory extends DefaultFactory {
	/**
	 * Weak keys: an entry disappears once its wrapper class is unreachable.
	 */
	private static final Map<Class<?>, Class<?>> wrapperSpecializerMap = new WeakHashMap<Class<?>, Class<?>>();
	/**
	 * Copied into each new proxy's field, so replacing it later does not change proxies already
	 * built; it is stored into a field typed Consumer.
	 */
	private static Object vmMismatchHandler;
	/**
	 * Assigned from processProxyClass while the superclass constructor is still running; it must
	 * keep having no initializer, since an initializer would run after super() and reset it to
	 * null.
	 */
	private Class<?> wrapperSpecializerClass;

	/**
	 * Only seen by proxy classes generated after this call.
	 */
	public static void registerWrapperSpecializer(Class<?> wrapperClass, Class<?> wrapperSpecializer) {
		wrapperSpecializerMap.put(wrapperClass, wrapperSpecializer);
	}

	public static void registerVMMismatchHandler(Object handler) {
		vmMismatchHandler = handler;
	}

	IntellijProxyFactory(Class<?> underlyingClass, Class<?> wrapperClass) {
		super(underlyingClass, wrapperClass);
	}

	@Override
	public Object newInstance(Object wrapper, Object underlying) {
		Object proxy = super.newInstance(wrapper, underlying);
		setVmMismatchHandler(proxy);
		if (wrapperSpecializerClass != null) {
			try {
				// getConstructor matches exactly, so the specializer needs a public constructor
				// whose single parameter is the wrapper's runtime class.
				Constructor<?> specializerConstructor = wrapperSpecializerClass.getConstructor(wrapper.getClass());
				Object specializer = specializerConstructor.newInstance(wrapper);
				setWrapperSpecializer(proxy, specializer);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return proxy;
	}

	@Override
	protected void processProxyClass(ClassWriter cv, String proxyClassName) {
		wrapperSpecializerClass = wrapperSpecializerMap.get(wrapperClass);
		String proxySlashClassName = proxyClassName.replace(".", "/");

		// Public so setVmMismatchHandler can write it; it holds null when no handler was
		// registered.
		cv.visitField(ACC_PUBLIC, "__vmMismatchHandler", "Ljava/util/function/Consumer;", null, null);
		// The generated override calls the superclass method of that name with INVOKESPECIAL.
		wrapValidateMirror(cv, proxySlashClassName, "validateMirror");
		wrapValidateMirror(cv, proxySlashClassName, "validateMirrorOrNull");

		if (wrapperSpecializerClass != null) {
			cv.visitField(ACC_PRIVATE, "__wrapperSpecializer", "Ljava/lang/Object;", null, null);
			genSetWrapperSpecializer(cv, proxySlashClassName);
			genUnwrapException(cv);

			// Only specializer methods the underlying class also exposes, Object's excepted, are
			// overridden, so a specializer cannot add new methods to the proxy.
			Collection<Method> jbJdiMethods = getMethods(underlyingClass);
			Collection<Method> handledExtraMethods = getMethods(wrapperSpecializerClass);
			Collection<Method> objectMethods = getMethods(Object.class);

			for (Method m : handledExtraMethods) {
				if (!jbJdiMethods.contains(m)) {
					continue;
				}
				if (objectMethods.contains(m)) {
					continue;
				}

				GeneratorAdapter ga = new GeneratorAdapter(ACC_PUBLIC, m, null, null, cv);
				ga.visitCode();

				Label tryLabel = new Label();
				Label tryEndLabel = new Label();
				Label catchLabel = new Label();

				ga.visitTryCatchBlock(tryLabel, tryEndLabel, catchLabel, "java/lang/Exception");
				ga.visitLabel(tryLabel);
				ga.loadThis();
				ga.visitFieldInsn(GETFIELD, proxySlashClassName, "__wrapperSpecializer", "Ljava/lang/Object;");
				// The target method is looked up on every call, by name and argument classes, on
				// the specializer's runtime class; getMethod finds only public methods.
				ga.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
				ga.visitLdcInsn(m.getName());
				loadArgClassArray(ga, m.getArgumentTypes());
				ga.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", false);
				ga.loadThis();
				ga.visitFieldInsn(GETFIELD, proxySlashClassName, "__wrapperSpecializer", "Ljava/lang/Object;");
				ga.loadArgArray();
				ga.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Method", "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
				// A descriptor longer than one character is a reference or array type; primitive
				// returns are unboxed, and void returns leave the result unused.
				if (m.getReturnType().getDescriptor().length() > 1) {
					ga.checkCast(m.getReturnType());
				} else {
					ga.unbox(m.getReturnType());
				}
				ga.visitLabel(tryEndLabel);
				// returnValue emits the return instruction matching m's descriptor.
				ga.returnValue();

				ga.visitLabel(catchLabel);
				// pass the caught exception as the arg + unwrap
				ga.visitMethodInsn(INVOKESTATIC, proxySlashClassName, "__unwrapException", "(Ljava/lang/Throwable;)Ljava/lang/Throwable;", false);
				ga.visitTypeInsn(NEW, "java/lang/RuntimeException");
				ga.dupX1();
				ga.swap();
				ga.visitMethodInsn(INVOKESPECIAL, "java/lang/RuntimeException", "<init>", "(Ljava/lang/Throwable;)V", false);
				ga.throwException();

				ga.visitMaxs(0, 0);
				ga.visitEnd();
			}
		}
	}

	/**
	 * Generated static helper: an InvocationTargetException is replaced by its cause, a
	 * RuntimeException or Error is then rethrown as is, and a checked exception is returned for
	 * wrapping. For example, a specializer method throwing IllegalStateException reaches the
	 * proxy's caller unchanged.
	 */
	private void genUnwrapException(ClassWriter cv) {
		GeneratorAdapter ga = new GeneratorAdapter(ACC_PRIVATE | ACC_STATIC, new Method("__unwrapException", "(Ljava/lang/Throwable;)Ljava/lang/Throwable;"), null, null, cv);
		ga.visitCode();

		Label notInvocationTarget = new Label();
		Label notRuntimeEx = new Label();
		Label notError = new Label();

		ga.loadArg(0);
		ga.instanceOf(Type.getType("Ljava/lang/reflect/InvocationTargetException;"));
		ga.ifZCmp(IFEQ, notInvocationTarget);
		ga.loadArg(0);
		ga.checkCast(Type.getType("Ljava/lang/reflect/InvocationTargetException;"));
		ga.invokeVirtual(Type.getType("Ljava/lang/reflect/InvocationTargetException;"), new Method("getCause", "()Ljava/lang/Throwable;"));
		// Reusing the argument slot lets the later checks see the unwrapped cause.
		ga.storeArg(0);
		ga.visitLabel(notInvocationTarget);

		ga.loadArg(0);
		ga.instanceOf(Type.getType("Ljava/lang/RuntimeException;"));
		ga.ifZCmp(IFEQ, notRuntimeEx);
		ga.loadArg(0);
		ga.checkCast(Type.getType("Ljava/lang/RuntimeException;"));
		ga.throwException();
		ga.visitLabel(notRuntimeEx);

		ga.loadArg(0);
		ga.instanceOf(Type.getType("Ljava/lang/Error;"));
		ga.ifZCmp(IFEQ, notError);
		ga.loadArg(0);
		ga.checkCast(Type.getType("Ljava/lang/Error;"));
		ga.throwException();
		ga.visitLabel(notError);

		ga.loadArg(0);
		ga.returnValue();

		ga.visitMaxs(0, 0);
		ga.visitEnd();
	}

	private void wrapValidateMirror(ClassVisitor cv, String proxySlashClassName, String methodName) {
		// Access flags 0 give the override package access.
		GeneratorAdapter ga = new GeneratorAdapter(0, new Method(methodName, "(Lcom/sun/jdi/Mirror;)V"), null, null, cv);
		ga.visitCode();

		Label tryStart = new Label();
		Label tryEnd = new Label();
		Label catchStart = new Label();

		ga.visitTryCatchBlock(tryStart, tryEnd, catchStart, "com/sun/jdi/VMMismatchException");
		ga.visitLabel(tryStart);
		ga.loadThis();
		ga.loadArgs();
		// INVOKESPECIAL runs the underlying class's own validation and not this override.
		ga.visitMethodInsn(INVOKESPECIAL, underlyingClass.getName().replace(".", "/"), methodName, "(Lcom/sun/jdi/Mirror;)V", false);

		ga.visitLabel(tryEnd);
		ga.returnValue();

		ga.visitLabel(catchStart);
		// Slot 0 holds this and slot 1 the Mirror, so slot 2 is free; after accept the method
		// returns normally and the mismatch is not rethrown.
		ga.storeLocal(2, Type.getType("Lcom/sun/jdi/VMMismatchException;"));
		ga.loadThis();
		ga.visitFieldInsn(GETFIELD, proxySlashClassName, "__vmMismatchHandler", "Ljava/util/function/Consumer;");
		ga.loadLocal(2);
		ga.visitMethodInsn(INVOKEINTERFACE, "java/util/function/Consumer", "accept", "(Ljava/lang/Object;)V", true);
		ga.returnValue();

		ga.visitMaxs(0, 0);
		ga.visitEnd();
	}

	private void setWrapperSpecializer(Object proxy, Object wrapperSpecializer) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException {
		java.lang.reflect.Method setWrapperSpecializer = proxy.getClass().getDeclaredMethod("__setWrapperSpecializer", Object.class);
		setWrapperSpecializer.invoke(proxy, wrapperSpecializer);
	}

	private void setVmMismatchHandler(Object proxy) {
		try {
			// Fails with NoSuchFieldException, rethrown unchecked, if the proxy's class was not
			// generated by this factory.
			Field vmMismatchHandlerField = proxy.getClass().getDeclaredField("__vmMismatchHandler");
			MemberAccess.set(vmMismatchHandlerField, proxy, vmMismatchHandler);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Unlike __setWrapper, no cast is emitted, since the field is typed Object.
	 */
	private void genSetWrapperSpecializer(ClassWriter cv, String proxySlashClassName) {
		GeneratorAdapter ga = new GeneratorAdapter(ACC_PUBLIC, new Method("__setWrapperSpecializer", "(Ljava/lang/Object;)V"), null, null, cv);
		ga.visitCode();
		ga.loadThis();
		ga.loadArgs();
		ga.visitFieldInsn(PUTFIELD, proxySlashClassName, "__wrapperSpecializer", "Ljava/lang/Object;");
		ga.returnValue();
		ga.visitMaxs(0, 0);
		ga.visitEnd();
	}

	/**
	 * Pushes a Class[] of the argument types; push(Type) loads the TYPE constant for primitives,
	 * e.g. (int, String) gives {int.class, String.class}, which getMethod needs for its exact
	 * match.
	 */
	private static void loadArgClassArray(GeneratorAdapter ga, Type... types) {
		ga.push(types.length);
		ga.visitTypeInsn(ANEWARRAY, "java/lang/Class");
		for (int i = 0; i < types.length; i++) {
			// dup keeps the array on the stack, since each AASTORE consumes array, index and
			// value.
			ga.dup();
			ga.push(i);
			ga.push(types[i]);
			ga.visitInsn(AASTORE);
		}
	}
}
