/*
 * Wraps a JDI thread reference so that the frames, monitors, thread group and values it returns
 * are wrapped for the JRVirtualMachine. When the configuration's hideRebelStackFrames flag is on,
 * frames() passes the raw stack through StackFrameUtil.filter, and frame(int), frameCount() and
 * frames(int, int) all index into that filtered list rather than the raw stack; with the flag off,
 * each of them delegates directly. popFrames can redirect the pop target to a JRStackFrame's
 * target frame when VmUtil.popToProxyFrame allows it.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.StackFrameUtil;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.List;

public class JRThreadReference extends JRObjectReference implements ThreadReference {

  private static final Logger log = Logger.getLogger("tr");

  public JRThreadReference(JRVirtualMachine virtualMachine, ThreadReference underlying) {
    super(virtualMachine, underlying);
  }

  @Override
  protected ThreadReference underlying() {
    return (ThreadReference) super.underlying();
  }

  public ObjectReference currentContendedMonitor() throws IncompatibleThreadStateException {
    return JRWrapper.wrap(virtualMachine(), underlying().currentContendedMonitor());
  }

  public void forceEarlyReturn(Value value) throws InvalidTypeException, ClassNotLoadedException,
      IncompatibleThreadStateException {
    underlying().forceEarlyReturn(JRWrapper.unwrap(value));
  }

  public StackFrame frame(int index) throws IncompatibleThreadStateException {
    if (Configuration.getInstance().hideRebelStackFrames()) {
      // The index counts filtered frames, and an index out of range raises
      // IndexOutOfBoundsException from frames(int, int).
      return frames(index, 1).get(0);
    }
    return JRWrapper.wrap(virtualMachine(), underlying().frame(index), index);
  }

  public int frameCount() throws IncompatibleThreadStateException {
    if (Configuration.getInstance().hideRebelStackFrames()) {
      // Counting requires fetching and filtering the whole stack.
      return frames().size();
    }
    return underlying().frameCount();
  }

  public List<StackFrame> frames() throws IncompatibleThreadStateException {
    if (Configuration.getInstance().hideRebelStackFrames()) {
      List<StackFrame> frames = underlying().frames();
      return StackFrameUtil.filter(virtualMachine(), frames);
    } else {
      return JRWrapper.wrapFrames(virtualMachine(), underlying().frames());
    }
  }

  public List<StackFrame> frames(int start, int length) throws IncompatibleThreadStateException {

    if (!Configuration.getInstance().hideRebelStackFrames()) {
      return JRWrapper.wrapFrames(virtualMachine(), underlying().frames(start, length));
    }

    // The whole stack is filtered first and then sliced, so start and length refer to positions
    // after filtering.
    List<StackFrame> allFrames = frames();

    // If the filtered list is empty, every start is rejected.
    if (start < 0 || start >= allFrames.size()) {
      throw new IndexOutOfBoundsException("Invalid index of stack frames given");
    }

    // A negative length means "to the end"; for example, with 10 frames and start 3, length
    // becomes 7 and end becomes 10.
    if (length < 0) {
      length = allFrames.size() - start;
    }

    int end = start + length;

    // For example, with 10 frames, start 8 and length 5, end is 13 and the call throws.
    if (end > allFrames.size()) {
      throw new IndexOutOfBoundsException("Invalid index of stack frames given");
    }

    // Copies the sublist so the caller's list does not depend on the filtered list.
    return new ArrayList<StackFrame>(allFrames.subList(start, end));
  }

  public void interrupt() {
    underlying().interrupt();
  }

  public boolean isAtBreakpoint() {
    return underlying().isAtBreakpoint();
  }

  public boolean isSuspended() {
    return underlying().isSuspended();
  }

  public String name() {
    return underlying().name();
  }

  public List<ObjectReference> ownedMonitors() throws IncompatibleThreadStateException {
    return JRWrapper.wrapObjectReferences(virtualMachine(), underlying().ownedMonitors());
  }

  public List<MonitorInfo> ownedMonitorsAndFrames() throws IncompatibleThreadStateException {
    return JRWrapper
        .wrapMonitorInfos(virtualMachine(), underlying().ownedMonitorsAndFrames());
  }

  public void popFrames(StackFrame frame) throws IncompatibleThreadStateException {

    StackFrame target = null;

    // JRWrapperProxy.up is applied to the given frame, and when the result is a JRStackFrame, its
    // target frame (the proxy frame if it has one, otherwise its raw frame) becomes the pop
    // target.
    if (VmUtil.popToProxyFrame()) {
      StackFrame sf = JRWrapperProxy.up(frame);
      if (sf instanceof JRStackFrame) {
        target = (((JRStackFrame) sf).getTargetFrame());
      }
    }

    // The default, or the case where up did not yield a JRStackFrame: pop to the plain unwrapped
    // frame.
    if (target == null) {
      target = JRWrapper.unwrap(frame);
    }

    underlying().popFrames(target);

  }

  public void resume() {
    if (log.isEnabled()) {
      // Building this message calls name() and suspendCount() on the thread, so it is done only
      // when logging is enabled.
      log.log("resume thread " + name() + " " + suspendCount());
    }
    underlying().resume();
  }

  public int status() {
    return underlying().status();
  }

  public void stop(ObjectReference throwable) throws InvalidTypeException {
    underlying().stop(JRWrapper.unwrap(throwable));
  }

  public void suspend() {
    underlying().suspend();
  }

  public int suspendCount() {
    return underlying().suspendCount();
  }

  public ThreadGroupReference threadGroup() {
    return JRWrapper.wrap(virtualMachine(), underlying().threadGroup());
  }

}
