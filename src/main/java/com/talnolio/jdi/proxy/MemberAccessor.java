/*
 * Operations MemberAccess delegates to: construction, invocation, field get and set, and
 * accessibility for reflective members, plus optional definition of a class beside a given
 * neighbour class.
 */
package com.talnolio.jdi.proxy;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

interface MemberAccessor {
	Object newInstance(Constructor<?> constructor, Object... arguments) throws InstantiationException, InvocationTargetException, IllegalAccessException;

	Object invoke(Method method, Object target, Object... arguments) throws InvocationTargetException, IllegalAccessException;

	Object get(Field field, Object target) throws IllegalAccessException;

	void set(Field field, Object target, Object value) throws IllegalAccessException;

	void setAccessible(AccessibleObject object, boolean accessible);

	/**
	 * Accessors that cannot define classes keep this default and also report false from
	 * canDefineClass, which tells callers whether a non-null result can be expected.
	 */
	default Class<?> defineClass(Class<?> neighbour, byte[] classBytes) {
		return null;
	}

	default boolean canDefineClass() {
		return false;
	}
}
