/*
 * Wraps a JDI VirtualMachine, passing most calls straight to the wrapped VM and wrapping returned
 * mirrors in JR types tied to this instance. It keeps several caches: versioned type to proxy
 * type, proxy detection results, proxy class name to the versioned types seen so far, one wrapper
 * per reference type, and lazily created primitive type wrappers. A type is detected as a proxy by
 * a field named __JR_STATIC_FIELDS__. On detection, the type is registered for class-prepare
 * events and already loaded classes named with its "$$M$" prefix are collected. Later preparations
 * arrive through rebelClassPrepared, which also drops stale wrappers. redefineClasses routes proxy
 * types to the debugger integration and the rest to the VM, and resume keeps the debugger thread
 * suspended.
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
import com.sun.jdi.ReferenceType;
import com.sun.jdi.ShortType;
import com.sun.jdi.ShortValue;
import com.sun.jdi.StackFrame;
import com.sun.jdi.StringReference;
import com.sun.jdi.ThreadGroupReference;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VoidType;
import com.sun.jdi.VoidValue;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.request.EventRequestManager;
import com.talnolio.jdi.event.JREventWrapper;
import com.talnolio.jdi.request.JRRequestWrapper;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.RebelBreakpointManager;
import com.talnolio.jdi.util.RebelClassPrepareManager;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.RebelEventManager;
import com.talnolio.jdi.util.RebelStepManager;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class JRVirtualMachine extends JRMirror implements VirtualMachine {

  private static final Logger log = Logger.getLogger("vm");

  private final VirtualMachine underlying;

  private final RebelEventManager eventManager;
  private final RebelBreakpointManager breakpointManager;
  private final RebelClassPrepareManager classPrepareManager;
  private final RebelStepManager stepManager;

  /**
   * Shared lock handed out by threadLock(); resume() holds it from the debugger-thread
   * suspend-count check through the VM resume, so other holders of this lock cannot interleave
   * between the two.
   */
  private final Object threadLock = new Object();
  /**
   * Null until setDebuggerIntegration is called; while null, redefineClasses sends every non-Rebel
   * class straight to the VM and resume leaves all threads to the plain VM resume.
   */
  private DebuggerIntegration debuggerIntegration;

  public JRVirtualMachine(VirtualMachine underlying) {
    // The mirror base gets null for both arguments; virtualMachine() and underlying() are
    // overridden below to return this instance and the wrapped VM instead.
    super(null, null);
    this.underlying = underlying;
    this.eventManager = new RebelEventManager(this);
    this.breakpointManager = new RebelBreakpointManager(this);
    this.classPrepareManager = new RebelClassPrepareManager(this);
    this.stepManager = new RebelStepManager(this);
    // this is jdwp manager
    underlying().eventRequestManager();
  }

  public RebelEventManager eventManager() {
    return eventManager;
  }

  public RebelBreakpointManager breakpointManager() {
    return breakpointManager;
  }

  public RebelClassPrepareManager classPrepareManager() {
    return classPrepareManager;
  }

  public RebelStepManager stepManager() {
    return stepManager;
  }

  public Object threadLock() {
    return threadLock;
  }

  // cache of versioned types to their proxy types
  private final Map<ReferenceType, ReferenceType> verToProxyMap = Collections.synchronizedMap(new HashMap<ReferenceType, ReferenceType>());

  /**
   * Returns a non-versioned type unchanged and maps a versioned one to its proxy; the result is
   * null when no loaded class carries the original name.
   */
  public ReferenceType proxyType(ReferenceType rt) {
    if (RebelConventions.isVersionedClassName(rt.name())) {
      return findProxy(rt);
    } else {
      return rt;
    }
  }

  /**
   * Checks the cache first, then asks the wrapped VM for classes named
   * RebelConventions.originalClassName(rt.name()) and takes the first match. A miss is not cached,
   * so a later call retries once the proxy class is loaded.
   */
  private ReferenceType findProxy(ReferenceType rt) {
    ReferenceType proxyType = verToProxyMap.get(rt);
    if (proxyType != null) {
      return proxyType;
    }
    List<ReferenceType> l = underlying().classesByName(RebelConventions.originalClassName(rt.name()));
    // we assume proxy is single
    if (!l.isEmpty()) {
      proxyType = l.get(0);
    }
    if (proxyType != null) {
      verToProxyMap.put(rt, proxyType);
    }
    return proxyType;
  }

  /**
   * Memoizes detectProxyType per unwrapped type, caching false results as well as true ones, so
   * repeat calls skip both the field scan and createProxyTypeData.
   */
  private final Map<ReferenceType, Boolean> isProxyMap = Collections.synchronizedMap(new HashMap<ReferenceType, Boolean>());

  public boolean isProxyType(ReferenceType rt) {
    // The caches are keyed on the result of JRWrapper.unwrap, so a wrapper and its raw mirror
    // share one entry.
    rt = JRWrapper.unwrap(rt);
    if (log.isEnabled()) log.log("isProxyType "+rt.name());
    Boolean isProxy = isProxyMap.get(rt);
    if (isProxy != null) {
      return isProxy.booleanValue();
    }
    boolean b = detectProxyType(rt);
    if (b) {
      createProxyTypeData(rt);
    }
    isProxyMap.put(rt, Boolean.valueOf(b));
    return b;
  }
  
  /**
   * Names matching isRebelClassName are never proxies; other types are proxies only if they
   * declare a field named __JR_STATIC_FIELDS__. An exception from fields(), such as
   * ClassNotPreparedException on an unprepared type, yields false, and isProxyType then caches
   * that false.
   */
  private boolean detectProxyType(ReferenceType rt) {
    if (RebelConventions.isRebelClassName(rt.name())) {
      return false;
    }
    if (log.isEnabled()) log.log("detectProxyType "+rt.name());
    try {
      for (Iterator<?> iter = rt.fields().iterator(); iter.hasNext();) {
        Field f = (Field)iter.next();
        if ("__JR_STATIC_FIELDS__".equals(f.name())) {
          return true;
        }
      }
      return false;
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * Keyed by proxy class name rather than by mirror. Each list is filled both by
   * createProxyTypeData at detection time and by rebelClassPrepared afterwards.
   */
  private Map<String, List<ReferenceType>> proxyToVerMap = Collections.synchronizedMap(new HashMap<String, List<ReferenceType>>());
  
  private void createProxyTypeData(ReferenceType rt) {
    // The event subscription is made before the scan, so classes prepared after the scan reach the
    // list through rebelClassPrepared.
    eventManager().monitorRebelClassPerpareEvents(rt);
    List<ReferenceType> verTypes = getProxyVerTypleList(rt.name());
    for (ReferenceType t : underlying().allClasses()) {
      // Matches by prefix: for a proxy named a.B, every loaded class whose name begins with
      // a.B$$M$ is added.
      if (t.name().startsWith(rt.name()+"$$M$"))
        verTypes.add(t);
    }
  }
  
  /**
   * The get-or-create runs under the map's own lock, so concurrent callers for one name receive
   * the same list. The list itself is synchronized because adders append to it after the lock is
   * released.
   */
  private List<ReferenceType> getProxyVerTypleList(String name) {
    synchronized (proxyToVerMap) {
      List<ReferenceType> verTypes = proxyToVerMap.get(name);
      if (verTypes == null) {
        verTypes = Collections.synchronizedList(new ArrayList<ReferenceType>(1));
        proxyToVerMap.put(name, verTypes);
      }
      return verTypes;
    }
  }
  
  /**
   * Versioned classes are appended to the proxy's list, and accessor classes cause the proxy type
   * to be flushed through VmUtil. In every case the cached wrapper for proxyType is removed and
   * Configuration's cached data cleared, so the next classType or interfaceType call for it builds
   * a fresh wrapper.
   */
  public void rebelClassPrepared(ReferenceType proxyType, ReferenceType verType) {
    if (RebelConventions.isVersionedClassName(verType.name())) {
      List<ReferenceType> verTypes = getProxyVerTypleList(proxyType.name());
      verTypes.add(verType);
    } else if (RebelConventions.isAccessorClassName(verType.name())) {
      VmUtil.flushType(proxyType);
    }
    referenceTypeWrapperCache.remove(proxyType);
    Configuration.getInstance().removeCacedData();
  }
  
  public synchronized DebuggerIntegration getDebuggerIntegration() {
    return debuggerIntegration;
  }

  public synchronized void setDebuggerIntegration(DebuggerIntegration di) {
    debuggerIntegration = di;
  }
  
  @Override
  public JRVirtualMachine virtualMachine() {
    return this;
  }

  @Override
  public VirtualMachine underlying() {
    return underlying;
  }

  @Override
  public String toString() {
    return underlying().toString();
  }

  /**
   * Filters the raw list with VmUtil.filterGenReferenceTypes before wrapping, so callers see only
   * the kept types, wrapped for this VM.
   */
  public List<ReferenceType> allClasses() {
    return JRWrapper.wrapReferenceTypes(virtualMachine(), VmUtil.filterGenReferenceTypes(underlying().allClasses()));
  }

  /**
   * When hideRebelClasses is on, a Rebel class name returns an empty list without querying the VM.
   * Otherwise the VM's matches come first, followed by their versioned nested types. For example,
   * one match for a.B with two versioned nested types yields three wrapped types.
   */
  public List<ReferenceType> classesByName(String name) {
    List<ReferenceType> result = new ArrayList<ReferenceType>();
    if (Configuration.getInstance().hideRebelClasses()) {
      if (RebelConventions.isRebelClassName(name)) {
        return result;
      }
    }
    result.addAll(underlying().classesByName(name));
    // Nested types are gathered in a separate list because adding them to result while iterating
    // it would throw ConcurrentModificationException.
    List<ReferenceType> tmp = new ArrayList<ReferenceType>();
    for (ReferenceType rt : result) {
      for (ReferenceType rt2 : rt.nestedTypes()) {
        if (RebelConventions.isVersionedClassName(rt2.name())) {
          tmp.add(rt2);
        }
      }
    }
    result.addAll(tmp);
    return JRWrapper.wrapReferenceTypes(virtualMachine(), result);
  }

  /**
   * Threads pass through VmUtil.filterThreads before wrapping, so the debugger view can differ
   * from the raw VM thread list.
   */
  public List<ThreadReference> allThreads() {
    return JRWrapper.wrapThreadReferences(virtualMachine(), VmUtil.filterThreads(underlying().allThreads()));
  }

  /**
   * This and the capability queries through canWatchFieldModification answer exactly as the
   * wrapped VM does.
   */
  public boolean canAddMethod() {
    return underlying().canAddMethod();
  }

  public boolean canBeModified() {
    return underlying().canBeModified();
  }

  public boolean canForceEarlyReturn() {
    return underlying().canForceEarlyReturn();
  }

  public boolean canGetBytecodes() {
    return underlying().canGetBytecodes();
  }

  public boolean canGetClassFileVersion() {
    return underlying().canGetClassFileVersion();
  }

  public boolean canGetConstantPool() {
    return underlying().canGetConstantPool();
  }

  public boolean canGetCurrentContendedMonitor() {
    return underlying().canGetCurrentContendedMonitor();
  }

  public boolean canGetInstanceInfo() {
    return underlying().canGetInstanceInfo();
  }

  public boolean canGetMethodReturnValues() {
    return underlying().canGetMethodReturnValues();
  }

  public boolean canGetMonitorFrameInfo() {
    return underlying().canGetMonitorFrameInfo();
  }

  public boolean canGetMonitorInfo() {
    return underlying().canGetMonitorInfo();
  }

  public boolean canGetOwnedMonitorInfo() {
    return underlying().canGetOwnedMonitorInfo();
  }

  public boolean canGetSourceDebugExtension() {
    return underlying().canGetSourceDebugExtension();
  }

  public boolean canGetSyntheticAttribute() {
    return underlying().canGetSyntheticAttribute();
  }

  public boolean canPopFrames() {
    return underlying().canPopFrames();
  }

  public boolean canRedefineClasses() {
    return underlying().canRedefineClasses();
  }

  public boolean canRequestMonitorEvents() {
    return underlying().canRequestMonitorEvents();
  }

  public boolean canRequestVMDeathEvent() {
    return underlying().canRequestVMDeathEvent();
  }

  public boolean canUnrestrictedlyRedefineClasses() {
    return underlying().canUnrestrictedlyRedefineClasses();
  }

  public boolean canUseInstanceFilters() {
    return underlying().canUseInstanceFilters();
  }

  public boolean canUseSourceNameFilters() {
    return underlying().canUseSourceNameFilters();
  }

  public boolean canWatchFieldAccess() {
    return underlying().canWatchFieldAccess();
  }

  public boolean canWatchFieldModification() {
    return underlying().canWatchFieldModification();
  }

  public String description() {
    return underlying().description();
  }

  public void dispose() {
    underlying().dispose();
  }

  /**
   * The event queue and request manager are wrapped anew on each call rather than cached here.
   */
  public EventQueue eventQueue() {
    return JREventWrapper.wrap(this, underlying().eventQueue());
  }

  public EventRequestManager eventRequestManager() {
    return JRRequestWrapper.wrap(this, underlying().eventRequestManager());
  }

  public void exit(int exitCode) {
    underlying().exit(exitCode);
  }

  public String getDefaultStratum() {
    return underlying().getDefaultStratum();
  }

  /**
   * Reference types are unwrapped before the call, and the counts come back in the order of
   * refTypes, as JDI defines.
   */
  public long[] instanceCounts(List<? extends ReferenceType> refTypes) {
    return underlying().instanceCounts(JRWrapper.unwrapReferenceTypes(refTypes));
  }

  /**
   * Each mirrorOf overload creates the value on the wrapped VM and then wraps it for this VM.
   */
  public BooleanValue mirrorOf(boolean value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public ByteValue mirrorOf(byte value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public CharValue mirrorOf(char value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public ShortValue mirrorOf(short value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public IntegerValue mirrorOf(int value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public LongValue mirrorOf(long value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public FloatValue mirrorOf(float value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public DoubleValue mirrorOf(double value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public StringReference mirrorOf(String value) {
    return JRWrapper.wrap(this, underlying().mirrorOf(value));
  }

  public VoidValue mirrorOfVoid() {
    return JRWrapper.wrap(this, underlying().mirrorOfVoid());
  }

  public String name() {
    return underlying().name();
  }

  public Process process() {
    return underlying().process();
  }

  /**
   * Splits the request in two. When a debugger integration is set and handleReloading is on, proxy
   * types are withheld; other classes are dropped if their names match isRebelClassName.
   * Everything left is redefined on the VM. For example, with the integration on, {proxy P, plain
   * Q, Rebel R} sends P to checkAndReload, redefines Q and skips R.
   */
  public void redefineClasses(Map<? extends ReferenceType, byte[]> classes) {
    List<ReferenceType> proxyClasses = new ArrayList<ReferenceType>();
    Map<ReferenceType, byte[]> map = new HashMap<ReferenceType, byte[]>();
    for (Map.Entry<? extends ReferenceType, byte[]> e : classes.entrySet()) {
      ReferenceType rt = JRWrapper.unwrap(e.getKey());
      // isProxyType runs, and may populate its caches, only when the first two conditions hold.
      if (debuggerIntegration != null && Configuration.getInstance().handleReloading() && isProxyType(rt)) {
        proxyClasses.add(rt);
      } else {
        if (!RebelConventions.isRebelClassName(rt.name())) {
          map.put(rt, e.getValue());
        }
      }
    }
    // Runs whenever an integration is set, even when proxyClasses is empty because handleReloading
    // is off.
    if (debuggerIntegration != null) {
      debuggerIntegration.checkAndReload(proxyClasses);
      VmUtil.flushTypes(proxyClasses);
    }
    // Called even with an empty map when every class was withheld or skipped.
    underlying().redefineClasses(map);
  }

  public void resume() {
    if (log.isEnabled()) log.log("resume");
    synchronized (threadLock()) {
      if (log.isEnabled()) {
        if (debuggerIntegration != null) {
          log.log("debugger control thread suspend count before resume " + debuggerIntegration.getDebuggerThread().suspendCount());
        }
      }
      if (Configuration.getInstance().canCallRebelRuntime() && debuggerIntegration != null) {
        ThreadReference t = debuggerIntegration.getDebuggerThread();
        // keep the debugger control thread suspended across the vm resume
        if (t.suspendCount() == 1) {
          t.suspend();
        }
      }
      underlying().resume();
      // Logging only: lists every raw thread's suspend count, including threads that filterThreads
      // would hide.
      if (log.isEnabled()) {
        for (ThreadReference tr : underlying().allThreads()) {
          log.log("suspend count after vm resume "+tr.name()+" "+tr.suspendCount());
        }
      }
    }
  }

  public void setDebugTraceMode(int traceFlags) {
    underlying().setDebugTraceMode(traceFlags);
  }

  public void setDefaultStratum(String stratum) {
    underlying().setDefaultStratum(stratum);
  }

  /**
   * Unlike resume, suspend takes no lock and does no debugger-thread handling.
   */
  public void suspend() {
    underlying().suspend();
  }

  public List<ThreadGroupReference> topLevelThreadGroups() {
    return JRWrapper.wrapThreadGroupReferences(virtualMachine(), underlying().topLevelThreadGroups());
  }

  public String version() {
    return underlying().version();
  }

// === internal constructors ===

  Field field(Field field) {
    return JRWrapper.p(new JRField(this, field));
  }

  /**
   * Like the single-argument form, this constructs a new JRField on each call; only the
   * reference-type and primitive-type factories further down reuse wrappers.
   */
  Field field(Field field, Field proxyField, int modifiers) {
    return JRWrapper.p(new JRField(this, field, proxyField, modifiers));
  }

  ThreadReference threadReference(ThreadReference tr) {
    return JRWrapper.p(new JRThreadReference(this, tr));
  }

  StackFrame stackFrame(StackFrame sf, int index) {
    return JRWrapper.p(new JRStackFrame(this, sf, index));
  }

  /**
   * The only public factory here; it pairs the reflected frame with a separate proxy frame at the
   * same index.
   */
  public StackFrame stackFrame(StackFrame reflected, int index, StackFrame proxy) {
    return JRWrapper.p(new JRStackFrame(this, reflected, index, proxy));
  }

  MonitorInfo monitorInfo(MonitorInfo mi) {
    return JRWrapper.p(new JRMonitorInfo(this, mi));
  }

  ThreadGroupReference threadGroupReference(ThreadGroupReference tgr) {
    return JRWrapper.p(new JRThreadGroupReference(this, tgr));
  }

  LocalVariable localVariable(LocalVariable l) {
    return JRWrapper.p(new JRLocalVariable(this, l));
  }

  Method method(Method m) {
    return JRWrapper.p(new JRMethod(this, m));
  }

  Method method(Method m, Method proxyMethod, int modifiers) {
    return JRWrapper.p(new JRMethod(this, m, proxyMethod, modifiers));
  }

  Location location(Location l) {
    return JRWrapper.p(new JRLocation(this, l));
  }

  ClassLoaderReference classLoaderReference(ClassLoaderReference clr) {
    return JRWrapper.p(new JRClassLoaderReference(this, clr));
  }

  ClassObjectReference classObjectReference(ClassObjectReference cor) {
    return JRWrapper.p(new JRClassObjectReference(this, cor));
  }

  ArrayReference arrayReference(ArrayReference ar) {
    return JRWrapper.p(new JRArrayReference(this, ar));
  }

  StringReference stringReference(StringReference sr) {
    return JRWrapper.p(new JRStringReference(this, sr));
  }

  // one wrapper per reference type
  private Map<ReferenceType, ReferenceType> referenceTypeWrapperCache = Collections.synchronizedMap(new HashMap<ReferenceType, ReferenceType>());
  
  /**
   * Lookup and insert run under the cache's lock, so concurrent callers for one type get the same
   * wrapper. Once rebelClassPrepared removes an entry, the next call builds a new wrapper.
   */
  InterfaceType interfaceType(InterfaceType it) {
    synchronized (referenceTypeWrapperCache) {
      ReferenceType wrapper = referenceTypeWrapperCache.get(it);
      if (wrapper == null) {
        wrapper = JRWrapper.p(new JRInterfaceType(this, it));
        referenceTypeWrapperCache.put(it, wrapper);
      }
      return (InterfaceType)wrapper;
    }
  }

  /**
   * Shares the cache and locking with interfaceType and arrayType. The cast holds because a raw
   * JDI type is only ever one of these kinds, so its entry was built by the matching factory.
   */
  ClassType classType(ClassType ct) {
    synchronized (referenceTypeWrapperCache) {
      ReferenceType wrapper = referenceTypeWrapperCache.get(ct);
      if (wrapper == null) {
        wrapper = JRWrapper.p(new JRClassType(this, ct));
        referenceTypeWrapperCache.put(ct, wrapper);
      }
      return (ClassType)wrapper;
    }
  }

  ArrayType arrayType(ArrayType at) {
    synchronized (referenceTypeWrapperCache) {
      ReferenceType wrapper = referenceTypeWrapperCache.get(at);
      if (wrapper == null) {
        wrapper = JRWrapper.p(new JRArrayType(this, at));
        referenceTypeWrapperCache.put(at, wrapper);
      }
      return (ArrayType)wrapper;
    }
  }

  /**
   * Object references and the value wrappers below are not cached: each call constructs a new
   * wrapper.
   */
  ObjectReference objectReference(ObjectReference or) {
    return JRWrapper.p(new JRObjectReference(this, or));
  }

  VoidValue voidValue(VoidValue value) {
    return JRWrapper.p(new JRVoidValue(this, value));
  }

  BooleanValue booleanValue(BooleanValue value) {
    return JRWrapper.p(new JRBooleanValue(this, value));
  }

  ByteValue byteValue(ByteValue value) {
    return JRWrapper.p(new JRByteValue(this, value));
  }

  CharValue charValue(CharValue value) {
    return JRWrapper.p(new JRCharValue(this, value));
  }

  DoubleValue doubleValue(DoubleValue value) {
    return JRWrapper.p(new JRDoubleValue(this, value));
  }

  FloatValue floatValue(FloatValue value) {
    return JRWrapper.p(new JRFloatValue(this, value));
  }

  IntegerValue integerValue(IntegerValue value) {
    return JRWrapper.p(new JRIntegerValue(this, value));
  }

  LongValue longValue(LongValue value) {
    return JRWrapper.p(new JRLongValue(this, value));
  }

  ShortValue shortValue(ShortValue value) {
    return JRWrapper.p(new JRShortValue(this, value));
  }

  /**
   * Lazily created primitive type wrappers, one per kind for this VM.
   */
  private VoidType voidType;
  private ByteType byteType;
  private BooleanType booleanType;
  private CharType charType;
  private DoubleType doubleType;
  private FloatType floatType;
  private IntegerType integerType;
  private LongType longType;
  private ShortType shortType;

  /**
   * Synchronized on this instance so concurrent first calls create one wrapper; after that, the
   * argument to this and the sibling methods is ignored.
   */
  synchronized VoidType voidType(VoidType type) {
    if (voidType == null) {
      voidType = JRWrapper.p(new JRVoidType(this, type));
    }
    return voidType;
  }

  synchronized ByteType byteType(ByteType type) {
    if (byteType == null) {
      byteType = JRWrapper.p(new JRByteType(this, type));
    }
    return byteType;
  }

  synchronized BooleanType booleanType(BooleanType type) {
    if (booleanType == null) {
      booleanType = JRWrapper.p(new JRBooleanType(this, type));
    }
    return booleanType;
  }

  synchronized CharType charType(CharType type) {
    if (charType == null) {
      charType = JRWrapper.p(new JRCharType(this, type));
    }
    return charType;
  }

  synchronized DoubleType doubleType(DoubleType type) {
    if (doubleType == null) {
      doubleType = JRWrapper.p(new JRDoubleType(this, type));
    }
    return doubleType;
  }

  synchronized FloatType floatType(FloatType type) {
    if (floatType == null) {
      floatType = JRWrapper.p(new JRFloatType(this, type));
    }
    return floatType;
  }

  synchronized IntegerType integerType(IntegerType type) {
    if (integerType == null) {
      integerType = JRWrapper.p(new JRIntegerType(this, type));
    }
    return integerType;
  }

  synchronized LongType longType(LongType type) {
    if (longType == null) {
      longType = JRWrapper.p(new JRLongType(this, type));
    }
    return longType;
  }

  synchronized ShortType shortType(ShortType type) {
    if (shortType == null) {
      shortType = JRWrapper.p(new JRShortType(this, type));
    }
    return shortType;
  }


}
