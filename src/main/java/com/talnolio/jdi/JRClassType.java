/*
 * Wraps a JDI ClassType and routes class-level operations. Hierarchy queries read underlyingType()
 * and leave out what the VM or VmUtil flags as Griffin. Method lookup walks this layer's methods()
 * when changeMethods() is set. Static invocation, construction and static field writes unwrap
 * their arguments, then use the DebuggerIntegration when one exists and the type is reloadable or
 * versioned, and otherwise use proxyType(). Invocations that let all threads run suspend the
 * debugger thread around the call, and thrown exceptions are rewrapped.
 */
package com.talnolio.jdi;

import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.Iterator;
import java.util.List;

public class JRClassType extends JRReferenceType implements ClassType {

	/**
	 * invokeMethod and newInstance build their enter/exit messages only when isEnabled() is true,
	 * because building them calls suspendCount() on the target thread.
	 */
	private static final Logger log = Logger.getLogger("classtype");

	/**
	 * fakeName is passed to JRReferenceType unchanged; this class does not read it.
	 */
	public JRClassType(JRVirtualMachine virtualMachine, ClassType underlying, String fakeName) {
		super(virtualMachine, underlying, fakeName);
	}

	public JRClassType(JRVirtualMachine virtualMachine, ClassType underlying) {
		super(virtualMachine, underlying);
	}

	@Override
	protected ClassType underlying() {
		return (ClassType)super.underlying();
	}

	@Override
	protected ClassType underlyingType() {
		return (ClassType)super.underlyingType();
	}

	@Override
	protected ClassType proxyType() {
		return (ClassType)super.proxyType();
	}

	public List<InterfaceType> allInterfaces() {
		// The interface list passes through VmUtil.filterGriffinMarker before wrapping, so
		// whatever that filter removes never reaches the caller.
		return JRWrapper.wrapInterfaceTypes(jrVirtualMachine(), VmUtil.filterGriffinMarker(jrVirtualMachine(), underlyingType().allInterfaces()));
	}

	/**
	 * When changeMethods() is false, the underlying lookup is used as is. Otherwise the search
	 * runs over this layer's methods() by exact name and signature. The first match decides, and
	 * it yields null if that match is abstract. With no match, the search recurses up
	 * superclass(), which skips Griffin objects. For example, a method declared abstract here but
	 * concrete in a superclass still gives null, because the local match ends the search.
	 */
	public Method concreteMethodByName(String name, String signature) {
		if (!changeMethods()) {
			return JRWrapper.wrap(jrVirtualMachine(), underlying().concreteMethodByName(name, signature));
		}
		for (Iterator<Method> iter = methods().iterator(); iter.hasNext(); ) {
			Method m = iter.next();
			if (m.name().equals(name) && m.signature().equals(signature)) {
				if (m.isAbstract()) {
					return null;
				}
				return m;
			}
		}
		if (superclass() != null) {
			return superclass().concreteMethodByName(name, signature);
		}
		return null;
	}

	public List<InterfaceType> interfaces() {
		return JRWrapper.wrapInterfaceTypes(jrVirtualMachine(), VmUtil.filterGriffinMarker(jrVirtualMachine(), underlyingType().interfaces()));
	}

	/**
	 * Runs a static method in the target VM. forceInvokeSingleThread() adds INVOKE_SINGLE_THREADED
	 * to the caller's options, which also turns off the debugger-thread suspension below.
	 */
	public Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> values, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
		if (jrVirtualMachine().forceInvokeSingleThread()) {
			options |= ObjectReference.INVOKE_SINGLE_THREADED;
		}
		if (log.isEnabled()) {
			log.log("enter invokeMethod thread="+VmUtil.getThreadName(thread)+" method="+method.declaringType().name()+"#"+method.name()+" suspend="+thread.suspendCount()+" all threads="+((options & ObjectReference.INVOKE_SINGLE_THREADED) == 0));
		}
		DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
		// The debugger thread is suspended only when an integration exists and the invoke resumes
		// all threads. For example, options 0 with di set suspends it, while options
		// INVOKE_SINGLE_THREADED does not. The same flag gates the resume in finally, so suspend
		// and resume stay paired.
		boolean suspendControlThread = (di != null && (options & ObjectReference.INVOKE_SINGLE_THREADED) == 0);
		try {
			if (suspendControlThread) {
				// Suspend and resume are done while holding threadLock(), so they cannot
				// interleave with other code synchronized on that lock.
				synchronized (jrVirtualMachine().threadLock()) {
					jrVirtualMachine().getDebuggerThread().suspend();
				}
			}
			// Everything handed to the target VM or the integration is unwrapped first. The method
			// is resolved through VmUtil.getTargetMethod, while name, signature and declaring type
			// are still read from the method the caller passed.
			ThreadReference t = JRWrapper.unwrap(thread);
			Method m = VmUtil.getTargetMethod(method);
			ReferenceType targetType = JRWrapper.unwrap(method.declaringType());
			List<? extends Value> v = JRWrapper.unwrapValues(values);
			// There are three routes, tried in order. A registered replacement for m is invoked by
			// the integration. Otherwise the integration's invokeMethod is used when method access
			// is changed and either the VM is Griffin with a reloadable type or m's declaring
			// class has a versioned name. Everything else goes through proxyType(). Because &&
			// binds tighter than ||, a versioned class name alone is enough.
			if (di != null && di.hasReplacement(m)) {
				return JRWrapper.wrap(jrVirtualMachine(), di.invokeReplacedMethod(t, targetType, null, method.name(), method.signature(), v, options));
			}
			else if (di != null && changeMethodAccess() && (jrVirtualMachine().isGriffin() && jrVirtualMachine().isReloadableType(underlying()) || RebelConventions.isVersionedClassName(m.declaringType().name()))) {
				return JRWrapper.wrap(jrVirtualMachine(), di.invokeMethod(t, targetType, null, method.name(), method.signature(), v, options));
			}
			else {
				// The fallback also covers the case where no DebuggerIntegration is present.
				return invokeMethodFallback(t, m, v, options);
			}
		}
		catch (InvocationException e) {
			// rethrow with the thrown object wrapped
			InvocationException ie = new InvocationException(JRWrapper.wrap(jrVirtualMachine(), e.exception()));
			// The InvocationException carries the object thrown in the target VM. It is rebuilt
			// around the wrapped reference so callers see this layer's ObjectReference, and the
			// original stack trace is kept.
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
		finally {
			// This runs on success and on every exception, so a debugger thread suspended above is
			// resumed even when the invoke fails.
			if (suspendControlThread) {
				synchronized (jrVirtualMachine().threadLock()) {
					jrVirtualMachine().getDebuggerThread().resume();
				}
			}
			if (log.isEnabled()) {
				log.log("exit invokeMethod thread="+VmUtil.getThreadName(thread)+" method="+method.declaringType().name()+"#"+method.name()+" suspend="+thread.suspendCount()+" all threads="+((options & ObjectReference.INVOKE_SINGLE_THREADED) == 0));
			}
		}
	}

	/**
	 * Used when no integration route applies. The proxyType() result is wrapped, and its
	 * InvocationException is rewrapped by the caller's catch.
	 */
	private Value invokeMethodFallback(ThreadReference thread, Method method, List<? extends Value> values, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
		return JRWrapper.wrap(jrVirtualMachine(), proxyType().invokeMethod(thread, method, values, options));
	}

	public boolean isEnum() {
		return underlyingType().isEnum();
	}

	/**
	 * Follows the same flow as invokeMethod, minus the replacement check. The integration creates
	 * the instance, given only the constructor signature, when method access is changed and the
	 * type is reloadable under Griffin or versioned. Otherwise proxyType() creates it.
	 */
	public ObjectReference newInstance(ThreadReference thread, Method method, List<? extends Value> values, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
		if (jrVirtualMachine().forceInvokeSingleThread()) {
			options |= ObjectReference.INVOKE_SINGLE_THREADED;
		}
		if (log.isEnabled()) {
			log.log("enter newInstance thread="+VmUtil.getThreadName(thread)+" method="+method.declaringType().name()+"#"+method.name()+" suspend="+thread.suspendCount()+" all threads="+((options & ObjectReference.INVOKE_SINGLE_THREADED) == 0));
		}
		DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
		boolean suspendControlThread = (di != null && (options & ObjectReference.INVOKE_SINGLE_THREADED) == 0);
		try {
			if (suspendControlThread) {
				synchronized (jrVirtualMachine().threadLock()) {
					jrVirtualMachine().getDebuggerThread().suspend();
				}
			}
			ThreadReference t = JRWrapper.unwrap(thread);
			Method m = VmUtil.getTargetMethod(method);
			ReferenceType targetType = JRWrapper.unwrap(method.declaringType());
			List<? extends Value> v = JRWrapper.unwrapValues(values);
			if (di != null && changeMethodAccess() && (jrVirtualMachine().isGriffin() && jrVirtualMachine().isReloadableType(underlying()) || RebelConventions.isVersionedClassName(m.declaringType().name()))) {
				return JRWrapper.wrap(jrVirtualMachine(), di.newInstance(t, targetType, method.signature(), v, options));
			}
			else {
				return newInstanceFallback(t, m, v, options);
			}
		}
		catch (InvocationException e) {
			// rethrow with the thrown object wrapped
			InvocationException ie = new InvocationException(JRWrapper.wrap(jrVirtualMachine(), e.exception()));
			ie.setStackTrace(e.getStackTrace());
			throw ie;
		}
		finally {
			if (suspendControlThread) {
				synchronized (jrVirtualMachine().threadLock()) {
					jrVirtualMachine().getDebuggerThread().resume();
				}
			}
			if (log.isEnabled()) {
				log.log("exit newInstance thread="+VmUtil.getThreadName(thread)+" method="+method.declaringType().name()+"#"+method.name()+" suspend="+thread.suspendCount()+" all threads="+((options & ObjectReference.INVOKE_SINGLE_THREADED) == 0));
			}
		}
	}

	private ObjectReference newInstanceFallback(ThreadReference thread, Method method, List<? extends Value> arguments, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
		return JRWrapper.wrap(jrVirtualMachine(), proxyType().newInstance(thread, method, arguments, options));
	}

	/**
	 * Static field write. The field from VmUtil.getTargetField and the unwrapped value go to the
	 * integration when field access is changed and the VM is Griffin or the field's declaring
	 * class has a versioned name; otherwise proxyType() sets it. Unlike the invoke paths, there is
	 * no reloadable-type check and no debugger-thread suspension.
	 */
	public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
		Field f = VmUtil.getTargetField(field);
		Value v = JRWrapper.unwrap(value);
		DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
		if (di != null && changeFieldAccess() && (jrVirtualMachine().isGriffin() || RebelConventions.isVersionedClassName(f.declaringType().name()))) {
			di.setFieldValue(null, f, v);
		}
		else {
			proxyType().setValue(f, v);
		}
	}

	public List<ClassType> subclasses() {
		return JRWrapper.wrapClassTypes(jrVirtualMachine(), underlyingType().subclasses());
	}

	/**
	 * While isGriffin() holds, this climbs past each superclass the VM marks as a Griffin object.
	 * For example, with C extends G extends B and G a Griffin object, C's superclass() returns B,
	 * wrapped.
	 */
	public ClassType superclass() {
		ClassType sc = underlyingType().superclass();
		while (jrVirtualMachine().isGriffin() && jrVirtualMachine().isGriffinObject(sc)) {
			// skip Griffin objects in the type hierarchy
			sc = sc.superclass();
		}
		return JRWrapper.wrap(jrVirtualMachine(), sc);
	}

}
