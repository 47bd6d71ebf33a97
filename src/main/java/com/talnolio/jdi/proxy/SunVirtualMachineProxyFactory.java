/*
 * Adds methods to the proxy that DefaultFactory generates for the JDI VirtualMachineImpl, so that
 * object mirrors it creates pass through the wrapper before being returned. state simply calls the
 * superclass version. objectMirror calls the superclass version, then hands the proxy's __wrapper
 * field and the result to a private static helper. The helper reflectively calls
 * wrapObjectReference on the wrapper, and its result is cast back to ObjectReferenceImpl.
 */
package com.talnolio.jdi.proxy;

import static org.objectweb.asm.Opcodes.*;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.GeneratorAdapter;

class SunVirtualMachineProxyFactory extends DefaultFactory {

    public SunVirtualMachineProxyFactory(Class<?> underlyingClass, Class<?> wrapperClass) {
        super(underlyingClass, wrapperClass);
    }

    @Override
    protected void processProxyClass(ClassWriter cv, String proxyClassName) {
        super.processProxyClass(cv, proxyClassName);
        {
            // The body only calls the VirtualMachineImpl version, so the result is unchanged. It
            // gives the proxy its own package-private declaration of state.
            MethodVisitor mv = cv.visitMethod(0, "state", "()Lcom/sun/tools/jdi/VMState;", null, null);
            GeneratorAdapter ga = new GeneratorAdapter(mv, 0, "state", "()Lcom/sun/tools/jdi/VMState;");
            ga.visitCode();
            Label l1 = new Label();
            ga.visitLabel(l1);
            ga.visitLineNumber(60000, l1);
            ga.loadThis();
            // INVOKESPECIAL naming VirtualMachineImpl requires that class to be a superclass of
            // the proxy.
            ga.visitMethodInsn(INVOKESPECIAL, "com/sun/tools/jdi/VirtualMachineImpl", "state", "()Lcom/sun/tools/jdi/VMState;", false);
            ga.returnValue();
            ga.visitMaxs(0, 0);
            ga.visitEnd();
        }
        {
            // The generated code is equivalent to: Method m =
            // arg0.getClass().getDeclaredMethod("wrapObjectReference", ObjectReference.class);
            // m.setAccessible(true); return m.invoke(arg0, arg1). The lookup is repeated on every
            // call and sees only methods declared on the wrapper's own class. A missing method or
            // a failure inside it propagates out of objectMirror.
            MethodVisitor mv = cv.visitMethod(ACC_STATIC + ACC_PRIVATE, "wrapObjectReference", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", null, null);
            mv.visitCode();
            mv.visitVarInsn(ALOAD, 0);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Object", "getClass", "()Ljava/lang/Class;", false);
            mv.visitLdcInsn("wrapObjectReference");
            mv.visitInsn(ICONST_1);
            mv.visitTypeInsn(ANEWARRAY, "java/lang/Class");
            mv.visitInsn(DUP);
            mv.visitInsn(ICONST_0);
            mv.visitLdcInsn(Type.getType("Lcom/sun/jdi/ObjectReference;"));
            mv.visitInsn(AASTORE);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/Class", "getDeclaredMethod", "(Ljava/lang/String;[Ljava/lang/Class;)Ljava/lang/reflect/Method;", false);
            mv.visitVarInsn(ASTORE, 2);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitInsn(ICONST_1);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Method", "setAccessible", "(Z)V", false);
            mv.visitVarInsn(ALOAD, 2);
            mv.visitVarInsn(ALOAD, 0);
            mv.visitInsn(ICONST_1);
            mv.visitTypeInsn(ANEWARRAY, "java/lang/Object");
            mv.visitInsn(DUP);
            mv.visitInsn(ICONST_0);
            mv.visitVarInsn(ALOAD, 1);
            mv.visitInsn(AASTORE);
            mv.visitMethodInsn(INVOKEVIRTUAL, "java/lang/reflect/Method", "invoke", "(Ljava/lang/Object;[Ljava/lang/Object;)Ljava/lang/Object;", false);
            mv.visitInsn(ARETURN);
            mv.visitMaxs(0, 0);
            mv.visitEnd();
        }
        {
            String internalClassName = proxyClassName.replace('.', '/');
            // The __wrapper field is referenced with the type of the wrapper class's first
            // interface. That type must match the field's declared type, or the GETFIELD fails to
            // link.
            String targetTypeName = Type.getInternalName(wrapperClass.getInterfaces()[0]);

            MethodVisitor mv = cv.visitMethod(0, "objectMirror", "(JI)Lcom/sun/tools/jdi/ObjectReferenceImpl;", null, null);
            GeneratorAdapter ga = new GeneratorAdapter(mv, 0, "objectMirror", "(JI)Lcom/sun/tools/jdi/ObjectReferenceImpl;");
            ga.visitCode();
            Label l0 = new Label();
            ga.visitLabel(l0);
            ga.visitLineNumber(60000, l0);
            // __wrapper is pushed before the superclass call, so it lies beneath the returned
            // mirror and becomes the helper's first argument. loadArgs pushes the long and int
            // parameters.
            ga.loadThis();
            ga.visitFieldInsn(GETFIELD, internalClassName, "__wrapper", "L" + targetTypeName + ";");
            ga.loadThis();
            ga.loadArgs();
            ga.visitMethodInsn(INVOKESPECIAL, "com/sun/tools/jdi/VirtualMachineImpl", "objectMirror", "(JI)Lcom/sun/tools/jdi/ObjectReferenceImpl;", false);
            ga.visitMethodInsn(INVOKESTATIC, internalClassName, "wrapObjectReference", "(Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;", false);
            // The reflective result must be an ObjectReferenceImpl, otherwise this cast throws
            // ClassCastException.
            ga.visitTypeInsn(CHECKCAST, "com/sun/tools/jdi/ObjectReferenceImpl");
            ga.returnValue();
            ga.visitMaxs(0, 0);
            ga.visitEnd();
        }
    }
}
