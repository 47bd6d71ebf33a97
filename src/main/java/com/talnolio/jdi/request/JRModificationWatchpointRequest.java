/*
 * Modification watchpoint wrapper. All filter handling and field lookup come from the watchpoint
 * base class; this type only narrows underlying() to ModificationWatchpointRequest.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.request.ModificationWatchpointRequest;
import com.talnolio.jdi.JRVirtualMachine;

public class JRModificationWatchpointRequest extends JRWatchpointRequest implements ModificationWatchpointRequest {

  public JRModificationWatchpointRequest(JRVirtualMachine virtualMachine, ModificationWatchpointRequest underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public ModificationWatchpointRequest underlying() {
    return (ModificationWatchpointRequest) super.underlying();
  }

}
