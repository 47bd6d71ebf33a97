/*
 * Connects a debugger to a helper class inside the debuggee VM. attach runs a factory method in
 * the target on a background thread, and if that method returns a Class object, the class is
 * wrapped for later calls. Each later request becomes a static call on that class: declared
 * methods and fields, field reads and writes, reflective invokes and reload checks. These calls go
 * through cached invoker objects, which pin object arguments against collection, require the
 * calling thread to have a suspend count of exactly one, and serialize calls on the stored
 * debugger thread with a lock. Values cross as Object, so per-type converters box primitives by
 * constructing wrapper objects in the target and unbox them by calling the wrapper's xxxValue
 * method.
 */
package com.talnolio.jdi.util;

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
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveType;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VMDisconnectedException;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VoidValue;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.objectweb.asm.Type;

public class DebuggerIntegration {

    private static final Logger log = Logger.getLogger("di");

    /**
     * These are passed as the two int arguments of the target's attach(IILjava/lang/String;)
     * method, so the helper can check which protocol the debugger speaks.
     */
    private static final int MAJOR_VERSION = 1;
    private static final int MINOR_VERSION = 0;


    /**
     * Its static methods serve every request. It is the type reflected by the Class object that
     * the target's attach returned.
     */
    private final ClassType debuggerIntegrationType;
    /**
     * Silent invokes run on this thread, and it is the only thread whose invokes are locked and
     * counted.
     */
    private final ThreadReference thread;
    private final VirtualMachine vm;
    /**
     * Incremented once per invoke made on the stored thread and exposed through getInvokeCount.
     */
    private int invokeCount = 0;

    public DebuggerIntegration(VirtualMachine vm, ClassType type, ThreadReference thread) {
        this.debuggerIntegrationType = type;
        this.thread = thread;
        this.vm = vm;
    }


    /**
     * Returns at once. The target-side attach call runs on a new thread, so the caller is not held
     * while the target executes it, and its outcome is only logged.
     */
    public static void attach(final JRVirtualMachine vm, final ClassType factoryType, final ThreadReference thread) {
        new Thread(new Runnable() {
            public void run() {
                boolean success = doAttach(vm, factoryType, thread);
                if (log.isEnabled()) {
                    log.log("attach result = " + success);
                }
            }
        }, "rebel-attach").start();
    }

    /**
     * Returns true only when the target's attach returns a Class object. Any other result gives
     * false, as does any exception, which is logged when logging is on.
     */
    private static boolean doAttach(JRVirtualMachine vm, ClassType factoryType, ThreadReference thread) {
        String ideIdentification = Configuration.getInstance().ideIdentification();
        if (log.isEnabled()) {
            log.log("Attaching major=" + MAJOR_VERSION + ", minor=" + MINOR_VERSION + " with description '" + ideIdentification + "'.");
        }

        VirtualMachine underlyingVm = vm.underlying();
        List<Value> arguments = new ArrayList<Value>();
        StringReference ideIdentificationRef;
        // The whole VM is suspended while the string is mirrored and pinned, so the new String
        // object cannot be collected before disableCollection takes effect.
        underlyingVm.suspend();
        try {
            ideIdentificationRef = underlyingVm.mirrorOf(ideIdentification);
            ideIdentificationRef.disableCollection();
        }
        finally {
            underlyingVm.resume();
        }

        try {
            arguments.add(underlyingVm.mirrorOf(MAJOR_VERSION));
            arguments.add(underlyingVm.mirrorOf(MINOR_VERSION));
            arguments.add(ideIdentificationRef);
            Method m = factoryType.concreteMethodByName("attach", "(IILjava/lang/String;)Ljava/lang/Object;");
            // INVOKE_SINGLE_THREADED lets only the given thread run in the target during the call.
            Value result = factoryType.invokeMethod(thread, m, arguments, ObjectReference.INVOKE_SINGLE_THREADED);
            if (result instanceof ClassObjectReference) {
                // The wrapper is built on the underlying VM, not the JRVirtualMachine wrapper, and
                // registered on the wrapper so later requests can find it.
                ClassType type = (ClassType) ((ClassObjectReference) result).reflectedType();
                DebuggerIntegration di = new DebuggerIntegration(underlyingVm, type, thread);
                vm.setDebuggerIntegration(di);
                return true;
            }
        }
        catch (Exception e) {
            if (log.isEnabled()) {
                log.log("Failed to attach.");
                log.error(e);
            }
        }
        finally {
            // Unpins the string on every path. If the VM has already disconnected there is nothing
            // left to unpin, so that exception is ignored.
            try {ideIdentificationRef.enableCollection();} catch (VMDisconnectedException e) {}
        }
        return false;
    }


    public ThreadReference getDebuggerThread() {
        return thread;
    }

    public int getInvokeCount() {
        return invokeCount;
    }

    public List<RebelMethodDescriptor> getDeclaredMethods(ReferenceType klass) {
        return readMethodDescriptors(doGetDeclaredMethods(klass));
    }

    /**
     * Each element is itself an Object[] row, and its values are parsed into one descriptor. A
     * null input stays null, which keeps it distinct from an empty result.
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
     * Calls the helper's getDeclaredMethods(Class) on the stored thread. A null array yields null,
     * a zero-length array an immutable empty list, and otherwise the list of row arrays.
     */
    private List<Value> doGetDeclaredMethods(ReferenceType klass) {
        SilentDebuggerInvoker di = getSilentInvoker("getDeclaredMethods", "(Ljava/lang/Class;)[[Ljava/lang/Object;");
        Value v = di.invoke(klass.classObject());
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
     * Example: descriptor (ILjava/lang/String;)V on class a.B becomes (ILjava/lang/String;)La/B;,
     * so the return type sorts as an object and the pass-through converter hands back the new
     * instance.
     */
    public ObjectReference newInstance(ThreadReference tr, ReferenceType klass, String methodDesc, List<? extends Value> values, int options) throws InvocationException, ClassNotLoadedException, InvalidTypeException {
        // Constructors go through the same path under the name "<init>" with a null this. The
        // descriptor's V return becomes the class signature, so the result is unboxed as a reference.
        methodDesc = methodDesc.substring(0, methodDesc.length() - 1) + klass.signature();
        return (ObjectReference) invokeMethod(tr, klass, null, "<init>", methodDesc, values, options);
    }

    /**
     * Sends five arguments to the helper's invokeMethod on thread tr: the class object, the
     * receiver (null for constructors and possibly statics), the name and descriptor as target
     * strings, and an Object[] of boxed arguments. The Object result is unboxed by the
     * descriptor's return type. An InvocationException raised in the target passes through
     * unchanged, and other failures become RuntimeException.
     */
    public Value invokeMethod(ThreadReference tr, ReferenceType klass, ObjectReference thisObject, String methodName, String methodDesc, List<? extends Value> values,
        int options) throws InvocationException, ClassNotLoadedException, InvalidTypeException {
        DebuggerInvoker di = getInvoker("invokeMethod",
            "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
        List<Value> arguments = new ArrayList<Value>();
        arguments.add(klass.classObject());
        arguments.add(thisObject);
        arguments.add(vm.mirrorOf(methodName));
        arguments.add(vm.mirrorOf(methodDesc));
        arguments.add(boxArguments(tr, methodDesc, values));
        Value result = di.invokeOnThread(tr, arguments);
        return unboxReturnValue(tr, result, methodDesc);
    }

    /**
     * Builds an Object[] in the target with values.size() slots, getting the array class by
     * running Class.forName with "[Ljava.lang.Object;" on tr. Slot i receives value i boxed by
     * parameter type i, so values must hold at least as many entries as the descriptor has
     * parameters.
     */
    private ArrayReference boxArguments(ThreadReference tr, String methodDescriptor, List<? extends Value> values) throws ClassNotLoadedException,
        InvalidTypeException {
        ClassObjectReference objectArrayClass = classForName(tr, Object[].class.getName());
        ArrayReference objectArray = ((ArrayType) objectArrayClass.reflectedType()).newInstance(values.size());
        Type[] parameterTypes = Type.getArgumentTypes(methodDescriptor);
        for (int i = 0; i < parameterTypes.length; i++) {
            Type t = parameterTypes[i];
            objectArray.setValue(i, boxValue(tr, values.get(i), t));
        }
        return objectArray;
    }

    private ObjectReference boxValue(ThreadReference tr, Value v, Type t) {
        return getConverter(tr, t).box(tr, v);
    }

    /**
     * Any result that is not an object reference, such as a void mirror, is treated as null. That
     * works for void and reference return types, but a primitive return type then throws in
     * unboxValue.
     */
    private Value unboxReturnValue(ThreadReference tr, Value v, String methodDescriptor) {
        ObjectReference or = null;
        if (v instanceof ObjectReference) {
            or = (ObjectReference) v;
        }
        Type returnType = Type.getReturnType(methodDescriptor);
        return unboxValue(tr, or, returnType);
    }

    @SuppressWarnings({"ThrowableInstanceNeverThrown"})
    private Value unboxValue(ThreadReference tr, ObjectReference or, Type t) {
        ValueConverter<Value> vc = getConverter(tr, t);
        if (vc instanceof PrimitiveValueConverter && or == null) {
            throw new IllegalArgumentException("Primitive value can not be null");
        }
        return vc.unbox(tr, or);
    }

    /**
     * Follows the same flow as getDeclaredMethods, but uses the helper's getDeclaredFields and the
     * field descriptor reader.
     */
    public List<RebelFieldDescriptor> getDeclaredFields(ReferenceType klass) {
        return readFieldDescriptors(getDeclaredFields(vm, thread, klass));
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
     * A null array yields null, an empty array an immutable empty list, and otherwise the row
     * arrays.
     */
    private List<Value> getDeclaredFields(VirtualMachine vm, ThreadReference tr, ReferenceType klass) {
        SilentDebuggerInvoker di = getSilentInvoker("getDeclaredFields", "(Ljava/lang/Class;)[[Ljava/lang/Object;");
        Value v = di.invoke(klass.classObject());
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
     * Picks the helper method from the field type. An int field maps to getFieldIntValue with
     * descriptor (Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)I, so the target returns a
     * primitive mirror directly with no unboxing. Reference fields use getFieldValue, which
     * returns Object. A ClassNotLoadedException while resolving the type is rethrown unchecked.
     */
    public Value getFieldValue(ObjectReference thisObject, Field field) {
        com.sun.jdi.Type t;
        try {
            t = field.type();
        } catch (ClassNotLoadedException e) {
            throw new RuntimeException(e);
        }
        String methodName;
        String signature;
        if (t instanceof PrimitiveType) {
            PrimitiveType pt = (PrimitiveType) t;
            // Capitalizes the JDI type name, so boolean becomes Boolean and the method name
            // becomes getFieldBooleanValue.
            String s = pt.name().substring(0, 1).toUpperCase() + pt.name().substring(1);
            methodName = "getField" + s + "Value";
            signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)" + pt.signature();
        }
        else {
            methodName = "getFieldValue";
            signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;)Ljava/lang/Object;";
        }
        // The target looks the field up by declaring class object and field name, not by the JDI
        // Field mirror.
        return getFieldValue(thisObject, field.declaringType().classObject(), field.name(), methodName, signature);
    }

    /**
     * Runs on the stored debugger thread, and failures come back as RuntimeException.
     */
    private Value getFieldValue(ObjectReference thisObject, ClassObjectReference declaringClass, String name, String methodName, String signature) {
        return getSilentInvoker(methodName, signature).invoke(declaringClass, thisObject, vm.mirrorOf(name));
    }

    /**
     * Mirrors getFieldValue: a long field uses setFieldLongValue with descriptor
     * (...Ljava/lang/String;J)V, and reference fields use setFieldValue with an Object parameter.
     * The value is passed without boxing, so it must already match that parameter type.
     */
    public void setFieldValue(ObjectReference thisObject, Field field, Value value) throws InvalidTypeException,
        ClassNotLoadedException {

        com.sun.jdi.Type t = field.type();
        String methodName;
        String signature;
        if (t instanceof PrimitiveType) {
            PrimitiveType pt = (PrimitiveType) t;
            String s = pt.name().substring(0, 1).toUpperCase() + pt.name().substring(1);
            methodName = "setField" + s + "Value";
            signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;" + pt.signature() + ")V";
        }
        else {
            methodName = "setFieldValue";
            signature = "(Ljava/lang/Class;Ljava/lang/Object;Ljava/lang/String;Ljava/lang/Object;)V";
        }

        setFieldValue(thisObject, field.declaringType().classObject(), field.name(), value, methodName, signature);


    }

    /**
     * The helper's void result is returned here, and the public overload discards it.
     */
    private Value setFieldValue(ObjectReference thisObject, ClassObjectReference declaringClass, String name, Value value, String methodName, String signature) {
        return getSilentInvoker(methodName, signature).invoke(declaringClass, thisObject, vm.mirrorOf(name), value);
    }

    /**
     * Runs the helper's checkAndReload(Class) once per type, in list order, on the stored thread.
     * The first failure ends the loop with a RuntimeException, leaving later types unchecked.
     */
    public void checkAndReload(List<ReferenceType> types) {
        SilentDebuggerInvoker di = getSilentInvoker("checkAndReload", "(Ljava/lang/Class;)V");
        for (ReferenceType rt: types) {
            di.invoke(rt.classObject());
        }
    }

    /**
     * Returns the first loaded class with that name, or null when no class with that name is
     * loaded.
     */
    private ClassType classByName(String name) {
        List<ReferenceType> types = vm.classesByName(name);
        if (types == null || types.isEmpty()) {
            return null;
        }
        return (ClassType) types.get(0);
    }

    /**
     * Runs java.lang.Class.forName(String) in the target on tr and returns the resulting Class
     * object. Unlike classByName, this can load the class, and any failure is rethrown unchecked.
     */
    private ClassObjectReference classForName(ThreadReference tr, String className) {
        try {
            List<ReferenceType> classes = vm.classesByName(Class.class.getName());
            ClassType classType = (ClassType) classes.get(0);
            Method forName = classType.concreteMethodByName("forName", "(Ljava/lang/String;)Ljava/lang/Class;");
            List<StringReference> arguments = new ArrayList<StringReference>();
            arguments.add(vm.mirrorOf(className));
            Value v = classType.invokeMethod(tr, forName, arguments, ObjectReference.INVOKE_SINGLE_THREADED);
            return (ClassObjectReference) v;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Held for the length of each invoke on the stored thread, and isInvoking reports whether one
     * is in progress.
     */
    private ReentrantLock lock = new ReentrantLock();

    /**
     * Invokes on other threads skip locking and counting. A lock that is already held is logged as
     * a possible nested invoke: re-entry from the same Java thread would pass the reentrant lock
     * silently, while another thread waits here until it is free.
     */
    private void enterInvoke(ThreadReference tr) {
        if (tr != thread) {
            return;
        }
        if (lock.isLocked()) {
            log.error(new IllegalStateException("maybe nested invoke"));
        }
        lock.lock();
        invokeCount++;
    }

    /**
     * Must pair with enterInvoke for the same tr, because unlocking a lock the current thread does
     * not hold throws IllegalMonitorStateException.
     */
    private void exitInvoke(ThreadReference tr) {
        if (tr != thread) {
            return;
        }
        lock.unlock();
    }

    public boolean isInvoking() {
        return lock.isLocked();
    }

    /**
     * Keys are the method name and descriptor concatenated, and access is guarded by the
     * synchronized getInvoker.
     */
    final Map<String, DebuggerInvoker> invokers = new HashMap<String, DebuggerInvoker>();

    /**
     * Looks up each helper method once per name and descriptor pair and reuses the invoker
     * afterwards. If no such method exists, the invoker stores null and fails only when it is
     * used.
     */
    private synchronized DebuggerInvoker getInvoker(String name, String desc) {
        DebuggerInvoker di = invokers.get(name + desc);
        if (di == null) {
            Method m = debuggerIntegrationType.concreteMethodByName(name, desc);
            di = new DebuggerInvoker(m);
            invokers.put(name + desc, di);
        }
        return di;
    }

    /**
     * Wraps the cached invoker's Method in a fresh invoker whose failures all surface as
     * RuntimeException, so callers need no checked handling.
     */
    private SilentDebuggerInvoker getSilentInvoker(String name, String desc) {
        return new SilentDebuggerInvoker(getInvoker(name, desc));
    }

    /**
     * Lets an InvocationException from the target through as the declared type. Any other failure
     * is wrapped and thrown unchecked from inside handleException itself.
     */
    class DebuggerInvoker extends AbstractDebuggerInvoker<InvocationException> {

        DebuggerInvoker(Method method) { super(method); }

        @Override
        InvocationException handleException(Exception e) {
            if (e instanceof InvocationException) {
                return (InvocationException) e;
            }
            else {
                throw new RuntimeException(e);
            }
        }
    }

    class SilentDebuggerInvoker extends DebuggerIntegration.AbstractDebuggerInvoker<RuntimeException> {

        SilentDebuggerInvoker(DebuggerInvoker di) { super(di.method); }

        @Override
        RuntimeException handleException(Exception e) {
            return new RuntimeException(e);
        }
    }

    static volatile boolean invoking = false;

    /**
     * Holds one helper Method. The invoke overloads run on the stored debugger thread, and the
     * invokeOnThread overloads run on a given thread.
     */
    abstract class AbstractDebuggerInvoker<T extends Exception> {

        final Method method;

        AbstractDebuggerInvoker(Method method) { this.method = method; }

        Value invoke(Value... arguments) throws T {
            return invokeOnThread(thread, Arrays.asList(arguments));
        }

        Value invoke(List<Value> arguments) throws T {
            return invokeOnThread(thread, arguments);
        }

        Value invokeOnThread(ThreadReference tr, Value... arguments) throws T {
            return invokeOnThread(tr, Arrays.asList(arguments));
        }

        /**
         * The steps run in order: lock and count first, then require that tr has a suspend count
         * of exactly one, then pin object arguments so the target cannot collect them during the
         * call. The finally block undoes the pinning and the lock. Null arguments fail the
         * instanceof check and are skipped.
         */
        Value invokeOnThread(ThreadReference tr, List<? extends Value> arguments) throws T {
            if (log.isEnabled()) {
                log.log("enter invokeOnThread " + tr.name() + " " + method.declaringType().name() + "#" + method.name() + " " + tr.suspendCount());
            }
            enterInvoke(tr);
            if (tr.suspendCount() != 1) {
                // The lock is released before throwing because the finally block below does not
                // cover this path.
                exitInvoke(tr);
                throw new IllegalStateException("debugger control thread suspend count=" + tr.suspendCount());
            }
            for (Value v : arguments) {
                if (v instanceof ObjectReference) ((ObjectReference) v).disableCollection();
            }
            try {
                return debuggerIntegrationType.invokeMethod(tr, method, arguments, ObjectReference.INVOKE_SINGLE_THREADED);
            } catch (Exception e) {
                log.error(e);
                // handleException either returns the exception to throw here or throws one itself.
                throw handleException(e);
            } finally {
                for (Value v : arguments) {
                    if (v instanceof ObjectReference) ((ObjectReference) v).enableCollection();
                }
                exitInvoke(tr);
                if (log.isEnabled()) {
                    log.log("exit invokeOnThread " + tr.name() + " " + method.declaringType().name() + "#" + method.name() + " " + tr.suspendCount() + " " + tr.isSuspended() + " " + tr.status() + " " + tr.isAtBreakpoint());
                }
            }
        }

        abstract T handleException(Exception e);

    }

    /**
     * Maps the ASM type sort to a converter. Arrays and object types both fall to the default
     * reference converter, which passes values through unchanged.
     */
    @SuppressWarnings({"unchecked"})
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
            default:
                return getConverter(ObjectValueConverter.class);
        }
    }

    /**
     * Holds one converter instance per converter class, created on first use and reused
     * afterwards.
     */
    private final Map<Class<? extends ValueConverter<?>>, ValueConverter<Value>> valueConvertes = new HashMap<Class<? extends ValueConverter<?>>, ValueConverter<Value>>();

    private ValueConverter<Value> getConverter(Class<? extends ValueConverter<?>> converterClass) {
        ValueConverter<Value> converter = valueConvertes.get(converterClass);
        if (converter == null) {
            converter = createConverter(converterClass);
            valueConvertes.put(converterClass, converter);
        }
        return converter;
    }

    @SuppressWarnings({"unchecked"})
    private ValueConverter<Value> createConverter(Class<? extends ValueConverter<?>> converterClass) {
        try {
            return (ValueConverter<Value>) converterClass.getDeclaredConstructor(DebuggerIntegration.this.getClass()).newInstance(DebuggerIntegration.this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    class BooleanValueConverter extends PrimitiveValueConverter<BooleanValue> {
        BooleanValueConverter() { super(Boolean.class, "booleanValue", "Z"); }
    }

    class ByteValueConverter extends PrimitiveValueConverter<ByteValue> {
        ByteValueConverter() { super(Byte.class, "byteValue", "B"); }
    }

    class CharValueConverter extends PrimitiveValueConverter<CharValue> {
        CharValueConverter() { super(Character.class, "charValue", "C"); }
    }

    class FloatValueConverter extends PrimitiveValueConverter<FloatValue> {
        FloatValueConverter() { super(Float.class, "floatValue", "F"); }
    }

    class DoubleValueConverter extends PrimitiveValueConverter<DoubleValue> {
        DoubleValueConverter() { super(Double.class, "doubleValue", "D"); }
    }

    class IntegerValueConverter extends PrimitiveValueConverter<IntegerValue> {
        IntegerValueConverter() { super(Integer.class, "intValue", "I"); }
    }

    class LongValueConverter extends PrimitiveValueConverter<LongValue> {
        LongValueConverter() { super(Long.class, "longValue", "J"); }
    }

    class ShortValueConverter extends PrimitiveValueConverter<ShortValue> {
        ShortValueConverter() { super(Short.class, "shortValue", "S"); }
    }

    /**
     * Boxes a primitive mirror by running the wrapper's one-argument constructor in the target,
     * and unboxes by calling the wrapper's method, such as intValue(). Both Methods are looked up
     * on first use and then cached.
     */
    abstract class PrimitiveValueConverter<T extends PrimitiveValue> extends ValueConverter<T> {
        final ClassType classType;
        final String unboxMethodName;
        final String primitiveDesc;

        Method unboxMethod;
        Method boxConstructor;

        /**
         * The wrapper class is resolved when the converter is built, and classByName only searches
         * classes already loaded in the target.
         */
        PrimitiveValueConverter(Class<?> wrapperClass, String unboxMethodName, String primitiveDesc) {
            this.classType = classByName(wrapperClass.getName());
            this.unboxMethodName = unboxMethodName;
            this.primitiveDesc = primitiveDesc;
        }

        private Method getBoxConstructor() {
            if (boxConstructor == null) {
                // For int the descriptor built here is (I)V, the Integer(int) constructor.
                boxConstructor = classType.concreteMethodByName("<init>", "(" + primitiveDesc + ")V");
            }
            return boxConstructor;
        }

        @Override
        ObjectReference box(ThreadReference tr, T pv) {
            try {
                return classType.newInstance(tr, getBoxConstructor(), Arrays.<Value>asList(pv), ObjectReference.INVOKE_SINGLE_THREADED);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        private Method getUnboxMethod() {
            if (unboxMethod == null) {
                unboxMethod = classType.concreteMethodByName(unboxMethodName, "()" + primitiveDesc);
            }
            return unboxMethod;
        }

        @Override
        T unbox(ThreadReference tr, ObjectReference or) {
            try {
                return narrow(or.invokeMethod(tr, getUnboxMethod(), Collections.<Value>emptyList(),
                    ObjectReference.INVOKE_SINGLE_THREADED));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Unchecked cast. The unbox method's ()X descriptor fixes which kind of primitive mirror
         * comes back.
         */
        @SuppressWarnings({"unchecked"})
        T narrow(Value v) {
            return (T) v;
        }
    }

    /**
     * References, arrays and null pass through unchanged in both directions.
     */
    class ObjectValueConverter extends ValueConverter<ObjectReference> {
        @Override
        ObjectReference box(ThreadReference tr, ObjectReference v) { return v; }
        @Override
        ObjectReference unbox(ThreadReference tr, ObjectReference or) { return or; }
    }

    /**
     * Unboxing a void return always yields the VM's void mirror, whatever object was returned.
     */
    class VoidValueConverter extends ValueConverter<VoidValue> {
        @Override
        ObjectReference box(ThreadReference tr, VoidValue v) {
            throw new IllegalStateException("Can not box void value");
        }

        @Override
        VoidValue unbox(ThreadReference tr, ObjectReference or) {
            return vm.mirrorOfVoid();
        }
    }

    /**
     * box turns a target-side value into an object that fits the Object[] argument array. unbox
     * turns an Object result back into the mirror kind that the descriptor's type promises.
     */
    abstract class ValueConverter<T extends Value> {
        abstract ObjectReference box(ThreadReference tr, T v);

        abstract T unbox(ThreadReference tr, ObjectReference or);
    }
}
