/*
 * Wraps a JDI thread-death request and forwards each call to the underlying request held by the
 * base class.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.ThreadDeathRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRThreadDeathRequest extends JREventRequest implements ThreadDeathRequest {
  public JRThreadDeathRequest(JRVirtualMachine virtualMachine, ThreadDeathRequest underlying) {
    super(virtualMachine, underlying);
  }

  public ThreadDeathRequest underlying() {
    return (ThreadDeathRequest) super.underlying();
  }

  public void addThreadFilter(ThreadReference thread) {
    // The thread is unwrapped so that the underlying request receives its own mirror type.
    underlying().addThreadFilter(JRWrapper.unwrap(thread));
  }
}
