/*
 * Runs a JDI invocation supplied as a Call callback and translates between this package's wrapped
 * JDI objects and the underlying ones. invoke first notifies the VM wrapper of a thread state
 * change. It then unwraps the thread and the arguments, resolves the target method through VmUtil,
 * calls the callback, and wraps and casts the result to T. Failures from the invoked code come
 * back as an InvocationException that carries the wrapped exception object.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.log.Logger;

import java.util.List;

/**
 * One instance binds a VM wrapper, the expected result type and the callback, so the same object
 * can serve repeated invoke calls.
 */
public class JRWrappedCall<T extends Value> {

  private static final Logger log = Logger.getLogger("invokemethod");
  private final JRVirtualMachine jrVirtualMachine;
  /**
   * Receives the underlying thread and arguments, never the wrapped ones, and its raw result is
   * wrapped again by invoke.
   */
  private final Call<T> methodInvocation;
  private final Class<T> resultClass;

  public interface Call<T extends Value> {
    /**
     * Gets the method as passed to invoke, together with the target method resolved by
     * VmUtil.getTargetMethod, so an implementation can choose which of the two to call.
     */
    T invoke(ThreadReference thread, Method method, Method targetMethod,
        List<? extends Value> values, int options)
        throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException;
  }

  public JRWrappedCall(JRVirtualMachine jrVirtualMachine, Class<T> resultClass, Call<T> invocation) {
    this.jrVirtualMachine = jrVirtualMachine;
    this.resultClass = resultClass;
    this.methodInvocation = invocation;
  }

  /**
   * Results are cast to the Class given at construction; a wrapped value of another type raises
   * ClassCastException, while a null result passes the cast unchanged.
   */
  public T invoke(ThreadReference thread, Method method, List<? extends Value> arguments,
      int options) throws InvalidTypeException, ClassNotLoadedException,
      IncompatibleThreadStateException, InvocationException {

    // When the invocation lets all threads run, the known debugger control thread is
    // suspended for the duration of the call and resumed afterwards.

    jrVirtualMachine.threadStateChanged();

    if (log.isEnabled()) {
      log.log("enter thread=" + VmUtil.getThreadName(thread) + " method="
          + method.declaringType().name() + "#" + method.name() + " suspend="
          + thread.suspendCount() + " all threads=" + ((options & ObjectReference.INVOKE_SINGLE_THREADED) == 0));
    }

    ThreadReference debuggerThread = jrVirtualMachine.getDebuggerThread();

    // Computed once so the finally block resumes exactly when this call suspended; for example
    // options 0 with a known debugger thread gives true, and options carrying
    // INVOKE_SINGLE_THREADED gives false.
    boolean suspendControlThread = (debuggerThread != null && (options & ObjectReference.INVOKE_SINGLE_THREADED) == 0);
    try {
      if (suspendControlThread) {
        // Suspending and resuming happen under the VM wrapper's thread lock, which is also where
        // other code takes that lock.
        synchronized (jrVirtualMachine.threadLock()) {
          debuggerThread.suspend();
        }
      }
      ThreadReference t = JRWrapper.unwrap(thread);
      Method m = VmUtil.getTargetMethod(method);
      List<? extends Value> v = JRWrapper.unwrapValues(arguments);
      return resultClass.cast(JRWrapper.wrap(jrVirtualMachine,
          methodInvocation.invoke(t, method, m, v, options)));
    } catch (InvocationException e) {
      // A new exception is built so that callers see the wrapped exception object, and the stack
      // trace is copied so it still points at the failing call.
      InvocationException ie = new InvocationException(JRWrapper.wrap(jrVirtualMachine, e.exception()));
      ie.setStackTrace(e.getStackTrace());
      throw ie;
    } finally {
      // Runs on return and on every exception, so a suspended debugger thread is resumed even when
      // the invocation fails.
      if (suspendControlThread) {
        synchronized (jrVirtualMachine.threadLock()) {
          debuggerThread.resume();
        }
      }
      if (log.isEnabled()) {
        log.log("exit thread=" + VmUtil.getThreadName(thread) + " method="
            + method.declaringType().name() + "#" + method.name() + " suspend="
            + thread.suspendCount() + " all threads=" + ((options & ObjectReference.INVOKE_SINGLE_THREADED) == 0));
      }
    }
  }
}
