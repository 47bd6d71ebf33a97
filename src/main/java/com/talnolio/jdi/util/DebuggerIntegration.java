/*
 * Drives an integration class that lives in the debuggee, by JDI method calls. Attach calls a
 * static attach method on a factory type; the returned integration class then answers class,
 * field, reload and method-invocation queries through named static methods, run on a dedicated
 * control thread that must be suspended. Strings, arrays and boxed values are created in the
 * target VM with collection disabled and recorded in a CollectionContext, which each operation
 * releases in a finally block. Most calls pass through AbstractDebuggerInvoker, which serializes
 * use of the control thread and retries on thread-state errors; it and doAttach both end in
 * invokeDebuggerMethod, which arms watchdog tasks that resume threads that may block the call.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InternalException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Location;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectCollectedException;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VoidValue;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.exceptionfilter.StaticNotifier;
import com.talnolio.jdi.proxy.SunObjectReferenceProxyFactory;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.objectweb.asm.Type;

public class DebuggerIntegration {

	private static final Logger log = Logger.getLogger("di");

	/**
	 * Sent as the first two int arguments of the remote attach call.
	 */
	private static final int MAJOR_VERSION = 1;
	private static final int MINOR_VERSION = 0;

	/**
	 * Only logged by tryAttach. FAILURE covers both a thrown exception and an attach result that
	 * is not a class object.
	 */
	private static enum AttachStatus {
		SUCCESS, FAILURE
	}

	/**
	 * One worker thread shared by every instance and invocation, so watchdog tasks of concurrent
	 * invocations run one after another.
	 */
	private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

	private final VirtualMachine vm;
	private final JRVirtualMachine jrvm;
	/**
	 * Class whose static methods are looked up by name and descriptor in getInvoker; every
	 * integration call targets it except replacement methods.
	 */
	private final ClassType debuggerIntegrationType;
	/**
	 * Thread passed to attach; the no-thread invoke variants run on it, and invocations on it are
	 * serialized by diControlThreadLocker.
	 */
	private final ThreadReference diControlThread;
	/**
	 * Null until isBatchFieldValuesQuerySupported first checks the integration type, then cached
	 * for the life of this instance.
	 */
	private Boolean batchFieldValuesQuerySupported;

	/**
	 * Cached answer of isBeforeReload; null means not yet asked or cleared by clearCachedData.
	 */
	private Boolean beforeReload;

	private final ArrayIntegration arrayIntegration;

	/**
	 * Field initializers (invokers, replacedMethods, converters) run before this body, so
	 * initReplacementMethods and ArrayIntegration can already use getInvoker.
	 */
	public DebuggerIntegration(JRVirtualMachine jrvm, ClassType type, ThreadReference diControlThread) {
		this.debuggerIntegrationType = type;
		this.diControlThread = diControlThread;
		this.jrvm = jrvm;
		// Registers the control thread with the wrapper VM before any remote call is made through
		// it.
		jrvm.setDebuggerThread(diControlThread);
		this.vm = jrvm.underlying();
		// Needs debuggerIntegrationType, so it must come after that field is set; it fills
		// replacedMethods once, at construction.
		initReplacementMethods();
		// Built last because its field initializers look up the array methods through
		// getSilentInvoker on this instance.
		this.arrayIntegration = new ArrayIntegration(getObjectArrayType());
	}

	/**
	 * Logs the control thread's suspend count, attempts the attach, and always signals
	 * attachCompleted, even when doAttach throws.
	 */
	public static void tryAttach(JRVirtualMachine vm, ClassType factoryType, ThreadReference tr) {
		if (log.isEnabled()) log.log("debugger control thread suspended " + tr.suspendCount());

		try {
			AttachStatus attachStatus = doAttach(vm, factoryType, tr);
			if (log.isEnabled()) log.log("attach result = " + attachStatus);
		} finally {
			// Runs on success, failure and exception alike, so the wrapper VM always leaves its
			// attaching state.
			vm.attachCompleted();
		}
	}

	/**
	 * Returns SUCCESS when the remote attach answers a class object, FAILURE when it answers
	 * anything else or any step throws. The IDE identification is sent as a long code when the
	 * factory has attach(IIJ); otherwise as a string to attach(IILjava/lang/String;).
	 */
	private static AttachStatus doAttach(JRVirtualMachine vm, ClassType factoryType, ThreadReference thread) {
		long ideCode = Configuration.getInstance().ideIdentificationAsCode();
		String ideIdentification = Configuration.getInstance().ideIdentification();

		if (log.isEnabled()) {
			log.log("Attaching major=" + MAJOR_VERSION + ", minor=" + MINOR_VERSION + " with IDE code '0x" + Long.toHexString(ideCode).toUpperCase() + "' and description '" + ideIdentification + "'.");
		}

		VirtualMachine underlyingVm = vm.underlying();
		// Holds the identification string when the string variant is used; it is released in the
		// finally block once attach returns.
		CollectionContext cc = new CollectionContext();
		try {
			// attach(MAJOR_VERSION, MINOR_VERSION, ide identification)
			List<Value> arguments = new ArrayList<Value>();
			arguments.add(underlyingVm.mirrorOf(MAJOR_VERSION));
			arguments.add(underlyingVm.mirrorOf(MINOR_VERSION));

			Method methodToCall;
			// Looked up first; a null result means the factory only offers the string-taking
			// variant.
			Method methodWithIDEIdentifierAsLong = factoryType.concreteMethodByName("attach", "(IIJ)Ljava/lang/Object;");
			// The string is created with collection disabled so it survives until the invoke uses
			// it.
			if (methodWithIDEIdentifierAsLong == null) {
				StringReference ideIdentificationRef = createString(vm, cc, ideIdentification);

				Method deprecatedMethodWithIDEIdentifierAsString = factoryType.concreteMethodByName(
					"attach",
					"(IILjava/lang/String;)Ljava/lang/Object;");
				methodToCall = deprecatedMethodWithIDEIdentifierAsString;
				arguments.add(ideIdentificationRef);
			} else {
				methodToCall = methodWithIDEIdentifierAsLong;
				arguments.add(underlyingVm.mirrorOf(Configuration.getInstance().ideIdentificationAsCode()));
			}

			if (log.isEnabled()) log.log("invoke attach on " + thread.name() + " " + thread.suspendCount());
			// Runs on the same thread for both roles, single-threaded, so other suspended threads
			// stay suspended during attach.
			Value result = invokeDebuggerMethod(underlyingVm, thread, thread, factoryType, methodToCall, arguments, ObjectReference.INVOKE_SINGLE_THREADED);

			// The attach result is expected to be the Class of the integration type; any other
			// value falls through to FAILURE without a CANT_ATTACH event.
			if (result instanceof ClassObjectReference) {
				// On reattach the existing integration is kept and no new instance or ATTACHED
				// event is created.
				if (vm.isDebuggerIntegrationSet()) {
					if (log.isEnabled()) log.log("debugger reattached");
					return AttachStatus.SUCCESS;
				}
				ClassType type = (ClassType) ((ClassObjectReference) result).reflectedType();
				// The constructor already makes remote calls (replacement methods, array support)
				// on this thread.
				DebuggerIntegration di = new DebuggerIntegration(vm, type, thread);
				// The marker, object and stack-trace classes are fetched and stored on the wrapper
				// VM before attachSuccess publishes the integration.
				vm.setGriffinMarker(di.getGriffinMarkerClass());
				vm.setGriffinObject(di.getGriffinObjectClass());
				vm.setGriffinStackTraceClasses(di.getGriffinStackTraceClasses());
				vm.attachSuccess(di);
				// Listeners are notified only after the wrapper VM holds the new integration.
				StaticNotifier.fireEvent(StaticNotifier.Event.ATTACHED, vm);
				return AttachStatus.SUCCESS;
			}
		} catch (Exception e) {
			// Every exception from lookup, string creation, invocation or construction ends here
			// and yields FAILURE.
			StaticNotifier.fireEvent(StaticNotifier.Event.CANT_ATTACH, vm, e);
			if (log.isEnabled()) {
				log.log("Failed to attach.");
				log.error(e);
			}
		} finally {
			// A disconnected VM makes re-enabling collection impossible; that exception is dropped
			// so the attach result is still returned.
			try {
				cc.release();
			} catch (VMDisconnectedException e) {
			}
		}

		// Reached after a non-class attach result or a caught exception.
		return AttachStatus.FAILURE;
	}

	/**
	 * Creates a string on the remote vm, retrying when the created string gets
	 * collected before its collection could be disabled.
	 */
	private StringReference createString(CollectionContext cc, String s) {
		StopWatch sw = StopWatchImpl.create("DI#createString");
		try {
	 		return createString(jrvm, cc, s);
		} finally {
			sw.stop();
		}
	}

	/**
	 * Loops until a mirrored string has its collection disabled: the target VM may collect a fresh
	 * string before disableCollection runs, which throws ObjectCollectedException and causes a new
	 * string to be made.
	 */
	private static StringReference createString(JRVirtualMachine jrvm, CollectionContext cc, String s) {
		VirtualMachine vm = jrvm.underlying();
		while(true) {
			try {
				StringReference sr = vm.mirrorOf(s);
				// Also records the reference in cc, so cc.release re-enables collection later.
				disableCollection(jrvm, cc, sr);
				return sr;
			} catch(ObjectCollectedException e) {
			}
		}
	}

	private void disableCollection(CollectionContext cc, ObjectReference or) throws ObjectCollectedException {
		disableCollection(jrvm, cc, or);
	}

	/**
	 * Disables collection first and records the reference only if that succeeds, so a collected
	 * object is never added to cc and the exception reaches the caller's retry loop.
	 */
	private static void disableCollection(JRVirtualMachine vm, CollectionContext cc, ObjectReference or) throws ObjectCollectedException {
		StopWatch sw = StopWatchImpl.create("DI#disableCollection");
		try {
			or.disableCollection();
			cc.add(or);
		} finally {
			sw.stop();
		}
	}

	/**
	 * Tracks references whose collection this class disabled during one operation; release must be
	 * called exactly once, in a finally block, or the objects stay pinned in the target VM.
	 */
	private static class CollectionContext {
		/**
		 * A set, so adding the same reference twice still leads to a single enableCollection.
		 */
		Set<ObjectReference> collectionDisabled = new HashSet<ObjectReference>();

		void add(ObjectReference or) {
			collectionDisabled.add(or);
		}

		/**
		 * Re-enables each recorded reference; an exception from one, such as a disconnected VM,
		 * stops the rest.
		 */
		void release() {
			for (ObjectReference or: collectionDisabled) {
				or.enableCollection();
			}
		}
	}

	private ThreadReference getDebuggerThread() {
		return diControlThread;
	}

	/**
	 * Incremented in enterInvoke, under the lock, only for calls on the control thread; nested
	 * enters count once each.
	 */
	private volatile int invokeCount = 0;

	public int getInvokeCount() {
		return invokeCount;
	}

	/**
	 * Answers null when the integration returns null, an empty list for an empty array, else one
	 * descriptor per row.
	 */
	public List<RebelMethodDescriptor> getDeclaredMethods(ReferenceType klass) {
		return readMethodDescriptors(doGetDeclared("getDeclaredMethods", klass));
	}

	/**
	 * Each element is an Object[] row whose values are handed to RebelMethodDescriptor.read in
	 * order.
	 */
	private static List<RebelMethodDescriptor> readMethodDescriptors(List<Value> values) {
		if (values == null) {
			return null;
		}
		List<RebelMethodDescriptor> result = new ArrayList<RebelMethodDescriptor>(values.size());
		for (Value v : values) {
			List<Value> data = ((ArrayReference) v).getValues();
			RebelMethodDescriptor md = RebelMethodDescriptor.read(data);
			result.add(md);
		}
		return result;
	}

	/**
	 * Calls the integration's getDeclaredMethods or getDeclaredFields, which answer an Object[][].
	 */
	private List<Value> doGetDeclared(String methodName, ReferenceType klass) {
		// Runs on the control thread with the class's Class object as the only argument.
		SilentDebuggerInvoker di = getSilentInvoker(methodName, "(Ljava/lang/Class;)[[Ljava/lang/Object;");
		Value v = di.invoke(klass.classObject());
		// A null answer is passed on as null so callers can tell it from an empty result.
		if (v == null) {
			return null;
		}
		else if (((ArrayReference) v).length() == 0) {
			return Collections.emptyList();
		}
		else {
			return ((ArrayReference) v).getValues();
		}
	}

	/**
	 * Same path as getDeclaredMethods, with rows read as field descriptors.
	 */
	public List<RebelFieldDescriptor> getDeclaredFields(ReferenceType klass) {
		return readFieldDescriptors(doGetDeclared("getDeclaredFields", klass));
	}

	private static List<RebelFieldDescriptor> readFieldDescriptors(List<Value> values) {
		if (values == null) {
			return null;
		}
		List<RebelFieldDescriptor> result = new ArrayList<RebelFieldDescriptor>(values.size());
		for (Value v : values) {
			List<Value> data = ((ArrayReference) v).getValues();
			RebelFieldDescriptor fd = RebelFieldDescriptor.read(data);
			result.add(fd);
		}
		return result;
	}

	/**
	 * The answer is the Class the integration returns for klass, or null when it returns null.
	 */
	public ReferenceType getCurrentClass(ReferenceType klass) {
		SilentDebuggerInvoker di = getSilentInvoker("getCurrentClass", "(Ljava/lang/Class;)Ljava/lang/Class;");
		return readClassType(di.invoke(klass.classObject()));
	}


	/**
	 * Sends all classes in one Class[] call instead of one call per class. Input and output are
	 * paired by position, so the remote method must answer in the order given. Any exception is
	 * logged and gives an empty map.
	 */
	public Map<ReferenceType, ReferenceType> getCurrentClasses(List<ReferenceType> classes) {
		StopWatch sw = StopWatchImpl.create("DI#getCurrentClasses");
		CollectionContext cc = new CollectionContext();
		try {
            try {
                List<ClassObjectReference> classObjectRefs = classes.stream().map((ref) -> ref.classObject()).collect(Collectors.toList());

                // Created on the control thread with collection disabled and recorded in cc so it
                // lives through the call.
                ArrayReference classesInArray = createArray(getDebuggerThread(), cc, Class[].class, classObjectRefs.size());
                classesInArray.setValues(classObjectRefs);

                SilentDebuggerInvoker di = getSilentInvoker("getCurrentClasses", "([Ljava/lang/Class;)[Ljava/lang/Class;");
                // Passing cc makes the returned array's collection disabled too, until the finally
                // block.
                ArrayReference classesOutArray = (ArrayReference)di.invoke(cc, classesInArray);

                List<Value> values = classesOutArray.getValues();
                Iterator<ReferenceType> iIn = classes.iterator();
                Iterator<Value> iOut = values.iterator();

                Map<ReferenceType, ReferenceType> resultMap = new HashMap<ReferenceType, ReferenceType>();

                // Stops at the shorter sequence; with 3 inputs and 2 outputs only the first 2
                // classes appear in the map.
                while (iIn.hasNext() && iOut.hasNext()) {
                    ReferenceType inClassRef = iIn.next();
                    ReferenceType outClassref = readClassType(iOut.next());
                    resultMap.put(inClassRef, outClassref);
                }
                return resultMap;
            } catch (Exception ex) {
                // Logged only when logging is on; the caller sees just the empty map.
                if (log.isEnabled()) log.error(ex);
                return Collections.emptyMap();
            }
        } finally {
			// Runs after both the success return and the empty-map return, releasing the input and
			// output arrays.
			cc.release();
			sw.stop();
		}
	}

	/**
	 * Answers false without a remote call when the integration lacks isReloadableClass.
	 */
	public boolean isReloadableClass(ReferenceType klass) {
		SilentDebuggerInvoker di = getSilentInvoker("isReloadableClass", "(Ljava/lang/Class;)Z");
		if (di == null) return false;
		BooleanValue bv = (BooleanValue)di.invoke(klass.classObject());
		return bv.booleanValue();
	}

	/**
	 * Batched form of isReloadableClass; the remote boolean[] is paired with the input list by
	 * position, and any exception gives an empty map.
	 */
	public Map<ReferenceType, Boolean> isReloadableClasses(List<ReferenceType> classes) {
		StopWatch sw = StopWatchImpl.create("DI#isReloadableClasses");
		CollectionContext cc = new CollectionContext();
		try {
            try {
                List<ClassObjectReference> classObjectRefs = classes.stream().map((ref) -> ref.classObject()).collect(Collectors.toList());

                ArrayReference classesInArray = createArray(getDebuggerThread(), cc, Class[].class, classObjectRefs.size());
                classesInArray.setValues(classObjectRefs);

                SilentDebuggerInvoker di = getSilentInvoker("isReloadableClasses", "([Ljava/lang/Class;)[Z");
                // The returned boolean[] has collection disabled through cc until release.
                ArrayReference resultsArray = (ArrayReference)di.invoke(cc, classesInArray);

                List<Value> values = resultsArray.getValues();
                Iterator<ReferenceType> iIn = classes.iterator();
                Iterator<Value> iOut = values.iterator();

                Map<ReferenceType, Boolean> resultMap = new HashMap<ReferenceType, Boolean>();

                // Each output element is a BooleanValue mirror read at the same index as its input
                // class.
                while (iIn.hasNext() && iOut.hasNext()) {
                    ReferenceType inClassRef = iIn.next();
                    boolean isReloadable = ((BooleanValue)iOut.next()).booleanValue();
                    resultMap.put(inClassRef, isReloadable);
                }
                return resultMap;
            } catch (Exception ex) {
                if (log.isEnabled()) log.error(ex);
                return Collections.emptyMap();
            }
        } finally {
			cc.release();
			sw.stop();
		}
	}


	/**
	 * Asks the integration once and caches the answer until clearCachedData resets it.
	 */
	public boolean isBeforeReload() {
		StopWatch sw = StopWatchImpl.create( "DI#isBeforeReload");
		try {
			// Unboxing the cached Boolean; null means the remote call still has to be made.
			if (beforeReload != null) return beforeReload;

			SilentDebuggerInvoker di = getSilentInvoker("isBeforeReload", "()Z");
			// A missing method answers false without caching, so the method is looked up again on
			// the next call.
			if (di == null) return false;
			beforeReload = ((BooleanValue)di.invoke()).value();
			return beforeReload;
		} finally {
			sw.stop();
		}
	}

	/**
	 * Asked once during attach and stored on the wrapper VM by doAttach.
	 */
	private ReferenceType getGriffinMarkerClass() {
		SilentDebuggerInvoker di = getSilentInvoker("getMarkerClass", "()Ljava/lang/Class;");
		return readClassType(di.invoke());
	}

	private ReferenceType getGriffinObjectClass() {
		SilentDebuggerInvoker di = getSilentInvoker("getObjectClass", "()Ljava/lang/Class;");
		return readClassType(di.invoke());
	}

	/**
	 * Null when the integration has no getObjectArrayClass; ArrayIntegration then falls back to
	 * unconverted values in its batch conversion.
	 */
	private ArrayType getObjectArrayType() {
		SilentDebuggerInvoker di = getSilentInvoker("getObjectArrayClass", "()Ljava/lang/Class;");
		if (di == null) return null;
		return (ArrayType) readClassType(di.invoke());
	}

	/**
	 * Get the stack trace classes reported by the remote debugger integration.
	 */
	private List<ReferenceType> getGriffinStackTraceClasses() {
		// A missing method gives an empty list, a null answer gives null, an empty array gives an
		// empty list.
		SilentDebuggerInvoker di = getSilentInvoker("getStackTraceClasses", "()[Ljava/lang/Class;");
		if (di == null) return Collections.emptyList();
		Value v = di.invoke();
		if (v == null) return null;
		if (((ArrayReference)v).length() == 0) return Collections.emptyList();

		List<ReferenceType> result = new ArrayList<ReferenceType>();
		for (Value clazz : ((ArrayReference)v).getValues()) {
			result.add(readClassType(clazz));
		}
		return result;
	}


	/**
	 * Unwraps a Class mirror to the type it reflects; null stays null. Any non-null value must be
	 * a ClassObjectReference.
	 */
	private ReferenceType readClassType(Value v) {
		if (v == null) return null;
		return ((ClassObjectReference)v).reflectedType();
	}

	/**
	 * Original type to a map keyed by method name plus original descriptor, valued by the static
	 * replacement method. Filled only by initReplacementMethods.
	 */
	private final Map<ReferenceType, Map<String, Method>> replacedMethods = new HashMap<ReferenceType, Map<String, Method>>();

	/**
	 * Static methods never count as replaced; lookup uses the method's declaring type.
	 */
	public boolean hasReplacement(Method m) {
		if (m.isStatic()) return false;
		return getReplacement(m.declaringType(), m.name(), m.signature()) != null;
	}

	/**
	 * The key is the plain concatenation, for example name foo and descriptor (I)V give foo(I)V.
	 */
	private Method getReplacement(ReferenceType rt, String name, String desc) {
		Map<String, Method> m = replacedMethods.get(rt);
		return m != null ? m.get(name + desc) : null;
	}

	/**
	 * Each row from getReplacementMethods holds the original class at index 0 and the replacement
	 * class at index 1.
	 */
	private void initReplacementMethods() {
		List<Value> values = getReplacementMethods();
		if (values == null) return;
		for (Value v : values) {
			List<Value> data = ((ArrayReference)v).getValues();
			ReferenceType origType = readClassType(data.get(0));
			ReferenceType replacementType = readClassType(data.get(1));
			for (Method m : replacementType.methods()) {
				// Only public, static, non-synthetic methods of the replacement class are
				// candidates.
				if (m.isStatic() && m.isPublic() && ! m.isSynthetic()) {
					String name = m.name();
					String desc = m.signature();
					// The replacement takes the receiver as its first argument; removing it gives
					// the original's descriptor, so foo(Lp/A;I)V becomes foo(I)V.
					String origDesc = TypeUtil.removeFirstArgument(desc);
					// A candidate with no same-named, same-descriptor method in the original type
					// is logged and skipped.
					if (origType.methodsByName(name, origDesc).isEmpty()) {
						log.log("Method matching replacement method '" + name + origDesc + "'not found from '" + origType + "'");
						continue;
					}
					Map<String, Method> map = replacedMethods.get(origType);
					if (map == null) {
						map = new HashMap<String, Method>();
						replacedMethods.put(origType, map);
					}
					// A later replacement with the same key overwrites an earlier one.
					map.put(name + origDesc, m);
					log.log("Found replacement method '" + name + origDesc + "' from '" + origType + "'");
				}
			}
		}
	}

	/**
	 * Precondition: a replacement must exist for klass, methodName and methodDesc, as
	 * hasReplacement reports; the receiver is passed as the replacement's first argument.
	 */
	public Value invokeReplacedMethod(ThreadReference tr, ReferenceType klass, ObjectReference thisObject, String methodName, String methodDesc, List<? extends Value> values, int options) throws InvocationException, ClassNotLoadedException, InvalidTypeException {
		// The replacement is called as a static method, so the non-virtual flag is cleared from
		// the caller's options.
		options = (options & ~ObjectReference.INVOKE_NONVIRTUAL);
		Method replacement = getReplacement(klass, methodName, methodDesc);
		DebuggerInvoker di = new DebuggerInvoker(replacement, (ClassType)replacement.declaringType());
		List<Value> arguments = new ArrayList<Value>();
		// Receiver first, then the original arguments unchanged, matching the descriptor that
		// removeFirstArgument stripped.
		arguments.add(thisObject);
		arguments.addAll(values);
		// Takes the control-thread lock only when tr is the control thread; invokeOnThread enters
		// again, which the reentrant lock allows.
		enterInvoke(tr);
		try {
			return di.invokeOnThread(tr, null, arguments, options);
		} finally {
			exitInvoke(tr);
		}
	}

	/**
	 * Returns null when the method is missing or answers null, an empty list for an empty array.
	 */
	private List<Value> getReplacementMethods() {
		SilentDebuggerInvoker di = getSilentInvoker("getReplacementMethods", "()[[Ljava/lang/Object;");
		if (di == null) return null;
		Value v = di.invoke();
		if (v == null) return null;
		if (((ArrayReference)v).length() == 0) return Collections.emptyList();
		return ((ArrayReference)v).getValues();
	}

	/**
	 * Reuses invokeMethod with name <init> by swapping the constructor descriptor's V return for
	 * the class's signature; for example (I)V on a class with signature Lp/Foo; becomes
	 * (I)Lp/Foo;.
	 */
	public ObjectReference newInstance(ThreadReference tr, ReferenceType klass, String methodDesc, List<? extends Value> values, int options) throws InvocationException, ClassNotLoadedException, InvalidTypeException {
		methodDesc = methodDesc.substring(0, methodDesc.length() - 1) + klass.signature();
		return (ObjectReference) invokeMethod(tr, klass, null, "<init>", methodDesc, values, options);
	}

	/**
	 * Calls methodName on klass through the integration's invokeMethod family. Arguments are the
	 * class, the receiver (null for static methods), the name and the descriptor as strings, then
	 * the boxed arguments. The Object result is unboxed back to the descriptor's return type.
	 */
	public Value invokeMethod(ThreadReference tr, ReferenceType klass, ObjectReference thisObject, String methodName, String methodDesc, List<? extends Value> values, int options) throws InvocationException, ClassNotLoadedException, InvalidTypeException {
		// The remote side dispatches by name and descriptor, so the non-virtual flag is cleared.
		options = (options & ~ObjectReference.INVOKE_NONVIRTUAL);

		Type[] parameterTypes = Type.getArgumentTypes(methodDesc);

		// Chooses the fixed-arity remote method for 0, 1 or 2 parameters when available, else the
		// Object[] variant.
		InvokeMethodInvoker invoker = getInvokeMethodInvoker(parameterTypes.length);

		CollectionContext cc = new CollectionContext();
		List<Value> arguments = new ArrayList<Value>();
		// Passed as the first four arguments, in the order the remote invokeMethod signatures
		// declare.
		arguments.add(klass.classObject());
		arguments.add(thisObject);
		StringReference nameRef = createString(cc, methodName);
		StringReference descRef = createString(cc, methodDesc);
		arguments.add(nameRef);
		arguments.add(descRef);

		// Locks before boxing, because boxing already runs code in the target on tr.
		enterInvoke(tr);
		try {
			invoker.addArgs(arguments, tr, cc, parameterTypes, values);

			// The result's collection is disabled through cc until the finally block, then it is
			// unboxed on tr, for an int return by calling intValue on the returned Integer.
			return _unboxReturnValue(tr, invoker.getDebuggerInvoker().invokeOnThread(tr, cc, arguments, options), methodDesc);
		} catch (RuntimeException e) {
			log.log("Exception while invoking method " + methodName + " on " + methodDesc + ": " + e.getMessage());
			throw e;
		} finally {
			exitInvoke(tr);
			// Unlocks before releasing cc; cc holds the strings, boxed arguments, varargs array
			// and the raw result.
			cc.release();
		}
	}

	/**
	 * Lazily filled by getInvokeMethodInvoker; invokeMethod always wraps the Object[] variant.
	 */
	private InvokeMethodInvoker invokeMethod;
	private InvokeMethodInvoker invokeMethod0;
	private InvokeMethodInvoker invokeMethod1;
	private InvokeMethodInvoker invokeMethod2;

	/**
	 * The first call fills all four slots, using invokeMethod2 being null as the
	 * not-yet-initialized test.
	 */
	private InvokeMethodInvoker getInvokeMethodInvoker(int numArgs) {
		// On each call that finds invokeMethod2 null, the Object[] invoker is rebuilt and the
		// fixed-arity methods are looked up again.
		if (invokeMethod2 == null) {
			invokeMethod = new InvokeMethodArrayInvoker(getInvoker("invokeMethod", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;"));
			DebuggerInvoker di = getInvoker("invokeMethod0", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;");
			if (di != null) {
				invokeMethod0 = new InvokeMethodInvoker(di);
				invokeMethod1 = new InvokeMethodInvoker(getInvoker("invokeMethod1", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;)Ljava/lang/Object;"));
				invokeMethod2 = new InvokeMethodInvoker(getInvoker("invokeMethod2", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;Ljava/lang/Object;Ljava/lang/Object;)Ljava/lang/Object;"));
			} else {
				// Without invokeMethod0 all arities share the Object[] invoker, which also makes
				// invokeMethod2 non-null so setup runs once.
				invokeMethod0 = invokeMethod;
				invokeMethod1 = invokeMethod;
				invokeMethod2 = invokeMethod;
			}
		}
		// For example a descriptor (ILjava/lang/String;)V has two parameters and uses
		// invokeMethod2.
		if (numArgs == 0) return invokeMethod0;
		if (numArgs == 1) return invokeMethod1;
		if (numArgs == 2) return invokeMethod2;
		return invokeMethod;
	}

	/**
	 * Base form appends each boxed argument as a separate remote argument, matching the
	 * invokeMethod0/1/2 signatures.
	 */
	class InvokeMethodInvoker {
		private final DebuggerInvoker di;

		InvokeMethodInvoker(DebuggerInvoker di) {
			this.di = di;
		}

		DebuggerInvoker getDebuggerInvoker() {
			return di;
		}

		/**
		 * values is indexed by parameter position; only the last parameter can absorb extra values
		 * into a varargs array.
		 */
		void addArgs(List<Value> arguments, ThreadReference tr, CollectionContext cc, Type[] parameterTypes, List<? extends Value> values) throws ClassNotLoadedException, InvalidTypeException {
			for (int i = 0; i < parameterTypes.length; i++) {
				// When varargs are detected, the last remote argument is a new array holding every
				// value from this position on.
				if (i == parameterTypes.length - 1 && detectVarArgsUsage(parameterTypes, values)) {
					ArrayReference varArgArray = createVarArgValuesArray(tr, cc, values, parameterTypes);
					arguments.add(varArgArray);
				} else {
					arguments.add(_boxValue(tr, cc, values.get(i), parameterTypes[i]));
				}
			}
		}
	}

	/**
	 * Packs all arguments into one Object[] for the remote invokeMethod that takes an array.
	 */
	class InvokeMethodArrayInvoker extends InvokeMethodInvoker {

		InvokeMethodArrayInvoker(DebuggerInvoker di) {
			super(di);
		}

		@Override
		void addArgs(List<Value> arguments, ThreadReference tr, CollectionContext cc, Type[] parameterTypes, List<? extends Value> values) throws ClassNotLoadedException, InvalidTypeException {
			// The Object[] has one slot per declared parameter; the varargs array, if any, fills
			// the last slot.
			ArrayReference objectArray = createArray(tr, cc, Object[].class, parameterTypes.length);
			for (int i = 0; i < parameterTypes.length; i++) {
				if (i == parameterTypes.length - 1 && detectVarArgsUsage(parameterTypes, values)) {
					ArrayReference varArgArray = createVarArgValuesArray(tr, cc, values, parameterTypes);
					objectArray.setValue(i, varArgArray);
				} else {
					objectArray.setValue(i, _boxValue(tr, cc, values.get(i), parameterTypes[i]));
				}
			}
			arguments.add(objectArray);
		}

	}

	/**
	 * Builds the array passed for a varargs parameter, of the last parameter's array class,
	 * holding the trailing values as given, without boxing.
	 */
	private ArrayReference createVarArgValuesArray(ThreadReference tr, CollectionContext cc, List<? extends Value> values, Type[] parameterTypes) throws InvalidTypeException, ClassNotLoadedException {
		// [[Ljava.lang.Object;
		// [[I
		// [Ljava.lang.Object;
		String varArgArrayClassName = parameterTypes[parameterTypes.length - 1].getInternalName().replaceAll("/", ".");
		// Length is the number of trailing values: with parameters (String, Object[]) and 4 values
		// it is 4 - 2 + 1 = 3.
		ArrayReference varArgArray = createArray(tr, cc, varArgArrayClassName, values.size() - parameterTypes.length + 1);

		// Copies values from the last parameter's index onward into slot 0 and up; in the example
		// values 1, 2 and 3 go to slots 0, 1 and 2.
		for (int i = parameterTypes.length - 1, j = 0; i < values.size(); i++, j++) {
			varArgArray.setValue(j, values.get(i));
		}
		return varArgArray;
	}

	/**
	 * Decides whether the trailing values must be wrapped in a new array for the last parameter.
	 * Only an array-typed last parameter can be varargs.
	 */
	private boolean detectVarArgsUsage(Type[] parameterTypes, List<? extends Value> values) {
		boolean isVarArg = false;

		if (parameterTypes.length > 0) {
			Type lastParameterType = parameterTypes[parameterTypes.length - 1];
			if (lastParameterType.getSort() == Type.ARRAY) {
				// A value count different from the parameter count means varargs: 3 values for 2
				// parameters.
				isVarArg = values.size() != parameterTypes.length;

				if (!isVarArg) { // check whether last values's type is same as array method's last argument's type
					Value matchingLastValue = values.get(parameterTypes.length - 1);

					// A null last value with a matching count is wrapped, giving an array with one
					// null element.
					isVarArg = matchingLastValue == null;

					if (!isVarArg) {
						Type matchingLastValueType = Type.getType(matchingLastValue.type().signature());

						// Wraps when the last value is not an array or its element sort differs;
						// an int value for an int[] parameter is wrapped, while a String[] for an
						// Object[] parameter is passed as-is because both element sorts are
						// OBJECT.
						isVarArg = (matchingLastValueType.getSort() != Type.ARRAY || matchingLastValueType.getElementType().getSort() != lastParameterType.getElementType().getSort());
					}
				}
			}
		}

		return isVarArg;
	}

	/**
	 * Null is never the control thread; the identity check is tried before equals.
	 */
	private boolean isDIControlThread(ThreadReference tr) {
		if (tr == null) return false;
		return tr == diControlThread || tr.equals(diControlThread);
	}

	/**
	 * Boxes a JDI value into a remote object for the parameter type t, using the converter for t's
	 * sort.
	 */
	private ObjectReference _boxValue(ThreadReference tr, CollectionContext cc, Value v, Type t) {
		return getConverter(tr, t).box(tr, cc, v);
	}

	/**
	 * Any result that is not an object reference, such as a void mirror, is treated as null before
	 * unboxing.
	 */
	private Value _unboxReturnValue(ThreadReference tr, Value v, String methodDescriptor) {
		ObjectReference or = null;
		if (v instanceof ObjectReference) {
			or = (ObjectReference) v;
		}
		Type returnType = Type.getReturnType(methodDescriptor);
		return unboxValue(tr, or, returnType);
	}

	/**
	 * Null is allowed for object and void returns; a primitive return type with a null object is
	 * rejected.
	 */
	private Value unboxValue(ThreadReference tr, ObjectReference or, Type t) {
		ValueConverter<Value> vc =  getConverter(tr, t);
		if (vc instanceof PrimitiveValueConverter && or == null) throw new IllegalArgumentException("Primitive value can not be null");
		return vc.unbox(tr, or);
	}

	private static final Map<String, String> PRIMITIVE_NAMES = new HashMap<String, String>();
	static {
		PRIMITIVE_NAMES.put("Z", "Boolean");
		PRIMITIVE_NAMES.put("C", "Char");
		PRIMITIVE_NAMES.put("B", "Byte");
		PRIMITIVE_NAMES.put("S", "Short");
		PRIMITIVE_NAMES.put("I", "Int");
		PRIMITIVE_NAMES.put("J", "Long");
		PRIMITIVE_NAMES.put("D", "Double");
		PRIMITIVE_NAMES.put("F", "Float");
	}

	/**
	 * Throws IllegalStateException for any descriptor not in PRIMITIVE_NAMES.
	 */
	private static String getPrimitiveFieldName(String primitive) {
		String result = PRIMITIVE_NAMES.get(primitive);
		if (result == null) throw new IllegalStateException("could not find name for type " + primitive);
		return result;
	}

	/**
	 * Reads one field through the integration. A one-character signature is primitive and uses a
	 * typed getter; any other signature, arrays included, uses the Object getter.
	 */
	public Value getFieldValue(ObjectReference thisObject, Field field) {
		StopWatch sw = StopWatchImpl.create("DI#getFieldValue");
		try {
			String methodName;
			String signature;
			// For a long field, signature J gives method getFieldLongValue with descriptor
			// (Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)J.
			if (field.signature().length() == 1) {
				String s = getPrimitiveFieldName(field.signature());
				methodName = "getField" + s + "Value";
				signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)" + field.signature();
			} else {
				methodName = "getFieldValue";
				signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
			}

			// The declaring type's Class is sent, not the receiver's class, so fields of
			// superclasses resolve in their own class.
			return getFieldValue(thisObject, field.declaringType().classObject(), field.name(), methodName, signature);
		}
		finally {
			sw.stop();
		}
	}
	/**
	 * Looks for any method named getMultipleFieldValues on the integration type, whatever its
	 * descriptor, once per instance.
	 */
	public boolean isBatchFieldValuesQuerySupported() {
		if (batchFieldValuesQuerySupported == null) {
			List<Method> methods = debuggerIntegrationType.methodsByName("getMultipleFieldValues");
			batchFieldValuesQuerySupported = !methods.isEmpty();
			if (log.isEnabled()) log.log("batchFieldValuesQuerySupported=" + batchFieldValuesQuerySupported);
		}
		return batchFieldValuesQuerySupported;
	}

	/**
	 * Reads fields in up to nine batched remote calls, one per primitive descriptor plus one for
	 * all reference fields, and merges the results. Any exception is logged and gives an empty
	 * map.
	 */
	public Map<Field, Value> getFieldValues(ReferenceType type, ObjectReference thisObject, List<? extends Field> fields) {
		StopWatch sw = StopWatchImpl.create("DI#getFieldValues");
		try {
			try {
				Map<Field, Value> map = new HashMap<Field, Value>();
				// The eight primitive descriptors plus the Object descriptor, each used as a
				// filter for one call.
				Set<String> filterSignatures = new HashSet<String>(PRIMITIVE_NAMES.keySet());
				filterSignatures.add("Ljava/lang/Object;");
				ClassObjectReference classObjectRef = type.classObject();
				// Each pass adds only its own fields, so the passes never overwrite one another in
				// the merged map.
				for (String filterSignature: filterSignatures){
					Map<Field, Value> fieldValuesOfType = getFieldValuesOfType(classObjectRef, thisObject, fields, filterSignature);
					map.putAll(fieldValuesOfType);
				}
				return map;
			} catch (Exception ex) {
				log.error(ex);
				return Collections.emptyMap();
			}
		} finally {
			sw.stop();
		}
	}

	/**
	 * Filters fields by filterSignature, groups them by declaring type in first-seen order, and
	 * sends their names as one string; values come back in the same order. Any exception is logged
	 * and gives an empty map.
	 */
	private Map<Field, Value> getFieldValuesOfType(ClassObjectReference classObjectRef, ObjectReference thisObject, List<? extends Field> fields, String filterSignature) {
		try {
			// Group fields by declaring class
			LinkedHashMap<ReferenceType, ArrayList<Field>> groupedFilteredFields = new LinkedHashMap<ReferenceType, ArrayList<Field>>();
			StopWatch sw1 = StopWatchImpl.create("DI#getFieldValuesOfType#filterForSignature");
			String names;
			try {
				// filter for given signature and gather names of the required fields
				List<Field> filteredFields = new ArrayList<Field>(fields.size());
				// The Object filter takes every non-primitive field, arrays included; a primitive
				// filter takes only fields whose signature equals it exactly.
				for (Field field : fields) {
				    // skip primitive
					if(! PRIMITIVE_NAMES.containsKey(filterSignature) &&
                        (PRIMITIVE_NAMES.containsKey(field.signature()))) {
					    continue;
                    }

				    // With filter I, a field of type J is skipped, and so is every reference
				    // field.
				    if( PRIMITIVE_NAMES.containsKey( filterSignature ) &&
                        ! filterSignature.equals( field.signature())) {
					    continue;
                    }

				    filteredFields.add(field);
				}

				// LinkedHashMap keeps declaring types in first-seen order and the merge keeps
				// fields in list order, which the value mapping below depends on.
				groupedFilteredFields = filteredFields.stream().collect(Collectors.toMap(f -> f.declaringType(),
                                                                                         f -> new ArrayList<Field>(Arrays.asList(f)),
                                                                                         (list1, list2) -> {
                                                                                             list1.addAll(list2);
                                                                                             return list1;
                                                                                         },
                                                                                         LinkedHashMap<ReferenceType, ArrayList<Field>>::new));

                // Fields a and b of class A plus field c of class B give A#a|b|B#c, each class
                // name passed through RebelConventions.originalClassName.
                names = groupedFilteredFields.entrySet().stream()
                                                        .map((e) -> RebelConventions.originalClassName( e.getKey().name()) + "#" + // add delimiter between declaringClass and its fields
                                                                    e.getValue().stream().map((f) -> f.name()).collect(Collectors.joining("|")))
                                                        .collect(Collectors.joining("|"));
			} finally {
				sw1.stop();
			}
			// No matching field means no remote call for this filter.
			if (groupedFilteredFields.isEmpty()) return Collections.emptyMap();
			CollectionContext cc = new CollectionContext();
			try {
				StopWatch sw2 = StopWatchImpl.create("DI#getFieldValuesOfType#createRemoteArgumentObjects");
				StringReference namesRef;
				try {
					namesRef = createString(cc, names);
				} finally {
					sw2.stop();
				}

				String typeName = PRIMITIVE_NAMES.containsKey(filterSignature) ? PRIMITIVE_NAMES.get(filterSignature) : "";
				SilentDebuggerInvoker di = getSilentInvoker("getMultipleField" + typeName + "Values", "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)[" + filterSignature);
				// The name string stays pinned through cc until the finally block; the result
				// array is pinned too.
				ArrayReference resultArrayRef = (ArrayReference) di.invoke(cc, classObjectRef, thisObject, namesRef);
				// get the values
				StopWatch sw3 = StopWatchImpl.create("DI#getFieldValuesOfType#processReturnValue");
				try {
					List<Value> values = resultArrayRef.getValues();
					//map fields to values
					Map<Field,Value> map = new HashMap<Field, Value>();
					Iterator<Value> valuesIt = values.iterator();
					// Walks fields in the order the names were sent and takes the next value for
					// each; fewer values than fields throws and yields an empty map.
					for (Map.Entry<ReferenceType, ArrayList<Field>> entry: groupedFilteredFields.entrySet()) {
					    for (Field field : entry.getValue()) {
                            map.put(field, valuesIt.next());
                        }
					}
					return map;
				} finally {
					sw3.stop();
				}
			} finally {
				cc.release();
			}
		} catch (Exception ex) {
			if (log.isEnabled()) log.error(ex);
			return Collections.emptyMap();
		}
	}


	/**
	 * The name string is pinned for the call and released afterwards.
	 */
	private Value getFieldValue(ObjectReference thisObject, ClassObjectReference declaringClass, String name, String methodName, String signature) {
		// (Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)B
		CollectionContext cc = new CollectionContext();
		StringReference nameRef = createString(cc, name);
		try {
			// A missing getter makes getSilentInvoker return null, so the call throws.
			return getSilentInvoker(methodName, signature).invoke(cc, declaringClass, thisObject, nameRef);
		} finally {
			cc.release();
		}
	}

	/**
	 * Writes one field through the integration, choosing a typed setter for one-character
	 * signatures and the Object setter otherwise.
	 */
	public void setFieldValue(ObjectReference thisObject, Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
		String methodName;
		String signature;
		// An int field uses setFieldIntValue with descriptor
		// (Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;I)V.
		if (field.signature().length() == 1) {
			String s = getPrimitiveFieldName(field.signature());
			methodName = "setField" + s + "Value";
			signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;" + field.signature() + ")V";
		} else {
			methodName = "setFieldValue";
			signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V";
		}

		setFieldValue(thisObject, field.declaringType().classObject(), field.name(), value, methodName, signature);
	}

	/**
	 * Returns the remote void result; the public overload discards it.
	 */
	private Value setFieldValue(ObjectReference thisObject, ClassObjectReference declaringClass, String name, Value value, String methodName, String signature) throws InvalidTypeException {
		// (Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V

		CollectionContext cc = new CollectionContext();
		StringReference nameRef = createString(cc, name);

		try {
			return getSilentInvoker(methodName, signature).invoke(cc, declaringClass, thisObject, nameRef, value);
		} catch (InvokerException e) {
			// An InvalidTypeException wrapped by the silent invoker is unwrapped so callers see
			// the declared checked type; any other cause propagates wrapped.
			Throwable cause = e.getCause();
			if (cause instanceof InvalidTypeException) throw (InvalidTypeException)cause;
			throw e;
		} finally {
			cc.release();
		}
	}

	/**
	 * Sends all given classes in one Class[] to the integration's checkAndReload, run on the
	 * control thread.
	 */
	public void checkAndReload(List<ReferenceType> types) {
		SilentDebuggerInvoker di = getSilentInvoker("checkAndReload", "([Ljava/lang/Class;)V");

		CollectionContext cc = new CollectionContext();

		// Created before the try, so a failure here skips the finally; cc has nothing to release
		// until the array exists.
		ArrayReference classArray = createArray(diControlThread, cc, Class[].class, types.size());
		try {
			int i = 0;
			for (ReferenceType rt: types) {
				classArray.setValue(i, rt.classObject());
				++i;
			}
			// Change-detector, build-info and logger threads are fully resumed first, so they are
			// not left suspended while the control thread runs checkAndReload.
			resumeChangeDetector();
			di.invoke(cc, classArray);
		} catch (ClassNotLoadedException e) {
			// Setting Class mirrors into a Class[] is expected to succeed; failures become
			// unchecked.
			throw new IllegalStateException(e);
		} catch (InvalidTypeException e) {
			throw new IllegalStateException(e);
		} finally {
			cc.release();
		}
	}

	public ArrayIntegration getArrayIntegration() {
		return arrayIntegration;
	}

	/**
	 * Returns the type the integration maps rt to, or rt itself when the method is missing or the
	 * mapping equals rt; a null mapping is returned as null.
	 */
	public ReferenceType mapInnerClassType(ReferenceType rt) {
		ReferenceType currentRT = rt;
		SilentDebuggerInvoker di = getSilentInvoker("mapInnerClass", "(Ljava/lang/Class;)Ljava/lang/Class;");
		if (di != null) {
			ReferenceType mappedRT = readClassType(di.invoke(currentRT.classObject()));
			// A null mappedRT is not equal to currentRT, so it is returned.
			if(!currentRT.equals(mappedRT)){
				return mappedRT;
			}
		}
		return rt;
	}

	/**
	 * Holds jrvm.threadLock while scanning, so the thread list and suspend counts are not changed
	 * by other users of that lock meanwhile.
	 */
	private void resumeChangeDetector() {
		StopWatch sw = StopWatchImpl.create("DI#resumeChangeDetector");
		try {
			synchronized (jrvm.threadLock()) {
				for (ThreadReference tr : vm.allThreads()) {
					String trName = VmUtil.getThreadName(tr);
					// Threads matching none of the three name tests are left untouched.
					if (!VmUtil.isRebelChangeDetectorThreadName(trName) && !VmUtil.isBuildInfoThreadName(trName)
							&& !VmUtil.isRebelLoggerThreadName(trName)) {
						continue;
					}
					// Resumes until the count is zero, undoing every suspension, not just one.
					while (tr.suspendCount() > 0) {
						if (log.isEnabled()) log.log("Will resume " + trName + " from suspend " + tr.suspendCount());
						tr.resume();
					}
				}
			}
		} finally {
			sw.stop();
		}
	}

	/**
	 * Array helpers backed by optional integration methods; each method missing leaves its invoker
	 * null, and the helpers then return their input unchanged.
	 */
	public class ArrayIntegration {
		/**
		 * The single and batch conversions share a name and differ only in descriptor, which
		 * getInvoker keys on.
		 */
		private final SilentDebuggerInvoker arrayOriginal = getOriginalInvoker();
		private final SilentDebuggerInvoker convertToTargetCompatible = convertToTargetCompatibleInvoker();
		private final SilentDebuggerInvoker convertToTargetCompatibleBatch = convertToTargetCompatibleBatchInvoker();
		private final ArrayType objectArrayType;

		private ArrayIntegration(ArrayType objectArrayType) {
			this.objectArrayType = objectArrayType;
		}

		/**
		 * A missing method or a null array returns the input array itself.
		 */
		public ArrayReference getOriginal(ArrayReference arrayReference) {
			if (arrayOriginal == null || arrayReference == null) return arrayReference;
			return (ArrayReference) arrayOriginal.invoke(arrayReference);
		}

		/**
		 * Converts one value for storing into the given array; a primitive component type, an
		 * unloaded component class or a missing method all return the value unchanged.
		 */
		public ObjectReference convertToArrayCompatible(ArrayReference array, ObjectReference value) {
			if (convertToTargetCompatible == null || array == null) return value;

			ArrayType type = (ArrayType) array.referenceType();
			try {
				com.sun.jdi.Type componentType = type.componentType();
				// Primitive arrays take primitive values, which this conversion does not handle.
				if (!(componentType instanceof ReferenceType)) return value;
				return (ObjectReference) convertToTargetCompatible.invoke(value, ((ReferenceType)componentType).classObject());
			} catch (ClassNotLoadedException e) {
				return value;
			}
		}

		/**
		 * Batch form: the values go into a temporary Object[] and come back converted in one
		 * remote call. A missing method, unknown object array type, empty input, primitive
		 * component type or any exception returns the input list.
		 */
		public List<? extends Value> convertToArrayCompatible(ArrayReference array, List<? extends Value> values) {
			// naive fallback
			if (convertToTargetCompatibleBatch == null || objectArrayType == null) {
				return values;
			}

			// Checked before creating the temporary array, so empty input makes no remote object.
			if (values.isEmpty()) return values;

			ArrayType type = (ArrayType) array.referenceType();
			// Created with collection disabled directly, outside any CollectionContext; the
			// finally block re-enables it.
			ArrayReference inputArray = createArrayWithCollectionDisabled(objectArrayType, values.size());

			try {
				com.sun.jdi.Type componentType = type.componentType();
				// Returns before filling the array; the finally block still re-enables collection.
				if (!(componentType instanceof ReferenceType)) return values;
				inputArray.setValues(values);
				ClassObjectReference componentTypeClass = ((ReferenceType)componentType).classObject();
				ArrayReference resultArray = (ArrayReference) convertToTargetCompatibleBatch.invoke(inputArray, componentTypeClass);
				return resultArray.getValues();
			} catch (Exception e) {
				log.log("Failed to perform batch conversion");
				log.error(e);
				return values;
			} finally {
				// Runs on every path after creation, so the temporary array never stays pinned.
				inputArray.enableCollection();
			}
		}

		/**
		 * Retries until a new array has its collection disabled before the target VM could collect
		 * it.
		 */
		private ArrayReference createArrayWithCollectionDisabled(ArrayType arrayType, int size) {
			while(true) {
				try {
					ArrayReference inputArray = arrayType.newInstance(size);
					inputArray.disableCollection();
					return inputArray;
				} catch(ObjectCollectedException e) {
					// try again
				}
			}
		}

		private SilentDebuggerInvoker getOriginalInvoker() {
			return getSilentInvoker("arrayOriginal", "([Ljava/lang/Object;)[Ljava/lang/Object;");
		}

		private SilentDebuggerInvoker convertToTargetCompatibleInvoker() {
			return getSilentInvoker("convertToTargetCompatible", "(Ljava/lang/Object;Ljava/lang/Class;)Ljava/lang/Object;");
		}

		private SilentDebuggerInvoker convertToTargetCompatibleBatchInvoker() {
			return getSilentInvoker("convertToTargetCompatible", "([Ljava/lang/Object;Ljava/lang/Class;)[Ljava/lang/Object;");
		}
	}

	// ------- array ref instatiation section -------------

	private ArrayReference createArray(ThreadReference tr, CollectionContext cc, Class<?> arrayClass, int size) {
		// Accepts only array classes; for Class[].class the remote name is [Ljava.lang.Class;.
		if (! arrayClass.isArray()) {
			throw new IllegalArgumentException("expected array class " + arrayClass);
		}
		// The name is read inside the retry loop, through the supplier.
		return createArray(tr, cc, () -> arrayClass.getName(), size);
	}

	/**
	 * Takes a binary array name such as [Ljava.lang.Object; or [[I; names not starting with [ are
	 * rejected.
	 */
	private ArrayReference createArray(ThreadReference tr, CollectionContext cc, String arrayClassName, int size) {
		if (! arrayClassName.startsWith("[")) {
			throw new IllegalArgumentException("expected array class name " + arrayClassName);
		}
		return createArray(tr, cc, () -> arrayClassName, size);
	}

	/**
	 * Resolves the array class with Class.forName on tr, instantiates it and pins it in cc. If the
	 * class object or the array is collected in between, the whole sequence starts again.
	 */
	private ArrayReference createArray(ThreadReference tr, CollectionContext cc, Supplier<String> classNameSupplier, int size) {
		while(true) {
			try {
				// Throws ObjectCollectedException when the string or class object was collected,
				// which reaches the catch below.
				ClassObjectReference classArrayClass = classForName(tr, cc, classNameSupplier.get());
				ArrayReference objectArray = ((ArrayType)classArrayClass.reflectedType()).newInstance(size);
				disableCollection(cc, objectArray);
				return objectArray;
			} catch(ObjectCollectedException e) {
				// try again
			}
		}
	}

	// --------- ClassType instantiation section ---------------------------------

	/**
	 * Get all versions of classes by their name
	 *
	 * Returns <code>null</code> if that feature is not supported/implemented by remote JVM
	 */
	public List<ReferenceType> getAllVersionsOfClassesByName(String className) {
		SilentDebuggerInvoker di = getSilentInvoker("getAllVersionsOfClassesByName", "(Ljava/lang/String;)[Ljava/lang/Class;");
		if (di == null) return null;

		CollectionContext cc = new CollectionContext();
		StopWatch sw = StopWatchImpl.create("DI#getAllVersionsOfClassesByName");
		try {
			try {
				StringReference stringOnVM = createString(cc, className);
				// Up to five remote attempts; null means all of them hit a collected object.
				ArrayReference classes = getArrayReferenceOfAllVersionsOfClasses(stringOnVM, di, cc);
				if(classes == null) {
					return null;
				}
				// An empty remote array gives an immutable empty list.
				if (classes.length() == 0) return Collections.emptyList();
				List<ReferenceType> asReferenceType = new ArrayList<ReferenceType>();
				for (Value value : classes.getValues()) {
					asReferenceType.add(readClassType(value));
				}
				return asReferenceType;
			} catch (InvokerException e) {
				// Wrapped remote failures give null, the same as an unsupported feature.
				log.log("Cannot get all versions of classes from JVM");
				return null;
			}
		} finally {
			cc.release();
			sw.stop();
		}
	}

	/**
	 * Tries five times, swallowing ObjectCollectedException each time, and returns null if all
	 * five fail.
	 */
	private ArrayReference getArrayReferenceOfAllVersionsOfClasses(StringReference className, SilentDebuggerInvoker di, CollectionContext cc) {
		int maximumNumberOfTries = 5;
		for(int i = 0; i < maximumNumberOfTries; i++) {
			try {
				return (ArrayReference) di.invoke(cc, className);
			} catch(ObjectCollectedException e) {
				// too bad, try again
			}
		}
		// there is nothing left to do, just give up.
		return null;
	}

	/**
	 * Returns the first loaded class with that name, or null when none is loaded; with several
	 * loaders the pick depends on the VM's list order.
	 */
	private ClassType classByName(String name) {
		List<ReferenceType> types = vm.classesByName(name);
		if (types == null || types.isEmpty()) return null;
		return (ClassType)types.get(0);
	}

	/**
	 * Calls java.lang.Class.forName(String) in the target on tr, single-threaded, and pins the
	 * resulting class object in cc.
	 */
	private ClassObjectReference classForName(ThreadReference tr, CollectionContext cc, String className) {
		try {
			// Assumes java.lang.Class is loaded, which get(0) requires.
			List<ReferenceType> classes = vm.classesByName(Class.class.getName());
			ClassType classType = (ClassType)classes.get(0);
			Method forName = classType.concreteMethodByName("forName", "(Ljava/lang/String;)Ljava/lang/Class;");
			List<StringReference> arguments = new ArrayList<StringReference>();
			StringReference classNameRef = createString(cc, className);
			arguments.add(classNameRef);
			// Checked before the call, as in prepareInvoke.
			validateMethodArguments(forName);
			arguments = prepareArguments(vm, arguments);
			// Called directly, without the control-thread lock or watchdogs of
			// invokeDebuggerMethod.
			Value v = classType.invokeMethod(tr, forName, arguments, ObjectReference.INVOKE_SINGLE_THREADED);
			disableCollection(cc, (ClassObjectReference)v);
			return (ClassObjectReference)v;
		} catch(ObjectCollectedException e) {
			// Rethrown unwrapped so createArray's retry loop catches it; every other failure is
			// wrapped unchecked.
			throw e;
		} catch(Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only for the JDK's own JDI implementation attached to a VM whose name contains the tested
	 * marker. If reading the method's argument types throws InternalException, every loaded type
	 * whose classLoader call also throws is removed through VmUtil.removeReferenceType.
	 */
	private void validateMethodArguments(Method method) {
		VirtualMachine vm = method.virtualMachine();
		// On any other VM or JDI implementation the method returns without a remote request.
		if (vm.name().indexOf("J9") == -1 || ! vm.getClass().getName().startsWith("com.sun.tools.jdi")) return;
		try {
			method.argumentTypes();
		} catch(InternalException e) {
			// Walks all loaded classes, one classLoader request each, which can be slow on large
			// VMs.
			for (ReferenceType rt: vm.allClasses()) {
				try {
					rt.classLoader();
				} catch (InternalException ie) {
					if (log.isEnabled()) log.log("evicting " + rt.name() + " because of " + ie);
					VmUtil.removeReferenceType(rt);
				}
			}
		}
		catch(ClassNotLoadedException ee) { }
	}


	/**
	 * Guards invocations on the control thread across local Java threads; reentrant, so a nested
	 * enterInvoke on the same local thread does not block.
	 */
	private final ReentrantLock diControlThreadLocker = new ReentrantLock();

	/**
	 * Blocks until no other local thread is invoking on the control thread; other target threads
	 * are not locked.
	 */
	private void enterInvoke(ThreadReference tr) {
		StopWatch sw = StopWatchImpl.create("DI#enterInvoke");
		try {
			if (isDIControlThread(tr)) {
				diControlThreadLocker.lock();
			 	// Counted under the lock, so concurrent increments are not lost.
			 	invokeCount++;
			}
		} finally {
			sw.stop();
		}
	}

	/**
	 * Must pair with enterInvoke on the same local thread, otherwise ReentrantLock.unlock throws
	 * IllegalMonitorStateException.
	 */
	private void exitInvoke(ThreadReference tr) {
		if (isDIControlThread(tr)) {
			diControlThreadLocker.unlock();
		}
	}

	/**
	 * True while any local thread holds the lock, including between nested enters.
	 */
	public boolean isInvoking() {
		return diControlThreadLocker.isLocked();
	}

	private final Map<String, DebuggerInvoker> invokers = new HashMap<String, DebuggerInvoker>();

	static volatile boolean invoking = false;

	/**
	 * Synchronized so concurrent lookups share one cache entry per name plus descriptor; a missing
	 * method is not cached and is looked up again next time.
	 */
	private synchronized DebuggerInvoker getInvoker(String name, String desc) {
		StopWatch sw = StopWatchImpl.create("DI#getInvoker");
		try {
			DebuggerInvoker di = invokers.get(name+desc);
			if (di != null) return di;
			Method m = debuggerIntegrationType.concreteMethodByName(name, desc);
			if (m != null) {
				di = new DebuggerInvoker(m);
				invokers.put(name+desc, di);
				return di;
			}
			// Null tells callers the integration in this VM does not offer that method.
			return null;
		} finally {
			sw.stop();
		}
	}

	/**
	 * A new wrapper each call, sharing the cached invoker's Method; null when the method is
	 * missing.
	 */
	private SilentDebuggerInvoker getSilentInvoker(String name, String desc) {
		DebuggerInvoker di = getInvoker(name, desc);
		if (di == null) return null;
		return new SilentDebuggerInvoker(di);
	}

	/**
	 * Invoker whose remote exceptions surface as InvocationException, used for invokeMethod and
	 * replacement calls.
	 */
	class DebuggerInvoker extends AbstractDebuggerInvoker<InvocationException> {

		/**
		 * The explicit class is used for replacement methods, which live outside the integration
		 * type.
		 */
		DebuggerInvoker(Method method, ClassType methodClass) {
			super(method, methodClass);
		}

		DebuggerInvoker(Method method) {
			super(method, debuggerIntegrationType);
		}

		/**
		 * InvocationException is returned for the caller to throw; unchecked exceptions are
		 * rethrown; any other checked exception is thrown wrapped in InvokerException.
		 */
		InvocationException handleException(Exception e) {
			if (e instanceof InvocationException) return (InvocationException)e;
			if (e instanceof RuntimeException) throw (RuntimeException)e;
			throw new InvokerException(e);
		}
	}

	/**
	 * Invoker whose failures are all unchecked, so callers need no throws clause.
	 */
	class SilentDebuggerInvoker extends AbstractDebuggerInvoker<RuntimeException> {

		SilentDebuggerInvoker(DebuggerInvoker di) {
			super(di.method, debuggerIntegrationType);
		}

		/**
		 * Returns instead of throwing; invokeOnThread throws whatever is returned.
		 */
		RuntimeException handleException(Exception e) {
			if (e instanceof RuntimeException) return (RuntimeException)e;
			return new InvokerException(e);
		}
	}

	/**
	 * Unchecked wrapper for checked JDI failures; callers such as setFieldValue inspect its cause.
	 */
	static class InvokerException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		InvokerException(Exception cause) {
			super(cause);
		}
	}

	/**
	 * Common invoke path: lock, suspension check, argument validation, invoke with retries,
	 * optional pinning of the result, and exception mapping by the subclass.
	 */
	abstract class AbstractDebuggerInvoker<T extends Exception> {
		final Method method;
		final ClassType methodClass;

		AbstractDebuggerInvoker(Method method, ClassType methodClass) {
			this.method = method;
			this.methodClass = methodClass;
		}

		/**
		 * Runs on the control thread, single-threaded, without pinning the result.
		 */
		Value invoke(Value... arguments) throws T {
			return invokeOnThread(diControlThread, null, Arrays.asList(arguments), ObjectReference.INVOKE_SINGLE_THREADED);
		}

		/**
		 * Like the variant above, but an object result is pinned in cc until the caller releases
		 * it.
		 */
		Value invoke(CollectionContext cc, Value... arguments) throws T {
			return invokeOnThread(diControlThread, cc, Arrays.asList(arguments), ObjectReference.INVOKE_SINGLE_THREADED);
		}

		/**
		 * tr may be any target thread; the lock and the suspend-count check apply only when it is
		 * the control thread.
		 */
		Value invokeOnThread(ThreadReference tr, CollectionContext cc, List<? extends Value> arguments, int options) throws T {
			StopWatch sw = StopWatchImpl.create("DI#invokeOnThread");
			try {
				String trNameForLogging = null;
				if (log.isEnabled()) {
					trNameForLogging = isDIControlThread(tr) ? "rebel-debugger-thread" : tr.name();
					log.log("enter invokeOnThread " + trNameForLogging + " " + method.declaringType().name() + "#" + method.name() + " " + tr.suspendCount());
				}
				// Locked before the suspend-count check, so the check and the call see the same
				// state for the control thread.
				enterInvoke(tr);
				try {
					// JDI requires a suspended thread for method invocation; a control thread at
					// count 0 is rejected with IllegalStateException.
					if (isDIControlThread(tr) && tr.suspendCount() == 0) {
						IllegalStateException ie = new IllegalStateException("debugger control thread suspend count=" + tr.suspendCount());
						if (log.isEnabled()) log.error(ie);
						throw ie;
					}
					// May evict unreadable reference types before the call, only on the VMs
					// validateMethodArguments checks.
					prepareInvoke();
					try {
						return invokeInternal(tr, cc, arguments, options);
					} catch (Exception e) {
						log.error(e);
						// Every failure is logged before the subclass maps it.
						throw handleException(e);
					}
				} finally {
					exitInvoke(tr);
					if (log.isEnabled()) log.log("exit invokeOnThread " + trNameForLogging + " " + method.declaringType().name() + "#" + method.name() + " " + tr.suspendCount() + " " + tr.isSuspended() + " " + tr.status() + " " + tr.isAtBreakpoint());
				}
			} finally {
				sw.stop();
			}
		}

		private void prepareInvoke() {
			StopWatch sw = StopWatchImpl.create("DI#prepareInvoke");
			try {
				validateMethodArguments(method);
			} finally {
				sw.stop();
			}
		}

		/**
		 * Retries on IncompatibleThreadStateException with a 100 ms pause. attempts goes 5, 4, 3,
		 * 2, 1, 0, so up to six calls with five sleeps; the failure on attempt 0 is thrown. Other
		 * exceptions propagate at once.
		 */
		private Value invokeInternal(ThreadReference tr, CollectionContext cc, List<? extends Value> arguments, int options) throws Exception {
			int attempts = 5;
			Value result = null;

			while(true) {
				if (attempts < 0) return result;
				try {
					try {
						result = invokeDebuggerMethod(vm, getDebuggerThread(), tr, methodClass, method, arguments, options);
						// Only object results are pinned, and only when the caller passed a
						// context.
						if (cc != null && result instanceof ObjectReference) disableCollection(cc, (ObjectReference)result);
						return result;
					} catch(IncompatibleThreadStateException ex) {
						// Checked before the decrement in finally, so the sixth failure is
						// rethrown.
						if (attempts == 0)	throw ex;
						Thread.sleep(100);
					}
				} finally {
					--attempts;
				}
			}
		}

		abstract T handleException(Exception e);
	}

	/**
	 * Tries to resume thread that is blocked on a monitor that is currently owned by
	 * another thread that is currently suspended.
	 */
	private static boolean resumeContender(ThreadReference tr) {
		try {
			// Suspended here because JDI answers currentContendedMonitor only for a suspended
			// thread; the finally block undoes it.
			tr.suspend();
			ObjectReference monitor = tr.currentContendedMonitor();
			if (monitor == null) return false;
			ThreadReference owner = monitor.owningThread();
			if (owner == null) return false;
			// Resumes the owner until it runs, clearing all its suspensions so it can release the
			// monitor.
			while(owner.isSuspended()) {
				owner.resume();
				if (log.isEnabled()) log.log("resuming " + owner.name() + " because it blocks debugger control thread");
			}
			return true;
		} catch(IncompatibleThreadStateException e) {
			// thread is not in a valid state for querying its contended monitor
			return false;
		} catch(UnsupportedOperationException e) {
			// operation not supported by the target vm
			return false;
		} finally {
			// Balances the suspend above on every path, including the early false returns.
			tr.resume();
		}
	}

	/**
	 * True when VmUtil recognizes the thread, or when either of its two outermost frames is in a
	 * class under the two package prefixes tested.
	 */
	private static boolean isRebelThread(ThreadReference tr) {
		StopWatch sw = StopWatchImpl.create("DI#isRebelThread");
		try {
			if (VmUtil.isRebelThread(tr)) return true;
			try {
				List<StackFrame> frames = tr.frames();

				// frames() lists innermost first, so starting at size - 2 visits the last two
				// entries; with 10 frames those are indices 8 and 9.
				for (Iterator<StackFrame> i = frames.listIterator(Math.max(0, frames.size() - 2)); i.hasNext();) {
					StackFrame sf = i.next();
					String s = sf.location().declaringType().name();
					// A thread whose frames cannot be read answers false through the catch.
					if (s.startsWith("com.talnolio.j") || s.startsWith("org.zeroturnaround.j")) return true;
				}
				return false;
			} catch (IncompatibleThreadStateException e) {
				return false;
			}
		} finally {
			sw.stop();
		}
	}

	/**
	 * Resume rebel framework threads that are suspended more than once, down to
	 * suspend count 1.
	 */
	private static void resumeRebelThreads(VirtualMachine vm, ThreadReference debuggerThread) {
		StopWatch sw = StopWatchImpl.create("DI#resumeRebelThreads");
		// While the VM-wide suspend holds, each count includes it, so count 1 means the thread was
		// otherwise running. A rebel thread seen at 3 is resumed to 1, and the final vm.resume
		// brings it to 0.
		vm.suspend();
		try {
			for (ThreadReference tr : vm.allThreads()) {
				// Threads at breakpoints and the control thread keep their suspensions.
				if (tr.suspendCount() == 1) continue;
				if (tr.isAtBreakpoint()) continue;
				if (debuggerThread.equals(tr)) continue;
				if (isRebelThread(tr)) {
					if (log.isEnabled()) log.log("resuming rebel thread " + tr.name());
					while(tr.suspendCount() > 1) {
						tr.resume();
					}
				}
			}
		} finally {
			vm.resume();
			sw.stop();
		}
	}

	/**
	 * Only the JDK's own JDI implementation gets wrapped arguments; other implementations receive
	 * the list as given.
	 */
	private static <T extends Value> List<T> prepareArguments(VirtualMachine vm, List<T> arguments) {
		if (! vm.getClass().getName().startsWith("com.sun.tools.jdi")) return arguments;
		List<T> result = new ArrayList<T>();
		for (T v : arguments) {
			result.add(SunObjectReferenceProxyFactory.<T>wrap(v));
		}
		return result;
	}

	/**
	 * Runs one JDI invokeMethod and schedules three watchdogs meanwhile: contender resumption
	 * every 3 s from 2 s, monitor-owner resumption at 20 s and a thread resume at 30 s. All three
	 * are cancelled when the invoke returns or throws.
	 */
	private static Value invokeDebuggerMethod(final VirtualMachine vm, final ThreadReference debuggerThread, final ThreadReference tr, ClassType ct, final Method method, List<? extends Value> arguments, int options) throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {
		StopWatch sw = StopWatchImpl.create("DI#invokeDebuggerMethod");
		try {
			// The contender watchdog acts only when the call runs on the control thread.
			final boolean isDebuggerThread = debuggerThread.equals(tr);

			// Arguments are wrapped here too, so callers going through doAttach get the same
			// treatment.
			arguments = prepareArguments(vm, arguments);

			Runnable resumeContender = new Runnable() {
				@Override
				public void run() {
					StopWatch sw = StopWatchImpl.create("DI#resumeContender");
					try {
						boolean resumed = false;
						// First tries to free the owner of the monitor the thread is waiting for;
						// if there is none, rebel threads are resumed instead.
						if (isDebuggerThread) {
							resumed = resumeContender(tr);
							if (! resumed) {
								resumeRebelThreads(vm, debuggerThread);
							}
						}
					} finally {
						sw.stop();
					}
				}
			};
			// Runs at 2, 5, 8, ... seconds until the invoke ends or ResumeAllBlockers cancels it
			// at 20 s.
			final ScheduledFuture<?> contenderFuture = scheduler.scheduleAtFixedRate(resumeContender, 2, 3, TimeUnit.SECONDS);

			// At 20 s, stops contender resumption, then, under a VM-wide suspend, resumes every
			// non-control thread that owns a monitor down to count 1, logging each thread's stack
			// when logging is on.
			final class ResumeAllBlockers implements Runnable {
				ScheduledFuture<?> ft;
				ResumeAllBlockers(ScheduledFuture<?> ft) {
					this.ft = ft;
				}
				public void run() {
					log.log("start ResumeAllBlockers");
					// cancel(false) lets a run already in progress finish but prevents later runs.
					ft.cancel(false);
					vm.suspend();
					try {
						log.log("possibe deadlock while invoking method, resume all threads that hold a monitor");
						for (ThreadReference tr: vm.allThreads()) {
							try {
								if (log.isEnabled()) {
									log.log("thread - " + tr.name() + " suspend count=" + tr.suspendCount());
								}
								List<ObjectReference> monitors = tr.ownedMonitors();
								// ownedMonitors needs a suspended thread; the VM-wide suspend
								// above provides it.
								if (!debuggerThread.equals(tr) && monitors != null && ! monitors.isEmpty()) {
									if (tr.suspendCount() > 1) {
										if (log.isEnabled()) {
											log.log("resuming " + tr.name() + " because it has a monitor");
										}
										// Count 1 here is the VM-wide suspend alone, so the
										// vm.resume in finally leaves these threads running.
										while (tr.suspendCount() > 1) {
											tr.resume();
										}
									}
								}
								if (log.isEnabled()) {
									List<StackFrame> stack = tr.frames();
									for (StackFrame sf : stack) {
										Location loc = sf.location();
										String sourceName = "unknown";
										try {
											sourceName = loc.sourceName();
										} catch(AbsentInformationException e) {
											// just swallow
										}
										log.log("\t" + loc.declaringType().name()
												+ "." + loc.method().name()
												+ "(" + sourceName + ":" + loc.lineNumber() + ")");
									}
								}
							} catch (IncompatibleThreadStateException e) {
								log.log("got IncompatibleThreadStateException");
							} catch (UnsupportedOperationException e){
								log.log("got UnsupportedOperationException");
							}
						}
					}
					catch (Exception e) {
						log.error(e);
					}
					finally {
						vm.resume();
					}
					log.log("end ResumeAllBlockers");
				}
			}

			// Given the contender future so it can stop that watchdog before acting.
			final ScheduledFuture<?> blockerFuture = scheduler.schedule(new ResumeAllBlockers(contenderFuture), 20, TimeUnit.SECONDS);

			// At 30 s, logs every thread not at a breakpoint, then suspends the control thread
			// once and resumes the VM once, so the control thread's count is unchanged while every
			// other thread's count drops by one.
			final class ResumeAllThreads implements Runnable {
				ResumeAllThreads() {
				}
				public void run() {
					log.log("start ResumeAllThreads");
					vm.suspend();
					try {
						log.log("possibe deadlock while invoking method, resuming all threads");
						for (ThreadReference tr : vm.allThreads()) {
							if (log.isEnabled()) {
								log.log("thread - " + tr.name() + " suspend count=" + tr.suspendCount() + " at breakpoint=" + tr.isAtBreakpoint());
							}
							// Threads at breakpoints are skipped only for stack logging; the final
							// vm.resume still applies to them.
							if (tr.isAtBreakpoint()) continue;
							if (log.isEnabled()) {
								try {
									List<StackFrame> stack = tr.frames();
									for (StackFrame sf : stack) {
										Location loc = sf.location();
										String sourceName = "unknown";
										try {
											sourceName = loc.sourceName();
										} catch(AbsentInformationException e) {
											// just swallow
										}
										log.log("\t" + loc.declaringType().name()
												+ "." + loc.method().name()
												+ "(" + sourceName + ":" + loc.lineNumber() + ")");
									}
								} catch (IncompatibleThreadStateException e) {
									log.log("got IncompatibleThreadStateException");
								}
							}

						}
					}
					catch (Exception e) {
						log.error(e);
					}
					finally {
						vm.resume();
					}
					// The suspend and resume in the try and finally above cancel out; this pair
					// makes the net change.
					debuggerThread.suspend();
					vm.resume();
					log.log("end ResumeAllThreads");
				}
			}

			// Runs even if ResumeAllBlockers already ran, since only the contender future is
			// cancelled by it.
			final ScheduledFuture<?> deadlockFuture = scheduler.schedule(new ResumeAllThreads(), 30, TimeUnit.SECONDS);

			try {
				// Blocks until the target method returns; the watchdogs run meanwhile on the
				// scheduler thread.
				return ct.invokeMethod(tr, method, arguments, options);
			} catch (RuntimeException e) {
			    if (arguments.size() != 0 && log.isEnabled()) {
			        log.log("invoke target " + ct.getClass().getName() + " " + ct.virtualMachine().getClass().getName() + " for " + method.name());
			        for (Value v : arguments) {
			            if (v != null && v.virtualMachine() != null) log.log("invoke param " + v.getClass().getName() + " " + v.virtualMachine().getClass().getName());
			        }
			    }
			    throw e;
			} finally {
				// Cancelled without interrupting, so a watchdog already running completes its
				// pass.
				contenderFuture.cancel(false);
				blockerFuture.cancel(false);
				deadlockFuture.cancel(false);
			}
		} finally {
			sw.stop();
		}
	}


	/**
	 * Maps an ASM type sort to a cached converter; arrays and objects both go to
	 * ObjectValueConverter.
	 */
	private ValueConverter<Value> getConverter(ThreadReference tr, Type t) {
		switch (t.getSort()) {
			case Type.VOID:
				return getConverter(VoidValueConverter.class);
			case Type.BOOLEAN:
				return getConverter(BooleanValueConverter.class);
			case Type.CHAR:
				return getConverter(CharValueConverter.class);
			case Type.BYTE:
				return getConverter(ByteValueConverter.class);
			case Type.SHORT:
				return getConverter(ShortValueConverter.class);
			case Type.INT:
				return getConverter(IntegerValueConverter.class);
			case Type.FLOAT:
				return getConverter(FloatValueConverter.class);
			case Type.LONG:
				return getConverter(LongValueConverter.class);
			case Type.DOUBLE:
				return getConverter(DoubleValueConverter.class);
			// Covers the ARRAY and OBJECT sorts, whose values pass through unboxed.
			default:
				return getConverter(ObjectValueConverter.class);
		}
	}

	/**
	 * Boxes a JDI value into a remote object for an Object-typed parameter, and unboxes a remote
	 * object back to the declared type's value.
	 */
	abstract class ValueConverter<T extends Value> {
		abstract ObjectReference box(ThreadReference tr, CollectionContext cc, T v);
		abstract T unbox(ThreadReference tr, ObjectReference or);
	}

	/**
	 * Void cannot be an argument; as a return it becomes the VM's void mirror, whatever was
	 * returned.
	 */
	class VoidValueConverter extends ValueConverter<VoidValue> {
		ObjectReference box(ThreadReference tr, CollectionContext cc, VoidValue v) {
			throw new IllegalStateException("Can not box void value");
		}
		VoidValue unbox(ThreadReference tr, ObjectReference or) {
			return vm.mirrorOfVoid();
		}
	}

	/**
	 * References are passed through unchanged both ways, including null.
	 */
	class ObjectValueConverter extends ValueConverter<ObjectReference> {
		ObjectReference box(ThreadReference tr, CollectionContext cc, ObjectReference v) {
			return v;
		}
		ObjectReference unbox(ThreadReference tr,  ObjectReference or) {
			return or;
		}
	}

	class BooleanValueConverter extends PrimitiveValueConverter<BooleanValue> {
		BooleanValueConverter() {
			super(Boolean.class, "booleanValue", "Z");
		}
	}

	class ByteValueConverter extends PrimitiveValueConverter<ByteValue> {
		ByteValueConverter() {
			super(Byte.class, "byteValue", "B");
		}
	}

	class CharValueConverter extends PrimitiveValueConverter<CharValue> {
		CharValueConverter() {
			super(Character.class, "charValue", "C");
		}
	}

	class FloatValueConverter extends PrimitiveValueConverter<FloatValue> {
		FloatValueConverter() {
			super(Float.class, "floatValue", "F");
		}
	}

	class DoubleValueConverter extends PrimitiveValueConverter<DoubleValue>{
		DoubleValueConverter() {
			super(Double.class, "doubleValue", "D");
		}
	}

	class IntegerValueConverter extends PrimitiveValueConverter<IntegerValue> {
		IntegerValueConverter() {
			super(Integer.class, "intValue", "I");
		}
	}

	class LongValueConverter extends PrimitiveValueConverter<LongValue> {
		LongValueConverter() {
			super(Long.class, "longValue", "J");
		}
	}

	class ShortValueConverter extends PrimitiveValueConverter<ShortValue> {
		ShortValueConverter() {
			super(Short.class, "shortValue", "S");
		}
	}


	/**
	 * Boxes by calling the wrapper's one-argument constructor in the target and unboxes by calling
	 * its xxxValue method, both on the caller's thread, single-threaded. Methods are looked up on
	 * first use and cached.
	 */
	abstract class PrimitiveValueConverter<T extends PrimitiveValue> extends ValueConverter<T> {
		final ClassType classType;
		final String unboxMethodName;
		final String primitiveDesc;
		Method unboxMethod;
		Method boxConstructor;

		PrimitiveValueConverter(Class<?> wrapperClass, String unbox, String primitiveDesc) {
			// Resolved in the target VM at construction, so the wrapper class must already be
			// loaded there.
			classType = classByName(wrapperClass.getName());
			unboxMethodName = unbox;
			this.primitiveDesc = primitiveDesc;
		}

		private synchronized Method getBoxConstructor() {
			if (boxConstructor == null) {
				// For Integer the constructor descriptor is (I)V.
				boxConstructor = classType.concreteMethodByName("<init>", "(" + primitiveDesc + ")V");
			}
			return boxConstructor;
		}

		/**
		 * Retries when the new wrapper is collected before its collection is disabled; other
		 * failures become RuntimeException.
		 */
		ObjectReference box(ThreadReference tr, CollectionContext cc, T v) {
			try {
				while(true) {
					try {
						// Each boxed argument is pinned through the outer instance's cc, released
						// after the invoke.
						ObjectReference o = classType.newInstance(tr, getBoxConstructor(), Arrays.asList(v), ObjectReference.INVOKE_SINGLE_THREADED);
						DebuggerIntegration.this.disableCollection(cc, o);
						return o;
					} catch(ObjectCollectedException e) {
						// retry in case of exception
					}
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		private synchronized Method getUnboxMethod() {
			if (unboxMethod == null) {
				// For Long this looks up longValue with descriptor ()J.
				unboxMethod = classType.concreteMethodByName(unboxMethodName, "()" + primitiveDesc);
			}
			return unboxMethod;
		}

		T unbox(ThreadReference tr, ObjectReference or) {
			try {
				// A null or collected object throws; checked JDI exceptions are wrapped unchecked.
				return narrow(or.invokeMethod(tr, getUnboxMethod(), Collections.<Value>emptyList(), ObjectReference.INVOKE_SINGLE_THREADED));
			} catch (RuntimeException e) {
				throw e;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@SuppressWarnings("unchecked")
		T narrow(Value v) {
			return (T) v;
		}
	}

	/**
	 * One converter per converter class, created on first request; the synchronized map protects
	 * each get and put, not the pair.
	 */
	private final Map<Class<? extends ValueConverter<?>>, ValueConverter<Value>> valueConverters = Collections.synchronizedMap(new HashMap<Class<? extends ValueConverter<?>>, ValueConverter<Value>>());

	/**
	 * Two concurrent first requests may each create a converter; the later put stays in the map.
	 */
	private ValueConverter<Value> getConverter(Class<? extends ValueConverter<?>> converterClass) {
		ValueConverter<Value> converter = valueConverters.get(converterClass);
		if (converter == null) {
			converter = createConverter(converterClass);
			valueConverters.put(converterClass, converter);
		}
		return converter;
	}

	private ValueConverter<Value> createConverter(Class<? extends ValueConverter<?>> converterClass) {
		try {
			 @SuppressWarnings("unchecked")
			Constructor<ValueConverter<Value>> c = (Constructor<ValueConverter<Value>>)converterClass.getDeclaredConstructor(getClass());
			return c.newInstance(this);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Shuts down the scheduler shared by all instances, after which new watchdog tasks are
	 * rejected; call only when no further invocations will run.
	 */
	public static void stopThreads() {
		scheduler.shutdownNow();
	}

	/**
	 * Only the isBeforeReload cache is reset; replacement methods, invokers and converters stay as
	 * loaded.
	 */
	public void clearCachedData() {
		beforeReload = null;
	}
}
