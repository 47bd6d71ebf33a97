/*
 * Base wrapper for JDI event requests. It holds the wrapped request through JRMirror, forwards
 * each EventRequest method to it and hands any Throwable to ExceptionFilter.processException,
 * whose result becomes the return value where one is needed. The desc builder starts as the
 * runtime class name and collects filters and suspend policies appended here and by subclasses.
 * enable, disable and setEnabled write desc to the log together with hashCode. Construction first
 * primes the request's properties through reflection, and equality and hashing follow the wrapped
 * request.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Method;

public class JREventRequest extends JRMirror implements EventRequest {

  protected static final Logger log = Logger.getLogger("jreventrequest");

  /**
   * Grows for the wrapper's whole life. Subclass constructors append after this constructor has
   * run, so the text starts with the class name, e.g. "JRBreakpointRequest Location=...".
   */
  protected final StringBuilder desc = new StringBuilder(128);

  public JREventRequest(JRVirtualMachine virtualMachine, EventRequest underlying) {
    super(virtualMachine, underlying);
    initPropertiesInternally(underlying);
    desc.append(getClass().getSimpleName());
  }

  /**
   * Calls the JDI implementation's private getProperties() method reflectively so that the
   * underlying request's property map is initialized up front.
   *
   * @param underlying the wrapped request
   */
  private void initPropertiesInternally(EventRequest underlying) {
    final Class<?> clazz;
    try {
      // When the JDI implementation class cannot be loaded, the step is skipped without logging.
      clazz = Class.forName("com.sun.tools.jdi.EventRequestManagerImpl$EventRequestImpl");
    } catch (ClassNotFoundException e1) {
      return;
    }

    Method m;
    try {
      // Requests from other implementations are left untouched. Exceptions from reflection are
      // logged only when logging is enabled and do not stop construction.
      if (clazz.isInstance(underlying)) {
        m = clazz.getDeclaredMethod("getProperties");
        m.setAccessible(true);
        m.invoke(underlying);
      }
    } catch (Exception e) {
      if (log.isEnabled()) {
        log.error(e);
      }
    }
  }

  @Override
  protected EventRequest underlying() {
    return (EventRequest) super.underlying();
  }

  @Override
  public void addCountFilter(int count) {
    desc.append(" CountFilter=").append(count);
    try {
      underlying().addCountFilter(count);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, Integer.valueOf(count));
    }
  }

  @Override
  public void disable() {
    // hashCode is the wrapped request's hash, so log lines for the same JDI request share one id.
    log.log("disable() request " + hashCode() + ": " + desc.toString());
    try {
      underlying().disable();
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr);
    }
  }

  @Override
  public void enable() {
    log.log("enable() request " + hashCode() + ": " + desc.toString());
    try {
      underlying().enable();
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr);
    }
  }

  @Override
  public Object getProperty(Object key) {
    try {
      return underlying().getProperty(key);
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr, key);
    }
  }

  @Override
  public boolean isEnabled() {
    try {
      return underlying().isEnabled();
    } catch (Throwable thr) {
      return (Boolean) ExceptionFilter.processException(this, thr);
    }
  }

  @Override
  public void putProperty(Object key, Object value) {
    try {
      underlying().putProperty(key, value);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, key, value);
    }
  }

  @Override
  public void setEnabled(boolean val) {
    log.log("setEnabled(" + val + ") request " + hashCode() + ": " + desc.toString());

    try {
      underlying().setEnabled(val);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, Boolean.valueOf(val));
    }
  }

  @Override
  public void setSuspendPolicy(int policy) {
    // Records the policy in desc without logging it, unlike enable and disable.
    desc.append(" SuspendPolicy=").append(policy);
    try {
      underlying().setSuspendPolicy(policy);
    } catch (Throwable thr) {
      ExceptionFilter.processException(this, thr, Integer.valueOf(policy));
    }
  }

  @Override
  public int suspendPolicy() {
    try {
      return underlying().suspendPolicy();
    } catch (Throwable thr) {
      return (Integer) ExceptionFilter.processException(this, thr);
    }
  }

  @Override
  public int hashCode() {
    // Two wrappers around one JDI request hash alike. equals compares the wrapped request with o
    // after passing o through JRRequestWrapper.unwrap.
    return underlying().hashCode();
  }

  @Override
  public boolean equals(Object o) {
    return underlying().equals(JRRequestWrapper.unwrap(o));
  }
}
