/*
 * Holds one process-wide settings object behind a synchronized lazy getter, and setInstance can
 * replace it with a subclass that overrides any flag. Every flag returns a fixed value here.
 * handleFields, handleMethods and handleReloading all return canCallRebelRuntime, so overriding
 * that one method switches all three together.
 */
package com.talnolio.jdi.util;

import com.talnolio.jdi.proxy.DefaultFactoryBuilder;
import com.talnolio.jdi.proxy.FactoryBuilder;
import com.talnolio.jdi.util.log.LoggerFactory;
import com.talnolio.jdi.util.log.NopLoggerFactory;

public class Configuration {
  private static Configuration instance;

  /**
   * The default object is created on the first call if none was set, and setInstance(null) makes
   * the next call build a fresh default.
   */
  public static synchronized Configuration getInstance() {
    if (instance == null) instance = new Configuration();
    return instance;
  }

  public static synchronized void setInstance(Configuration c) {
    instance = c;
  }

  public boolean hideRebelStackFrames() {
    return true;
  }

  public boolean hideRebelThreads() {
    return true;
  }

  public boolean hideRebelClasses() {
    return true;
  }

  public boolean dontExposeVersionedTypes() {
    return true;
  }

  public boolean fixThat() {
    return true;
  }

  public boolean handleFields() {
    return canCallRebelRuntime();
  }

  public boolean handleMethods() {
    return canCallRebelRuntime();
  }

  public boolean canCallRebelRuntime() {
    return true;
  }

  public boolean handleStepping() {
    return true;
  }

  public boolean handleBreakpoints() {
    return true;
  }

  public boolean preventSteppingToRebelCode() {
    return true;
  }

  public boolean handleReloading() {
    return canCallRebelRuntime();
  }

  public boolean mustResumeDebuggerThread() {
    return false;
  }

  public boolean pumpEvents() {
    return false;
  }

  public void removeCacedData() {
  }

  public String ideIdentification() {
    return "Unknown";
  }

  /**
   * Each call returns a new builder and nothing is cached, so an override decides whether
   * instances are shared.
   */
  public FactoryBuilder getWrapperProxyBuilder() {
    return new DefaultFactoryBuilder();
  }

  /**
   * Like the builder above, a new factory comes back on every call.
   */
  public LoggerFactory getLoggerFactory() {
    return new NopLoggerFactory();
  }
}
