package com.talnolio.jdi.util;

/**
 * Keep track of debuggers used in JR.
 */
public interface DebuggerReporting {
  /**
   * The session id passed here is the one given again to registerRemoteSessionEnd.
   */
  void registerRemoteSession(Long sessionId);

  void registerLocalSession();

  void registerRemoteSessionEnd(long sessionId, int exitCode);
}
