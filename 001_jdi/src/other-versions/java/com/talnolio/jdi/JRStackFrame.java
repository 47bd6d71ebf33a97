/*
 * Wraps a JDI stack frame so that the values, variables, locations and threads it returns are
 * wrapped for the JRVirtualMachine, while variables and values passed in are unwrapped first. When
 * the configuration's fixThat flag is on and RebelConventions.hasThat accepts the frame's class
 * and method, a variable named "that" stands in for "this": thisObject returns its value, and it
 * is dropped from the argument values, the visible variables and lookups by name. Each accessor
 * goes through underlying(), which re-fetches the frame from its thread by index whenever the
 * debugger integration's invoke count has grown since the last fetch.
 */
package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.RebelConventions;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRStackFrame extends JRMirror implements StackFrame {

  /**
   * Position of this frame in the thread's stack, used to re-fetch it; re-fetching happens only
   * when it is zero or more.
   */
  private final int index;
  private final ThreadReference thread;

  /**
   * Current raw frame; underlying() may replace it under this object's monitor after an invoke.
   */
  private StackFrame underlying;
  private boolean initialized;
  private boolean hasThat;

  /**
   * Debugger invoke count at the time the current raw frame was fetched.
   */
  private int invokeCount;
  /**
   * Optional frame that getTargetFrame returns instead of the raw frame; it is null when the
   * three-argument constructor is used.
   */
  private StackFrame proxyFrame;

  public JRStackFrame(JRVirtualMachine virtualMachine, StackFrame underlying, int index) {
    super(virtualMachine, underlying);
    this.index = index;
    thread = underlying.thread();
    this.underlying = underlying;
    DebuggerIntegration di = virtualMachine.getDebuggerIntegration();
    // With no integration the count is -1, so any later count of zero or more is larger and
    // triggers a re-fetch.
    invokeCount = di != null ? di.getInvokeCount() : -1;
  }

  public JRStackFrame(JRVirtualMachine virtualMachine, StackFrame underlying, int index,
      StackFrame proxyFrame) {
    this(virtualMachine, underlying, index);
    this.proxyFrame = proxyFrame;
  }

  /**
   * Computes hasThat once, from the frame's location at the time of the first call; the result
   * stays cached even if the raw frame is later re-fetched.
   */
  private synchronized void init() {
    if (!initialized) {
      Location loc = underlying().location();
      ReferenceType rt = loc.declaringType();
      String className = rt.name();
      Method m = loc.method();
      String methodName = m.name();

      // Both tests must pass: with fixThat off, hasThat is false whatever the class and method
      // names are.
      hasThat =
          Configuration.getInstance().fixThat() && RebelConventions.hasThat(className, methodName);

      initialized = true;
    }
  }

  private boolean hasThat() {
    init();
    return hasThat;
  }

  /**
   * popFrames in JRThreadReference uses this as the frame to pop to.
   */
  public StackFrame getTargetFrame() {
    return proxyFrame != null ? proxyFrame : underlying();
  }

  @Override
  protected StackFrame underlying() {
    synchronized (this) {
      DebuggerIntegration di = virtualMachine().getDebuggerIntegration();
      if (di != null) {
        // re-fetch the frame from the thread once the debugger's invoke count has advanced
        if (di.getInvokeCount() > invokeCount && index > -1) {
          try {
            // If the thread is no longer suspended, the exception is swallowed and the previous
            // frame is kept.
            this.underlying = thread.frame(index);
          } catch (IncompatibleThreadStateException e) {
            // don't care
          }
          // The count is recorded even when the re-fetch failed, so no retry happens until the
          // count advances again.
          invokeCount = di.getInvokeCount();
        }
      }
    }

    return underlying;
  }

  public List<Value> getArgumentValues() {
    List<Value> arguments = underlying().getArgumentValues();
    // The first argument is taken to be the "that" object and is removed from the list the raw
    // frame returned.
    if (hasThat() && !arguments.isEmpty()) {
      arguments.remove(0);
    }
    return JRWrapper.wrapValues(virtualMachine(), arguments);

  }

  public Value getValue(LocalVariable variable) {
    return JRWrapper.wrap(virtualMachine(), underlying().getValue(JRWrapper.unwrap(variable)));
  }

  public Map<LocalVariable, Value> getValues(List<? extends LocalVariable> variables) {
    List<? extends LocalVariable> unwrapped = JRWrapper.unwrapLocalVariables(variables);
    // The map returned by the raw frame has raw keys, so a new HashMap is built with both the keys
    // and the values wrapped.
    Map<LocalVariable, Value> map = underlying().getValues(unwrapped);
    Map<LocalVariable, Value> result = new HashMap<LocalVariable, Value>();
    for (Map.Entry<LocalVariable, Value> e : map.entrySet()) {
      result.put(JRWrapper.wrap(virtualMachine(), e.getKey()),
          JRWrapper.wrap(virtualMachine(), e.getValue()));
    }
    return result;
  }

  public Location location() {
    return JRWrapper.wrap(virtualMachine(), underlying().location());
  }

  public void setValue(LocalVariable variable, Value value) throws InvalidTypeException,
      ClassNotLoadedException {
    underlying().setValue(JRWrapper.unwrap(variable), JRWrapper.unwrap(value));
  }

  public ObjectReference thisObject() {
    if (hasThat()) {
      try {
        // If the frame has no debug information or no "that" variable, this falls through to the
        // real this object.
        LocalVariable that = underlying().visibleVariableByName("that");
        if (that != null) {
          return JRWrapper.wrap(virtualMachine(), (ObjectReference) underlying().getValue(that));
        }
      } catch (AbsentInformationException e) {
        // ignored
      }
    }
    return JRWrapper.wrap(virtualMachine(), underlying().thisObject());
  }

  public ThreadReference thread() {
    return JRWrapper.wrap(virtualMachine(), underlying().thread());
  }

  public LocalVariable visibleVariableByName(String name) throws AbsentInformationException {
    // Reports "that" as absent so that callers cannot see it.
    if (hasThat() && "that".equals(name)) {
      return null;
    }
    return JRWrapper.wrap(virtualMachine(), underlying().visibleVariableByName(name));
  }

  public List<LocalVariable> visibleVariables() throws AbsentInformationException {
    List<LocalVariable> locals = underlying().visibleVariables();
    if (hasThat() && !locals.isEmpty()) {
      LocalVariable first = locals.get(0);
      // "that" is removed only when it is the first visible variable; in any other position it
      // stays in the list.
      if ("that".equals(first.name())) {
        locals.remove(0);
      }
    }
    return JRWrapper.wrapLocalVariables(virtualMachine(), locals);
  }

}
