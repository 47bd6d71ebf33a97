/*
 * Extends DefaultFactory so that each generated proxy class carries a public copy of the wrapper
 * class's instance field named id. processProxyClass adds that field while the class is written.
 * newInstance copies the wrapper's current id value onto each proxy after the superclass has built
 * it. Both steps do nothing when no id field is found.
 */
package com.talnolio.jdi.proxy;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

class StackFrameProxyFactory extends DefaultFactory {

    StackFrameProxyFactory(Class<?> underlyingClass, Class<?> wrapperClass) {
        super(underlyingClass, wrapperClass);
    }

    @Override
    public Object newInstance(Object wrapper, Object underlying) {
        Object proxyObject = super.newInstance(wrapper, underlying);
        synchronizeIdFields(wrapper, proxyObject);
        return proxyObject;
    }

    @Override
    protected void processProxyClass(ClassWriter writer, String proxyClassName) {
        super.processProxyClass(writer, proxyClassName);
        try {
            Field id = getIdField(wrapperClass);
            // A static id belongs to the class, so no per-instance copy is added.
            if (!Modifier.isStatic(id.getModifiers())) {
                writer.visitField(Opcodes.ACC_PUBLIC, id.getName(), Type.getDescriptor(id.getType()), null, null).visitEnd();
            }
        } catch (NoSuchFieldException ignored) {
            // wrapper has no id field, nothing to add
        }
    }

    private void synchronizeIdFields(Object wrapper, Object proxy) {
        try {
            // Reads id from the wrapper and writes it on the proxy. If either class lacks the
            // field, nothing is copied.
            MemberAccess.set(getIdField(proxyClass), proxy, MemberAccess.get(getIdField(wrapperClass), wrapper));
        } catch (NoSuchFieldException ignored) {
            // no id field, nothing to synchronize
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * getDeclaredField sees only fields declared on c itself, not inherited ones.
     * NoSuchFieldException is rethrown so callers can treat it as no id, while any other failure
     * becomes a RuntimeException.
     */
    private Field getIdField(Class<?> c) throws NoSuchFieldException {
        try {
            Field idField = c.getDeclaredField("id");
            MemberAccess.setAccessible(idField, true);
            return idField;
        } catch (NoSuchFieldException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
