/*
 * Thread-start wrapper whose only added behaviour is unwrapping the thread mirror before a thread
 * filter reaches the underlying request. Other request calls come from the base wrapper.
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

  @Override
  public ThreadStartRequest underlying() {
    return (ThreadStartRequest) super.underlying();
  }

  public void addThreadFilter(ThreadReference thread) {
    underlying().addThreadFilter(JRWrapper.unwrap(thread));
  }
}
