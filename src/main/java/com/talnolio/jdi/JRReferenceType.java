/*
 * Wraps a JDI reference type for a JRVirtualMachine, reporting the type under its original class
 * name, or under fakeName when one is given. When the type is reloadable and configuration enables
 * field or method handling, its declared fields and methods come from the DebuggerIntegration's
 * descriptors, each matched to a versioned-class member or a proxy member and wrapped by the VM.
 * Visible and all-member lists are then assembled from declared members first, then interfaces,
 * then the superclass, with the first occurrence winning. Declared lists are built on first use
 * and kept in volatile caches; in every other case calls pass straight to the wrapped type with
 * results wrapped.
 */
package com.talnolio.jdi;

import com.sun.jdi.AbsentInformationException;
import com.sun.jdi.ArrayType;
import com.sun.jdi.ClassLoaderReference;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.Field;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.Location;
import com.sun.jdi.Method;
import com.sun.jdi.ObjectReference;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.Value;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.RebelFieldDescriptor;
import com.talnolio.jdi.util.RebelMethodDescriptor;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class JRReferenceType extends JRType implements ReferenceType {

  private static final Logger log = Logger.getLogger("rt");

  /**
   * Set by init(); false for arrays, otherwise whether the VM reports the type as reloadable.
   */
  private boolean rebelClass;
  private boolean changeFields;
  private boolean changeMethods;
  private boolean initialized;
  /**
   * Cache of declared fields, filled by _fields() on first use and never cleared.
   */
  private volatile List<Field> fields;
  /**
   * Cache of declared methods, filled by _methods() on first use and never cleared.
   */
  private volatile List<Method> methods;

  /**
   * Reported by name() instead of the type's own name when not null.
   */
  private final String fakeName;

  public JRReferenceType(JRVirtualMachine virtualMachine, ReferenceType underlying) {
    this(virtualMachine, underlying, null);
  }

  public JRReferenceType(JRVirtualMachine virtualMachine, ReferenceType underlying, String fakeName) {
    super(virtualMachine, underlying);
    this.fakeName = fakeName;
  }

  // NB! this method must be called with "this" lock
  private synchronized void init() {
    if (!initialized) {
      // Arrays leave all three flags false, so their member queries always go straight to the
      // wrapped type.
      boolean isArrayType = underlying() instanceof ArrayType;
      if (!isArrayType) {
        this.rebelClass = virtualMachine().isReloadableType(underlying());
        this.changeFields = Configuration.getInstance().handleFields() && rebelClass;
        this.changeMethods = Configuration.getInstance().handleMethods() && rebelClass;
      }
      initialized = true;
    }
  }

  @Override
  public String name() {
    // Without a fake name, the wrapped type's name is passed through
    // RebelConventions.originalClassName.
    return fakeName != null ? fakeName : RebelConventions.originalClassName(super.name());
  }

  protected boolean changeFields() {
    init();
    return changeFields;
  }

  protected boolean changeMethods() {
    init();
    return changeMethods;
  }

  /**
   * Unlike changeFields(), this ignores whether the type is reloadable and reads configuration
   * alone.
   */
  protected boolean changeFieldAccess() {
    return Configuration.getInstance().handleFields();
  }

  protected boolean changeMethodAccess() {
    return Configuration.getInstance().handleMethods();
  }

  @Override
  protected ReferenceType underlying() {
    return (ReferenceType) super.underlying();
  }

  /**
   * The wrapped type, from which supertypes, subclasses and interfaces are read.
   */
  protected ReferenceType underlyingType() {
    return underlying();
  }

  /**
   * The wrapped type, on which calls that do not go through the integration are made.
   */
  protected ReferenceType proxyType() {
    return underlying();
  }

  public List<Field> allFields() {
    if (changeFields()) {
      return _allFields();
    }
    return JRWrapper.wrapFields(virtualMachine(), underlying().allFields());
  }

  public Field fieldByName(String name) {
    if (changeFields()) {
      return _fieldByName(name);
    }
    return JRWrapper.wrap(virtualMachine(), underlying().fieldByName(name));
  }

  public List<Field> fields() {
    if (changeFields()) {
      return _fields();
    }
    return JRWrapper.wrapFields(virtualMachine(), underlying().fields());
  }

  public List<Field> visibleFields() {
    if (changeFields()) {
      return _visibleFields();
    }
    return JRWrapper.wrapFields(virtualMachine(), underlying().visibleFields());
  }

  public List<Location> allLineLocations() throws AbsentInformationException {
    return allLineLocations(virtualMachine().getDefaultStratum(), null);
  }

  public List<Location> allLineLocations(String stratum, String sourceName) throws AbsentInformationException {
    return JRWrapper.wrapLocations(virtualMachine(), underlying().allLineLocations(stratum, sourceName));
  }

  public List<Location> locationsOfLine(int lineNumber) throws AbsentInformationException {
    return locationsOfLine(virtualMachine().getDefaultStratum(), null, lineNumber);
  }

  public List<Location> locationsOfLine(String stratum, String sourceName, int lineNumber)
      throws AbsentInformationException {

    return JRWrapper.wrapLocations(virtualMachine(), underlying().locationsOfLine(stratum, sourceName, lineNumber));
  }

  public List<String> availableStrata() {
    return underlying().availableStrata();
  }

  public ClassLoaderReference classLoader() {
    return JRWrapper.wrap(virtualMachine(), underlying().classLoader());
  }

  public ClassObjectReference classObject() {
    return JRWrapper.wrap(virtualMachine(), underlying().classObject());
  }

  public int compareTo(ReferenceType o) {
    return underlying().compareTo(JRWrapper.unwrap(o));
  }

  public String defaultStratum() {
    return underlying().defaultStratum();
  }

  public boolean failedToInitialize() {
    return underlying().failedToInitialize();
  }

  public Value getValue(Field field) {
    if (changeFields()) {
      // Goes through getValues so versioned static fields take the integration route too.
      return getValues(Arrays.asList(field)).get(field);
    }
    return JRWrapper.wrap(virtualMachine(), underlying().getValue(JRWrapper.unwrap(field)));
  }

  public Map<Field, Value> getValues(List<? extends Field> fields) {
    Map<Field, Value> map = new HashMap<Field, Value>();
    if (changeFields()) {
      Map<Field, Field> targetFields = VmUtil.getTargetFields(fields);
      List<Field> unwrapped = new ArrayList<Field>(targetFields.keySet());

      // eliminate cases that we need to handle specially
      List<Field> proxyFields = new ArrayList<Field>();
      List<Field> verFields = new ArrayList<Field>();
      for (Field f : unwrapped) {
        if (RebelConventions.isVersionedClassName(f.declaringType().name())) {
          verFields.add(f);
        } else {
          proxyFields.add(f);
        }
      }

      // Static fields of non-versioned classes are read from the wrapped type and stored under the
      // caller-facing field.
      for (Map.Entry<Field, Value> e : underlying().getValues(proxyFields).entrySet()) {
        map.put(targetFields.get(e.getKey()), e.getValue());
      }

      DebuggerIntegration di = virtualMachine().getDebuggerIntegration();
      if (di != null) {
        for (Field f : verFields) {
          // A null object asks the integration for a static value; with no integration these
          // fields are left out of the result.
          map.put(targetFields.get(f), di.getFieldValue(null, f));
        }
      }
    } else {
      map.putAll(underlying().getValues(JRWrapper.unwrapFields(fields)));
    }
    Map<Field, Value> result = new HashMap<Field, Value>();
    for (Map.Entry<Field, Value> e : map.entrySet()) {
      result.put(JRWrapper.wrap(virtualMachine(), e.getKey()), JRWrapper.wrap(virtualMachine(), e.getValue()));
    }
    return result;
  }

  public String genericSignature() {
    return underlying().genericSignature();
  }

  public int modifiers() {
    return underlying().modifiers();
  }

  public boolean isAbstract() {
    return underlying().isAbstract();
  }

  public boolean isFinal() {
    return underlying().isFinal();
  }

  public boolean isInitialized() {
    return underlying().isInitialized();
  }

  public boolean isPackagePrivate() {
    return underlying().isPackagePrivate();
  }

  public boolean isPrepared() {
    return underlying().isPrepared();
  }

  public boolean isPrivate() {
    return underlying().isPrivate();
  }

  public boolean isProtected() {
    return underlying().isProtected();
  }

  public boolean isPublic() {
    return underlying().isPublic();
  }

  public boolean isStatic() {
    return underlying().isStatic();
  }

  public boolean isVerified() {
    return underlying().isVerified();
  }

  public List<Method> allMethods() {
    if (changeMethods()) {
      return _allMethods();
    }
    return JRWrapper.wrapMethods(virtualMachine(), underlying().allMethods());
  }

  public List<Method> methods() {
    if (changeMethods()) {
      return _methods();
    }
    return JRWrapper.wrapMethods(virtualMachine(), underlying().methods());
  }

  public List<Method> methodsByName(String name, String signature) {
    if (changeMethods()) {
      return _methodsByName(name, signature);
    } else {
      return JRWrapper.wrapMethods(virtualMachine(), underlying().methodsByName(name, signature));
    }
  }

  public List<Method> methodsByName(String name) {
    if (changeMethods()) {
      return _methodsByName(name);
    }
    return JRWrapper.wrapMethods(virtualMachine(), underlying().methodsByName(name));
  }

  public List<Method> visibleMethods() {
    if (changeMethods()) {
      return _visibleMethods();
    }
    return JRWrapper.wrapMethods(virtualMachine(), underlying().visibleMethods());
  }

  public List<ReferenceType> nestedTypes() {
    // Nested types are filtered by VmUtil before wrapping.
    return JRWrapper.wrapReferenceTypes(virtualMachine(), VmUtil.filterReferenceTypes(underlying().nestedTypes()));
  }

  public String sourceDebugExtension() throws AbsentInformationException {
    return underlying().sourceDebugExtension();
  }

  public String sourceName() throws AbsentInformationException {
    return underlying().sourceName();
  }

  public List<String> sourceNames(String stratum) throws AbsentInformationException {
    return underlying().sourceNames(stratum);
  }

  public List<String> sourcePaths(String stratum) throws AbsentInformationException {
    return underlying().sourcePaths(stratum);
  }

  public byte[] constantPool() {
    return underlying().constantPool();
  }

  public int constantPoolCount() {
    return underlying().constantPoolCount();
  }

  public List<ObjectReference> instances(long maxInstances) {
    return JRWrapper.wrapObjectReferences(virtualMachine(), underlying().instances(maxInstances));
  }

  public int majorVersion() {
    return underlying().majorVersion();
  }

  public int minorVersion() {
    return underlying().minorVersion();
  }

  private static void _addVisibleFields(List<Field> newFields, Set<String> names, List<Field> resultFields) {
    for (Iterator<Field> iter = newFields.iterator(); iter.hasNext(); ) {
      Field field = iter.next();
      String name = field.name();
      // First name seen wins; since callers add declared fields before inherited ones, a declared
      // field hides an inherited field of the same name. Example: class and superclass both
      // declare x, so only the class's x is kept.
      if (!names.contains(name)) {
        resultFields.add(field);
        names.add(name);
      }
    }
  }

  private List<InterfaceType> _interfaces() {
    // Callers reach this only when changeFields() or changeMethods() is true, which init() never
    // sets for arrays, so this is a ClassType or an InterfaceType.
    if (this instanceof ClassType) {
      return ((ClassType) this).interfaces();
    }
    return ((InterfaceType) this).superinterfaces();
  }

  private List<Field> _visibleFields() {
    HashSet<String> fieldNames = new HashSet<String>();
    List<Field> visibleFields = new ArrayList<Field>();
    // Declared fields go first so they take precedence over interface fields, which in turn
    // precede superclass fields.
    _addVisibleFields(_fields(), fieldNames, visibleFields);

    for (Iterator<InterfaceType> interfaces = _interfaces().iterator(); interfaces.hasNext(); ) {
      InterfaceType inter = interfaces.next();
      _addVisibleFields(inter.visibleFields(), fieldNames, visibleFields);
    }
    if (this instanceof ClassType) {
      ClassType superclass = ((ClassType) this).superclass();
      if (superclass != null) {
        _addVisibleFields(superclass.visibleFields(), fieldNames, visibleFields);
      }
    }
    return visibleFields;
  }

  private List<Field> _allFields() {
    // A LinkedHashSet keeps first-seen order and drops a field reached by more than one path, such
    // as through two interfaces.
    Set<Field> resultSet = new LinkedHashSet<Field>();
    resultSet.addAll(_fields());
    for (Iterator<InterfaceType> interfaces = _interfaces().iterator(); interfaces.hasNext(); ) {
      InterfaceType inter = interfaces.next();
      resultSet.addAll(inter.allFields());
    }
    if (this instanceof ClassType) {
      ClassType superclass = ((ClassType) this).superclass();
      if (superclass != null) {
        resultSet.addAll(superclass.allFields());
      }
    }

    return new ArrayList<Field>(resultSet);
  }

  private Field _fieldByName(String name) {
    // Searches visible fields, so a declared field is found before a hidden inherited one; null
    // when no name matches.
    for (Iterator<Field> iter = _visibleFields().iterator(); iter.hasNext(); ) {
      Field field = iter.next();
      if (field.name().equals(name)) {
        return field;
      }
    }
    return null;
  }

  private List<Field> _fields() {
    // Not locked: concurrent first calls may each build a list, and either list is then kept.
    if (fields == null) {
      fields = __fields();
    }
    return fields;
  }

  // differences in field handling, and filtering out intermediate hacks is done here
  private List<Field> __fields() {
    DebuggerIntegration di = virtualMachine().getDebuggerIntegration();
    if (di != null) {
      // A null descriptor list falls through to the plain wrapped fields below.
      List<RebelFieldDescriptor> descs = di.getDeclaredFields(underlying());
      if (descs != null) {
        List<Field> proxyFields = underlying().fields();
        Map<String, Field> proxyFieldMap = new HashMap<String, Field>();
        for (Field f : proxyFields) {
          // Keyed by name plus signature, e.g. field count of type int gives "countI", matching
          // the descriptor's name plus desc.
          proxyFieldMap.put(f.name() + f.signature(), f);
        }
        List<Field> result = new ArrayList<Field>(descs.size());
        for (RebelFieldDescriptor fd : descs) {
          Field proxyField = proxyFieldMap.get(fd.getName() + fd.getDesc());
          boolean isVersioned = RebelConventions.isVersionedClassName(fd.getDeclaringType().name());
          // A field from a versioned class is looked up by name on that class; otherwise the proxy
          // field with the same name and descriptor is used.
          Field targetField = isVersioned ? fd.getDeclaringType().fieldByName(fd.getName()) : proxyField;
          // The proxy field rides along only for a versioned field whose descriptor asks for it.
          Field targetProxyField = (isVersioned && fd.isUseProxyField()) ? proxyField : null;
          // Descriptors with no matching field are logged and dropped, so the result can be
          // shorter than the descriptor list.
          if (targetField == null) {
            log.log("field not found: " +
                fd.getDeclaringType().name() + " " + fd.getName() + fd.getDesc() + " " + fd.isUseProxyField());
          } else {
            result.add(virtualMachine().field(targetField, targetProxyField, fd.getModifiers()));
          }
        }
        return result;
      }
    }
    return JRWrapper.wrapFields(virtualMachine(), underlying().fields());
  }

  /**
   * An inherited method is dropped if a method with the same name and signature is already in the
   * result; each one added joins the set.
   */
  private static void _addVisibleMethods(List<Method> inheritedMethods, Set<String> nameAndSignatures, List<Method> resultMethods) {
    for (Iterator<Method> iter = inheritedMethods.iterator(); iter.hasNext(); ) {
      Method inheritedMethod = iter.next();
      // Set.add returns false for a key already present, so the check and the insert are one step.
      if (nameAndSignatures.add(inheritedMethod.name() + inheritedMethod.signature())) {
        resultMethods.add(inheritedMethod);
      }
    }
  }

  private List<Method> _visibleMethods() {
    Set<String> namesAndSignatures = new HashSet<String>();
    List<Method> visibleMethods = new ArrayList<Method>();

    // Declared methods are all kept, even if two share a key; only their keys are recorded for
    // hiding inherited ones.
    for (Iterator<Method> iter = _methods().iterator(); iter.hasNext(); ) {
      Method method = iter.next();
      namesAndSignatures.add(method.name() + method.signature());
      visibleMethods.add(method);
    }
    for (Iterator<InterfaceType> interfaces = _interfaces().iterator(); interfaces.hasNext(); ) {
      InterfaceType inter = interfaces.next();
      _addVisibleMethods(inter.visibleMethods(), namesAndSignatures, visibleMethods);
    }
    if (this instanceof ClassType) {
      ClassType superclass = ((ClassType) this).superclass();
      if (superclass != null) {
        _addVisibleMethods(superclass.visibleMethods(), namesAndSignatures, visibleMethods);
      }
    }
    return visibleMethods;
  }

  private List<Method> _allMethods() {
    // First-seen order is kept and a method reached through several supertypes appears once.
    Set<Method> resultSet = new LinkedHashSet<Method>();
    resultSet.addAll(_methods());
    for (Iterator<InterfaceType> interfaces = _interfaces().iterator(); interfaces.hasNext(); ) {
      InterfaceType inter = interfaces.next();
      resultSet.addAll(inter.allMethods());
    }
    if (this instanceof ClassType) {
      ClassType superclass = ((ClassType) this).superclass();
      if (superclass != null) {
        resultSet.addAll(superclass.allMethods());
      }
    }
    return new ArrayList<Method>(resultSet);
  }

  private List<Method> _methodsByName(String name) {
    List<Method> elements = new ArrayList<Method>();
    // Filters visible methods, so an inherited method hidden by an override is not returned; the
    // list is empty when nothing matches.
    for (Iterator<Method> iter = _visibleMethods().iterator(); iter.hasNext(); ) {
      Method method = iter.next();
      if (method.name().equals(name)) {
        elements.add(method);
      }
    }
    return elements;
  }

  private List<Method> _methodsByName(String name, String signature) {
    List<Method> elements = new ArrayList<Method>();
    for (Iterator<Method> iter = _visibleMethods().iterator(); iter.hasNext(); ) {
      Method method = iter.next();
      if (method.name().equals(name) && method.signature().equals(signature)) {
        elements.add(method);
      }
    }
    return elements;
  }

  // must be called with underlying type
  private static Method _findMethodByName(ReferenceType rt, String name, String signature) {
    // Linear scan of the type's own methods; returns the first exact name and signature match, or
    // null.
    for (Iterator<Method> methods = rt.methods().iterator(); methods.hasNext(); ) {
      Method method = methods.next();
      if (method.name().equals(name) && method.signature().equals(signature)) {
        return method;
      }
    }
    return null;
  }

  private List<Method> _methods() {
    if (methods == null) {
      // Same lazy, unlocked caching as _fields().
      methods = __methods();
    }
    return methods;
  }

  // differences in method handling, and filtering out intermediate hacks is done here
  private List<Method> __methods() {
    DebuggerIntegration di = virtualMachine().getDebuggerIntegration();
    if (di != null) {
      List<RebelMethodDescriptor> descs = di.getDeclaredMethods(underlying());
      if (descs != null) {
        List<Method> proxyMethods = underlying().methods();
        Map<String, Method> proxyMethodMap = new HashMap<String, Method>();
        for (Method m : proxyMethods) {
          proxyMethodMap.put(m.name() + m.signature(), m);
        }

        List<Method> result = new ArrayList<Method>(descs.size());
        for (RebelMethodDescriptor md : descs) {
          // The proxy is matched on the descriptor's name and desc, while a versioned target is
          // found by its versioned name and desc, which can differ.
          Method proxyMethod = proxyMethodMap.get(md.getName() + md.getDesc());
          boolean isVersioned = RebelConventions.isVersionedClassName(md.getDeclaringType().name());
          Method targetMethod = isVersioned ?
              _findMethodByName(md.getDeclaringType(), md.getVerName(), md.getVerDesc()) : proxyMethod;
          // The proxy method is paired with the target only for versioned methods whose descriptor
          // asks for it.
          Method targetProxyMethod = (isVersioned && md.isUseProxyMethod()) ? proxyMethod : null;

          // Unmatched descriptors are logged with both name pairs and skipped, so the result can
          // be shorter than the descriptor list.
          if (targetMethod == null) {
            log.log("method not found: " +
                md.getDeclaringType().name() + " " + md.getName() + md.getDesc() + " " +
                md.getVerName() + md.getVerDesc() + " " + md.isUseProxyMethod());
          } else {
            result.add(virtualMachine().method(targetMethod, targetProxyMethod, md.getModifiers()));
          }
        }
        return result;
      }
    }
    return JRWrapper.wrapMethods(virtualMachine(), underlying().methods());
  }
}
