/*
 * Base wrapper for JDI event requests that passes each operation to the wrapped request. Any
 * Throwable goes to ExceptionFilter.processException with the call's arguments, and its return
 * value stands in for getter results. A text description starts with the concrete class's simple
 * name and is extended by filter and policy setters here and in subclasses. It is logged on
 * enable, disable and setEnabled, and description() returns it only while logging is on. Hashing
 * and equality follow the wrapped request.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.log.Logger;

public class JREventRequest extends JRMirror implements EventRequest {

  protected static final Logger log = Logger.getLogger("jreventrequest");
  protected final StringBuilder desc = new StringBuilder(128);

  public JREventRequest(JRVirtualMachine virtualMachine, EventRequest underlying) {
    super(virtualMachine, underlying);
    initPropertiesInternally(underlying);
    desc.append(getClass().getSimpleName());
  }

  private void initPropertiesInternally(EventRequest underlying) {
    // Touches the underlying request's property storage once, using a key that is never read.
    underlying.putProperty("$nonexistent-key$", null);
  }

  public EventRequest underlying() {
    return (com.sun.jdi.request.EventRequest) super.underlying();
  }

  public void appendDescription(String s) {
    desc.append(s);
  }

  public void addCountFilter(int count) {
    // Appended before the call, so the description lists the count even if the wrapped request
    // rejects it.
    desc.append(" CountFilter=").append(count);
    try {
      underlying().addCountFilter(count);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, Integer.valueOf(count));
    }
  }

  public void disable() {
    // The logged hash is the wrapped request's, so log lines for one request match across any
    // wrappers of it.
    if (log.isEnabled()) log.log("disable() request " + hashCode() + ": " + desc.toString());
    try {
      underlying().disable();
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr);
    }
  }

  public void enable() {
    if (log.isEnabled()) log.log("enable() request " + hashCode() + ": " + desc.toString());
    try {
      underlying().enable();
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr);
    }
  }

  public Object getProperty(Object key) {
    try {
      return underlying().getProperty(key);
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr, key);
    }
  }

  public boolean isEnabled() {
    try {
      return underlying().isEnabled();
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public void putProperty(Object key, Object value) {
    try {
      underlying().putProperty(key, value);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, key, value);
    }
  }

  public void setEnabled(boolean enabled) {
    if (log.isEnabled()) log.log("setEnabled("+enabled+") request " + hashCode() + ": " + desc.toString());
    try {
      underlying().setEnabled(enabled);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, Boolean.valueOf(enabled));
    }
  }

  public void setSuspendPolicy(int policy) {
    desc.append(" SuspendPolicy=").append(policy);
    try {
      underlying().setSuspendPolicy(policy);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, Integer.valueOf(policy));
    }
  }

  public int suspendPolicy() {
    try {
      return underlying().suspendPolicy();
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * Delegates to the wrapped request to stay consistent with equals, which compares the wrapped
   * request against o after JRRequestWrapper.unwrap.
   */
  public int hashCode() {
    return underlying().hashCode();
  }

  public boolean equals(Object o) {
    return underlying().equals(JRRequestWrapper.unwrap(o));
  }

  public String description() {
    // Returns null while logging is off, even though setters keep extending the text.
    if (log.isEnabled()) {
      return desc.toString();
    } else {
      return null;
    }
  }
}
