/*
 * Wraps a JDI VirtualMachine so that a debugger sees reloaded classes through their newest
 * versioned counterparts, and keeps one debugger control thread running while the rest of the
 * target is suspended and resumed. Lookups such as classesByName, getCurrentType and
 * redefineClasses consult a DebuggerIntegration kept in an inner holder. That holder's attach
 * handshake (startAttach, then attachSuccess or attachCompleted) blocks those lookups for up to
 * ATTACH_TIMEOUT. Results are cached in maps shared across threads: reloadability per type,
 * current type per type, and one wrapper per reference type; class prepare, retransform and
 * redefine callbacks clear them. Mirrors for fields, methods, frames, values and types are built
 * by the factory methods near the end, which also cache type and thread wrappers.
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
import com.sun.jdi.ClassNotPreparedException;
import com.sun.jdi.ClassObjectReference;
import com.sun.jdi.ClassType;
import com.sun.jdi.DoubleType;
import com.sun.jdi.DoubleValue;
import com.sun.jdi.FloatType;
import com.sun.jdi.FloatValue;
import com.sun.jdi.IntegerType;
import com.sun.jdi.IntegerValue;
import com.sun.jdi.InterfaceType;
import com.sun.jdi.InternalException;
import com.sun.jdi.LocalVariable;
import com.sun.jdi.Location;
import com.sun.jdi.LongType;
import com.sun.jdi.LongValue;
import com.sun.jdi.MonitorInfo;
import com.sun.jdi.ObjectReference;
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
import com.sun.jdi.VoidType;
import com.sun.jdi.VoidValue;
import com.sun.jdi.event.Event;
import com.sun.jdi.event.EventQueue;
import com.sun.jdi.request.EventRequestManager;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.array.ArrayHandler;
import com.talnolio.jdi.array.NopArrayHandler;
import com.talnolio.jdi.array.ProxyArrayHandler;
import com.talnolio.jdi.event.JREventWrapper;
import com.talnolio.jdi.monitor.BreakpointsMonitor;
import com.talnolio.jdi.monitor.IBreakpointsMonitor;
import com.talnolio.jdi.monitor.ThreadsMonitor;
import com.talnolio.jdi.proxy.MemberAccess;
import com.talnolio.jdi.request.JRRequestWrapper;
import com.talnolio.jdi.util.BreakPointAccessor;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jdi.util.EnvironmentUtil;
import com.talnolio.jdi.util.IntellijRequestorAccessor;
import com.talnolio.jdi.util.RebelBreakpointManager;
import com.talnolio.jdi.util.RebelClassPrepareManager;
import com.talnolio.jdi.util.RebelConventions;
import com.talnolio.jdi.util.RebelEventManager;
import com.talnolio.jdi.util.RebelMethodBreakpointManager;
import com.talnolio.jdi.util.RebelStepManager;
import com.talnolio.jdi.util.StopWatch;
import com.talnolio.jdi.util.StopWatchImpl;
import com.talnolio.jdi.util.SuspendPolicy;
import com.talnolio.jdi.util.TypeUtil;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@SuppressWarnings("restriction")
public class JRVirtualMachine extends JRMirror implements VirtualMachine {

  private static final Logger log = Logger.getLogger("vm");

  /**
   * The wrapped VM; most JDI methods here forward to it and wrap what it returns with this object
   * as owner.
   */
  private final VirtualMachine underlying;
  private final String vmName;

  /**
   * Set by rebelPresent and read from any thread; volatile so the flag is seen without locking,
   * and nothing in this class clears it again.
   */
  private volatile boolean rebelPresent;

  private final RebelEventManager eventManager;
  private final RebelBreakpointManager breakpointManager;
  private final RebelMethodBreakpointManager methodBreakpointManager;
  private final RebelClassPrepareManager classPrepareManager;
  private final BreakPointAccessor breakPointAccessor;
  private final RebelStepManager stepManager;
  private final EventRequestManager eventRequestManager;
  private final EventQueue eventQueue;
  /**
   * Lock handed out through threadLock(); resume and detach hold it while they change the debugger
   * thread's suspend count, so the two cannot interleave.
   */
  private final Object threadLock = new Object();
  /**
   * False only when the target reports the name Classic VM; read through canDisbleGC.
   */
  private final boolean canDisableGC;
  /**
   * Marker interface set through setGriffinMarker; detectReloadableType treats a class that
   * directly implements it as reloadable.
   */
  private volatile ReferenceType griffinMarker;
  /**
   * Holds each class passed to setGriffinObject plus its superclasses below java.lang.Object.
   */
  private final Collection<ReferenceType> griffinObject = Collections.synchronizedSet(new HashSet<ReferenceType>());
  /**
   * Holds type names only, and getGriffinStackTraceClasses returns this set itself rather than a
   * copy.
   */
  private final Set<String> griffinStackTraceClasses = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Names reported through classRetransformed; redefineClasses clears it at the start and then
   * waits for the names of its reloadable classes to show up here.
   */
  private final Collection<String> redefineCallbacks = Collections.synchronizedSet(new HashSet<String>());
  /**
   * Thread recognised by VmUtil.isRebelDebuggerThread; suspend, resume and detach keep it running.
   * Read and written through the synchronized getter and setter.
   */
  private ThreadReference debuggerThread;
  /**
   * True when the constructor already resumed the debugger thread, so vmStartEventReceived does
   * not resume it a second time.
   */
  private boolean resumeDebuggerThreadOnStart;
  /**
   * Duration in milliseconds of the first call timed by withMeasuringRoundTrip; null until that
   * call finishes.
   */
  private Long requestRoundTrip;
  /**
   * One-shot callback run by dispose; setOnDisposeCallback refuses to replace one that is still
   * set.
   */
  private Runnable onDisposeCallback;
  private final IBreakpointsMonitor breakpointsMonitor;

  /**
   * The thread scan runs before the managers are built. The managers each receive this half-built
   * object. The closing wait only happens when a running thread or a debugger thread was found,
   * and even then it returns at once unless an attach has been started.
   */
  public JRVirtualMachine(VirtualMachine underlying) {
    // No underlying mirror or VM is passed to JRMirror; virtualMachine() returns this object
    // instead.
    super(null, null);
    this.underlying = underlying;
    this.breakpointsMonitor = BreakpointsMonitor.create(this);
    this.canDisableGC = !"Classic VM".equals(underlying.name());
    if (log.isEnabled()) log.log("Underlying VM is name:"+underlying.name()+", version:"+
        underlying.version()+", description:"+underlying.description());
    if (log.isEnabled()) log.log("VM canDisableGC flag: "+canDisableGC);
    this.vmName = underlying().name();
    boolean hasRunningThread = false;
    // Stops at the first thread where both a debugger thread and a running thread are known; a
    // thread whose checks throw is logged by name, when the name can be read, and skipped.
    for (ThreadReference tr : underlying.allThreads()) {
      try {
        if (this.debuggerThread==null && VmUtil.isRebelDebuggerThread(tr))
          setDebuggerThread(tr);
        if (!hasRunningThread) {
          // Only the first isSuspended call is stored in requestRoundTrip, since
          // withMeasuringRoundTrip keeps only the first duration.
          if (!withMeasuringRoundTrip(()->tr.isSuspended()))
            hasRunningThread = true;
        }
        // continue goes on scanning while either answer is still missing; reaching break means
        // both were found.
        if (this.debuggerThread == null || !hasRunningThread)
          continue;
      } catch (Exception ex) {
        if (log.isEnabled()) {
          String threadName = "<cannot evaluate>";
          try {
            threadName = tr.name();
          } catch (Exception ex1) {
          }
          log.log("Cannot determine status of thread " + threadName + ": " + ex);
        }
        continue;
      }
      break;
    }

    log.log("Found running threads "+hasRunningThread);
    log.log("Found debugger control thread " + (this.debuggerThread != null));

    // Resumes the debugger thread so it runs while other threads stay suspended; the flag stops
    // vmStartEventReceived from resuming it again.
    if (this.debuggerThread != null && this.debuggerThread.isSuspended()) {
      log.log("Resuming debugger control thread");
      this.resumeDebuggerThreadOnStart = true;
      this.debuggerThread.resume();
    }


    breakPointAccessor = initBreakPointAccessor();

    this.eventManager = new RebelEventManager(this);
    this.breakpointManager = new RebelBreakpointManager(this);
    this.classPrepareManager = new RebelClassPrepareManager(this);
    this.methodBreakpointManager = new RebelMethodBreakpointManager(this);
    this.stepManager = new RebelStepManager(this);
    // Request manager and event queue are wrapped once here and handed back unchanged by
    // eventRequestManager() and eventQueue().
    this.eventRequestManager = JRRequestWrapper.wrap(this, underlying().eventRequestManager());
    this.eventQueue = JREventWrapper.wrap(this, underlying().eventQueue());
    // diHolder is already set at this point, because instance field initialisers run right after
    // super(...) and before the rest of the constructor body.
    if (hasRunningThread || debuggerThread != null) {
      waitForAttachToComplete();
    }
    log.log("VirtualMachine created");
  }
  /**
   * True as soon as any target thread reports that it is not suspended, the debugger thread
   * included.
   */
  private boolean hasRunningThread() {
    for (ThreadReference tr : underlying.allThreads()) {
      if (!tr.isSuspended()) return true;
    }
    return false;
  }
  /**
   * Resumes the debugger thread at VM start only if the constructor did not already do so and no
   * thread is running; the debugger thread is itself suspended in that branch, so it does not
   * count as running.
   */
  public void vmStartEventReceived() {
    if (debuggerThread!=null && !resumeDebuggerThreadOnStart) {
      if (debuggerThread.isSuspended() && !hasRunningThread()) {
        log.log("Resuming debugger control thread from VmStartEvent");
        debuggerThread.resume();
      }
    }
  }

  /**
   * A real accessor is built only when Configuration names IDE_IDEA; any other IDE gets one that
   * reports SuspendPolicy.UNKNOWN for every event.
   */
  private BreakPointAccessor initBreakPointAccessor()
  {
    if (Configuration.getInstance().ideIdentificationAsCode() == Configuration.IDE_IDEA)
      return new IntellijRequestorAccessor();
    else
      return new BreakPointAccessor(){
        public SuspendPolicy getBreakpointSuspendPolicy(Event event) {
          return SuspendPolicy.UNKNOWN;
        }
      };
  }

  public void rebelPresent() {
    if (log.isEnabled()) log.log("AAA rebelPresent()");
    this.rebelPresent = true;
  }

  public boolean isRebelPresent() {
    return this.rebelPresent;
  }

  /**
   * The attach methods below all delegate to diHolder, whose monitor serialises them; a waiter
   * only blocks after startAttach has set the attaching flag.
   */
  public void startAttach() {
    this.diHolder.startAttach();
  }
  public void attachSuccess(DebuggerIntegration di) {
    this.diHolder.attach(di);
  }
  public void attachCompleted() {
    this.diHolder.attachCompleted();
  }
  public void waitForAttachToComplete() {
    this.diHolder.waitForAttachToComplete();
  }
  public boolean canAttach() {
    return this.diHolder.canAttach();
  }

  /**
   * Drains the debugger thread's suspend count to zero under threadLock, so a concurrent resume
   * cannot suspend it again mid-loop; failures are ignored. The holder is then detached: di
   * becomes null and canAttach stays false from then on.
   */
  public void detach() {
    ThreadReference tr = getDebuggerThread();
    if (tr!=null) {
      if (log.isEnabled()) log.log("detaching");
      try {
        synchronized (threadLock()) {
          while (tr.suspendCount()>0)
            tr.resume();
        }
      } catch (Exception e) {
        //ignore
      }
    }
    diHolder.detach();
  }

  /**
   * Synchronized on this object, as is the setter, so the thread set by the constructor scan is
   * seen by later callers.
   */
  public synchronized ThreadReference getDebuggerThread() {
    return debuggerThread;
  }
  public synchronized void setDebuggerThread(ThreadReference tr) {
    this.debuggerThread = tr;
  }

  /**
   * Blocks while an attach is in progress and can return null both before an attach and after
   * detach.
   */
  public DebuggerIntegration getDebuggerIntegration() {
    return this.diHolder.getDebuggerIntegration();
  }
  /**
   * Unlike getDebuggerIntegration, this does not wait for a pending attach.
   */
  public boolean isDebuggerIntegrationSet()
  {
    return diHolder.isDebuggerIntegrationSet();
  }

  /**
   * Initialised before the constructor body runs, so the constructor and the methods it calls may
   * already use it.
   */
  private final DebuggerIntegrationHolder diHolder = new DebuggerIntegrationHolder();

  /**
   * Guards the attach state with its own monitor; a waiter releases it inside wait(), which lets
   * attach or attachCompleted enter and wake it with notifyAll.
   */
  private class DebuggerIntegrationHolder
  {
    private boolean attaching;
    /**
     * Time of the last startAttach in milliseconds; the wait deadline is this value plus
     * ATTACH_TIMEOUT.
     */
    private long attachTime;
    private boolean canAttach = true;

    /**
     * Null until attach sets it, and null again after detach.
     */
    DebuggerIntegration di;

    /**
     * Waits until attaching clears or the deadline passes. Example: with the default
     * ATTACH_TIMEOUT of 15000 ms and startAttach 4000 ms ago, the first wait lasts up to 11000 ms.
     * The remainder is recomputed after every wake-up, so an early notification does not shorten
     * the overall deadline. Returns at once when the runtime can't be called, since startAttach
     * then never sets attaching.
     */
    synchronized void waitForAttachToComplete() {
      if (!Configuration.getInstance().canCallRebelRuntime()) return;
      if (attaching) {
        try {
          final long timeout = ATTACH_TIMEOUT;
          long waitTime = attachTime+timeout - System.currentTimeMillis();
          while (attaching && waitTime>0) {
            wait(waitTime);
            waitTime = attachTime+timeout - System.currentTimeMillis();
          }
          if (attaching) {
            log.log("attaching timed out");
          }
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
    }
    /**
     * Calling the synchronized wait from here is fine because the monitor is reentrant, and wait
     * releases it fully while blocked.
     */
    synchronized DebuggerIntegration getDebuggerIntegration() {
      waitForAttachToComplete();
      return di;
    }

    synchronized boolean isDebuggerIntegrationSet() {
      return di != null;
    }

    /**
     * Does nothing when the runtime can't be called, so waiters never block in that setup.
     */
    synchronized void startAttach() {
      if (!Configuration.getInstance().canCallRebelRuntime()) return;
      attaching = true;
      attachTime = System.currentTimeMillis();
    }

    /**
     * Ends an attach without setting di and wakes any waiting thread.
     */
    synchronized void attachCompleted() {
      attaching=false;
      notifyAll();
    }

    /**
     * Stores di (null when called from detach), raises the request timeout through the enclosing
     * VM, and then wakes the waiters.
     */
    synchronized void attach(DebuggerIntegration di) {
      attaching=false;
      this.di=di;
    JRVirtualMachine.this.increaseEclipseRequestTimeout();

      notifyAll();
    }
    synchronized void detach() {
      canAttach=false;
      attach(null);
    }
    synchronized boolean canAttach() {
      return canAttach;
    }
  }

  /**
   * Reads the private field fPacketReceiveManager of the underlying VM, then that object's fVM
   * field, and calls setRequestTimeout(60000) on the result. It runs only when
   * VmUtil.isEclipseVMImpl accepts the VM, and any reflection failure is logged and ignored.
   */
  private void increaseEclipseRequestTimeout() {
    if (VmUtil.isEclipseVMImpl(underlying))
    {
      try{
        Field fPacketReceiveManager = underlying.getClass().getDeclaredField("fPacketReceiveManager");
        MemberAccess.setAccessible(fPacketReceiveManager, true);
        Object packetReceiveManager = MemberAccess.get(fPacketReceiveManager, underlying);
        Field fVM = packetReceiveManager.getClass().getDeclaredField("fVM");
        MemberAccess.setAccessible(fVM, true);
        Object vm = MemberAccess.get(fVM, packetReceiveManager);

        Method m = vm.getClass().getMethod("setRequestTimeout", int.class);
        MemberAccess.invoke(m, vm, 60000);
      }
      catch (Exception e)
      {
        log.error(e);
      }
    }
  }

  /**
   * True once the integration named a marker interface for reloadable classes.
   */
  public boolean isGriffin() {
    // Goes through getGriffinMarker, so it also waits for a pending attach.
    return getGriffinMarker() != null;
  }
  public boolean disableResumeAllThreads() {
    return Configuration.getInstance().disableResumeAllThreads();
  }
  public boolean forceInvokeSingleThread() {
    return Configuration.getInstance().forceInvokeSingleThread();
  }
  /**
   * Waits for a pending attach before reading the volatile marker.
   */
  public ReferenceType getGriffinMarker() {
    this.waitForAttachToComplete();
    return griffinMarker;
  }
  public void setGriffinMarker(ReferenceType griffinMarker) {
    this.griffinMarker = griffinMarker;
  }
  public boolean isGriffinObject(ReferenceType rt) {
    this.waitForAttachToComplete();
    return griffinObject.contains(rt);
  }
  /**
   * Matches by name only, so a type with the same name from another loader also matches; the cost
   * is linear in the set size.
   */
  public boolean isGriffinObject(String typeName) {
    this.waitForAttachToComplete();
    for (ReferenceType rt : griffinObject) {
      if (typeName.equals(rt.name())) return true;
    }
    return false;
  }
  /**
   * Adds the given class and each of its superclasses up to, but not including, java.lang.Object;
   * the argument must be a ClassType. Example: C extends B extends Object adds C and B.
   */
  public void setGriffinObject(ReferenceType rt) {
    ClassType ct = (ClassType)rt;
    while (ct!=null) {
      if (Object.class.getName().equals(ct.name())) break;
      griffinObject.add(ct);
      ct=ct.superclass();
    }
  }

  public void setGriffinStackTraceClasses(List<ReferenceType> types) {
    for (ReferenceType rt : types) {
      griffinStackTraceClasses.add(rt.name());
    }
  }
  public Set<String> getGriffinStackTraceClasses() {
    return griffinStackTraceClasses;
  }

  public boolean canDisbleGC() {
    return this.canDisableGC;
  }

  public RebelEventManager eventManager() {
    return eventManager;
  }

  public RebelMethodBreakpointManager methodBreakpointManager() {
    return methodBreakpointManager;
  }

  public RebelBreakpointManager breakpointManager() {
    return breakpointManager;
  }

  public BreakPointAccessor breakpointAccessor()
  {
    return breakPointAccessor;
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
  /**
   * Returns its argument unchanged; redefineClasses passes every type through it.
   */
  public ReferenceType proxyType(ReferenceType rt) {
    return rt;
  }
  /**
   * An InternalException from classLoader() evicts the type through VmUtil.removeReferenceType and
   * yields null. Callers must cope with a null loader: latestTypes skips such types,
   * versionedTypes matches none, and classesByName records null in its loader set.
   */
  private ClassLoaderReference classloader(ReferenceType rt) {
    try {
      return rt.classLoader();
    } catch (InternalException ie) {
      if (log.isEnabled()) log.log("evicting " + rt.name() + " because of " + ie);
      VmUtil.removeReferenceType(rt);
      return null;
    }
  }

  /**
   * Caches both true and false answers, keyed by the unwrapped type; the capacity and concurrency
   * arguments only size the map.
   */
  private final Map<ReferenceType,Boolean> isReloadableMap = new ConcurrentHashMap<ReferenceType,Boolean>(100, 0.75f, 2);

  /**
   * For interfaces, when an integration is present, the answer comes from the target through
   * di.isReloadableClass.
   */
  public boolean isReloadableType(ReferenceType rt)
  {
    return isReloadableType(rt, JRVirtualMachine::isReloadableTypeInTarget);
  }

  /**
   * A cached TRUE returns true and a cached FALSE returns false without recomputing. Only a
   * missing entry runs detectReloadableType, registers class prepare monitoring for a positive
   * answer, and stores the result. Arrays are always false and never cached.
   */
  private boolean isReloadableType(ReferenceType rt
      , BiPredicate<ReferenceType, DebuggerIntegration> noDiHandler)
  {
    rt = JRWrapper.unwrap(rt);
    if (rt instanceof ArrayType) return false;
    boolean result = false;
    Boolean cachedReloadable = isReloadableMap.get(rt);
    if (Boolean.TRUE.equals(cachedReloadable))
      result = true;
    if (cachedReloadable == null) {
      result = detectReloadableType(rt, noDiHandler);
      if (result)
        createProxyTypeData(rt);
      this.isReloadableMap.put(rt, result);
      if (log.isEnabled()) log.log("isReloadableType "+rt.name()+" "+result);
    }
    return result;
  }

  private boolean detectReloadableType(ReferenceType rt
      , BiPredicate<ReferenceType, DebuggerIntegration> noDiHandler)
  {
    // Types under java. and types outside APPLICATION_PACKAGES are never reloadable; a versioned
    // class name always is.
    if (rt.name().startsWith("java.") || !isApplicationPackageName(rt.name())) return false;
    if (RebelConventions.isVersionedClassName(rt.name())) return true;
    // Only interfaces listed directly on the type are compared with the marker, not those
    // inherited through superclasses.
    List<InterfaceType> interfaces = null;
    if (rt instanceof ClassType)
      interfaces = ((ClassType)rt).interfaces();
    else if (rt instanceof InterfaceType)
    {
      // For an interface, an available integration decides through noDiHandler and the marker
      // check below is skipped; without one, the interface's direct superinterfaces are checked.
      DebuggerIntegration di = getDebuggerIntegration();
      if (di != null)
        return noDiHandler.test(rt, di);

      interfaces = ((InterfaceType)rt).superinterfaces();
    }

    if (interfaces != null) {
      for (InterfaceType it : interfaces) {
        if (it.equals(getGriffinMarker())) {
          return true;
        }
      }
    }
    return false;
  }

  private static boolean isReloadableTypeInTarget(ReferenceType rt, DebuggerIntegration di)
  {
    return di.isReloadableClass(rt);
  }

  /**
   * Maps a reloadable type to what di.getCurrentClass returned for it; preloadCurrentTypes fills
   * it in bulk and rebelClassPrepared clears it entirely.
   */
  private final Map<ReferenceType,ReferenceType> currentTypeMap = Collections.synchronizedMap(new HashMap<ReferenceType, ReferenceType>());

  /**
   * Returns the argument unchanged for arrays, before the first reload, for non-reloadable types
   * and when no integration is attached; otherwise it returns the cached or freshly queried
   * current class.
   */
  public ReferenceType getCurrentType(ReferenceType rt) {
    if (rt instanceof ArrayType) return rt;
    DebuggerIntegration di = getDebuggerIntegration();
    if (di!=null && di.isBeforeReload()) return rt;
    if (!isReloadableType(rt)) return rt;
    ReferenceType result = currentTypeMap.get(rt);
    if (result!=null) return result;
    if (di!=null) {
      result = di.getCurrentClass(rt);
      this.currentTypeMap.put(rt, result);
      return result;
    }
    return rt;
  }

  /**
   * Fills currentTypeMap in one batch for the types of the given values and all their supertypes,
   * so later getCurrentType calls hit the cache. Null values are dropped, and primitive types drop
   * out at the ReferenceType filter. The batch call only happens for two or more reloadable types;
   * a single one is left to getCurrentType. Any exception is logged and swallowed.
   */
  public void preloadCurrentTypes(Collection<Value> values)
  {
    StopWatch sw = StopWatchImpl.create("VM#preloadCurrentTypes");

    try
    {
      DebuggerIntegration di = getDebuggerIntegration();
      if (di == null)
        return;

      List<Type> allTypes = values.stream()
          .filter(Objects::nonNull)
          .map(v -> v.type())
          .collect(Collectors.toList());

      List<ReferenceType> typesToQuery = allTypes.stream()
          .distinct()
          .filter(t -> t instanceof ReferenceType)
          .map(t -> (ReferenceType)t)
          .filter(t ->
          {
            // skip array types and types already cached
            return !(t instanceof ArrayType) && !currentTypeMap.containsKey(t);
          })
          .collect(Collectors.toList());

      // Supertypes join the list before the reloadability step, so their answers are fetched in
      // the same batch.
      typesToQuery = addSuperTypes(typesToQuery);

      preloadClassesReloadability(typesToQuery);

      typesToQuery = typesToQuery.stream()
          .filter(t -> isReloadableType(t))
          .collect(Collectors.toList());

      if (typesToQuery.size() > 1)
      {
        if (log.isEnabled())
          log.log("preloading " + typesToQuery.size() + " current types");

        Map<ReferenceType, ReferenceType> currentClasses = di.getCurrentClasses(typesToQuery);
        currentTypeMap.putAll(currentClasses);

        if (log.isEnabled())
          log.log(currentClasses.size() + " current types preloaded");
      }

    }
    catch (Exception ex)
    {
      if (log.isEnabled())
        log.error(ex);
    }
    finally
    {
      sw.stop();
    }
  }

  /**
   * Breadth-first walk over superclasses, interfaces and superinterfaces, starting from the given
   * types, keeping first-seen order without duplicates. Example: for [C], where C extends B and
   * implements I, the result is C, B, I, then the supertypes of B and I. The contains check is
   * linear, so long lists cost quadratic time.
   */
  private static List<ReferenceType> addSuperTypes(List<ReferenceType> types)
  {
    List<ReferenceType> resultList = new ArrayList<>();
    LinkedList<ReferenceType> front = new LinkedList<>(types);
    while (!front.isEmpty())
    {
      ReferenceType type = front.poll();
      if (resultList.contains(type))
        continue;

      resultList.add(type);

      if (type instanceof ClassType)
      {
        ClassType ct = (ClassType)type;
        ClassType sc = ct.superclass();
        if (sc != null)
          front.add(sc);

        front.addAll(ct.interfaces());
      }
      else if (type instanceof InterfaceType)
      {
        front.addAll(((InterfaceType)type).superinterfaces());
      }
    }

    return resultList.stream().collect(Collectors.toList());
  }

  /**
   * Answers reloadability for many types with one target call where possible. Every type goes
   * through isReloadableType: its detection either settles the type locally or, for an interface
   * that needs the target, records it in needDiInvoke.
   */
  private void preloadClassesReloadability(List<ReferenceType> types)
  {
    DebuggerIntegration di = getDebuggerIntegration();
    if (di == null)
      return;

    List<ReferenceType> needDiInvoke = new ArrayList<>();
    // The handler records each interface that needs a target query and answers false for now. The
    // batch result below overwrites those cache entries when more than one type was recorded;
    // a single one is dropped, so the next lookup queries the target for it.
    types.forEach(t -> isReloadableType(t, (t1, di1) -> {
      needDiInvoke.add(t1);
      return false;
    }));

    if (needDiInvoke.size() > 1)
    {
      if (log.isEnabled())
        log.log("preloading " + needDiInvoke.size() + " classes reloadability");

      // Only true answers register class prepare monitoring, but every answer, false included,
      // overwrites the provisional cache entry.
      Map<ReferenceType, Boolean> reloadableClassesInfo = di.isReloadableClasses(needDiInvoke);
      reloadableClassesInfo.entrySet().stream()
          .filter(entry -> entry.getValue())
          .forEach(entry -> createProxyTypeData(entry.getKey()));

      this.isReloadableMap.putAll(reloadableClassesInfo);

      if (log.isEnabled())
        log.log(reloadableClassesInfo.size() + " classes reloadability preloaded");
    }
    else
    {
      needDiInvoke.forEach(isReloadableMap::remove);
    }
  }

  /**
   * Without an integration this reports true.
   */
  public boolean hasReloaded() {
    DebuggerIntegration di = getDebuggerIntegration();
    if (di!=null) return !di.isBeforeReload();
    return true;
  }
  /**
   * Called once per type, when it first gets a positive reloadability answer.
   */
  private void createProxyTypeData(ReferenceType rt) {
    this.eventManager().monitorRebelClassPrepareEvents(rt);
  }
  /**
   * Drops the cached wrapper of proxyType, every current-type mapping and the Configuration cache;
   * the later getCurrentType and wrap calls then rebuild them.
   */
  public void rebelClassPrepared(ReferenceType proxyType, ReferenceType verType) {
    this.referenceTypeWrapperCache.remove(proxyType);
    this.currentTypeMap.clear();
    Configuration.getInstance().removeCacedData();
  }
  /**
   * Records the name for the wait loop in redefineClasses. Then, for each loaded type with that
   * name, it drops cached JDI data through VmUtil.flushType, forgets the wrapper and resubmits its
   * breakpoints. The Configuration cache is cleared only when some type matched, while the
   * integration cache is cleared in every case.
   */
  public void classRetransformed(String className) {
    log.log("classRetransformed "+className);
    this.redefineCallbacks.add(className);
    List<ReferenceType> types = this.underlying().classesByName(className);
    if (!types.isEmpty()) {
      Configuration.getInstance().removeCacedData();
    }
    for (ReferenceType rt : types) {
      flushType(rt);
      this.referenceTypeWrapperCache.remove(rt);
      this.breakpointManager.resubmitBreakpoints(rt);
    }
    DebuggerIntegration di = getDebuggerIntegration();
    if (di!=null) {
      di.clearCachedData();
    }
  }
  /**
   * Derives the class name by removing as many leading characters as the string $$RE$ has, so the
   * marker type's name must start with that prefix.
   */
  public void classRetransformed(ReferenceType retransformMarker) {
    String name = retransformMarker.name();
    classRetransformed(name.substring("$$RE$".length()));
  }

  private void flushType(ReferenceType rt) {
    if (log.isEnabled()) log.log("flush type "+rt.name());
    VmUtil.flushType(rt);
  }
  private ObjectReference wrapObjectReference(ObjectReference or) {
    if (or==null) return null;
    JRWrapper.unwrapMirrorVm(or);
    return JRWrapper.wrap(this, or);
  }

  public JRVirtualMachine virtualMachine() {
    return this;
  }

  public VirtualMachine underlying() {
    return underlying;
  }

  public String toString() {
    return underlying().toString();
  }

  /**
   * VmUtil.filterReferenceTypes runs on the raw list before wrapping, and the stopwatch is stopped
   * even when a call throws.
   */
  public List<ReferenceType> allClasses() {
    StopWatch sw = StopWatchImpl.create("VM#allClasses");

    try
    {
      return JRWrapper.wrapReferenceTypes(
        virtualMachine(), VmUtil.filterReferenceTypes(underlying().allClasses()));
    }
    finally
    {
      sw.stop();
    }
  }

  /**
   * When configured to hide them, runtime class names yield an empty list. Before the first
   * reload, or for names outside APPLICATION_PACKAGES, the loaded types are wrapped as they are.
   * Otherwise each loaded type is replaced by its newest versioned counterpart from the same
   * loader. Versioned types whose loader has no loaded original are then added, one newest entry
   * per loader.
   */
  public List<ReferenceType> classesByName(String name) {
    StopWatch sw = StopWatchImpl.create("VM#classesByName");

    try
    {
      List<ReferenceType> result = new ArrayList<ReferenceType>();
      if (Configuration.getInstance().hideRebelClasses() && RebelConventions.isRebelClassName(name)) {
        return result;
      }

      DebuggerIntegration di = getDebuggerIntegration();
      List<ReferenceType> originalTypes = underlying().classesByName(name);

      if (di != null && (di.isBeforeReload() || !isApplicationPackageName(name)))
      {
        // shortcut
        for (ReferenceType originalType : originalTypes)
          result.add(JRWrapper.wrap(virtualMachine(), originalType));
        return result;
      }

      Map<ReferenceType, ReferenceType> typeMapping = new HashMap<ReferenceType, ReferenceType>();
      List<ReferenceType> candidateTypes = getCandidateTypes(name, di);
      if (Configuration.getInstance().getIDEType() == Configuration.IDETYPE_NETBEANS)
      {
        // anonymous inner types with versioned counterparts are mapped to the types to be shown,
        // keeping the requested name as the fake name
        if (di != null && name.indexOf('$') != -1 && TypeUtil.isAnonymousInner(name) && hasVersionedType(name, candidateTypes))
        {
          for (ReferenceType rt : originalTypes)
          {
            ReferenceType mapped = di.mapInnerClassType(rt);
            if (!rt.name().equals(mapped.name()))
            {
              typeMapping.put(rt, mapped);
            }
          }
        }
      }
      // Loaders that already produced an entry; the second pass skips versioned types from these
      // loaders, so no loader is listed twice.
      Set<ClassLoaderReference> foundClassLoaders = new HashSet<ClassLoaderReference>();
      for (ReferenceType rt : originalTypes) {
        String fakeName = null;
        ReferenceType mapped = typeMapping.get(rt);
        if (mapped != null)
        {
          // The wrapper keeps the requested type's own name while it stands for the mapped type.
          fakeName = rt.name();
          rt = mapped;
        }
        foundClassLoaders.add(classloader(rt));
        ReferenceType latest = latestType(rt, candidateTypes);
        result.add(JRWrapper.wrap(virtualMachine(), latest, fakeName));
      }

      Map<ClassLoaderReference,List<ReferenceType>> found =
          new HashMap<ClassLoaderReference,List<ReferenceType>>();
      // Versioned candidates whose original name equals the requested one, and whose loader
      // produced no entry above, are grouped by loader; each group then contributes its highest
      // version.
      for (ReferenceType rt : candidateTypes) {
        if (RebelConventions.isVersionedClassName(rt.name()) && name.equals(
            RebelConventions.originalClassName(rt.name())) &&
            !foundClassLoaders.contains(classloader(rt))) {
          ClassLoaderReference clr = classloader(rt);
          List<ReferenceType> foundTypes = found.get(clr);
          if (foundTypes==null) {
            foundTypes = new ArrayList<ReferenceType>();
            found.put(clr, foundTypes);
          }
          foundTypes.add(rt);
        }
      }
      for (List<ReferenceType> list : found.values()) {
        if (list==null) continue;
        // findLatestVersionType returns null when no suffix parses as a number, and then the group
        // adds nothing.
        ReferenceType rt = findLatestVersionType(list);
        if (rt!=null) {
          result.add(JRWrapper.wrap(virtualMachine(), rt));
        }
      }
      return result;
    }
    finally
    {
      sw.stop();
    }
  }

  /**
   * A name counts when it starts with any configured prefix; an empty array accepts every name.
   */
  static boolean isApplicationPackageName(String name)
  {
    return APPLICATION_PACKAGES.length == 0 || Stream.of(APPLICATION_PACKAGES).anyMatch(pkg -> name.startsWith(pkg));
  }
  /**
   * Prefers the integration's list of every version of the class, minus unprepared ones; without
   * an integration, or when it returns null, all loaded classes serve as candidates.
   */
  private List<ReferenceType> getCandidateTypes(String name, DebuggerIntegration di)
  {
    StopWatch sw = StopWatchImpl.create("VM#getCandidateTypes");

    try
    {
      if (di != null) {
        List<ReferenceType> allVersionsOfClasses = di.getAllVersionsOfClassesByName(name);
        if (allVersionsOfClasses != null) {
          return filterOutUnpreparedClasses(allVersionsOfClasses);
        }
      }

      return underlying().allClasses();
    }
    finally
    {
      sw.stop();
    }
  }

  private List<ReferenceType> filterOutUnpreparedClasses(List<ReferenceType> classes) {
    StopWatch sw = StopWatchImpl.create("VM#filterOutUnpreparedClasses");

    try
    {
      List<ReferenceType> preparedClasses = new ArrayList<>();
      for (ReferenceType classType : classes) {
        if (!isUnPrepared(classType)) {
          preparedClasses.add(classType);
        }
      }
      return preparedClasses;
    }
    finally
    {
      sw.stop();
    }
  }

  /**
   * A type counts as unprepared only when isPrepared is false and fields() throws
   * ClassNotPreparedException; any other exception from fields() propagates.
   */
  private boolean isUnPrepared(ReferenceType classType) {
    StopWatch sw = StopWatchImpl.create("VM#isUnPrepared");

    try
    {
      if (classType.isPrepared()) {
        return false;
      } else {
        try {
          // fields() succeeding means the type is usable after all
          classType.fields();
          return false;
        } catch (ClassNotPreparedException e) {

        }
        return true;
      }
    }
    finally
    {
      sw.stop();
    }
  }

  /**
   * Picks the type whose name ends in the largest integer after its last underscore. Names with no
   * underscore, a trailing underscore or a non-numeric suffix are skipped, and null comes back
   * when none qualify. Example: names ending _2 and _10 give the _10 type, because the comparison
   * is numeric. On a tie the first one is kept.
   */
  private ReferenceType findLatestVersionType(List<ReferenceType> verTypes) {
    StopWatch sw = StopWatchImpl.create("VM#findLatestVersionType");

    try
    {
      int maxVersion = -1;
      ReferenceType result = null;
      for (ReferenceType rt : verTypes) {
        String suffix = substringAfterLast(rt.name(), "_");
        try {
          int version = Integer.parseInt(suffix);
          if (version > maxVersion) {
            maxVersion = version;
            result = rt;
          }
        } catch (NumberFormatException e) {
        }
      }
      return result;
    }
    finally
    {
      sw.stop();
    }
  }
  /**
   * Groups types by class loader and then by original class name, keeping only the newest version
   * of each group; a group with no numbered version is returned whole. Types whose loader lookup
   * fails are dropped. Output order follows hash map iteration, not input order.
   */
  List<ReferenceType> latestTypes(List<ReferenceType> allTypes) {
    List<ReferenceType> result = new ArrayList<ReferenceType>();

    Map<ClassLoaderReference,Map<String,List<ReferenceType>>> found =
        new HashMap<ClassLoaderReference,Map<String,List<ReferenceType>>>();
    for (ReferenceType rt : allTypes) {
      ClassLoaderReference clr = classloader(rt);
      if (clr==null) continue;
      Map<String,List<ReferenceType>> clFound = found.get(clr);
      if (clFound==null) {
        clFound = new HashMap<String,List<ReferenceType>>();
        found.put(clr, clFound);
      }
      String originalClassName = RebelConventions.originalClassName(rt.name());
      List<ReferenceType> foundTypes = clFound.get(originalClassName);
      if (foundTypes==null) {
        foundTypes = new ArrayList<ReferenceType>();
        clFound.put(originalClassName, foundTypes);
      }
      foundTypes.add(rt);
    }
    for (Map<String,List<ReferenceType>> cl : found.values()) {
      for (List<ReferenceType> list : cl.values()) {
        ReferenceType rt = findLatestVersionType(list);
        if (rt!=null) {
          result.add(JRWrapper.wrap(virtualMachine(), rt));
        } else {
          result.addAll(JRWrapper.wrapReferenceTypes(virtualMachine(), list));
        }
      }
    }
    return result;
  }
  /**
   * Falls back to the original when no versioned type from the same loader is found.
   */
  ReferenceType latestType(ReferenceType original, List<ReferenceType> allTypes) {
    List<ReferenceType> verTypes = this.versionedTypes(original, allTypes);

    ReferenceType latest = findLatestVersionType(verTypes);
    return latest!=null ? latest : original;
  }
  /**
   * Returns the text after the last separator, or an empty string when the separator is missing or
   * ends the string. Example: a_b_12 with separator _ gives 12.
   */
  private static String substringAfterLast(String str, String separator) {
    int pos = str.lastIndexOf(separator);
    if (pos == -1 || pos == str.length() - separator.length()) {
      return "";
    }
    return str.substring(pos + separator.length());
  }
  /**
   * Keeps versioned types whose name starts with the original name plus $$M$ and whose loader
   * equals the original's; a null loader for the original matches nothing.
   */
  private List<ReferenceType> versionedTypes(ReferenceType original, List<ReferenceType> allTypes) {
    String name = RebelConventions.originalClassName(original.name());
    List<ReferenceType> result = new ArrayList<ReferenceType>();
    for (ReferenceType rt : allTypes) {
      if (RebelConventions.isVersionedClassName(rt.name()) &&
          rt.name().startsWith(name+"$$M$")) {
        ClassLoaderReference cl = classloader(original);
        if (cl!=null && cl.equals(classloader(rt))) {
          result.add(rt);
        }
      }
    }
    return result;
  }

  /**
   * A prefix match only, so any versioned name that merely starts with the unversioned name also
   * counts.
   */
  private boolean hasVersionedType(String unversionedName, List<ReferenceType> types)
  {
    for (ReferenceType rt : types)
    {
      if (rt.name().startsWith(unversionedName) && RebelConventions.isVersionedClassName(rt.name()))
        return true;
    }
    return false;
  }

  /**
   * Threads pass through VmUtil.filterThreads before wrapping, so the filtered-out threads are
   * never listed.
   */
  public List<ThreadReference> allThreads() {
    return JRWrapper.wrapThreadReferences(virtualMachine(), VmUtil.filterThreads(underlying().allThreads()));
  }

  /**
   * The capability and identity queries below forward unchanged to the underlying VM.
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

  /**
   * Clears the callback before running it, so a second dispose does not run it again. A failure in
   * the callback is logged, and disposal still goes on with the breakpoints monitor dump and the
   * underlying dispose.
   */
  public void dispose() {
    try {
      Runnable runnable = onDisposeCallback;
      if (runnable != null) {
        onDisposeCallback = null;
        runnable.run();
      }
    } catch(Exception ex) {
      log.error(ex);
    }
    getBreakpointsMonitor().dump();
    underlying().dispose();
  }

  /**
   * Both were wrapped once in the constructor, so callers get the same instance every time.
   */
  public EventQueue eventQueue() {
    return this.eventQueue;
  }

  public EventRequestManager eventRequestManager() {
    return this.eventRequestManager;
  }

  public void exit(int exitCode) {
    underlying().exit(exitCode);
  }

  public String getDefaultStratum() {
    return underlying().getDefaultStratum();
  }

  /**
   * Unwraps the argument types before passing them on, because the underlying VM receives its own
   * mirrors.
   */
  public long[] instanceCounts(List<? extends ReferenceType> referenceTypes) {
    return underlying().instanceCounts(JRWrapper.unwrapReferenceTypes(referenceTypes));
  }

  /**
   * Each mirrorOf result is built by the underlying VM and wrapped with this VM as its owner.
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
   * Builds a key of the name, a space and the generic signature, with nothing after the space when
   * there is no signature; redefineClasses matches reloadable and plain entries by it.
   */
  private static String getRTSignature(ReferenceType rt)
  {
    String name = rt.name();
    String signature = rt.genericSignature();
    return name + ' ' + (signature == null ? "" : signature);
  }

  /**
   * The highest-version candidate per original name and loader, together with the bytes to
   * redefine it with.
   */
  private static class VersionReferenceType
  {
    final String name;
    final ReferenceType type;
    final int version;
    final  byte[] bytes;

    public VersionReferenceType(String name, ReferenceType type, int version, byte[] bytes)
    {
      this.name = name;
      this.type = type;
      this.version = version;
      this.bytes = bytes;
    }
  }

  /**
   * Keeps only the highest-version entry per original class name and loader. A name containing
   * $$M$_jr_ takes its version from the digits after the last underscore, cut at any slash; other
   * names count as version 0. Example: entries ending $$M$_jr_3 and $$M$_jr_5 from one loader keep
   * only the bytes of the _5 type.
   */
  private Map<? extends ReferenceType,byte[]> filterGriffinIntermediate(Map<? extends ReferenceType,byte[]> classes)
  {
    Map<ReferenceType,byte[]> result = new HashMap<>();

    Map<String, VersionReferenceType> maxVersion = new HashMap<>();

    for (Map.Entry<? extends ReferenceType,byte[]> e : classes.entrySet())
    {
      ReferenceType rt = JRWrapper.unwrap(e.getKey());
      int version = 0;
      String originName = rt.name();
      if (originName.contains("$$M$_jr_"))
      {
        String versionSuffix = originName.substring(originName.lastIndexOf('_') + 1);
        int slash = versionSuffix.indexOf('/');
        if (slash != -1)
          versionSuffix = versionSuffix.substring(0, slash);
        version = Integer.parseInt(versionSuffix);
        originName = originName.substring(0, originName.indexOf("$$M$_jr_"));
      }

      // Appending the loader's uniqueID keeps same-named classes from different loaders apart.
      originName += ("::" + rt.classLoader().uniqueID());
      VersionReferenceType vtype = maxVersion.get(originName);
      if (vtype == null || version > vtype.version)
        maxVersion.put(originName, new VersionReferenceType(originName, rt, version, e.getValue()));

    }

    for (VersionReferenceType vtype : maxVersion.values())
    {
      // A version lower than one already passed in an earlier call is dropped, so redefinition
      // never steps back; an equal version passes again.
      if (maxSeenVersion.containsKey(vtype.name) && vtype.version < maxSeenVersion.get(vtype.name)) continue;

      maxSeenVersion.put(vtype.name, vtype.version);
      result.put(vtype.type, vtype.bytes);
    }

    return result;
  }

  /**
   * Highest version passed so far for each name::loader key, kept across every redefineClasses
   * call made with an integration.
   */
  private final Map<String, Integer> maxSeenVersion = new HashMap<>();

  /**
   * Splits the classes between two paths. The integration reloads the reloadable, prepared types
   * after waiting for their retransform callbacks; the underlying VM's redefineClasses handles the
   * rest. Thread state listeners are told first.
   */
  public void redefineClasses(Map<? extends ReferenceType,byte[]> classes) {
    if (log.isEnabled()) log.log("redefineClasses called for "+
        classes.keySet().stream().map(t->t.name()).collect(Collectors.joining(", ")));

    // Cleared before the reload, so only retransform callbacks that arrive during this call
    // satisfy the wait below.
    this.redefineCallbacks.clear();
    this.threadStateChanged();
    List<ReferenceType> proxyClasses = new ArrayList<ReferenceType>();
    Map<ReferenceType,byte[]> map = new HashMap<ReferenceType,byte[]>();
    Set<String> reloadableClassNames = new HashSet<String>();
    boolean debuggerIntegrationIsActive = getDebuggerIntegration()!=null;
    boolean handleReloading = debuggerIntegrationIsActive && Configuration.getInstance().handleReloading();

    if (debuggerIntegrationIsActive)
      classes = filterGriffinIntermediate(classes);

    for (Map.Entry<? extends ReferenceType,byte[]> e : classes.entrySet()) {
      ReferenceType rt = JRWrapper.unwrap(e.getKey());
      rt = proxyType(rt);
      if (!rt.isPrepared() && log.isEnabled()) {
        log.log("Encountered unprepared type in redefineClasses "
            + rt);

      }
      // When handleReloading is on, reloadable prepared types go to the integration instead of the
      // plain redefine; runtime class names never reach the plain redefine.
      if (handleReloading && rt.isPrepared() && isReloadableType(rt)) {
        proxyClasses.add(rt);
        reloadableClassNames.add(getRTSignature(rt));
      }
      else {
        if (!RebelConventions.isRebelClassName(rt.name())) {
          map.put(rt, e.getValue());
        }
      }
    }

    // Except under IDETYPE_NETBEANS, a plain entry whose name and generic signature match a
    // reloadable type is removed, so the same class is not handled both ways.
    if (debuggerIntegrationIsActive) {
      if (Configuration.getInstance().getIDEType() != Configuration.IDETYPE_NETBEANS) {
        Iterator<ReferenceType> i = map.keySet().iterator();
        while (i.hasNext()) {
          ReferenceType r = i.next();
          if (reloadableClassNames.contains(getRTSignature(r))) {
            i.remove();
          }
        }
      }

      if (log.isEnabled()) log.log("Redefine classes reloadable ["+proxyClasses+']');
      VmUtil.flushTypes(proxyClasses);
      if (!proxyClasses.isEmpty()) {
        Set<String> classNames = proxyClasses.stream().map(rt -> rt.name()).collect(Collectors.toSet());
        if (log.isEnabled()) log.log("Will call checkAndReload for: [" + classNames + ']');
        int callbackCount = this.redefineCallbacks.size();
        classNames.removeAll(redefineCallbacks);
        // wait for the retransform callbacks, restarting the wait whenever a new one arrives
        for (int i = 0; classNames.size() > 0; i++) {
          try {
            // An interrupt during the sleep aborts the whole redefinition with a RuntimeException.
            Thread.sleep(10);
          } catch (Exception e) {
            throw new RuntimeException(e);
          }
          if (redefineCallbacks.size() != callbackCount) {
            callbackCount = redefineCallbacks.size();
            classNames.removeAll(redefineCallbacks);
            i = 0;
          } else {
            // Gives up after about 500 sleeps of at least 10 ms with no new callback, roughly five
            // seconds, and logs the names still missing.
            if (i > 500) {
              log.log("reloads not come for: ["+ classNames+']');
              break;
            }
          }
        }
        // Runs even when some callbacks never arrived; the reloaded types are flushed again
        // afterwards.
        getDebuggerIntegration().checkAndReload(proxyClasses);
        VmUtil.flushTypes(proxyClasses);
      }
    }
    if (!map.isEmpty())
    {
      if (log.isEnabled()) log.log("Redefine classes other [" + map.keySet() + ']');
      try {
        this.underlying().redefineClasses(map);
      } catch(UnsupportedOperationException ex) {
        // With an integration attached, an unsupported redefine is ignored; without one, the
        // exception reaches the caller.
        if(debuggerIntegrationIsActive) {
          //ok
        } else {
          throw ex;
        }
      }
    }
    // Wrappers of plainly redefined types are dropped, so the next wrap builds fresh ones; the
    // reloadable types are not touched here.
    Iterator<ReferenceType> i = map.keySet().iterator();
    while (i.hasNext()) {
      this.referenceTypeWrapperCache.remove(i.next());
    }
  }

  /**
   * Holds listeners weakly: a listener that nothing else references disappears without
   * unregistering.
   */
  private final Collection<JRThreadStateListener> threadStateListeners = Collections.synchronizedCollection(Collections.newSetFromMap(new WeakHashMap<JRThreadStateListener,Boolean>()));

  public void registerThreadStateListener(JRThreadStateListener listener) {
    this.threadStateListeners.add(listener);
  }

  /**
   * Holds the collection's lock while iterating, as its synchronized wrapper requires; listeners
   * run on the calling thread.
   */
  public void threadStateChanged() {
    synchronized (threadStateListeners) {
      for (JRThreadStateListener listener : threadStateListeners) {
        listener.threadStateMayHaveChanged();
      }
    }
  }

  /**
   * Suspending the debugger thread once before the VM-wide resume cancels that resume's decrement
   * for it. Example: a count of 0 becomes 1, then 0 again after the resume, so the thread keeps
   * running. This happens under threadLock, so detach's drain loop cannot interleave.
   */
  public void resume() {
    if (log.isEnabled()) log.log("resume");
    this.threadStateChanged();
    synchronized (threadLock()) {
      ThreadReference debuggerThread = getDebuggerThread();
      if (log.isEnabled()&&debuggerThread!=null) {
        log.log("debugger control thread suspend count before resume "+debuggerThread.suspendCount());
      }
      if (debuggerThread!=null)
        debuggerThread.suspend();
      this.underlying().resume();
      if (log.isEnabled()&&!Configuration.getInstance().disableLogSuspendCounts()) {
        for (ThreadReference tr : this.underlying().allThreads())
          log.log("suspend count after vm resume " + VmUtil.getThreadName(tr) + " " + VmUtil.getThreadSuspendCount(tr));
      }
    }
    ThreadsMonitor.verificationLog("vm resume", this.underlying().virtualMachine());
  }

  public void setDebugTraceMode(int traceFlags) {
    underlying().setDebugTraceMode(traceFlags);
  }

  public void setDefaultStratum(String stratum) {
    underlying().setDefaultStratum(stratum);
  }

  /**
   * The mirror image of resume: the VM-wide suspend raises every count by one, and resuming the
   * debugger thread right after returns its count to what it was. Unlike resume, this does not
   * take threadLock.
   */
  public void suspend() {
    this.threadStateChanged();
    this.underlying().suspend();
    ThreadReference debuggerThread = getDebuggerThread();
    if (debuggerThread!=null) {
      debuggerThread.resume();
    }
    ThreadsMonitor.verificationLog("vm suspend", this.underlying().virtualMachine());
  }

  public List<ThreadGroupReference> topLevelThreadGroups() {
    return JRWrapper.wrapThreadGroupReferences(
      virtualMachine(), underlying().topLevelThreadGroups());
  }

  public String version() {
    return underlying().version();
  }

  /**
   * The factories below wrap a JDI mirror in its JR counterpart and pass it through JRWrapper.p;
   * fields, methods, frames, values and object references get a new wrapper on every call.
   */
  com.sun.jdi.Field field(com.sun.jdi.Field field) {
    return JRWrapper.p(new JRField(this, field));
  }
  com.sun.jdi.Field field(com.sun.jdi.Field field, com.sun.jdi.Field proxyField, int modifiers) {
    return JRWrapper.p(new JRField(this, field, proxyField, modifiers));
  }

  /**
   * Weak keys and weakly referenced values: neither the underlying thread nor its wrapper is kept
   * alive by this map.
   */
  private final Map<ThreadReference,WeakReference<ThreadReference>> threadMap =
      new WeakHashMap<ThreadReference,WeakReference<ThreadReference>>();

  /**
   * Returns the same wrapper for an underlying thread while that wrapper is still reachable; once
   * it has been collected, a new one is built. The Java 19 variant is chosen when
   * EnvironmentUtil.hasJava19 reports true.
   */
  ThreadReference threadReference(ThreadReference tr) {
    synchronized (threadMap) {
      ThreadReference result = null;
      WeakReference<ThreadReference> ref = threadMap.get(tr);
      if (ref!=null) result = ref.get();
      if (result==null) {
        if(EnvironmentUtil.hasJava19())
          result = JRWrapper.p(new JRThreadReference19(this, tr));
        else
          result = JRWrapper.p(new JRThreadReference(this, tr));
        this.threadMap.put(tr, new WeakReference<ThreadReference>(result));
      }
      return result;
    }
  }
  StackFrame stackFrame(StackFrame sf, int index) {
    return JRWrapper.p(new JRStackFrame(this, sf, index));
  }
  public StackFrame stackFrame(StackFrame reflected, int index, StackFrame
      proxy) {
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
  com.sun.jdi.Method method(com.sun.jdi.Method m) {
    return JRWrapper.p(new JRMethod(this, m));
  }
  com.sun.jdi.Method method(com.sun.jdi.Method m, com.sun.jdi.Method proxyMethod, int modifiers) {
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
  /**
   * The handler is chosen on every call from Configuration.handleArrays, so a configuration change
   * affects only arrays wrapped afterwards.
   */
  ArrayReference arrayReference(ArrayReference ar) {
    ArrayHandler arrayHandler = Configuration.getInstance().handleArrays() ? new ProxyArrayHandler(this, ar)
        : new NopArrayHandler(ar);

    return JRWrapper.p(new JRArrayReference(this, ar, arrayHandler));
  }
  StringReference stringReference(StringReference sr) {
    return JRWrapper.p(new JRStringReference(this, sr));
  }

  /**
   * One wrapper per underlying reference type; redefine, retransform and class prepare remove
   * entries, so a fresh wrapper is built on the next use.
   */
  private Map<ReferenceType,ReferenceType> referenceTypeWrapperCache = Collections.synchronizedMap(new HashMap<ReferenceType,ReferenceType>());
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
   * A fakeName yields a new, uncached wrapper carrying that name, so the cache only holds wrappers
   * that show the type's real name.
   */
  InterfaceType interfaceType(InterfaceType it, String fakeName) {
    if (fakeName != null)
    return JRWrapper.p(new JRInterfaceType(this, it, fakeName));
    synchronized (referenceTypeWrapperCache) {
      ReferenceType wrapper = referenceTypeWrapperCache.get(it);
      if (wrapper==null) {
        wrapper = JRWrapper.p(new JRInterfaceType(this, it));
        referenceTypeWrapperCache.put(it, wrapper);
      }
      return (InterfaceType)wrapper;
    }
  }
  /**
   * Same caching rule as interfaceType: fake-named wrappers bypass the cache.
   */
  ClassType classType(ClassType ct, String fakeName) {
    if (fakeName != null)
      return JRWrapper.p(new JRClassType(this, ct, fakeName));

    synchronized (referenceTypeWrapperCache) {
      ReferenceType wrapper = referenceTypeWrapperCache.get(ct);
      if (wrapper==null) {
        wrapper = JRWrapper.p(new JRClassType(this, ct));
        referenceTypeWrapperCache.put(ct, wrapper);
      }
      return (ClassType)wrapper;
    }
  }
  /**
   * Array types have no fake-name form and are always cached.
   */
  ArrayType arrayType(ArrayType at) {
    synchronized (referenceTypeWrapperCache) {
      ReferenceType wrapper = referenceTypeWrapperCache.get(at);
      if (wrapper==null) {
        wrapper = JRWrapper.p(new JRArrayType(this, at));
        referenceTypeWrapperCache.put(at, wrapper);
      }
      return (ArrayType)wrapper;
    }
  }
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
   * Each primitive type wrapper is built on the first call, under this object's lock, and returned
   * from then on; later arguments are ignored.
   */
  synchronized VoidType voidType(VoidType type) {
    if (voidType==null) {
      voidType = JRWrapper.p(new JRVoidType(this, type));
    }
    return voidType;
  }
  synchronized ByteType byteType(ByteType type) {
    if (byteType==null) {
      byteType = JRWrapper.p(new JRByteType(this, type));
    }
    return byteType;
  }
  synchronized BooleanType booleanType(BooleanType type) {
    if (booleanType==null) {
      booleanType = JRWrapper.p(new JRBooleanType(this, type));
    }
    return booleanType;
  }
  synchronized CharType charType(CharType type) {
    if (charType==null) {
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
    if (floatType==null) {
      floatType = JRWrapper.p(new JRFloatType(this, type));
    }
    return floatType;
  }
  synchronized IntegerType integerType(IntegerType type) {
    if (integerType==null) {
      integerType = JRWrapper.p(new JRIntegerType(this, type));
    }
    return integerType;
  }
  synchronized LongType longType(LongType type) {
    if (longType==null) {
      longType = JRWrapper.p(new JRLongType(this, type));
    }
    return longType;
  }
  synchronized ShortType shortType(ShortType type) {
    if (shortType==null) {
      shortType = JRWrapper.p(new JRShortType(this, type));
    }
    return shortType;
  }
  /**
   * Times the supplier even when it throws; only the first measurement is stored, so later calls
   * never update requestRoundTrip.
   */
  private <T> T withMeasuringRoundTrip(Supplier<T> supplier) {
    long start = System.currentTimeMillis();
    try {
      return supplier.get();
    } finally {
      long duration = System.currentTimeMillis() - start;
      if (requestRoundTrip == null) {
        requestRoundTrip = duration;
        if (log.isEnabled()) log.log("Request roundtrip: " + requestRoundTrip + "ms");
      }
    }
  }
  Long getRequestRoundTrip() {
    return requestRoundTrip;
  }
  /**
   * Accepts one non-null callback at a time; dispose clears it before running it, after which a
   * new one may be set.
   */
  void setOnDisposeCallback(Runnable runnable) {
    if (runnable == null)
      throw new IllegalArgumentException("runnable can't be null");
    if (this.onDisposeCallback != null)
      throw new IllegalStateException("onDisposeCallback is already set");
    this.onDisposeCallback = runnable;
  }
  public IBreakpointsMonitor getBreakpointsMonitor() {
    return this.breakpointsMonitor;
  }

  /**
   * Configured in seconds with a default of 15 and stored in milliseconds: 15 * 1000 = 15000.
   */
  private static final long ATTACH_TIMEOUT = RebelConf.getLong("rebel.di.attach_timeout_seconds", 15L) * 1000L;

  /**
   * Prefixes separated by commas or whitespace; a.b, c.d splits into a.b and c.d, because the
   * pattern consumes a comma and the spaces after it as one separator.
   */
  private static final String[] APPLICATION_PACKAGES =
    RebelConf.getString("rebel.di.application.packages", "").trim().split("(,|\\s)+");
}
