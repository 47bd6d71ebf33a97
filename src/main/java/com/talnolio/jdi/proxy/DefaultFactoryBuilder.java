package com.talnolio.jdi.proxy;

import com.sun.jdi.StackFrame;
import com.talnolio.jdi.util.Configuration;

import java.lang.reflect.Modifier;

public class DefaultFactoryBuilder implements FactoryBuilder {

    /**
     * The JDK's VM and every stack frame get their own factories; other classes get the one of
     * the IDE in use.
     */
    public Factory newFactory(Class< ? > underlyingClass, Class< ? > wrapperClass) {
        if ("com.sun.tools.jdi.VirtualMachineImpl".equals(underlyingClass.getName())) {
            return new SunVirtualMachineProxyFactory(underlyingClass, wrapperClass);
        }
        if (StackFrame.class.isAssignableFrom(underlyingClass)) {
            return new StackFrameProxyFactory(underlyingClass, wrapperClass);
        }
        int ideType = Configuration.getInstance().getIDEType();
        if (ideType == Configuration.IDETYPE_ECLIPSE || ideType == Configuration.IDETYPE_VSCODE) {
            return new EclipseProxyFactory(underlyingClass, wrapperClass);
        }
        if (ideType == Configuration.IDETYPE_IDEA) {
            return new IntellijProxyFactory(underlyingClass, wrapperClass);
        }
        return new DefaultFactory(underlyingClass, wrapperClass);
    }

    /**
     * Accepts every pair but final classes, which can't be subclassed, so every other wrap goes
     * through a generated proxy.
     */
    public boolean accept(Class< ? > underlyingClass, Class< ? > wrapperClass) {
        return !Modifier.isFinal(underlyingClass.getModifiers());
    }
}
