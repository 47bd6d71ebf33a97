/*
 * Wraps a JDI access-watchpoint request, inheriting all behaviour from JRWatchpointRequest and
 * only narrowing underlying() to the access-watchpoint type.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.request.AccessWatchpointRequest;
import com.talnolio.jdi.JRVirtualMachine;

public class JRAccessWatchpointRequest extends JRWatchpointRequest implements AccessWatchpointRequest {

  public JRAccessWatchpointRequest(JRVirtualMachine virtualMachine, AccessWatchpointRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public AccessWatchpointRequest underlying() {
    // The cast holds because the constructor accepts only an AccessWatchpointRequest.
    return (AccessWatchpointRequest) super.underlying();
  }

}
