/*
 * Wraps a JDI ClassUnloadEvent. The class name and signature are plain strings, so they pass
 * straight through without JRWrapper.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.event.ClassUnloadEvent;
import com.talnolio.jdi.JRVirtualMachine;

public class JRClassUnloadEvent extends JREvent implements ClassUnloadEvent {
  
    public JRClassUnloadEvent(JRVirtualMachine virtualMachine, ClassUnloadEvent underlying) {
      super(virtualMachine, underlying);
    }

    @Override
    protected ClassUnloadEvent underlying() {
      // The cast holds because the constructor only takes a ClassUnloadEvent as the underlying
      // event.
      return (ClassUnloadEvent) super.underlying();
    }

    @Override
    public String className() {
      return underlying().className();
    }

    @Override
    public String classSignature() {
      return underlying().classSignature();
    }

}
