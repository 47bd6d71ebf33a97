/*
 * Wraps a JDI class-prepare request in the same way as the breakpoint wrapper. Every filter and
 * state change goes first to the wrapped request, then to the virtual machine's class-prepare
 * manager keyed by that request, and each filter is also appended to desc. These methods catch
 * only errors raised while building the description, so exceptions from JDI or the manager reach
 * the caller.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRClassPrepareRequest extends JREventRequest implements ClassPrepareRequest {

  public JRClassPrepareRequest(JRVirtualMachine virtualMachine, ClassPrepareRequest underlying) {
    super(virtualMachine, underlying);
  }

  protected ClassPrepareRequest underlying() {
    return (ClassPrepareRequest) super.underlying();
  }

  public void addClassExclusionFilter(String classPattern) {
    desc.append(" ClassExclusionFilter=").append(classPattern);
    // String patterns need no unwrapping, so the same text goes to desc, JDI and the manager.
    underlying().addClassExclusionFilter(classPattern);
    jrVirtualMachine().classPrepareManager().addClassExclusionFilter(underlying(), classPattern);
  }

  public void addClassFilter(ReferenceType rt) {
    try {
      desc.append(" ClassFilter=").append(rt.name());
    } catch (Exception e) {
      // ignore.
    }

    // Only the unwrapped type reaches JDI and the manager. The name for desc comes from the
    // caller's object, and a failure reading it is ignored.
    final ReferenceType t = JRWrapper.unwrap(rt);
    underlying().addClassFilter(t);
    jrVirtualMachine().classPrepareManager().addClassFilter(underlying(), t);
  }

  public void addClassFilter(String classPattern) {
    desc.append(" ClassFilter=").append(classPattern);
    underlying().addClassFilter(classPattern);
    jrVirtualMachine().classPrepareManager().addClassFilter(underlying(), classPattern);
  }

  public void addSourceNameFilter(String sourceNamePattern) {
    desc.append(" SourceNameFilter=").append(sourceNamePattern);
    underlying().addSourceNameFilter(sourceNamePattern);
    jrVirtualMachine().classPrepareManager().addSourceNameFilter(underlying(), sourceNamePattern);
  }

  public void disable() {
    // The superclass logs the change and updates the JDI request before the manager is told.
    super.disable();
    jrVirtualMachine().classPrepareManager().disable(underlying());
  }

  public void enable() {
    super.enable();
    jrVirtualMachine().classPrepareManager().enable(underlying());
  }

  public void setEnabled(boolean val) {
    super.setEnabled(val);
    jrVirtualMachine().classPrepareManager().setEnabled(underlying(), val);
  }

  public void setSuspendPolicy(int policy) {
    super.setSuspendPolicy(policy);
    jrVirtualMachine().classPrepareManager().setSuspendPolicy(underlying(), policy);
  }
}
