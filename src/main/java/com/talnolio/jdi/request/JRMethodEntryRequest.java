/*
 * Each filter, enable/disable and suspend-policy change on a method entry request is applied to
 * the underlying JDI request and copied to the VM's method breakpoint manager, keyed by the raw
 * request. Filter calls also append text to desc, which is used only for log messages. When the
 * IDE type is IDEA, adding the reactor.tools.* exclusion adds a fixed list of extra exclusions and
 * marks the request. One later setEnabled(true) on a marked request can then be held as the
 * manager's delayed request, and undelay() enables it afterwards.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.MethodEntryRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;

public class JRMethodEntryRequest extends JREventRequest implements MethodEntryRequest {
  /**
   * Set only by the IDEA-type reactor.tools.* exclusion; setEnabled reads it to decide whether
   * enabling may be delayed.
   */
  private boolean hasClassExclusionFilterReactorTools = false;

  public JRMethodEntryRequest(JRVirtualMachine virtualMachine, MethodEntryRequest underlying) {
    super(virtualMachine,underlying);
  }
  
  public MethodEntryRequest underlying () {
    return (MethodEntryRequest) super.underlying();
  }

  public void addClassExclusionFilter(String classPattern) {
    desc.append(" ClassExclusionFilter=").append(classPattern);

    underlying().addClassExclusionFilter(classPattern);
    jrVirtualMachine().methodBreakpointManager().addClassExclusionFilter(underlying(), classPattern);

    // for IDE type 4, the reactor tools filter triggers a set of extra exclusion filters
    if (Configuration.IDETYPE_IDEA == Configuration.getInstance().getIDEType()) {
      // Each call below goes back through this method, so every extra pattern is recorded in desc
      // and the manager; none equals reactor.tools.*, so this block runs once per such call.
      if ("reactor.tools.*".equals(classPattern)) {
        hasClassExclusionFilterReactorTools = true;
        if (log.isEnabled()) {
          log.log("add additional ClassExclusionFilters");
        }

        addClassExclusionFilter("com.talnolio.*");
        addClassExclusionFilter("org.zeroturnaround.*");
        addClassExclusionFilter("com.sun.*");
        addClassExclusionFilter("com.intellij.openapi.util.io.win32.*");
        addClassExclusionFilter("com.intellij.rt.*");
        addClassExclusionFilter("org.jcp.*");
        addClassExclusionFilter("apple.security.*");
        addClassExclusionFilter("javax.*");
      }
    }
  }

  public void addClassFilter(ReferenceType ref) {
    try {
      // Building the description may throw; the filter is still added, only the text is lost.
      desc.append(" ClassFilter=").append(ref.name());
    } catch (Exception ex) {
      // ignore
    }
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
    } catch (Exception ex) {}
    ObjectReference unwrapped = JRWrapper.unwrap(ref);
    underlying().addInstanceFilter(unwrapped);
    jrVirtualMachine().methodBreakpointManager().addInstanceFilter(underlying(), unwrapped);
  }

  public void addThreadFilter( ThreadReference ref ) {
    try {
      desc.append(" ThreadFilter='").append(ref.name()).append("'");
    } catch (Exception ex) {}
    
    ThreadReference unwrapped = JRWrapper.unwrap(ref);
    underlying().addThreadFilter(unwrapped);
    jrVirtualMachine().methodBreakpointManager().addThreadFilter(underlying(), unwrapped);
  }

  public void addCountFilter(int count) {
    // The superclass applies the filter before the method breakpoint manager records it for the
    // same raw request.
    super.addCountFilter(count);
    jrVirtualMachine().methodBreakpointManager().addCountFilter(underlying(), count);
  }

  public void disable() {
    super.disable();
    jrVirtualMachine().methodBreakpointManager().disable(underlying());
  }

  public void enable() {
    // The manager decides: the superclass enable runs only when it returns true.
    if (jrVirtualMachine().methodBreakpointManager().enable(underlying())) {
      super.enable();
    }
  }

  public void setEnabled(boolean val) {
    // Example: if the reactor exclusion was added and the manager's flag is true, setEnabled(true)
    // clears the flag and stores this request instead of enabling it, so a second marked request
    // would enable normally. setEnabled(false) always takes the else branch.
    if (val && hasClassExclusionFilterReactorTools && (jrVirtualMachine().methodBreakpointManager().delayNextMethodEntryRequest)) {
      jrVirtualMachine().methodBreakpointManager().delayNextMethodEntryRequest = false;
      jrVirtualMachine().methodBreakpointManager().delayedMethodEntryRequest = this;
      if (log.isEnabled()) {
        log.log("delaying JRMethodEntryRequest " + desc.toString());
      }
    } else if (jrVirtualMachine().methodBreakpointManager().setEnabled(underlying(), val)) {
      super.setEnabled(val);
    }
  }

  /**
   * Enables a request held by setEnabled, going through the manager's setEnabled check as a normal
   * enable would.
   */
  public void undelay() {
    if (log.isEnabled()) {
      log.log("undelay " + desc.toString());
    }
    if (jrVirtualMachine().methodBreakpointManager().setEnabled(underlying(), true)) {
      super.setEnabled(true);
    }
  }

  public void setSuspendPolicy(int policy) {
    // The superclass applies the policy first, and then the manager records the same value.
    super.setSuspendPolicy(policy);
    jrVirtualMachine().methodBreakpointManager().setSuspendPolicy(underlying(), policy);
  }
}
