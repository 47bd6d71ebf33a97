package com.talnolio.jdi.util;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.proxy.DefaultFactoryBuilder;
import com.talnolio.jdi.proxy.FactoryBuilder;
import com.talnolio.jdi.util.log.LoggerFactory;
import com.talnolio.jdi.util.log.NopLoggerFactory;

import java.io.File;

/**
 * General configuration class, configures virtualjdi with JRebel specific configuration params.
 * 
 */
public class Configuration {
  /**
   * Holds the active configuration. It is created lazily by getInstance and replaced by
   * setInstance; both methods lock on the class.
   */
  private static Configuration instance;

  /** Value of IDE types in highest byte of ideIdentificationAsCode */
  public static final int
    IDETYPE_UNKNOWN       = 0x00,
    IDETYPE_NETBEANS      = 0x01,
    IDETYPE_ECLIPSE       = 0x02,
    IDETYPE_JDEVELOPER    = 0x03,
    IDETYPE_IDEA          = 0x04,
    IDETYPE_VSCODE        = 0x05,
    IDETYPE_DEBUGGER_PROXY = 0x0D,
    IDETYPE_TEST          = 0xFF
    ;

  /**
   * Get an identifier code of the IDE maintained by this configuration. Note that IDE_TEST
   * represents test configuration. See the IDETYPE_ constants above to get the IDE type code. This
   * code is available as the highest byte of this value.
   *
   * <p>Examples
   * IDE_TEST == 0xff000000_00000000
   * IDE_NETBEANS == 0x01000000_00000000
   * this.getIDEType() == (int) (this.ideIdentificationAsCode() >>> 56)
   */
  public static final long
    IDE_UNKNOWN                     = (long) IDETYPE_UNKNOWN << 56,
    IDE_NETBEANS                    = (long) IDETYPE_NETBEANS << 56,
    IDE_ECLIPSE                     = (long) IDETYPE_ECLIPSE << 56,
    IDE_JDEVELOPER                  = (long) IDETYPE_JDEVELOPER << 56,
    IDE_IDEA                        = (long) IDETYPE_IDEA << 56,
    IDE_VSCODE                      = (long) IDETYPE_VSCODE << 56,
    IDE_DEBUGGER_PROXY              = (long) IDETYPE_DEBUGGER_PROXY << 56,
    IDE_TEST                        = (long) IDETYPE_TEST << 56
    ;

  private final boolean stepIntoJRebelCode = false;

  /**
   * Falls back to the default settings until a plugin installs its own subclass through
   * setInstance.
   */
  public static synchronized Configuration getInstance() {
    if (instance == null) {
      instance = new Configuration();
    }
    return instance;
  }

  /** Configuration plugin may use this method in order to modify configuration values
   */
  public static synchronized void setInstance(Configuration c) {
    // A null argument throws NullPointerException at the first log call below, leaving the field
    // null, so the next getInstance builds a fresh default.
    instance = c;
    
    // The values are read from the new instance, so the log reflects the subclass overrides and
    // goes through the subclass's own doExternalLog.
    instance.doExternalLog("---Changed configuration");
    instance.doExternalLog("File to log JDI Exceptions : " + instance.getFileToLogJDIExceptions());
    instance.doExternalLog("Hide Rebel Stack Frames : " + instance.hideRebelStackFrames());
    instance.doExternalLog("Hide Rebel Threads : " + instance.hideRebelThreads());
    instance.doExternalLog("Hide Rebel Classes : " + instance.hideRebelClasses());
    instance.doExternalLog("Don't expose versioned types : " + instance.dontExposeVersionedTypes());
    instance.doExternalLog("Can call Rebel runtime : " + instance.canCallRebelRuntime());
    instance.doExternalLog("Prevent stepping to Rebel code: " + instance.preventSteppingToRebelCode());
    instance.doExternalLog("Pump events: " + instance.pumpEvents());
    instance.doExternalLog("IDE identificator: " + instance.ideIdentification());
    instance.doExternalLog("IDE identificator as code: 0x" + Long.toHexString(instance.ideIdentificationAsCode()));
    instance.doExternalLog("IDE type as code: 0x" + Integer.toHexString(instance.getIDEType()));
    instance.doExternalLog("Wrapper proxy builder: " + instance.getWrapperProxyBuilder());
    instance.doExternalLog("Logger factory : " + instance.getLoggerFactory());
    instance.doExternalLog("Handle fields : " + instance.handleFields());
    instance.doExternalLog("Handle methods : " + instance.handleMethods());
    instance.doExternalLog("Handle stepping : " + instance.handleStepping());
    instance.doExternalLog("Handle breakpoints : " + instance.handleBreakpoints());
    instance.doExternalLog("Handle reloading: " + instance.handleReloading());
    instance.doExternalLog("Handle arrays: " + instance.handleArrays());
    instance.doExternalLog("------------------------");
  }

  /** If you want to log all JDIExceptions then return file to log to here.
   */
  public File getFileToLogJDIExceptions() {
    // Null means JDI exceptions are not written to a file.
    return null;
  }

  public boolean hideRebelStackFrames() { return true; }
  public boolean hideRebelThreads() { return true; }
  public boolean hideRebelClasses() { return true; }

  /** If true, then stuff like ReferenceType.fields() etc returns pre-reload data.
   */
  public boolean dontExposeVersionedTypes() { return true; }

  /**
   * These three, and handleReloading, follow canCallRebelRuntime unless a subclass overrides them
   * separately.
   */
  public boolean handleFields() { return canCallRebelRuntime(); }
  public boolean handleMethods() { return canCallRebelRuntime(); }
  public boolean handleArrays() { return canCallRebelRuntime(); }

  /** Set this to false in case you don't need real (true) fields and methods. */
  public boolean canCallRebelRuntime() { return true; }

  /** Set this to false in case you don't need full stepping handling */
  public boolean handleStepping() { return true; }

  /** Set this to false in case you don't need full breakpoint handling */
  public boolean handleBreakpoints() { return true; }

  /** Set this to enable fake method entry/exit events */
  public boolean fakeMethodEntryEvents() { return false; }

  /** Check step requests */
  public boolean preventSteppingToRebelCode() { return true; }

  /** Set this to true to resume a debugger thread stopped by an event of its own during an invocation */
  public boolean mustResumeDebuggerThread() { return false; }

  /** Set this to true to make steps suspend their thread only */
  public boolean disableResumeAllThreads() { return false; }

  /** Set this to true to run every static method invocation on its thread only */
  public boolean forceInvokeSingleThread() { return false; }

  /**
   * ConnectionWrapper writes its JDWP log files into this directory.
   */
  public File getUserHomeDir() {
    return new File(System.getProperty("user.home"));
  }

  @Deprecated
  public boolean printIncomingEventsToConsole() {
    return false;
  }

  /** Set this to false in case you don't need hotswap handling */
  public boolean handleReloading() { return canCallRebelRuntime(); }

  /** Set this to false in case you don't need automatic thread pausing & resuming */
  public final boolean pumpEvents() { return true; }

  /** Runs after each successful reloading or deleteing cached data on demand. */
  public void removeCacedData() { }
  
  /**
   * Identification of the IDE maintained by this configuration as a String,
   * e.g. beginning with one of Netbeans, Eclipse, IDEA, JDeveloper or TEST.
   * @return identification of IDE as String
   */
  public String ideIdentification() { return "Unknown"; }

  /**
   * Get an identifier code of the IDE maintained by this configuration. Note that tests
   * represent an IDE.
   */
  public long ideIdentificationAsCode() { return IDE_UNKNOWN; }

  /**
   * Get a wrapped proxy builder for this configuration.
   */
  public FactoryBuilder getWrapperProxyBuilder() {
    return new DefaultFactoryBuilder();
  }

  /**
   * The default logger factory discards everything.
   */
  public LoggerFactory getLoggerFactory() {
    return new NopLoggerFactory();
  }
  
  /**
   * Logs the given text externally; does nothing by default, subclasses
   * provide a specific implementation.
   * @param text text to log
   */
  public void doExternalLog(String text) {}

  /**
   * Null means no controller; ConnectionWrapper then skips its read, write and close hooks.
   */
  public VMConnectionController getVMConnectionController() {
    return null;
  }

  /**
   * @return the highest byte of ideIdentificationAsCode
   */
  public int getIDEType() {
    // The unsigned shift keeps the top byte positive, e.g. IDE_NETBEANS 0x01000000_00000000 gives
    // 1 and IDE_TEST gives 255 rather than -1.
    return (int) (this.ideIdentificationAsCode() >>> 56);
  }

  /**
   * Read once when the class is initialised, so later changes to the property have no effect.
   */
  public static final boolean LOG_SUSPEND_COUNTS = RebelConf.getBooleanOrDefault("rebel.di.log.suspendcount", false);

  /**
   * This is true unless rebel.di.log.suspendcount was set to true.
   */
  public boolean disableLogSuspendCounts() {
    return !LOG_SUSPEND_COUNTS;
  }

  /**
   * The default reporter is a no-op, so sessions are tracked only when a subclass supplies one.
   */
  public DebuggerReporting getDebuggerReporting() {
    return new NopDebuggerReporting();
  }

  public void remoteDebuggingUsed() {}
}
