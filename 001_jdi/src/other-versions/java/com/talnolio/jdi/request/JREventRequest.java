/*
 * Base wrapper that forwards each event-request operation to the underlying JDI request and
 * compares by the underlying object, so subclasses only add typed filters and manager
 * notifications. Construction also makes a reflective call on the JDI implementation object.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRMirror;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Method;

public class JREventRequest extends JRMirror implements EventRequest {

  private static final Logger log = Logger.getLogger("jreventrequest");

  public JREventRequest(JRVirtualMachine virtualMachine, EventRequest underlying) {
    super(virtualMachine, underlying);
    initPropertiesInternally(underlying);
  }

  /**
   * If the underlying request is an instance of the named implementation class, its getProperties
   * method is made accessible and invoked, and the return value is discarded. Any exception,
   * including a missing class, is logged only when the logger is enabled and is otherwise ignored,
   * so construction carries on.
   */
  private void initPropertiesInternally(EventRequest underlying) {
    try {
      // calls a non-public method of the JDI implementation via reflection
      Class box = Class.forName("com.sun.tools.jdi.EventRequestManagerImpl$EventRequestImpl");
      if (box.isInstance(underlying)) {
        Method getProperties = box.getDeclaredMethod("getProperties");
        getProperties.setAccessible(true);
        getProperties.invoke(underlying);
      }
    } catch (Exception e) {
      if (log.isEnabled()) {
        log.error(e);
      }
    }
  }

  protected EventRequest underlying() {
    return (EventRequest)super.underlying();
  }

  public void addCountFilter(int count) {
    underlying().addCountFilter(count);
  }

  public void disable() {
    underlying().disable();
  }

  public void enable() {
    underlying().enable();
  }

  public Object getProperty(Object key) {
    return underlying().getProperty(key);
  }

  public boolean isEnabled() {
    return underlying().isEnabled();
  }

  public void putProperty(Object key, Object value) {
    underlying().putProperty(key, value);
  }

  public void setEnabled(boolean val) {
    underlying().setEnabled(val);
  }

  public void setSuspendPolicy(int policy) {
    underlying().setSuspendPolicy(policy);
  }

  public int suspendPolicy() {
    return underlying().suspendPolicy();
  }

  public int hashCode() {
    return underlying().hashCode();
  }

  /**
   * The argument is unwrapped first, so a wrapper equals another wrapper or raw request around the
   * same underlying request; hashCode delegates the same way.
   */
  public boolean equals(Object o) {
    return underlying().equals(JRRequestWrapper.unwrap(o));
  }
}
