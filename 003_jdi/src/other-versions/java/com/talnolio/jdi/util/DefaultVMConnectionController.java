/*
 * Pass-through connection controller: packets that are read or written come back unchanged, the
 * creation and wrapping callbacks do nothing, and closing is always allowed.
 */
package com.talnolio.jdi.util;

public class DefaultVMConnectionController implements VMConnectionController {
  public void onVirtualMachineCreated(Object vm, Object wrappedConnection) {
  }

  public byte[] connectionReadPacket(Object wrappedConnection, byte[] data) {
    return data;
  }

  public byte[] connectionWritePacket(Object wraqppedConnection, byte[] data) {
    return data;
  }

  public boolean connectionClosing(Object wrappedConnection) {
    return true;
  }

  public void onConnectionWrapped(Object wrappedConnection, Object originalConnection) {
  }
}
