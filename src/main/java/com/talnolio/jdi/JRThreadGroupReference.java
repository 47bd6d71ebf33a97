/*
 * Wraps a JDI thread group reference, returning its parent, child groups and threads as wrapped
 * mirrors for the same virtual machine. The thread list passes through VmUtil.filterThreads before
 * wrapping, so only the threads that filter keeps are returned. Suspend and resume delegate
 * directly, and resume is logged when logging is enabled.
 */
package com.talnolio.jdi;

import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.List;

public class JRThreadGroupReference extends JRObjectReference implements ThreadGroupReference {

  private static final Logger log = Logger.getLogger("tgr");

  public JRThreadGroupReference(JRVirtualMachine virtualMachine, ThreadGroupReference underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  public ThreadGroupReference underlying() {
    return (ThreadGroupReference) super.underlying();
  }

  public String name() {
    return underlying().name();
  }

  public ThreadGroupReference parent() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().parent());
  }

  public void resume() {
    if (log.isEnabled()) {
      log.log("resume thread group " + name());
    }
    underlying().resume();
  }

  public void suspend() {
    underlying().suspend();
  }

  public List<ThreadGroupReference> threadGroups() {
    return JRWrapper.wrapThreadGroupReferences(virtualMachine(), underlying().threadGroups());
  }

  public List<ThreadReference> threads() {
    // Filtering runs on the raw thread references, before they are wrapped.
    return JRWrapper.wrapThreadReferences(virtualMachine(),
        VmUtil.filterThreads(underlying().threads()));
  }

}
