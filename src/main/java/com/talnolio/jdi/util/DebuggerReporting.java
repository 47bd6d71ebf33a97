package com.talnolio.jdi.util;

/**
 * Keep track of debuggers used in JR.
 */
public interface DebuggerReporting {
  /**
   * The round trip passed here is the one JRVirtualMachine.getRequestRoundTrip() measured.
   */
  void registerRemoteSession(Long roundTrip);

  void registerLocalSession();

  void registerRemoteSessionEnd(long timeMillis, int requestCount);
}
