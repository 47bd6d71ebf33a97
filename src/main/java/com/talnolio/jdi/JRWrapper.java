/*
 * Converts raw JDI mirrors into this package's wrappers and turns wrappers back into raw mirrors.
 * Each wrap overload returns null for null input. Otherwise it picks a factory method on the given
 * JRVirtualMachine according to the runtime kind of the mirror. The broad overloads for Type,
 * PrimitiveType, ReferenceType, Value and PrimitiveValue dispatch by instanceof to narrower ones
 * and throw IllegalArgumentException for kinds they do not list. The list helpers map element by
 * element in order, and the unwrap helpers strip both the proxy layer and the JRMirror layer.
 * VirtualMachine and VirtualMachineManager wrappers are built here directly, not through a
 * JRVirtualMachine.
 */
package com.talnolio.jdi;

import com.sun.jdi.ArrayReference;
import com.sun.jdi.ArrayType;
import com.sun.jdi.BooleanType;
import com.sun.jdi.BooleanValue;
import com.sun.jdi.ByteType;
import com.sun.jdi.ByteValue;
import com.sun.jdi.CharType;
import com.sun.jdi.CharValue;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.Field;
import com.sun.jdi.FloatType;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.LongType;
import com.sun.jdi.LongValue;
import com.sun.jdi.Method;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.PrimitiveType;
import com.sun.jdi.PrimitiveValue;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.Type;
import com.sun.jdi.Value;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.VoidType;
import com.sun.jdi.VoidValue;

import com.talnolio.jdi.proxy.MemberAccess;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper factory methods.
 */
public class JRWrapper {

  /**
   * Passes o to JRWrapperProxy.p, which pairs a JRMirror with its underlying object in a proxy and
   * returns anything else as it is.
   */
  public static <T> T p(T o) {
    return JRWrapperProxy.p(o);
  }

  /**
   * Strips a proxy layer through JRWrapperProxy.up; unwrap calls it first so that a proxied
   * wrapper can then be recognised as a JRMirror.
   */
  private static <T> T up(T o) {
    return JRWrapperProxy.up(o);
  }

  /**
   * Peels up to two layers, first any proxy and then a JRMirror, returning the mirror's underlying
   * object. For example, a proxy over a JRMirror over a raw JDI value yields the raw value, and an
   * object that is neither proxied nor a JRMirror passes through unchanged.
   */
  public static <T> T unwrap(T o) {
    o = up(o);
    if (o instanceof JRMirror)
      return (T) ( (JRMirror) o).underlying();
    return o;
  }

  /**
   * True for either layer on its own: a proxy recognised by ProxyFactory, or a bare JRMirror. A
   * raw JDI object gives false.
   */
  public static boolean isWrapped(Object o) {
    return JRWrapperProxy.isWrappedProxy(o) || o instanceof JRMirror;
  }


  /**
   * Void goes to vm.voidType and, unlike the other branches here, is also passed through p.
   * Primitive and reference types go to their own overloads, and any other Type throws
   * IllegalArgumentException.
   */
  public static Type wrap(JRVirtualMachine vm, com.sun.jdi.Type type) {
    if (type == null)
      return null;
    if (type instanceof com.sun.jdi.VoidType)
      return p(vm.voidType( (com.sun.jdi.VoidType) type));
    if (type instanceof com.sun.jdi.PrimitiveType)
      return wrap(vm, (com.sun.jdi.PrimitiveType) type);
    if (type instanceof com.sun.jdi.ReferenceType)
      return wrap(vm, (com.sun.jdi.ReferenceType) type);
    throw new IllegalArgumentException("unknow type "+type);
  }

  /**
   * Maps each element through wrap(vm, Type) in order. A null list gives null, an empty list gives
   * an empty new list, and an element that throws abandons the partly built list.
   */
  @SuppressWarnings("unchecked")
  public static List<Type> wrapTypes(JRVirtualMachine vm, List<com.sun.jdi.Type> ts) {
    if (ts == null)
      return null;
    List<Type> list = new ArrayList<Type>();
    for (com.sun.jdi.Type t : ts) {
      list.add(JRWrapper.wrap(vm, t));
    }
    return list;
  }

  /**
   * Private, so callers reach it only through wrap(vm, Type). It checks the eight primitive kinds
   * one by one and throws for any other.
   */
  private static PrimitiveType wrap(JRVirtualMachine vm, com.sun.jdi.PrimitiveType type) {
    if (type == null)
      return null;
    if (type instanceof com.sun.jdi.BooleanType)
      return vm.booleanType( (com.sun.jdi.BooleanType) type);
    if (type instanceof com.sun.jdi.ByteType)
      return vm.byteType( (com.sun.jdi.ByteType) type);
    if (type instanceof com.sun.jdi.CharType)
      return vm.charType( (com.sun.jdi.CharType) type);
    if (type instanceof com.sun.jdi.DoubleType)
      return vm.doubleType( (com.sun.jdi.DoubleType) type);
    if (type instanceof com.sun.jdi.FloatType)
      return vm.floatType( (com.sun.jdi.FloatType) type);
    if (type instanceof com.sun.jdi.IntegerType)
      return vm.integerType( (com.sun.jdi.IntegerType) type);
    if (type instanceof com.sun.jdi.LongType)
      return vm.longType( (com.sun.jdi.LongType) type);
    if (type instanceof com.sun.jdi.ShortType)
      return vm.shortType( (com.sun.jdi.ShortType) type);
    throw new IllegalArgumentException("unknow type "+type);
  }

  /**
   * Arrays go straight to vm.arrayType, while class and interface types go through their own
   * overloads, which pass a null fake name. Any other reference type throws.
   */
  public static ReferenceType wrap(JRVirtualMachine vm, com.sun.jdi.ReferenceType rt) {
    if (rt == null)
      return null;
    if (rt instanceof com.sun.jdi.ArrayType)
      return vm.arrayType( (com.sun.jdi.ArrayType) rt);
    if (rt instanceof com.sun.jdi.ClassType)
      return wrap(vm, (com.sun.jdi.ClassType) rt);
    if (rt instanceof com.sun.jdi.InterfaceType)
      return wrap(vm, (com.sun.jdi.InterfaceType) rt);
    throw new IllegalArgumentException("unknow referece type "+rt);
  }

  /**
   * As wrap(vm, rt), but a class or interface type reports fakeName as its name when that is not
   * null.
   */
  public static ReferenceType wrap(JRVirtualMachine vm, com.sun.jdi.ReferenceType rt, String fakeName) {
    // A null rt matches neither check and reaches wrap(vm, rt), which returns null. An array type
    // also falls through to that call, so its fakeName is ignored.
    if (rt instanceof com.sun.jdi.ClassType)
      return vm.classType((com.sun.jdi.ClassType) rt, fakeName);
    if (rt instanceof com.sun.jdi.InterfaceType)
      return vm.interfaceType((com.sun.jdi.InterfaceType) rt, fakeName);
    return wrap(vm, rt);
  }

  @SuppressWarnings("unchecked")
  public static List<ReferenceType> wrapReferenceTypes(JRVirtualMachine vm, List<com.sun.jdi.ReferenceType> ts) {
    if (ts == null)
      return null;
    List<ReferenceType> list = new ArrayList<ReferenceType>();
    for (com.sun.jdi.ReferenceType t : ts) {
      list.add(JRWrapper.wrap(vm, t));
    }
    return list;
  }

  /**
   * Builds a new list of each element after unwrap, so the caller's list is not changed. Elements
   * that were never wrapped are copied across as they are.
   */
  public static List<? extends ReferenceType> unwrapReferenceTypes(List<? extends ReferenceType> ts) {
    if (ts == null)
      return null;
    List<ReferenceType> list = new ArrayList<ReferenceType>(ts.size());
    for (ReferenceType t : ts) {
      list.add(JRWrapper.unwrap(t));
    }
    return list;
  }

  /**
   * Same as wrap(vm, ct, null): the null fake name leaves the type reporting its own name.
   */
  public static ClassType wrap(JRVirtualMachine vm, com.sun.jdi.ClassType ct) {
    if (ct == null)
      return null;
    return vm.classType(ct, null);
  }

  @SuppressWarnings("unchecked")
  public static List<ClassType> wrapClassTypes(JRVirtualMachine vm, List<com.sun.jdi.ClassType> cts) {
    if (cts == null)
      return null;
    List<ClassType> list = new ArrayList<ClassType>();
    for (com.sun.jdi.ClassType t : cts) {
      list.add(JRWrapper.wrap(vm, t));
    }
    return list;
  }

  public static InterfaceType wrap(JRVirtualMachine vm, com.sun.jdi.InterfaceType it) {
    if (it == null)
      return null;
    return vm.interfaceType(it, null);
  }

  @SuppressWarnings("unchecked")
  public static List<InterfaceType> wrapInterfaceTypes(JRVirtualMachine vm, List<com.sun.jdi.InterfaceType> ts) {
    if (ts == null)
      return null;
    List<InterfaceType> list = new ArrayList<InterfaceType>();
    for (com.sun.jdi.InterfaceType t : ts) {
      list.add(JRWrapper.wrap(vm, t));
    }
    return list;
  }

  /**
   * Null-safe delegate to vm.field. wrapFields and unwrapFields below map whole lists through this
   * method and through unwrap.
   */
  public static com.sun.jdi.Field wrap(JRVirtualMachine vm, com.sun.jdi.Field field) {
    if (field == null)
      return null;
    return vm.field(field);
  }

  @SuppressWarnings("unchecked")
  public static List<com.sun.jdi.Field> wrapFields(JRVirtualMachine vm, List<com.sun.jdi.Field> ts) {
    if (ts == null)
      return null;
    List<com.sun.jdi.Field> list = new ArrayList<com.sun.jdi.Field>(ts.size());
    for (com.sun.jdi.Field t : ts) {
      list.add(JRWrapper.wrap(vm, t));
    }
    return list;
  }

  public static List<? extends com.sun.jdi.Field> unwrapFields(List<? extends com.sun.jdi.Field> ts) {
    if (ts == null)
      return null;
    List<com.sun.jdi.Field> list = new ArrayList<com.sun.jdi.Field>(ts.size());
    for (com.sun.jdi.Field t : ts) {
      list.add(JRWrapper.unwrap(t));
    }
    return list;
  }

  public static Method wrap(JRVirtualMachine vm, Method m) {
    if (m == null)
      return null;
    return vm.method(m);
  }

  @SuppressWarnings("unchecked")
  public static List<Method> wrapMethods(JRVirtualMachine vm, List<Method> ms) {
    if (ms == null)
      return null;
    List<Method> list = new ArrayList<Method>(ms.size());
    for (Method t : ms) {
      list.add(JRWrapper.wrap(vm, t));
    }
    return list;
  }

  /**
   * Void values are tested before primitives and objects, and any other kind of Value throws
   * IllegalArgumentException. An object of an unlisted reference kind does not throw here, because
   * the ObjectReference overload falls back to a plain object wrapper.
   */
  public static Value wrap(JRVirtualMachine vm, com.sun.jdi.Value value) {
    if (value == null)
      return null;
    if (value instanceof com.sun.jdi.VoidValue)
      return wrap(vm, (com.sun.jdi.VoidValue) value);
    if (value instanceof com.sun.jdi.PrimitiveValue)
      return wrap(vm, (com.sun.jdi.PrimitiveValue) value);
    if (value instanceof com.sun.jdi.ObjectReference)
      return wrap(vm, (com.sun.jdi.ObjectReference) value);
    throw new IllegalArgumentException("unknow value "+value);
  }

  @SuppressWarnings("unchecked")
  public static List<Value> wrapValues(JRVirtualMachine vm, List<com.sun.jdi.Value> ts) {
    if (ts == null)
      return null;
    List<Value> list = new ArrayList<Value>(ts.size());
    for (com.sun.jdi.Value t : ts) {
      list.add(JRWrapper.wrap(vm, t));
    }
    return list;
  }

  public static List<? extends com.sun.jdi.Value> unwrapValues(List<? extends com.sun.jdi.Value> ts) {
    if (ts == null)
      return null;
    List<com.sun.jdi.Value> list = new ArrayList<com.sun.jdi.Value>(ts.size());
    for (com.sun.jdi.Value t : ts) {
      list.add(JRWrapper.unwrap(t));
    }
    return list;
  }

  /**
   * Private counterpart of the primitive type dispatch. It routes each of the eight primitive
   * value kinds to its public overload below, which repeats the null check and calls the matching
   * vm factory.
   */
  private static PrimitiveValue wrap(JRVirtualMachine vm, com.sun.jdi.PrimitiveValue value) {
    if (value == null)
      return null;
    if (value instanceof com.sun.jdi.BooleanValue)
      return wrap(vm, (com.sun.jdi.BooleanValue) value);
    if (value instanceof com.sun.jdi.ByteValue)
      return wrap(vm, (com.sun.jdi.ByteValue) value);
    if (value instanceof com.sun.jdi.CharValue)
      return wrap(vm, (com.sun.jdi.CharValue) value);
    if (value instanceof com.sun.jdi.DoubleValue)
      return wrap(vm, (com.sun.jdi.DoubleValue) value);
    if (value instanceof com.sun.jdi.FloatValue)
      return wrap(vm, (com.sun.jdi.FloatValue) value);
    if (value instanceof com.sun.jdi.IntegerValue)
      return wrap(vm, (com.sun.jdi.IntegerValue) value);
    if (value instanceof com.sun.jdi.LongValue)
      return wrap(vm, (com.sun.jdi.LongValue) value);
    if (value instanceof com.sun.jdi.ShortValue)
      return wrap(vm, (com.sun.jdi.ShortValue) value);
    throw new IllegalArgumentException("unknow value "+value);
  }

  /**
   * Each single-kind overload from here down is a null check around one JRVirtualMachine factory
   * call, so that a null from a JDI call stays null and never reaches the factory.
   */
  public static BooleanValue wrap(JRVirtualMachine vm, com.sun.jdi.BooleanValue v) {
    if (v == null)
      return null;
    return vm.booleanValue(v);
  }

  public static ByteValue wrap(JRVirtualMachine vm, com.sun.jdi.ByteValue v) {
    if (v == null)
      return null;
    return vm.byteValue(v);
  }

  public static CharValue wrap(JRVirtualMachine vm, com.sun.jdi.CharValue v) {
    if (v == null)
      return null;
    return vm.charValue(v);
  }

  public static DoubleValue wrap(JRVirtualMachine vm, com.sun.jdi.DoubleValue v) {
    if (v == null)
      return null;
    return vm.doubleValue(v);
  }

  public static FloatValue wrap(JRVirtualMachine vm, com.sun.jdi.FloatValue v) {
    if (v == null)
      return null;
    return vm.floatValue(v);
  }

  public static IntegerValue wrap(JRVirtualMachine vm, com.sun.jdi.IntegerValue v) {
    if (v == null)
      return null;
    return vm.integerValue(v);
  }

  public static LongValue wrap(JRVirtualMachine vm, com.sun.jdi.LongValue v) {
    if (v == null)
      return null;
    return vm.longValue(v);
  }

  public static ShortValue wrap(JRVirtualMachine vm, com.sun.jdi.ShortValue v) {
    if (v == null)
      return null;
    return vm.shortValue(v);
  }

  public static VoidValue wrap(JRVirtualMachine vm, com.sun.jdi.VoidValue v) {
    if (v == null)
      return null;
    return vm.voidValue(v);
  }

  /**
   * Tests the specialised references first; for example, a StringReference goes to
   * vm.stringReference. An object matching none of the six checks falls back to
   * vm.objectReference, so unlike wrap(vm, Value) this overload does not throw
   * IllegalArgumentException for an unknown kind.
   */
  public static ObjectReference wrap(JRVirtualMachine vm, com.sun.jdi.ObjectReference or) {
    if (or == null)
      return null;
    if (or instanceof com.sun.jdi.ArrayReference)
      return vm.arrayReference( (com.sun.jdi.ArrayReference) or);
    if (or instanceof com.sun.jdi.ClassLoaderReference)
      return vm.classLoaderReference( (com.sun.jdi.ClassLoaderReference) or);
    if (or instanceof com.sun.jdi.ClassObjectReference)
      return vm.classObjectReference( (com.sun.jdi.ClassObjectReference) or);
    if (or instanceof com.sun.jdi.StringReference)
      return vm.stringReference( (com.sun.jdi.StringReference) or);
    if (or instanceof com.sun.jdi.ThreadGroupReference)
      return vm.threadGroupReference( (com.sun.jdi.ThreadGroupReference) or);
    if (or instanceof com.sun.jdi.ThreadReference)
      return vm.threadReference( (com.sun.jdi.ThreadReference) or);
    return vm.objectReference(or);
  }

  /**
   * Maps through wrap(vm, ObjectReference), so each element is sorted into its specialised wrapper
   * on its own terms.
   */
  @SuppressWarnings("unchecked")
  public static List<ObjectReference> wrapObjectReferences(JRVirtualMachine vm, List<com.sun.jdi.ObjectReference> orefs) {
    if (orefs == null)
      return null;
    List<ObjectReference> list = new ArrayList<ObjectReference>();
    for (com.sun.jdi.ObjectReference oref : orefs) {
      list.add(JRWrapper.wrap(vm, oref));
    }
    return list;
  }

  /**
   * A mirror made by a proxied VM refers to that proxy as its VM; it is pointed back at the
   * underlying VM, so the JDI implementation's own VM checks hold.
   */
  public static void unwrapMirrorVm(com.sun.jdi.ObjectReference or) {
    VirtualMachine vm = or.virtualMachine();
    VirtualMachine underlying = unwrap(vm);
    // A VM that unwraps to itself was never wrapped, so the mirror already refers to the right VM.
    if (underlying == vm)
      return;
    try {
      // Walks from the concrete class up through its superclasses, since the field may be declared
      // on a base class. The first field named vm whose type can hold the underlying VM is
      // overwritten, and the search then ends.
      for (Class<?> c = or.getClass(); c != null; c = c.getSuperclass()) {
        for (java.lang.reflect.Field f : c.getDeclaredFields()) {
          if (f.getName().equals("vm") && f.getType().isInstance(underlying)) {
            MemberAccess.setAccessible(f, true);
            MemberAccess.set(f, or, underlying);
            return;
          }
        }
      }
    } catch (IllegalAccessException e) {
      // A refused reflective write is rethrown as the unchecked IllegalStateException.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Same as the ArrayReference branch of wrap(vm, ObjectReference), for callers that already hold
   * the narrow type.
   */
  public static ArrayReference wrap(JRVirtualMachine vm, com.sun.jdi.ArrayReference ar) {
    if (ar == null)
      return null;
    return vm.arrayReference(ar);
  }

  public static ClassLoaderReference wrap(JRVirtualMachine vm, com.sun.jdi.ClassLoaderReference clr) {
    if (clr == null)
      return null;
    return vm.classLoaderReference(clr);
  }

  public static ClassObjectReference wrap(JRVirtualMachine vm, com.sun.jdi.ClassObjectReference cor) {
    if (cor == null)
      return null;
    return vm.classObjectReference(cor);
  }

  public static StringReference wrap(JRVirtualMachine vm, com.sun.jdi.StringReference sr) {
    if (sr == null)
      return null;
    return vm.stringReference(sr);
  }

  public static ThreadGroupReference wrap(JRVirtualMachine vm, com.sun.jdi.ThreadGroupReference tgr) {
    if (tgr == null)
      return null;
    return vm.threadGroupReference(tgr);
  }

  @SuppressWarnings("unchecked")
  public static List<ThreadGroupReference> wrapThreadGroupReferences(JRVirtualMachine vm, List<com.sun.jdi.ThreadGroupReference> ts) {
    if (ts == null)
      return null;
    List<ThreadGroupReference> list = new ArrayList<ThreadGroupReference>(ts.size());
    for (com.sun.jdi.ThreadGroupReference t : ts) {
      list.add(JRWrapper.wrap(vm, t));
    }
    return list;
  }

  /**
   * Same as the ThreadReference branch of the ObjectReference dispatch; wrapThreadReferences maps
   * lists through it.
   */
  public static ThreadReference wrap(JRVirtualMachine vm, com.sun.jdi.ThreadReference tr) {
    if (tr == null)
      return null;
    return vm.threadReference(tr);
  }

  @SuppressWarnings("unchecked")
  public static List<ThreadReference> wrapThreadReferences(JRVirtualMachine vm, List<com.sun.jdi.ThreadReference> ts) {
    if (ts == null)
      return null;
    List<ThreadReference> list = new ArrayList<ThreadReference>(ts.size());
    for (com.sun.jdi.ThreadReference t : ts) {
      list.add(JRWrapper.wrap(vm, t));
    }
    return list;
  }

  public static LocalVariable wrap(JRVirtualMachine vm, com.sun.jdi.LocalVariable l) {
    if (l == null)
      return null;
    return vm.localVariable(l);
  }

  @SuppressWarnings("unchecked")
  public static List<LocalVariable> wrapLocalVariables(JRVirtualMachine vm, List<com.sun.jdi.LocalVariable> ls) {
    if (ls == null)
      return null;
    List<LocalVariable> list = new ArrayList<LocalVariable>();
    for (com.sun.jdi.LocalVariable l : ls) {
      list.add(JRWrapper.wrap(vm, l));
    }
    return list;
  }

  /**
   * Returns a new list, leaving the caller's list untouched; unwrapped elements are copied across
   * as they are.
   */
  public static List<? extends LocalVariable> unwrapLocalVariables(List<? extends LocalVariable> ts) {
    if (ts == null)
      return null;
    List<LocalVariable> list = new ArrayList<LocalVariable>(ts.size());
    for (LocalVariable t : ts) {
      list.add(JRWrapper.unwrap(t));
    }
    return list;
  }

  public static Location wrap(JRVirtualMachine vm, com.sun.jdi.Location l) {
    if (l == null)
      return null;
    return vm.location(l);
  }

  @SuppressWarnings("unchecked")
  public static List<Location> wrapLocations(JRVirtualMachine vm, List<com.sun.jdi.Location> ls) {
    if (ls == null)
      return null;
    List<Location> list = new ArrayList<Location>();
    for (com.sun.jdi.Location l : ls) {
      list.add(JRWrapper.wrap(vm, l));
    }
    return list;
  }

  public static MonitorInfo wrap(JRVirtualMachine vm, com.sun.jdi.MonitorInfo mi) {
    if (mi == null)
      return null;
    return vm.monitorInfo(mi);
  }

  @SuppressWarnings("unchecked")
  public static List<MonitorInfo> wrapMonitorInfos(JRVirtualMachine vm, List<com.sun.jdi.MonitorInfo> mis) {
    if (mis == null)
      return null;
    List<MonitorInfo> list = new ArrayList<MonitorInfo>();
    for (com.sun.jdi.MonitorInfo mi : mis) {
      list.add(JRWrapper.wrap(vm, mi));
    }
    return list;
  }

  /**
   * Hands index to vm.stackFrame unchanged.
   */
  public static StackFrame wrap(JRVirtualMachine vm, com.sun.jdi.StackFrame sf, int index) {
    if (sf == null)
      return null;
    return vm.stackFrame(sf, index);
  }

  @SuppressWarnings("unchecked")
  public static List<StackFrame> wrapFrames(JRVirtualMachine vm, List<com.sun.jdi.StackFrame> sfs) {
    if (sfs == null)
      return null;
    List<StackFrame> list = new ArrayList<StackFrame>();
    for (com.sun.jdi.StackFrame sf : sfs) {
      // Frames wrapped from a list all get index -1, not their position in sfs.
      list.add(JRWrapper.wrap(vm, sf, -1));
    }
    return list;
  }

  /**
   * Builds a new JRVirtualMachine on every call, so wrapping the same VM twice gives two separate
   * wrappers. p then proxies the result if it is a JRMirror.
   */
  public static VirtualMachine wrap(VirtualMachine vm) {
    if (vm == null) return null;
    return p(new JRVirtualMachine(vm));
  }

  /**
   * Each VM in the list gets its own new wrapper through wrap(VirtualMachine).
   */
  public static List<VirtualMachine> wrapVirtualMachines(List<VirtualMachine> vms) {
    if (vms == null) return null;
    List<VirtualMachine> list = new ArrayList<VirtualMachine>(vms.size());
    for (VirtualMachine vm : vms) {
      list.add(wrap(vm));
    }
    return list;
  }

  /**
   * Calls the two-argument JRWrapperProxy.p directly, with the original manager as the underlying
   * object, so the JRMirror check of the one-argument p is skipped.
   */
  public static VirtualMachineManager wrap(VirtualMachineManager vmm) {
    if (vmm == null) return null;
    return JRWrapperProxy.p(new JRVirtualMachineManager(vmm), vmm);
  }

  /**
   * Casts before wrapping, so a non-manager argument fails with ClassCastException and null gives
   * null.
   */
  public static Object wrapVirtualMachineManager(Object vmm) {
    return wrap( (VirtualMachineManager) vmm);
  }
}
