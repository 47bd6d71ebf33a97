/*
 * Pass-through controller: packets are returned unchanged in both directions, closing is always
 * allowed, and the creation and wrapping callbacks do nothing.
 */
package com.talnolio.jdi.util;

public class DefaultVMConnectionController implements VMConnectionController {
  @Override
  public void onVirtualMachineCreated(Object unwrappedVm, Object connection) {}

  @Override
  public byte[] connectionReadPacket(Object connection, byte[] data) {
    return data;
  }

  @Override
  public byte[] connectionWritePacket(Object connection, byte[] data) {
    return data;
  }

  @Override
  public boolean connectionClosing(Object connection) {
    return true;
  }

  @Override
  public void onConnectionWrapped(Object wrappedConnection, Object originalConnection) {}
}
