/*
 * Thread-death wrapper chosen when Java 19 support is detected. It adds
 * addPlatformThreadsOnlyFilter, found by reflection on the underlying request's runtime class and
 * forwarded to it.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.request.ThreadDeathRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.proxy.MemberAccess;

import java.lang.reflect.Method;

public class JRThreadDeathRequest19 extends JRThreadDeathRequest implements ThreadDeathRequest {

  public JRThreadDeathRequest19(JRVirtualMachine virtualMachine, ThreadDeathRequest underlying) {
    super(virtualMachine, underlying);
  }

  public synchronized void addPlatformThreadsOnlyFilter() {
    try {
      Method origMethod = underlying().getClass().getMethod("addPlatformThreadsOnlyFilter");
      // The implementing class may not be public, so the method is made accessible before it is
      // invoked.
      MemberAccess.setAccessible(origMethod, true);
      MemberAccess.invoke(origMethod, underlying());
    } catch (Throwable e) {
      if (log.isEnabled()) log.error(e);
      throw new IllegalStateException("JRebel failed to invoke addPlatformThreadsOnlyFilter method.", e);
    }
  }
}
