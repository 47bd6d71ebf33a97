/*
 * Wraps a JDI class-prepare request, applying each filter, count, enable and suspend change to the
 * wrapped request and then to the virtual machine's class-prepare manager, keyed by the raw
 * request. The filter methods call the wrapped request with no exception handling, so a rejected
 * filter propagates and leaves the manager unchanged. Count, enable and suspend changes go through
 * the base class, which routes failures to ExceptionFilter and returns normally, so the manager
 * update still runs. setEnabled may add fixed exclusion filters just before a disabled request is
 * enabled.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ReferenceType;
import com.sun.jdi.request.ClassPrepareRequest;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;

public class JRClassPrepareRequest extends JREventRequest implements ClassPrepareRequest {

  public JRClassPrepareRequest(JRVirtualMachine virtualMachine, ClassPrepareRequest underlying) {
    super(virtualMachine, underlying);
  }

  public ClassPrepareRequest underlying() {
    return (com.sun.jdi.request.ClassPrepareRequest) super.underlying();
  }

  public void addClassExclusionFilter(String classPattern) {
    desc.append(" ClassExclusionFilter=").append(classPattern);
    underlying().addClassExclusionFilter(classPattern);
    jrVirtualMachine().classPrepareManager().addClassExclusionFilter(underlying(), classPattern);
  }

  public void addClassFilter(ReferenceType refType) {
    try {
      // Only the description needs the type's name, so a failure to read it is ignored and the
      // filter is still added.
      desc.append(" ClassFilter=").append(refType.name());
    } catch (Exception e) {
    }
    // The raw type, not the wrapper, goes to both the wrapped request and the manager.
    refType = JRWrapper.unwrap(refType);
    underlying().addClassFilter(refType);
    jrVirtualMachine().classPrepareManager().addClassFilter(underlying(), refType);
  }

  public void addClassFilter(String classPattern) {
    desc.append(" ClassFilter=").append(classPattern);
    underlying().addClassFilter(classPattern);
    jrVirtualMachine().classPrepareManager().addClassFilter(underlying(), classPattern);
  }

  public void addCountFilter(int count) {
    super.addCountFilter(count);
    jrVirtualMachine().classPrepareManager().addCountFilter(underlying(), count);
  }

  public void addSourceNameFilter(String sourceNamePattern) {
    desc.append(" SourceNameFilter=").append(sourceNamePattern);
    underlying().addSourceNameFilter(sourceNamePattern);
    jrVirtualMachine().classPrepareManager().addSourceNameFilter(underlying(), sourceNamePattern);
  }

  public void disable() {
    super.disable();
    jrVirtualMachine().classPrepareManager().disable(underlying());
  }

  public void enable() {
    super.enable();
    jrVirtualMachine().classPrepareManager().enable(underlying());
  }

  public void setEnabled(boolean enabled) {
    // With IDE type 4, no suspension and a REQUEST_HANDLER property set, the two exclusion filters
    // are added before enabling a disabled request. JDI accepts filters only while a request is
    // disabled. Each such call appends both filters again.
    if (enabled == true && !isEnabled()) {
      if (Configuration.getInstance().getIDEType() == Configuration.IDETYPE_IDEA) {
        if (suspendPolicy() == EventRequest.SUSPEND_NONE) {
          Object handler = getProperty("REQUEST_HANDLER");
          if (handler != null) {
            // Going through this class's own method, rather than the wrapped request, also records
            // each pattern in the description and in the class-prepare manager.
            this.addClassExclusionFilter("com.talnolio.*");
            this.addClassExclusionFilter("org.zeroturnaround.*");
          }
        }
      }
    }
    super.setEnabled(enabled);
    jrVirtualMachine().classPrepareManager().setEnabled(underlying(), enabled);
  }

  public void setSuspendPolicy(int policy) {
    super.setSuspendPolicy(policy);
    jrVirtualMachine().classPrepareManager().setSuspendPolicy(underlying(), policy);
  }
}
