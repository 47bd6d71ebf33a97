/*
 * Wraps a JDI MethodEntryEvent. It reports the original request that methodBreakpointManager maps
 * the underlying request to, if there is one. Its location skips lines that StackFrameUtil marks
 * as rebel lines.
 */
package com.talnolio.jdi.event;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.event.MethodEntryEvent;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.request.JRRequestWrapper;
import com.talnolio.jdi.util.StackFrameUtil;

public class JRMethodEntryEvent extends JRLocatableEvent implements MethodEntryEvent {
  public JRMethodEntryEvent(JRVirtualMachine virtualMachine, MethodEntryEvent underlying) {
    super(virtualMachine, underlying);
    this.request = virtualMachine.methodBreakpointManager().findOriginalRequest(underlying.request());
  }

  @Override
  protected MethodEntryEvent underlying() {
    return (MethodEntryEvent) super.underlying();
  }
  
  private final EventRequest request;
  
  @Override
  public EventRequest request() {
    if (request != null) {
      return JRRequestWrapper.wrap(jrVirtualMachine(), request);
    } else {
      return super.request();
    }
  }

  @Override
  public Location location() {
    // Starts from the real entry location. If its line is a rebel line, the first line location in
    // the method that is not one replaces it; for example, if lines A and B are rebel lines and C
    // is not, C is used.
    Location result = underlying().location();

    // skip to the first line of the method that is not a rebel line
    if (StackFrameUtil.isRebelLine(result.lineNumber())) {
      try {
        // If every line is a rebel line, or the method has no line information, the original
        // location is kept.
        for (Location l : underlying().method().allLineLocations()) {
          if (!StackFrameUtil.isRebelLine(l.lineNumber())) {
            result = l;
            break;
          }
        }
      } catch (AbsentInformationException aie) {
        // keep the original location
      }
    }

    return JRWrapper.wrap(jrVirtualMachine(), result);
  }

  @Override
  public Method method() {
    // The method comes straight from the underlying event, so it is not affected by the location
    // adjustment.
    return JRWrapper.wrap(jrVirtualMachine(), underlying().method());
  }

}
