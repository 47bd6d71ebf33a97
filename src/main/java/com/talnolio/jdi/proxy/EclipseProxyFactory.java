/*
 * When the underlying class has a public checkVM(Mirror) method, overrides it in the generated
 * proxy with an empty body, so the check never throws.
 */
package com.talnolio.jdi.proxy;

import com.sun.jdi.Mirror;

import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;

class EclipseProxyFactory extends DefaultFactory {

	public EclipseProxyFactory(Class<?> underlyingClass, Class<?> wrapperClass) {
		super(underlyingClass, wrapperClass);
	}

	@Override
	protected void processProxyClass(ClassWriter cv, String proxyClassName) {
		super.processProxyClass(cv, proxyClassName);
		if (containsVmCheck(underlyingClass)) {
			overrideVmCheck(cv, proxyClassName);
		}
	}

	private void overrideVmCheck(ClassWriter cv, String proxyClassName) {
		// The body returns at once, so mirrors from any VM pass.
		MethodVisitor mv = cv.visitMethod(ACC_PUBLIC, "checkVM", "(Lcom/sun/jdi/Mirror;)V", null, new String[] { "com/sun/jdi/VMMismatchException" });
		mv.visitCode();
		mv.visitInsn(RETURN);
		mv.visitMaxs(0, 0);
		mv.visitEnd();
	}

	private boolean containsVmCheck(Class<?> underlyingClass) {
		try {
			// getMethod finds only public methods, inherited ones included; a non-public checkVM
			// is left as it is.
			underlyingClass.getMethod("checkVM", Mirror.class);
		} catch (Exception x) {
			return false;
		}
		return true;
	}

}
