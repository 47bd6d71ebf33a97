/*
 * Wraps a JDI object reference so that values, types and threads handed back are wrapped for the
 * same JRVirtualMachine, and arguments are unwrapped before reaching the wrapped reference. When
 * the object's type is a proxy type and configuration enables field handling, field reads and
 * writes are split by declaring type: fields of versioned classes go through the VM's
 * DebuggerIntegration, all others through the wrapped reference. Method calls on versioned classes
 * are likewise routed through the integration when method handling is enabled. The changeFields
 * flag is worked out once, lazily, by init().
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
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.VmUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JRObjectReference extends JRValue implements ObjectReference {

  /**
   * True only for non-array objects whose type is a proxy type, with field handling enabled; read
   * through changeFields() so init() has run first.
   */
  private boolean changeFields;
  private boolean initialized;

  public JRObjectReference(JRVirtualMachine virtualMachine, ObjectReference underlying) {
    super(virtualMachine, underlying);
  }

  // NB! this method must be called with "this" lock
  private synchronized void init() {
    if (!initialized) {
      ReferenceType type = underlying().referenceType();
      // Arrays keep changeFields false, so their fields always take the plain path.
      boolean isArrayType = type instanceof ArrayType;
      if (!isArrayType) {
        boolean rebelClass = virtualMachine().isProxyType(type);
        changeFields = Configuration.getInstance().handleFields() && rebelClass;
      }
      initialized = true;
    }
  }

  private boolean changeFields() {
    init();
    return changeFields;
  }

  @Override
  protected ObjectReference underlying() {
    return (ObjectReference) super.underlying();
  }

  public void disableCollection() {
    underlying().disableCollection();
  }

  public void enableCollection() {
    underlying().enableCollection();
  }

  public int entryCount() throws IncompatibleThreadStateException {
    return underlying().entryCount();
  }

  public Value getValue(Field field) {
    if (changeFields()) {
      // The single field goes through getValues so that versioned fields take the same integration
      // route as a bulk read.
      return getValues(Arrays.asList(field)).get(field);
    }
    return JRWrapper.wrap(virtualMachine(), underlying().getValue(JRWrapper.unwrap(field)));
  }

  public Map<Field, Value> getValues(List<? extends Field> fields) {
    Map<Field, Value> map = new HashMap<Field, Value>();
    if (changeFields()) {
      // Keys are the fields actually queried on the target VM; values are the fields the caller
      // sees and become the result keys.
      Map<Field, Field> targetFields = VmUtil.getTargetFields(fields);
      List<Field> unwrapped = new ArrayList<Field>(targetFields.keySet());

      // eliminate cases that we need to handle specially
      List<Field> proxyFields = new ArrayList<Field>();
      List<Field> verFields = new ArrayList<Field>();
      for (Field f : unwrapped) {
        // Split by declaring type: a versioned class's field cannot be read from the wrapped
        // reference, so it is fetched from the integration for this object instead.
        if (RebelConventions.isVersionedClassName(f.declaringType().name())) {
          verFields.add(f);
        } else {
          proxyFields.add(f);
        }
      }

      Map<Field, Value> tmp = underlying().getValues(proxyFields);
      for (Map.Entry<Field, Value> e : tmp.entrySet()) {
        map.put(targetFields.get(e.getKey()), e.getValue());
      }

      DebuggerIntegration di = virtualMachine().getDebuggerIntegration();
      // With no integration, fields of versioned classes are left out of the result.
      if (di != null) {
        for (Field f : verFields) {
          Value v = di.getFieldValue(underlying(), f);
          map.put(targetFields.get(f), v);
        }
      }
    } else {
      map.putAll(underlying().getValues(JRWrapper.unwrapFields(fields)));
    }
    // Keys and values are wrapped for this VM on the way out, whichever branch filled the map.
    Map<Field, Value> result = new HashMap<Field, Value>();
    for (Map.Entry<Field, Value> e : map.entrySet()) {
      result.put(JRWrapper.wrap(virtualMachine(), e.getKey()), JRWrapper.wrap(virtualMachine(), e.getValue()));
    }
    return result;
  }

  public Value invokeMethod(ThreadReference thread, Method method, List<? extends Value> values, int options)
      throws InvalidTypeException, ClassNotLoadedException, IncompatibleThreadStateException, InvocationException {

    ThreadReference t = JRWrapper.unwrap(thread);
    Method m = VmUtil.getTargetMethod(method);
    List<? extends Value> v = JRWrapper.unwrapValues(values);

    DebuggerIntegration di = virtualMachine().getDebuggerIntegration();
    // The integration path is taken only when an integration exists, method handling is enabled
    // and the target method's declaring class is versioned; it is given the caller's method name
    // and signature, not the target method.
    if (di != null &&
        Configuration.getInstance().handleMethods() &&
        RebelConventions.isVersionedClassName(m.declaringType().name())) {

      return JRWrapper.wrap(virtualMachine(),
          di.invokeMethod(t, method.declaringType(), underlying(), method.name(), method.signature(), v, options));
    }
    // A call without INVOKE_SINGLE_THREADED lets JDI resume every target thread while it runs, so
    // the integration's own thread gets one extra suspend for the duration. With
    // INVOKE_SINGLE_THREADED set the mask test is nonzero and no suspend happens.
    boolean suspendControlThread = (di != null) && (options & ObjectReference.INVOKE_SINGLE_THREADED) == 0;
    try {
      if (suspendControlThread) {
        di.getDebuggerThread().suspend();
      }
      return JRWrapper.wrap(virtualMachine(), underlying().invokeMethod(t, m, v, options));
    } finally {
      // Runs even when the invoke throws, so the extra suspend is always matched by a resume.
      if (suspendControlThread) {
        di.getDebuggerThread().resume();
      }
    }
  }

  public boolean isCollected() {
    return underlying().isCollected();
  }

  public ThreadReference owningThread() throws IncompatibleThreadStateException {
    return JRWrapper.wrap(virtualMachine(), underlying().owningThread());
  }

  public ReferenceType referenceType() {
    return JRWrapper.wrap(virtualMachine(), underlying().referenceType());
  }

  public void setValue(Field field, Value value) throws InvalidTypeException, ClassNotLoadedException {
    Field f = VmUtil.getTargetField(field);
    Value v = JRWrapper.unwrap(value);

    DebuggerIntegration di = virtualMachine().getDebuggerIntegration();
    // Writes go through the integration only when all three hold; otherwise the target field is
    // set directly on the wrapped reference.
    if (di != null && changeFields() && RebelConventions.isVersionedClassName(f.declaringType().name())) {
      di.setFieldValue(underlying(), f, v);
    } else {
      underlying().setValue(f, v);
    }
  }

  @Override
  public String toString() {
    return underlying().toString();
  }

  @Override
  public Type type() {
    return JRWrapper.wrap(virtualMachine(), underlying().type());
  }

  public long uniqueID() {
    return underlying().uniqueID();
  }

  public List<ThreadReference> waitingThreads() throws IncompatibleThreadStateException {
    return JRWrapper.wrapThreadReferences(virtualMachine(), underlying().waitingThreads());
  }

  public List<ObjectReference> referringObjects(long maxReferrers) {
    return JRWrapper.wrapObjectReferences(virtualMachine(), underlying().referringObjects(maxReferrers));
  }
}
