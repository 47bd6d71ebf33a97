package com.talnolio.jdi.request;

import com.sun.jdi.request.ClassUnloadRequest;
import com.talnolio.jdi.JRVirtualMachine;

/**
 * Wraps a JDI class-unload request. Both filters are class name patterns and go through unchanged.
 */
public class JRClassUnloadRequest extends JREventRequest implements ClassUnloadRequest {

  public JRClassUnloadRequest(JRVirtualMachine virtualMachine, ClassUnloadRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public ClassUnloadRequest underlying() {
    return (ClassUnloadRequest) super.underlying();
  }

  public void addClassExclusionFilter(String classPattern) {
    underlying().addClassExclusionFilter(classPattern);
  }

  public void addClassFilter(String classPattern) {
    underlying().addClassFilter(classPattern);
  }

}
