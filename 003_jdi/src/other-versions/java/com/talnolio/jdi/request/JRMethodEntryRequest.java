/*
 * Wraps a JDI MethodEntryRequest so that every filter, count, suspend policy and enable change is
 * applied to the underlying request and then reported to the VM's method breakpoint manager, keyed
 * by the raw request. Each filter method also appends a readable entry to the inherited desc
 * builder; the name lookup for that entry is guarded, so a failing lookup only leaves the
 * description shorter. Enabling is decided by the manager first, while disabling always reaches
 * the underlying request.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MethodEntryRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

/**
 * {@link MethodEntryRequest} proxy that reports filters, suspend policy and
 * enabled state changes to the method breakpoint manager.
 */
public class JRMethodEntryRequest extends JREventRequest implements MethodEntryRequest {

  public JRMethodEntryRequest(JRVirtualMachine virtualMachine, MethodEntryRequest underlying) {
    super(virtualMachine, underlying);
  }
  
  /**
   * Underlying instance casted as a {@link MethodEntryRequest}.
   */
  @Override
  protected MethodEntryRequest underlying() {
    return (MethodEntryRequest)super.underlying();
  }

  public void addClassExclusionFilter(String classPattern) {
    // The description is updated before the request, so a failure in the underlying call leaves
    // desc mentioning a filter that was never applied.
    desc.append(" ClassExclusionFilter=").append(classPattern);
    underlying().addClassExclusionFilter(classPattern);
    jrVirtualMachine().methodBreakpointManager().addClassExclusionFilter(underlying(), classPattern);
  }

  public void addClassFilter(ReferenceType ref) {
    try {
      desc.append(" ClassFilter=").append(ref.name());
    } catch (Exception e) {}
    
    // The target VM and the manager both receive the unwrapped reference, never the proxy.
    ReferenceType unwrapped = JRWrapper.unwrap(ref);
    underlying().addClassFilter(unwrapped);
    jrVirtualMachine().methodBreakpointManager().addClassFilter(underlying(), unwrapped);
  }
  
  public void addClassFilter(String classPattern) {
    desc.append(" ClassFilter=").append(classPattern);
    underlying().addClassFilter(classPattern);
    jrVirtualMachine().methodBreakpointManager().addClassFilter(underlying(), classPattern);
  }
  
  public void addInstanceFilter(ObjectReference ref) {
    try {
      desc.append(" InstanceFilter=").append(ref.referenceType().name());
    } catch (Exception e) {}
    
    ObjectReference unwrapped = JRWrapper.unwrap(ref);
    underlying().addInstanceFilter(unwrapped);
    jrVirtualMachine().methodBreakpointManager().addInstanceFilter(underlying(), unwrapped);
  }
  
  public void addThreadFilter(ThreadReference ref) {
    try {
      desc.append(" ThreadFilter='").append(ref.name()).append("'");
    } catch (Exception e) {}
    
    ThreadReference unwrapped = JRWrapper.unwrap(ref);
    underlying().addThreadFilter(unwrapped);
    jrVirtualMachine().methodBreakpointManager().addThreadFilter(underlying(), unwrapped);
  }
  
  @Override
  public void addCountFilter(int count) {
    super.addCountFilter(count);
    jrVirtualMachine().methodBreakpointManager().addCountFilter(underlying(), count);
  }
  
  @Override
  public void disable() {
    // Disabling is unconditional: the request is disabled first and the manager only told
    // afterwards.
    super.disable();
    jrVirtualMachine().methodBreakpointManager().disable(underlying());
  }
  
  /**
   * The request is only enabled when the method breakpoint manager allows it.
   */
  @Override
  public void enable() {
    if (jrVirtualMachine().methodBreakpointManager().enable(underlying())) {
      super.enable();
    }
  }

  /**
   * Unlike disable(), the manager's answer gates both values, so setEnabled(false) also does
   * nothing to the request when the manager returns false.
   */
  @Override
  public void setEnabled(boolean val) {
    if (jrVirtualMachine().methodBreakpointManager().setEnabled(underlying(), val)) {
      super.setEnabled(val);
    }
  }
  
  @Override
  public void setSuspendPolicy(int policy) {
    // The policy is applied to the request before the manager hears of it, so a rejected policy
    // throws before the manager is told.
    super.setSuspendPolicy(policy);
    jrVirtualMachine().methodBreakpointManager().setSuspendPolicy(underlying(), policy);
  }
  
}
