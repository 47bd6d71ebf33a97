/*
 * Wraps a JDI MethodExitRequest and follows the same pattern as JRMethodEntryRequest: each filter,
 * count or suspend policy change is applied to the underlying request and then reported to the
 * method breakpoint manager with the raw request as key. Filter methods append to the inherited
 * desc builder inside a guarded name lookup, so a failing lookup leaves the filter in place but
 * unrecorded. Enabling is gated by the manager's answer, disabling is not.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MethodExitRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

/**
 * {@link MethodExitRequest} proxy; works the same way as {@link JRMethodEntryRequest}
 * and reports filters, suspend policy and enabled state changes to the method breakpoint manager.
 *
 */
public class JRMethodExitRequest extends JREventRequest implements MethodExitRequest {

  public JRMethodExitRequest(JRVirtualMachine virtualMachine, MethodExitRequest underlying) {
    super(virtualMachine, underlying);
  }

  /**
   * Narrowed to MethodExitRequest; the constructor only accepts that type as the underlying
   * object.
   */
  @Override
  protected MethodExitRequest underlying() {
    return (MethodExitRequest)super.underlying();
  }
  
  /**
   * {@inheritDoc}
   */
  public void addClassExclusionFilter(String classPattern) {
    desc.append(" ClassExclusionFilter=").append(classPattern);
    underlying().addClassExclusionFilter(classPattern);
    jrVirtualMachine().methodBreakpointManager().addClassExclusionFilter(underlying(), classPattern);
  }

  /**
   * {@inheritDoc}
   */
  public void addClassFilter(ReferenceType ref) {
    // A name lookup that throws is swallowed here so the description never blocks the filter being
    // added below.
    try {
      desc.append(" ClassFilter=").append(ref.name());
    } catch (Exception e) {}
    
    ReferenceType unwrapped = JRWrapper.unwrap(ref);
    underlying().addClassFilter(unwrapped);
    jrVirtualMachine().methodBreakpointManager().addClassFilter(underlying(), unwrapped);
  }
  
  /**
   * {@inheritDoc}
   */
  public void addClassFilter(String classPattern) {
    desc.append(" ClassFilter=").append(classPattern);
    underlying().addClassFilter(classPattern);
    jrVirtualMachine().methodBreakpointManager().addClassFilter(underlying(), classPattern);
  }

  /**
   * {@inheritDoc}
   */
  public void addInstanceFilter(ObjectReference or) {
    try {
      desc.append(" InstanceFilter=").append(or.referenceType().name());
    } catch (Exception e) {}
    
    // The unwrapped object reference goes to both the target VM and the method breakpoint manager,
    // so neither sees the proxy.
    ObjectReference unwrapped = JRWrapper.unwrap(or);
    underlying().addInstanceFilter(unwrapped);
    jrVirtualMachine().methodBreakpointManager().addInstanceFilter(underlying(), unwrapped);
  }

  /**
   * {@inheritDoc}
   */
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
    // The request is disabled before the manager is told, and this happens whatever the manager
    // would answer.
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
   * Both true and false depend on the manager's answer; e.g. if it returns false for
   * setEnabled(false), the request keeps its current state.
   */
  @Override
  public void setEnabled(boolean val) {
    if (jrVirtualMachine().methodBreakpointManager().setEnabled(underlying(), val)) {
      super.setEnabled(val);
    }
  }

  @Override
  public void setSuspendPolicy(int policy) {
    // The manager learns the new policy only after the underlying request has accepted it.
    super.setSuspendPolicy(policy);
    jrVirtualMachine().methodBreakpointManager().setSuspendPolicy(underlying(), policy);
  }
  
}
