/*
 * Implements MemberAccessor by passing each operation straight to the matching java.lang.reflect
 * call, with no caching or exception translation of its own, so reflection exceptions reach the
 * caller unchanged.
 */
package com.talnolio.jdi.proxy;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

class ReflectionMemberAccessor implements MemberAccessor {
    @Override
    public Object newInstance(Constructor<?> constructor, Object... arguments)
            throws InstantiationException, InvocationTargetException, IllegalAccessException {
        return constructor.newInstance(arguments);
    }

    @Override
    public Object invoke(Method method, Object target, Object... arguments)
            throws InvocationTargetException, IllegalAccessException {
        return method.invoke(target, arguments);
    }

    @Override
    public Object get(Field field, Object target) throws IllegalAccessException {
        return field.get(target);
    }

    @Override
    public void set(Field field, Object target, Object value) throws IllegalAccessException {
        field.set(target, value);
    }

    @Override
    public void setAccessible(AccessibleObject object, boolean accessible) {
        // Any unchecked exception from setAccessible propagates to the caller.
        object.setAccessible(accessible);
    }
}
