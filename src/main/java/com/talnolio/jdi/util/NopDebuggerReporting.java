/*
 * Implements DebuggerReporting with empty methods, so session registrations and session-end counts
 * are discarded.
 */
package com.talnolio.jdi.util;

public class NopDebuggerReporting implements DebuggerReporting {

  @Override
  public void registerRemoteSession(Long roundTrip) {
  }

  @Override
  public void registerLocalSession() {
  }

  @Override
  public void registerRemoteSessionEnd(long timeMillis, int requestCount) {
  }
}
