/*
 * Wraps a JDI breakpoint request. Each call goes to the wrapped request, and calls that change the
 * request are then repeated on the virtual machine's breakpoint manager, keyed by the wrapped
 * request. Mirror arguments are unwrapped before either of them receives them, and Location
 * results are wrapped again for the caller. The desc text used for logging grows with each filter.
 * Any Throwable from these calls is handed to ExceptionFilter.processException.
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
    // Reading the location can fail, so the whole step is guarded: a broken description must not
    // stop the request from being built. The location is only fetched when logging is on.
    try {
      if (log.isEnabled()) {
        desc.append(" Location=").append(locationToString(location()));
      }
    } catch (Exception e) {
      // ignore.
    }
  }

  /**
   * Builds "Type#method:line", e.g. "pkg.Type#run:12". Each part is fetched separately, so one
   * failure only replaces that part: a name becomes the error message and the line becomes -1.
   */
  private static String locationToString(Location loc) {
    final StringBuilder sb = new StringBuilder();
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

  protected BreakpointRequest underlying() {
    return (BreakpointRequest) super.underlying();
  }

  public void addInstanceFilter(ObjectReference or) {
    try {
      // The description is built from the caller's object before unwrapping, and a failure here is
      // ignored.
      desc.append(" InstanceFilter=").append(or.referenceType().name());
    } catch (Exception e) {
      // ignore
    }
    try {
      // The unwrapped object goes to both the JDI request and the breakpoint manager. The manager
      // is only updated if the JDI call returned normally.
      final ObjectReference o = JRWrapper.unwrap(or);
      underlying().addInstanceFilter(o);
      jrVirtualMachine().breakpointManager().addInstanceFilter(underlying(), o);
    }
    catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, or);
    }
  }

  public void addThreadFilter(ThreadReference tr) {
    try {
      desc.append(" ThreadFilter='").append(tr.name()).append("'");
    } catch (Exception e) {
      // ignore.
    }
    try {
      final ThreadReference t = JRWrapper.unwrap(tr);
      underlying().addThreadFilter(t);
      jrVirtualMachine().breakpointManager().addThreadFilter(underlying(), t);
    }
    catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, tr);
    }
  }

  public Location location() {
    try {
      // Wraps the JDI location again with this wrapper's virtual machine so that callers get the
      // wrapped form.
      return JRWrapper.wrap(jrVirtualMachine(), underlying().location());
    } 
    catch (Throwable thr) {
      return (Location) ExceptionFilter.processException(this, thr);
    }
  }

  public void addCountFilter(int count) {
    try {
      // The superclass records the count in desc and forwards it to the JDI request; the manager
      // then gets the same count, keyed by the JDI request.
      super.addCountFilter(count);
      jrVirtualMachine().breakpointManager().addCountFilter(underlying(), count);
    }
    catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, Integer.valueOf(count));
    }
  }

  public void disable() {
    try {
      // enable, setEnabled and setSuspendPolicy follow the same order: the superclass logs or
      // records the change and updates the JDI request, then the manager mirrors it.
      super.disable();
      jrVirtualMachine().breakpointManager().disable(underlying());
    }
    catch (Throwable thr) {
      ExceptionFilter.processException(this, thr);
    }
  }

  public void enable() {
    try {
      super.enable();
      jrVirtualMachine().breakpointManager().enable(underlying());
    }
    catch (Throwable thr) {
      ExceptionFilter.processException(this, thr);
    }
  }

  public void setEnabled(boolean val) {
    try {
      super.setEnabled(val);
      jrVirtualMachine().breakpointManager().setEnabled(underlying(), val);
    }
    catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, Boolean.valueOf(val));
    }
  }

  public void setSuspendPolicy(int policy) {
    try {
      super.setSuspendPolicy(policy);
      jrVirtualMachine().breakpointManager().setSuspendPolicy(underlying(), policy);
    }
    catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, Integer.valueOf(policy));
    }
  }
}
