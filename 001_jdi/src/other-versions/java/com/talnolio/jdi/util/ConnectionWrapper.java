package com.talnolio.jdi.util;

import com.sun.jdi.connect.spi.Connection;

import java.io.IOException;

/**
 * Wraps a JDI connection. An optional VMConnectionController may inspect or
 * replace packets being read and written, and may take over closing the
 * connection.
 */
public final class ConnectionWrapper extends Connection {

  /**
   * Null means packets pass through unchanged and close always reaches the wrapped connection.
   */
  private final VMConnectionController controller;
  private final Connection connection;

  public Connection getUnderlying() {
    return connection;
  }

  public ConnectionWrapper(VMConnectionController controller, Connection connection) {
    this.controller = controller;
    this.connection = connection;
  }

  public ConnectionWrapper(Connection connection) {
    this(null, connection);
  }

  @Override
  public byte[] readPacket() throws IOException {
    byte[] result = connection.readPacket();
    if (controller != null) {
      // The controller's return value replaces the packet read from the wrapped connection.
      result = controller.connectionReadPacket(this, result);
    }
    return result;
  }

  @Override
  public void writePacket(byte[] bytes) throws IOException {
    byte[] towrite = bytes;
    if (controller != null) towrite = controller.connectionWritePacket(this, towrite);
    connection.writePacket(towrite);
  }

  @Override
  public void close() throws IOException {
    // A false answer leaves the wrapped connection open here; the controller then closes it
    // itself.
    if (controller != null && !controller.connectionClosing(
        this)) return; // the controller handles closing itself
    connection.close();
  }

  @Override
  public boolean isOpen() {
    return connection.isOpen();
  }
}
