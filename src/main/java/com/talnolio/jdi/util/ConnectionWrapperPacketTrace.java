/*
 * When either trace flag is set, records each JDWP packet passing through a ConnectionWrapper. It
 * logs the packet's direction, id, length and thread, then builds a Throwable to capture the stack
 * of the reading or writing thread. That stack is printed to standard output in IDEA-log mode and
 * logged as an error in plain mode. The static DISABLE_READ and DISABLE_WRITE switches suppress
 * only the stack trace for their direction; the summary line is still logged.
 */
package com.talnolio.jdi.util;

import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.util.log.Logger;

public class ConnectionWrapperPacketTrace {
  private enum InOut {IN, OUT}

  private final static  boolean TRACE_JDWP_PACKETS = RebelConf.getBooleanOrDefault("rebel.di.trace.packets", false);
  private final static  boolean TRACE_JDWP_PACKETS_IDEALOG = RebelConf.getBooleanOrDefault("rebel.di.trace.packets.idealog", false);
  private final static Logger log = Logger.getLogger("conn");

  /** Disable read/write stack tracing globally. */
  public static boolean DISABLE_READ = false, DISABLE_WRITE = false;

  static boolean isEnabled() {
    return TRACE_JDWP_PACKETS || TRACE_JDWP_PACKETS_IDEALOG;
  }

  public void onReadPacket(byte[] bytes) {
    this.onPacket(bytes, InOut.IN);
  }

  public void onWritePacket(byte[] bytes) {
    this.onPacket(bytes, InOut.OUT);
  }

  private void onPacket(byte[] bytes, InOut direction) {
    int id = -1, len = -1;

    // A JDWP header begins with a 4-byte length followed by a 4-byte id. Packets of 8 bytes or
    // fewer report -1 for both.
    if(bytes.length > 8) {
      len = getInt(bytes, 0);
      id = getInt(bytes, 4);
    }

    if (log.isEnabled()) {
      log.log((direction == InOut.IN ? "R" : "W") + " id=" + id + " len=" + len + " thread=" + Thread.currentThread().getName());
    }

    if (direction == InOut.IN && DISABLE_READ) return;
    if (direction == InOut.OUT && DISABLE_WRITE) return;

    Throwable t = new Throwable((direction == InOut.IN ? "tracing readPacket " : "tracing writePacket ") + id);

    if (TRACE_JDWP_PACKETS_IDEALOG) {
      System.out.println(StackTraceUtil.getStackTrace(t));
    }

    if (TRACE_JDWP_PACKETS && log.isEnabled()) {
      log.error(t);
    }
  }

  /**
   * Reads four bytes big-endian, masking each byte with 0xFF so that sign extension cannot leak
   * into the result; 00 00 00 0B gives 11.
   */
  private static final int getInt(byte[] bytes, int offset) {
    int ret = 0;
    ret |= bytes[offset] & 0xFF;
    ret <<= 8;
    ret |= bytes[offset + 1] & 0xFF;
    ret <<= 8;
    ret |= bytes[offset + 2] & 0xFF;
    ret <<= 8;
    ret |= bytes[offset + 3] & 0xFF;
    return ret;
  }
}
