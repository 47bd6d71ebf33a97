/*
 * Wraps a JDI step request and routes most calls through ExceptionFilter, which handles any
 * throwable from the underlying request. Class exclusion and count filters are also reported to
 * the VM's step manager, which decides whether enabling goes ahead. The suspend policy can be
 * lowered when resuming all threads is disabled.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.EventRequest;
import com.sun.jdi.request.StepRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;

public class JRStepRequest extends JREventRequest implements StepRequest {
  public JRStepRequest(JRVirtualMachine virtualMachine, StepRequest underlying) {
    super(virtualMachine, underlying);
    // Extends the description with depth, size and thread name; any failure is ignored, so a
    // request whose details can't be read is still constructed.
    try {
      desc.append(" depth=").append(depth());
      desc.append(" size=").append(size());
      desc.append(" thread='").append(thread().name() + "'");
    } catch (Exception ignored) {
    }
  }

  public StepRequest underlying() {
    return (StepRequest) super.underlying();
  }

  public void addClassExclusionFilter(String className) {
    try {
      underlying().addClassExclusionFilter(className);
      // The step manager is told only after the underlying call succeeds; if that call throws, the
      // manager is left untouched.
      jrVirtualMachine().stepManager().addClassExclusionFilter(underlying(), className);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, className);
    }
  }

  public void addCountFilter(int count) {
    super.addCountFilter(count);
    jrVirtualMachine().stepManager().addCountFilter(underlying(), count);
  }

  public void addClassFilter(ReferenceType rt) {
    try {
      underlying().addClassFilter(JRWrapper.unwrap(rt));
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, rt);
    }

  }

  public void addClassFilter(String className) {
    try {
      underlying().addClassFilter(className);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, className);
    }

  }

  public void addInstanceFilter(ObjectReference or) {
    try {
      underlying().addInstanceFilter(JRWrapper.unwrap(or));
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, or);
    }
  }

  public int depth() {
    try {
      return underlying().depth();
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public int size() {
    try {
      return underlying().size();
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public ThreadReference thread() {
    try {
      return JRWrapper.wrap(jrVirtualMachine(), underlying().thread());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public void setSuspendPolicy(int policy) {
    // For example, SUSPEND_ALL becomes SUSPEND_EVENT_THREAD when resume-all is disabled; other
    // policies pass unchanged.
    if (jrVirtualMachine().disableResumeAllThreads() && policy == EventRequest.SUSPEND_ALL) {
      policy = EventRequest.SUSPEND_EVENT_THREAD;
    }
    super.setSuspendPolicy(policy);
  }

  public void enable() {
    // Enables the request only if the step manager accepts it; otherwise the call leaves it as it
    // was.
    if (jrVirtualMachine().stepManager().handleStepRequest(underlying())) {
      super.enable();
    }
  }

  public void setEnabled(boolean val) {
    // Disabling always goes through; enabling is gated by the step manager, as in enable.
    if (!val || jrVirtualMachine().stepManager().handleStepRequest(underlying())) {
      super.setEnabled(val);
    }
  }

}
