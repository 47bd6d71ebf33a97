/*
 * Wraps a JDI method-exit request so that each filter, enable change and suspend policy reaches
 * both the underlying request and the virtual machine's method breakpoint manager. Each filter
 * call first adds a readable fragment to the inherited description. It then applies the filter to
 * the underlying request, unwrapping mirror arguments, and last registers the same filter with the
 * manager. Enabling is gated by the manager's answer, while disabling always goes through.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MethodExitRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRMethodExitRequest extends JREventRequest implements MethodExitRequest {

  public JRMethodExitRequest(JRVirtualMachine virtualMachine, MethodExitRequest underlying) {
    super(virtualMachine, underlying);
  }

  public MethodExitRequest underlying() {
    return (MethodExitRequest) super.underlying();
  }

  @Override
  public void addClassExclusionFilter(String classPattern) {
    desc.append(" ClassExclusionFilter=").append(classPattern);
    underlying().addClassExclusionFilter(classPattern);
    // The manager is keyed by the underlying request rather than this wrapper, the same key every
    // other call in this class passes.
    jrVirtualMachine().methodBreakpointManager().addClassExclusionFilter(underlying(), classPattern);
  }

  @Override
  public void addClassFilter(ReferenceType ref) {
    // Reading the name can throw, for example once the target VM has gone. The exception is
    // dropped, so only the description loses this fragment and the filter below is still applied.
    try {
      desc.append(" ClassFilter=").append(ref.name());
    } catch (Exception e) {
    }

    final ReferenceType unwrapped = JRWrapper.unwrap(ref);
    underlying().addClassFilter(unwrapped);
    jrVirtualMachine().methodBreakpointManager().addClassFilter(underlying(), unwrapped);
  }

  @Override
  public void addClassFilter(String classPattern) {
    desc.append(" ClassFilter=").append(classPattern);
    underlying().addClassFilter(classPattern);
    jrVirtualMachine().methodBreakpointManager().addClassFilter(underlying(), classPattern);
  }

  @Override
  public void addInstanceFilter(ObjectReference or) {
    try {
      desc.append(" InstanceFilter=").append(or.referenceType().name());
    } catch (Exception e) {
    }

    final ObjectReference unwrapped = JRWrapper.unwrap(or);
    underlying().addInstanceFilter(unwrapped);

    jrVirtualMachine().methodBreakpointManager().addInstanceFilter(underlying(), unwrapped);
  }

  @Override
  public void addThreadFilter(ThreadReference ref) {
    try {
      desc.append(" ThreadFilter='").append(ref.name()).append("'");
    } catch (Exception e) {
    }

    final ThreadReference unwrapped = JRWrapper.unwrap(ref);
    underlying().addThreadFilter(unwrapped);
    jrVirtualMachine().methodBreakpointManager().addThreadFilter(underlying(), unwrapped);
  }

  @Override
  public void addCountFilter(int count) {
    // The inherited call runs first, so the count reaches the underlying request before the
    // manager records it.
    super.addCountFilter(count);
    jrVirtualMachine().methodBreakpointManager().addCountFilter(underlying(), count);
  }

  @Override
  public void disable() {
    super.disable();
    jrVirtualMachine().methodBreakpointManager().disable(underlying());
  }

  @Override
  public void enable() {
    // When the manager returns false, the underlying request is left as it was and the call does
    // nothing more.
    if (jrVirtualMachine().methodBreakpointManager().enable(underlying())) {
      super.enable();
    }
  }

  @Override
  public void setEnabled(boolean val) {
    // As with enable(), the manager's boolean decides whether the new state is passed on at all.
    if (jrVirtualMachine().methodBreakpointManager().setEnabled(underlying(), val)) {
      super.setEnabled(val);
    }
  }

  @Override
  public void setSuspendPolicy(int policy) {
    super.setSuspendPolicy(policy);
    jrVirtualMachine().methodBreakpointManager().setSuspendPolicy(underlying(), policy);
  }
}
