/*
 * Adds isVirtual() on top of JRThreadReference by looking up and invoking the wrapped reference's
 * public isVirtual method by reflection, returning its Boolean result and throwing
 * IllegalStateException when the lookup or the call fails.
 */
package com.talnolio.jdi;

import com.sun.jdi.ThreadReference;
import com.talnolio.jdi.proxy.MemberAccess;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Method;

public class JRThreadReference19 extends JRThreadReference implements ThreadReference {

  private static final Logger log = Logger.getLogger("tr19");

  public JRThreadReference19(JRVirtualMachine virtualMachine, ThreadReference underlying) {
    super(virtualMachine, underlying);
  }

  public boolean isVirtual() {
    try {
      Method m = underlying().getClass().getMethod("isVirtual");
      MemberAccess.setAccessible(m, true);
      Object o = MemberAccess.invoke(m, underlying());
      if (o instanceof Boolean) return ((Boolean) o).booleanValue();
    } catch (Throwable e) {
      if (log.isEnabled()) log.error(e);
      throw new IllegalStateException("JRebel failed to get ThreadReference.isVirtual() value.", e);
    }
    // Reached only when the call returned something other than a Boolean, such as null.
    throw new IllegalStateException("JRebel failed to get ThreadReference.isVirtual() value.");
  }
}
