/*
 * Wraps a JDI ObjectReference so that field reads, field writes and method calls on the object can
 * be routed through a DebuggerIntegration, and otherwise passes them to the underlying reference,
 * wrapping any returned mirrors back into JR wrappers. Field access is routed by changeFields().
 * It works out once per instance whether field handling is configured and the object's type is
 * reloadable, and it also requires that the VM has reloaded. Method calls go through
 * JRWrappedCall, whose callback chooses between a replaced method, an integration-driven
 * invocation and a direct invoke. Several operations are timed by a StopWatch that is stopped in a
 * finally block.
 */
package com.talnolio.jdi;

import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassNotLoadedException;
import com.sun.jdi.Field;
import com.sun.jdi.IncompatibleThreadStateException;
import com.sun.jdi.InvalidTypeException;
import com.sun.jdi.InvocationException;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.JRWrappedCall;
import com.talnolio.jdi.util.StopWatch;
import com.talnolio.jdi.util.StopWatchImpl;
import com.talnolio.jdi.util.VmUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRObjectReference extends JRValue implements ObjectReference {

  public JRObjectReference(JRVirtualMachine virtualMachine, ObjectReference underlying) {
    super(virtualMachine, underlying);
  }

  /**
   * Cached answer from initChangeFields; it stays false for array types because their branch is
   * skipped.
   */
  private boolean changeFields;

  private boolean initialized;

  /**
   * Synchronized with an initialized flag so the type lookup and configuration check run at most
   * once per instance.
   */
  private synchronized void initChangeFields() {
    if (!initialized) {
      ReferenceType type = underlying().referenceType();

      boolean isArrayType = type instanceof ArrayType;
      // arrays are always read directly from the underlying VM
      if (!isArrayType) {
        changeFields =
          Configuration.getInstance().handleFields() &&
          jrVirtualMachine().isReloadableType(type);
      }
      initialized = true;
    }
  }

  private boolean changeFields() {
    initChangeFields();

    // The cached per-type answer is combined with hasReloaded() on every call, so the same object
    // switches to integration access once a reload has happened.
    return changeFields && jrVirtualMachine().hasReloaded();
  }

  public ObjectReference underlying() {
    return (ObjectReference) super.underlying();
  }

  public void disableCollection() {
    StopWatch sw = StopWatchImpl.create("JRObjectReference#disableCollection");
    try {
      underlying().disableCollection();
    } finally {
      sw.stop();
    }
  }

  public void enableCollection() {
    StopWatch sw = StopWatchImpl.create("JRObjectReference#enableCollection");
    try {
      underlying().enableCollection();
    } finally {
      sw.stop();
    }
  }

  public int entryCount() throws IncompatibleThreadStateException {
    return underlying().entryCount();
  }

  public Value getValue(Field field) {
    StopWatch sw = StopWatchImpl.create("JRObjectReference#getValue");
    try {

      // Redirected reads reuse getValues with a one-element list, which takes its single-field
      // path, and then pick this field's entry from the result.
      if (changeFields()) {
        return getValues(Collections.singletonList(field)).get(field);
      } else {
        return JRWrapper.wrap(jrVirtualMachine(),
          underlying().getValue(JRWrapper.unwrap(field)));
      }
    } finally {
      sw.stop();
    }
  }

  public Map<Field, Value> getValues(List<? extends Field> fields) {
    StopWatch sw = StopWatchImpl.create("JRObjectReference#getValues");
    try {
      Map<Field, Value> map = new HashMap<Field, Value>();
      DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();

      // Both conditions are needed: with no integration available, flagged fields still fall back
      // to the plain underlying batch read.
      if (changeFields() && di != null) {
        List<? extends Field> unwrapped = JRWrapper.unwrapFields(fields);
        // a single field is queried directly instead of in a batch
        boolean skipBatch = unwrapped.size() == 1;
        // A list of one field, or an integration without batch support, is queried field by field
        // through getFieldValue; two or more fields with batch support go through a single
        // getFieldValues call.
        if (skipBatch || !di.isBatchFieldValuesQuerySupported()) {
          for (Field f : unwrapped) {
            Value v = di.getFieldValue(underlying(), f);
            map.put(f, v);
          }
        } else {
          Map<Field, Value> fieldValues = di.getFieldValues(underlying().referenceType(), underlying(), unwrapped);
          map.putAll(fieldValues);
        }
        // Preloading depends only on batch support, so it also runs after the single-field path
        // when the integration supports batches.
        if (di.isBatchFieldValuesQuerySupported()) {
          jrVirtualMachine().preloadCurrentTypes(map.values());
        }
      } else {
        map.putAll(underlying().getValues(JRWrapper.unwrapFields(fields)));
      }

      // The working map is keyed by unwrapped fields, so both keys and values are wrapped again
      // before being handed back.
      Map<Field, Value> result = new HashMap<Field, Value>();

      for (Map.Entry<Field, Value> e : map.entrySet()) {
        result.put(JRWrapper.wrap(jrVirtualMachine(), e.getKey()),
          JRWrapper.wrap(jrVirtualMachine(), e.getValue()));
      }

      return result;
    } finally {
      sw.stop();
    }
  }

  /**
   * Invoke a method on object.
   * Handles reloading of methods
   */
  public Value invokeMethod(final ThreadReference thread,
    Method method,
    List<? extends Value> arguments,
    int options)
    throws InvalidTypeException,
    ClassNotLoadedException,
    IncompatibleThreadStateException,
    InvocationException {
    // The callback gets both jrMethod and targetMethod: name, signature and declaring type come
    // from jrMethod, while the replacement check and the direct invoke use targetMethod.
    JRWrappedCall<Value> wrapped = new JRWrappedCall<Value>(jrVirtualMachine(), Value.class, new JRWrappedCall.Call<Value>() {
      public Value invoke(
        final ThreadReference t,
        final Method jrMethod,
        final Method targetMethod,
        final List<? extends Value> args,
        int opts)
        throws InvalidTypeException,
        ClassNotLoadedException,
        IncompatibleThreadStateException,
        InvocationException {
        ReferenceType targetType = JRWrapper.unwrap(jrMethod.declaringType());
        DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();

        // Checks run in order: a replacement wins first; the integration path is used only if
        // method handling is configured and the declaring type is in an application package;
        // everything else is invoked directly on the underlying object.
        if (di != null && di.hasReplacement(targetMethod)) {

          return di.invokeReplacedMethod(
            t,
            targetType,
            underlying(),
            jrMethod.name(),
            jrMethod.signature(),
            args,
            opts
          );

        } else if (di != null && invokeWithDebuggerIntegration(targetMethod.declaringType()) && JRVirtualMachine.isApplicationPackageName(targetType.name())) {
          return di.invokeMethod(
            t,
            targetType,
            underlying(),
            jrMethod.name(),
            jrMethod.signature(),
            args,
            opts
          );
        } else {
          return underlying().invokeMethod(t, targetMethod, args, opts);
        }
      }
    });
    return wrapped.invoke(thread, method, arguments, options);
  }

  /**
   * The result depends only on the configuration's handleMethods flag.
   */
  private boolean invokeWithDebuggerIntegration(
    ReferenceType declaringType) {
    if (!Configuration.getInstance().handleMethods())
      return false;
    return true;
  }

  public boolean isCollected() {
    return underlying().isCollected();
  }

  public ThreadReference owningThread() throws IncompatibleThreadStateException {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().owningThread());
  }

  public ReferenceType referenceType() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().referenceType());
  }

  public void setValue(Field field, Value value)
    throws InvalidTypeException, ClassNotLoadedException {

    // The target field is resolved and the value unwrapped before either path, so the integration
    // and the underlying VM both receive the same unwrapped arguments.
    Field f = VmUtil.getTargetField(field);
    Value v = JRWrapper.unwrap(value);

    DebuggerIntegration di = jrVirtualMachine().getDebuggerIntegration();
    // An integration write needs both an available integration and changeFields(); otherwise the
    // value is set directly on the underlying object.
    if (di != null && changeFields()) {
      di.setFieldValue(
        underlying(),
        f,
        v
      );
    } else {
      underlying().setValue(f, v);
    }
  }

  public String toString() {
    return underlying().toString();
  }

  public Type type() {
    return JRWrapper.wrap(jrVirtualMachine(), underlying().type());
  }

  public long uniqueID() {
    return underlying().uniqueID();
  }

  public List<ThreadReference> waitingThreads()
    throws IncompatibleThreadStateException {
    // Each thread in the list is wrapped so callers stay within JR wrappers.
    return JRWrapper.wrapThreadReferences(jrVirtualMachine(),
      underlying().waitingThreads());
  }

  public List<ObjectReference> referringObjects(long maxReferrers) {
    return JRWrapper.wrapObjectReferences(jrVirtualMachine(), underlying()
      .referringObjects(maxReferrers));
  }
}
