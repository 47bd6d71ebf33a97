/*
 * Static facade routing reflective construction, invocation, field access, accessibility changes
 * and class definition to one MemberAccessor chosen when the class initializes. The choice cannot
 * change afterwards: the instrumentation accessor is used only when Configuration reports
 * IDETYPE_NETBEANS and com.sun.tools.jdi is not open to this class's module; otherwise plain
 * reflection is used.
 */
package com.talnolio.jdi.proxy;

import com.sun.jdi.VirtualMachineManager;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.EnvironmentUtil;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class MemberAccess {
	private static final Logger log = Logger.getLogger("proxy");

	/**
	 * Configuration is consulted once, when MemberAccess is first initialized.
	 */
	private static final MemberAccessor accessor = createAccessor();

	private static MemberAccessor createAccessor() {
		// when jdk.jdi does not open com.sun.tools.jdi to this module,
		// its members can't be made accessible through plain reflection
		if (Configuration.getInstance().getIDEType() == Configuration.IDETYPE_NETBEANS && !isJdiToolsPackageAccessible()) {
			log.log("Using InstrumentationMemberAccessor");
			return new InstrumentationMemberAccessor();
		} else {
			log.log("Using ReflectionMemberAccessor");
			return new ReflectionMemberAccessor();
		}
	}

	public static boolean isJdiToolsPackageAccessible() {
		// When hasJava17 reports false, the package is treated as accessible without any module
		// check.
		if (EnvironmentUtil.hasJava17()) {
			try {
				Module module = VirtualMachineManager.class.getModule();
				return module.isOpen("com.sun.tools.jdi", MemberAccess.class.getModule());
			} catch (Exception e) {
				// A failing module query counts as not open, which selects the instrumentation
				// accessor for that IDE type.
				return false;
			}
		}
		return true;
	}

	public static Object newInstance(Constructor<?> constructor, Object... arguments) throws InstantiationException, InvocationTargetException,
			IllegalAccessException {
		return accessor.newInstance(constructor, arguments);
	}

	public static Object invoke(Method method, Object target, Object... arguments) throws InvocationTargetException, IllegalAccessException {
		return accessor.invoke(method, target, arguments);
	}

	public static Object get(Field field, Object target) throws IllegalAccessException {
		return accessor.get(field, target);
	}

	public static void set(Field field, Object target, Object value) throws IllegalAccessException {
		accessor.set(field, target, value);
	}

	public static Class<?> defineClass(Class<?> neighbour, byte[] classBytes) {
		return accessor.defineClass(neighbour, classBytes);
	}

	public static void setAccessible(AccessibleObject object, boolean accessible) {
		accessor.setAccessible(object, accessible);
	}

	/**
	 * False for accessors that keep the MemberAccessor default.
	 */
	public static boolean canDefineClass() {
		return accessor.canDefineClass();
	}
}
