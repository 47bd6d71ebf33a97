/*
 * Wraps a JDI thread-start request and forwards each call to the underlying request held by the
 * base class.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.ThreadStartRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRThreadStartRequest extends JREventRequest implements ThreadStartRequest {
  public JRThreadStartRequest(JRVirtualMachine virtualMachine, ThreadStartRequest underlying) {
    super(virtualMachine, underlying);
  }

  protected ThreadStartRequest underlying() {
    return (ThreadStartRequest) super.underlying();
  }

  public void addThreadFilter(ThreadReference rt) {
    // Unwraps the thread first, since the underlying request expects its own mirror type.
    underlying().addThreadFilter(JRWrapper.unwrap(rt));
  }
}
