/*
 * Wraps a JDI breakpoint request so that each change is applied to the wrapped request first and
 * then repeated in the virtual machine's breakpoint manager. The manager is keyed by the raw
 * request and given raw mirrors. Enable, disable and setEnabled then dump the breakpoints monitor.
 * A failure in the wrapped call or in the manager update goes to ExceptionFilter.processException
 * with the call's argument, and filter calls also extend the inherited description text.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.Location;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.BreakpointRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;

public class JRBreakpointRequest extends JREventRequest implements BreakpointRequest {

  public JRBreakpointRequest(JRVirtualMachine virtualMachine, BreakpointRequest underlying) {
    super(virtualMachine, underlying);
    // Reading the location is attempted only when logging is on, and any exception from it is
    // dropped, so building the description can never make construction fail.
    try {
      if (log.isEnabled()) {
        desc.append(" Location=").append(locationToString(location()));
      }
    } catch (Exception e) {
      // ignore
    }
  }

  /**
   * Builds "Type#method:line" and guards each part separately. A failing name lookup is replaced
   * by the throwable's message, and a failing line lookup yields -1, so a class Foo, a method run
   * and no line info give "Foo#run:-1".
   */
  private static String locationToString(Location loc) {
    StringBuilder sb = new StringBuilder();
    try {
      sb.append(loc.declaringType().name());
    } catch (Throwable t) {
      sb.append(t.getMessage());
    }
    sb.append("#");
    try {
      sb.append(loc.method().name());
    } catch (Throwable t) {
      sb.append(t.getMessage());
    }
    sb.append(":");
    int i;
    try {
      i = loc.lineNumber();
    } catch (Throwable t) {
      i = -1;
    }
    sb.append(i);
    return sb.toString();
  }

  public BreakpointRequest underlying() {
    return (com.sun.jdi.request.BreakpointRequest) super.underlying();
  }

  public void addInstanceFilter(ObjectReference objectRef) {
    // The description is extended before the filter is tried, so it lists the filter even when the
    // wrapped request rejects it; a failing type lookup only skips this text.
    try {
      desc.append(" InstanceFilter=").append(objectRef.referenceType().name());
    } catch (Exception e) {
    }
    // The wrapped call and the manager update share one try, so a filter the wrapped request
    // rejects is never recorded by the manager.
    try {
      ObjectReference unwrapped = JRWrapper.unwrap(objectRef);
      underlying().addInstanceFilter(unwrapped);
      jrVirtualMachine().breakpointManager().addInstanceFilter(underlying(), unwrapped);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, objectRef);
    }
  }

  public void addThreadFilter(ThreadReference threadRef) {
    try {
      desc.append(" ThreadFilter='").append(threadRef.name()).append("'");
    } catch (Exception e) {
    }
    try {
      ThreadReference unwrapped = JRWrapper.unwrap(threadRef);
      underlying().addThreadFilter(unwrapped);
      jrVirtualMachine().breakpointManager().addThreadFilter(underlying(), unwrapped);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, threadRef);
    }
  }

  public Location location() {
    try {
      // Wraps the raw Location for this virtual machine; on failure the result is whatever
      // processException returns.
      return JRWrapper.wrap(jrVirtualMachine(), underlying().location());
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public void addCountFilter(int count) {
    try {
      super.addCountFilter(count);
      jrVirtualMachine().breakpointManager().addCountFilter(underlying(), count);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, Integer.valueOf(count));
    }
  }

  public void disable() {
    try {
      super.disable();
      jrVirtualMachine().breakpointManager().disable(underlying());
      jrVirtualMachine().getBreakpointsMonitor().dump();
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr);
    }
  }

  public void enable() {
    try {
      super.enable();
      jrVirtualMachine().breakpointManager().enable(underlying());

      jrVirtualMachine().getBreakpointsMonitor().dump();
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr);
    }
  }

  public void setEnabled(boolean enabled) {
    try {
      super.setEnabled(enabled);
      jrVirtualMachine().breakpointManager().setEnabled(underlying(), enabled);
      jrVirtualMachine().getBreakpointsMonitor().dump();
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, Boolean.valueOf(enabled));
    }
  }

  public void setSuspendPolicy(int policy) {
    try {
      super.setSuspendPolicy(policy);
      jrVirtualMachine().breakpointManager().setSuspendPolicy(underlying(), policy);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, Integer.valueOf(policy));
    }
  }
}
