/*
 * Base wrapper for access and modification watchpoints. Each filter goes straight to the
 * underlying request, with mirror arguments unwrapped first and string patterns passed unchanged.
 */
package com.talnolio.jdi.request;

import com.sun.jdi.Field;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.request.WatchpointRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;

public class JRWatchpointRequest extends JREventRequest implements WatchpointRequest {

  public JRWatchpointRequest(JRVirtualMachine virtualMachine, WatchpointRequest underlying) {
    super(virtualMachine, underlying);
  }

  public WatchpointRequest underlying() {
    return (WatchpointRequest) super.underlying();
  }

  public void addClassExclusionFilter(String classPattern) {
    underlying().addClassExclusionFilter(classPattern);
  }

  public void addClassFilter(ReferenceType rt) {
    underlying().addClassFilter(JRWrapper.unwrap(rt));
  }

  public void addClassFilter(String classPattern) {
    underlying().addClassFilter(classPattern);
  }

  public void addInstanceFilter(ObjectReference or) {
    underlying().addInstanceFilter(JRWrapper.unwrap(or));
  }

  public void addThreadFilter(ThreadReference thread) {
    underlying().addThreadFilter(JRWrapper.unwrap(thread));
  }

  public Field field() {
    // The field is returned by the underlying request as a raw mirror and wrapped for this virtual
    // machine, so values leave wrapped just as arguments enter unwrapped.
    return JRWrapper.wrap(jrVirtualMachine(), underlying().field());
  }
  
}
