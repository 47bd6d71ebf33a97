/*
 * Stand-in for the debuggee-side class-reloading agent (the real agent is outside code that this
 * project cannot have). This is its integration class: DebuggerIntegrationFactory.attach returns
 * it, and the debugger invokes its static methods by name and descriptor on the agent's control
 * thread (or on the thread the host evaluates on). Every answer is computed from the classes and
 * objects of this JVM, through the agent's Instrumentation and reflection:
 * - the versions of a class p.Foo are the loaded classes of its class loader named
 *   p.Foo$$M$_jr_<n>; the current class is the one with the highest n, else p.Foo itself;
 * - a class or interface is reloadable when Reloadable is among its direct interfaces;
 * - checkAndReload redefines classes from their class files as they are on disk now and then
 *   loads a "$$RE$<name>" marker class per class (see RetransformMarkerLoader);
 * - fields and methods are reached by reflection, with primitives boxed as java.lang wrappers;
 * - a version class stands for its original class; the instance fields a version adds are kept
 *   per object, from their default values.
 */
package com.talnolio.javarebel.stub;

import com.talnolio.javarebel.DebuggerIntegrationFactory;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassDefinition;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StandInIntegration {

	private static final String VERSIONED_NAME_INSERT = "$$M$";
	/** What follows the original name in a version's name; a hidden class adds "/<suffix>". */
	private static final Pattern VERSION_SUFFIX = Pattern.compile("\\$\\$M\\$_jr_(\\d{1,9})(/.*)?");

	private static volatile boolean reloaded;
	/** Per object (weakly, by identity), the values of the instance fields versions added, by field. */
	private static final Map<Identity, Map<String, Object>> ADDED_FIELDS = new HashMap<>();
	private static final ReferenceQueue<Object> COLLECTED = new ReferenceQueue<>();

	private StandInIntegration() {
	}

	// ---- the agent's own classes ----

	public static Class<?> getMarkerClass() {
		return Reloadable.class;
	}

	public static Class<?> getObjectClass() {
		return ReloadableBase.class;
	}

	public static Class<?> getObjectArrayClass() {
		return Object[].class;
	}

	/** The classes whose frames the debugger hides. */
	public static Class<?>[] getStackTraceClasses() {
		return new Class<?>[] { StandInIntegration.class, DebuggerIntegrationFactory.class, StandInAgent.class,
			RetransformMarkerLoader.class, ReloadableBase.class };
	}

	/** Per entry {original class, holder class}; the stand-in replaces no method. */
	public static Object[][] getReplacementMethods() {
		return new Object[0][];
	}

	// ---- reloadability and versions ----

	/** True until checkAndReload has redefined a class. */
	public static boolean isBeforeReload() {
		return !reloaded;
	}

	public static boolean isReloadableClass(Class<?> c) {
		if (c == null) return false;
		for (Class<?> i : c.getInterfaces()) {
			if (i == Reloadable.class) return true;
		}
		return false;
	}

	public static boolean[] isReloadableClasses(Class<?>[] classes) {
		boolean[] result = new boolean[classes.length];
		for (int i = 0; i < classes.length; i++) {
			result[i] = isReloadableClass(classes[i]);
		}
		return result;
	}

	public static Class<?> getCurrentClass(Class<?> c) {
		return currentClass(c, loadedClasses());
	}

	public static Class<?>[] getCurrentClasses(Class<?>[] classes) {
		Class<?>[] loaded = loadedClasses();
		Class<?>[] result = new Class<?>[classes.length];
		for (int i = 0; i < classes.length; i++) {
			result[i] = currentClass(classes[i], loaded);
		}
		return result;
	}

	/** The loaded classes of that name and their versions, from every class loader. */
	public static Class<?>[] getAllVersionsOfClassesByName(String name) {
		String original = originalName(name);
		List<Class<?>> result = new ArrayList<>();
		for (Class<?> c : loadedClasses()) {
			if (c.getName().equals(original) || version(original, c.getName()) >= 0) result.add(c);
		}
		return result.toArray(new Class<?>[0]);
	}

	/** The stand-in makes no anonymous classes of its own, so there is nothing to map. */
	public static Class<?> mapInnerClass(Class<?> c) {
		return c;
	}

	private static Class<?> currentClass(Class<?> c, Class<?>[] loaded) {
		if (c == null || c.isArray() || c.isPrimitive()) return c;
		String original = originalName(c.getName());
		Class<?> current = c;
		int currentVersion = -1;
		for (Class<?> k : loaded) {
			if (k.getClassLoader() != c.getClassLoader()) continue;
			int v = version(original, k.getName());
			if (v > currentVersion) {
				current = k;
				currentVersion = v;
			}
		}
		return current;
	}

	/** n for original$$M$_jr_<n>, -1 for any other name. */
	private static int version(String original, String name) {
		if (!name.startsWith(original)) return -1;
		Matcher m = VERSION_SUFFIX.matcher(name.substring(original.length()));
		return m.matches() ? Integer.parseInt(m.group(1)) : -1;
	}

	private static String originalName(String name) {
		int i = name.indexOf(VERSIONED_NAME_INSERT);
		return i < 0 ? name : name.substring(0, i);
	}

	/** The original class of a version (from the same loader), else the class itself. */
	private static Class<?> original(Class<?> c) throws ClassNotFoundException {
		String original = originalName(c.getName());
		return original.equals(c.getName()) ? c : Class.forName(original, false, c.getClassLoader());
	}

	private static Class<?>[] loadedClasses() {
		return StandInAgent.instrumentation().getAllLoadedClasses();
	}

	// ---- reloading ----

	/**
	 * Redefines the classes from "<binary name with / >.class" read now through their class
	 * loaders, then announces each redefined class with its "$$RE$" marker. Classes without a
	 * class file are not redefined and are reported by the exception thrown at the end.
	 */
	public static void checkAndReload(Class<?>[] classes) throws Exception {
		List<ClassDefinition> definitions = new ArrayList<>();
		List<String> missing = new ArrayList<>();
		for (Class<?> c : classes) {
			if (c == null) continue;
			byte[] bytes = classFile(c);
			if (bytes == null) missing.add(c.getName());
			else definitions.add(new ClassDefinition(c, bytes));
		}
		if (!definitions.isEmpty()) {
			StandInAgent.instrumentation().redefineClasses(definitions.toArray(new ClassDefinition[0]));
			reloaded = true;
			for (ClassDefinition d : definitions) {
				RetransformMarkerLoader.announce(d.getDefinitionClass().getName());
			}
		}
		if (!missing.isEmpty()) throw new IllegalStateException("no class file found for " + missing);
	}

	private static byte[] classFile(Class<?> c) throws IOException {
		String path = c.getName().replace('.', '/') + ".class";
		ClassLoader loader = c.getClassLoader();
		try (InputStream in = loader != null ? loader.getResourceAsStream(path) : ClassLoader.getSystemResourceAsStream(path)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	// ---- declared members of the current version ----

	/**
	 * Per field of the current class: {declaring class, name, descriptor, modifiers (Integer),
	 * useProxyField (Boolean: a version's field that the original class declares too)}.
	 */
	public static Object[][] getDeclaredFields(Class<?> c) throws ClassNotFoundException {
		c = original(c);
		Class<?> current = getCurrentClass(c);
		List<Object[]> result = new ArrayList<>();
		for (Field f : current.getDeclaredFields()) {
			String desc = f.getType().descriptorString();
			boolean useProxy = current != c && declaresField(c, f.getName(), desc);
			result.add(new Object[] { current, f.getName(), desc, f.getModifiers(), useProxy });
		}
		return result.toArray(new Object[0][]);
	}

	/**
	 * Per constructor and method of the current class: {declaring class, name, descriptor,
	 * versioned name, versioned descriptor, modifiers (Integer), useProxyMethod (Boolean: a
	 * version's method that the original class declares too)}. A version declares its members
	 * under their own names, so the versioned name and descriptor equal name and descriptor.
	 */
	public static Object[][] getDeclaredMethods(Class<?> c) throws ClassNotFoundException {
		c = original(c);
		Class<?> current = getCurrentClass(c);
		List<Object[]> result = new ArrayList<>();
		for (Constructor<?> k : current.getDeclaredConstructors()) {
			addMethod(result, c, current, "<init>", descriptor(k.getParameterTypes(), void.class), k.getModifiers());
		}
		for (Method m : current.getDeclaredMethods()) {
			addMethod(result, c, current, m.getName(), descriptor(m.getParameterTypes(), m.getReturnType()), m.getModifiers());
		}
		return result.toArray(new Object[0][]);
	}

	private static void addMethod(List<Object[]> result, Class<?> original, Class<?> current, String name, String desc, int modifiers) {
		boolean useProxy = current != original && declaresMethod(original, name, desc);
		result.add(new Object[] { current, name, desc, name, desc, modifiers, useProxy });
	}

	private static boolean declaresField(Class<?> c, String name, String desc) {
		for (Field f : c.getDeclaredFields()) {
			if (f.getName().equals(name) && f.getType().descriptorString().equals(desc)) return true;
		}
		return false;
	}

	private static boolean declaresMethod(Class<?> c, String name, String desc) {
		if ("<init>".equals(name)) {
			for (Constructor<?> k : c.getDeclaredConstructors()) {
				if (descriptor(k.getParameterTypes(), void.class).equals(desc)) return true;
			}
			return false;
		}
		return declaredMethodOf(c, name, desc) != null;
	}

	// ---- single fields: (declaring class, instance or null for static, name) ----

	public static boolean getFieldBooleanValue(Class<?> c, Object o, String name) throws Exception {
		return (boolean) get(c, o, name);
	}

	public static char getFieldCharValue(Class<?> c, Object o, String name) throws Exception {
		return (char) get(c, o, name);
	}

	public static byte getFieldByteValue(Class<?> c, Object o, String name) throws Exception {
		return (byte) get(c, o, name);
	}

	public static short getFieldShortValue(Class<?> c, Object o, String name) throws Exception {
		return (short) get(c, o, name);
	}

	public static int getFieldIntValue(Class<?> c, Object o, String name) throws Exception {
		return (int) get(c, o, name);
	}

	public static long getFieldLongValue(Class<?> c, Object o, String name) throws Exception {
		return (long) get(c, o, name);
	}

	public static double getFieldDoubleValue(Class<?> c, Object o, String name) throws Exception {
		return (double) get(c, o, name);
	}

	public static float getFieldFloatValue(Class<?> c, Object o, String name) throws Exception {
		return (float) get(c, o, name);
	}

	public static Object getFieldValue(Class<?> c, Object o, String name) throws Exception {
		return get(c, o, name);
	}

	public static void setFieldBooleanValue(Class<?> c, Object o, String name, boolean v) throws Exception {
		set(c, o, name, v);
	}

	public static void setFieldCharValue(Class<?> c, Object o, String name, char v) throws Exception {
		set(c, o, name, v);
	}

	public static void setFieldByteValue(Class<?> c, Object o, String name, byte v) throws Exception {
		set(c, o, name, v);
	}

	public static void setFieldShortValue(Class<?> c, Object o, String name, short v) throws Exception {
		set(c, o, name, v);
	}

	public static void setFieldIntValue(Class<?> c, Object o, String name, int v) throws Exception {
		set(c, o, name, v);
	}

	public static void setFieldLongValue(Class<?> c, Object o, String name, long v) throws Exception {
		set(c, o, name, v);
	}

	public static void setFieldDoubleValue(Class<?> c, Object o, String name, double v) throws Exception {
		set(c, o, name, v);
	}

	public static void setFieldFloatValue(Class<?> c, Object o, String name, float v) throws Exception {
		set(c, o, name, v);
	}

	public static void setFieldValue(Class<?> c, Object o, String name, Object v) throws Exception {
		set(c, o, name, v);
	}

	// ---- batches: (runtime class of o, o or null, "p.A#x|y|p.B#z"), values in that order ----

	public static boolean[] getMultipleFieldBooleanValues(Class<?> c, Object o, String names) throws Exception {
		return (boolean[]) values(c, o, names, boolean.class);
	}

	public static char[] getMultipleFieldCharValues(Class<?> c, Object o, String names) throws Exception {
		return (char[]) values(c, o, names, char.class);
	}

	public static byte[] getMultipleFieldByteValues(Class<?> c, Object o, String names) throws Exception {
		return (byte[]) values(c, o, names, byte.class);
	}

	public static short[] getMultipleFieldShortValues(Class<?> c, Object o, String names) throws Exception {
		return (short[]) values(c, o, names, short.class);
	}

	public static int[] getMultipleFieldIntValues(Class<?> c, Object o, String names) throws Exception {
		return (int[]) values(c, o, names, int.class);
	}

	public static long[] getMultipleFieldLongValues(Class<?> c, Object o, String names) throws Exception {
		return (long[]) values(c, o, names, long.class);
	}

	public static double[] getMultipleFieldDoubleValues(Class<?> c, Object o, String names) throws Exception {
		return (double[]) values(c, o, names, double.class);
	}

	public static float[] getMultipleFieldFloatValues(Class<?> c, Object o, String names) throws Exception {
		return (float[]) values(c, o, names, float.class);
	}

	public static Object[] getMultipleFieldValues(Class<?> c, Object o, String names) throws Exception {
		return (Object[]) values(c, o, names, Object.class);
	}

	/**
	 * A token with '#' starts the group of the class named before it (an original name, found
	 * among the superclasses of c, else through c's loader); the other tokens are fields of the
	 * current group.
	 */
	private static Object values(Class<?> c, Object o, String names, Class<?> component) throws Exception {
		List<Field> fields = new ArrayList<>();
		Class<?> group = null;
		for (String token : names.split("\\|")) {
			int hash = token.indexOf('#');
			if (hash >= 0) {
				group = namedClass(c, token.substring(0, hash));
				token = token.substring(hash + 1);
			}
			if (group == null) throw new IllegalArgumentException("field before any class in " + names);
			fields.add(field(group, o, token));
		}
		Object result = Array.newInstance(component, fields.size());
		for (int i = 0; i < fields.size(); i++) {
			Array.set(result, i, value(fields.get(i), o));
		}
		return result;
	}

	private static Class<?> namedClass(Class<?> start, String name) throws ClassNotFoundException {
		for (Class<?> k = start; k != null; k = k.getSuperclass()) {
			if (k.getName().equals(name) || originalName(k.getName()).equals(name)) return k;
		}
		return Class.forName(name, false, start.getClassLoader());
	}

	/**
	 * The field named so in the class (or, for an instance of another class, in the original
	 * class among the instance's superclasses) and its superclasses, else one a later version
	 * added.
	 */
	private static Field field(Class<?> c, Object o, String name) throws ReflectiveOperationException {
		Class<?> home = home(c, o);
		Field f = declaredField(home, name);
		if (f == null) f = declaredField(getCurrentClass(home), name);
		if (f == null) throw new NoSuchFieldException(c.getName() + "." + name);
		return accessible(f);
	}

	private static Field declaredField(Class<?> start, String name) {
		for (Class<?> k = start; k != null; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				if (f.getName().equals(name)) return f;
			}
		}
		return null;
	}

	private static Object get(Class<?> c, Object o, String name) throws ReflectiveOperationException {
		return value(field(c, o, name), o);
	}

	private static void set(Class<?> c, Object o, String name, Object v) throws ReflectiveOperationException {
		Field f = field(c, o, name);
		if (added(f, o)) Array.set(addedValue(f, o), 0, v);
		else f.set(o, v);
	}

	private static Object value(Field f, Object o) throws IllegalAccessException {
		return added(f, o) ? Array.get(addedValue(f, o), 0) : f.get(o);
	}

	/** An instance field of a version, asked of an object of the original class: a field the version adds. */
	private static boolean added(Field f, Object o) {
		return o != null && !Modifier.isStatic(f.getModifiers()) && !f.getDeclaringClass().isInstance(o);
	}

	/**
	 * The one-element array that holds the value of the added field f for the object o, made with
	 * the field's default value on first use; the same field of later versions shares it.
	 */
	private static Object addedValue(Field f, Object o) {
		synchronized (ADDED_FIELDS) {
			for (Object k; (k = COLLECTED.poll()) != null; ) ADDED_FIELDS.remove(k);
			return ADDED_FIELDS.computeIfAbsent(new Identity(o), k -> new HashMap<>()).computeIfAbsent(
				originalName(f.getDeclaringClass().getName()) + "." + f.getName() + f.getType().descriptorString(),
				k -> Array.newInstance(f.getType(), 1));
		}
	}

	/** A weak reference as a map key, equal to another one to the same object. */
	private static final class Identity extends WeakReference<Object> {

		private final int hash;

		Identity(Object o) {
			super(o, COLLECTED);
			hash = System.identityHashCode(o);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			return other == this || other instanceof Identity && get() != null && ((Identity) other).get() == get();
		}
	}

	/**
	 * A version's static members are reached through its original class, its instance members
	 * through the original class of the instance.
	 */
	private static Class<?> home(Class<?> c, Object o) throws ClassNotFoundException {
		if (o == null) return original(c);
		if (c.isInstance(o)) return c;
		String original = originalName(c.getName());
		for (Class<?> k = o.getClass(); k != null; k = k.getSuperclass()) {
			if (k.getName().equals(original)) return k;
		}
		return o.getClass();
	}

	// ---- invocation: (class, this or null, name, descriptor, boxed arguments) -> boxed result ----

	/**
	 * A virtual call (static when the method is static). The name "<init>" with the descriptor
	 * "(<parameters>)L<class>;" creates an instance. An exception thrown by the target is thrown
	 * as is.
	 */
	public static Object invokeMethod(Class<?> c, Object o, String name, String desc, Object[] args) throws Throwable {
		try {
			if ("<init>".equals(name)) return constructor(c, desc).newInstance(args);
			return method(c, o, name, desc).invoke(o, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	public static Object invokeMethod0(Class<?> c, Object o, String name, String desc) throws Throwable {
		return invokeMethod(c, o, name, desc, new Object[0]);
	}

	public static Object invokeMethod1(Class<?> c, Object o, String name, String desc, Object a) throws Throwable {
		return invokeMethod(c, o, name, desc, new Object[] { a });
	}

	public static Object invokeMethod2(Class<?> c, Object o, String name, String desc, Object a, Object b) throws Throwable {
		return invokeMethod(c, o, name, desc, new Object[] { a, b });
	}

	private static Constructor<?> constructor(Class<?> c, String desc) throws Exception {
		String wanted = desc.substring(0, desc.indexOf(')') + 1) + "V";
		for (Constructor<?> k : original(c).getDeclaredConstructors()) {
			if (descriptor(k.getParameterTypes(), void.class).equals(wanted)) return accessible(k);
		}
		throw new NoSuchMethodException(c.getName() + ".<init>" + wanted);
	}

	private static Method method(Class<?> c, Object o, String name, String desc) throws ReflectiveOperationException {
		Class<?> home = home(c, o);
		Method m = declaredMethod(home, name, desc);
		if (m == null) m = declaredMethod(getCurrentClass(home), name, desc);
		if (m == null) throw new NoSuchMethodException(c.getName() + "." + name + desc);
		return accessible(m);
	}

	/** Searches the class, its superclasses, then all their interfaces (default and static methods). */
	private static Method declaredMethod(Class<?> start, String name, String desc) {
		Deque<Class<?>> interfaces = new ArrayDeque<>();
		for (Class<?> k = start; k != null; k = k.getSuperclass()) {
			Method m = declaredMethodOf(k, name, desc);
			if (m != null) return m;
			interfaces.addAll(Arrays.asList(k.getInterfaces()));
		}
		while (!interfaces.isEmpty()) {
			Class<?> i = interfaces.poll();
			Method m = declaredMethodOf(i, name, desc);
			if (m != null) return m;
			interfaces.addAll(Arrays.asList(i.getInterfaces()));
		}
		return null;
	}

	private static Method declaredMethodOf(Class<?> c, String name, String desc) {
		for (Method m : c.getDeclaredMethods()) {
			if (m.getName().equals(name) && descriptor(m.getParameterTypes(), m.getReturnType()).equals(desc)) return m;
		}
		return null;
	}

	private static String descriptor(Class<?>[] parameters, Class<?> returnType) {
		StringBuilder sb = new StringBuilder("(");
		for (Class<?> p : parameters) {
			sb.append(p.descriptorString());
		}
		return sb.append(')').append(returnType.descriptorString()).toString();
	}

	/**
	 * Makes the member accessible; when its package is not open to the stand-in (a JDK class), the
	 * package is opened to it through Instrumentation first.
	 */
	private static <T extends AccessibleObject & Member> T accessible(T member) {
		if (!member.trySetAccessible()) {
			Class<?> c = member.getDeclaringClass();
			StandInAgent.instrumentation().redefineModule(c.getModule(), Set.of(), Map.of(),
				Map.of(c.getPackageName(), Set.of(StandInIntegration.class.getModule())), Set.of(), Map.of());
			member.setAccessible(true);
		}
		return member;
	}

	// ---- arrays ----

	/** The stand-in makes no proxy arrays, so every array is its own original. */
	public static Object[] arrayOriginal(Object[] array) {
		return array;
	}

	/**
	 * The value itself when the component type accepts it, a boxed number widened as Java
	 * widens primitives (e.g. Integer to Long) when that makes it fit, else the value unchanged.
	 */
	public static Object convertToTargetCompatible(Object value, Class<?> component) {
		if (value == null || component == null || component.isInstance(value)) return value;
		int from = widening(value.getClass());
		if (from == 0 || widening(component) <= from || component == Character.class) return value;
		Number n = value instanceof Character ? Integer.valueOf((Character) value) : (Number) value;
		if (component == Short.class) return n.shortValue();
		if (component == Integer.class) return n.intValue();
		if (component == Long.class) return n.longValue();
		if (component == Float.class) return n.floatValue();
		return n.doubleValue();
	}

	public static Object[] convertToTargetCompatible(Object[] values, Class<?> component) {
		Object[] result = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			result[i] = convertToTargetCompatible(values[i], component);
		}
		return result;
	}

	/** The rank of a box in Java's widening primitive conversions, 0 for other classes. */
	private static int widening(Class<?> c) {
		if (c == Byte.class) return 1;
		if (c == Short.class || c == Character.class) return 2;
		if (c == Integer.class) return 3;
		if (c == Long.class) return 4;
		if (c == Float.class) return 5;
		if (c == Double.class) return 6;
		return 0;
	}
}
