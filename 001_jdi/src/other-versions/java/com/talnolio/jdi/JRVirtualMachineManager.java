/*
 * Wraps a JDI VirtualMachineManager, passing connector and interface-version queries straight
 * through. Connected VMs are handed to JRWrapper.wrapVirtualMachines, while a newly created VM is
 * returned raw when VmUtil.isNotRebelVm says so and wrapped with JRWrapper.wrap otherwise.
 */
package com.talnolio.jdi;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.connect.ListeningConnector;
import com.sun.jdi.connect.spi.Connection;
import com.talnolio.jdi.util.VmUtil;

import java.io.IOException;
import java.util.List;

public class JRVirtualMachineManager implements VirtualMachineManager {

  private final VirtualMachineManager underlying;

  public JRVirtualMachineManager(VirtualMachineManager underlying) {
    this.underlying = underlying;
  }

  public List<Connector> allConnectors() {
    return underlying.allConnectors();
  }

  public List<AttachingConnector> attachingConnectors() {
    return underlying.attachingConnectors();
  }

  /**
   * The whole list goes to wrapVirtualMachines without the isNotRebelVm test that
   * createVirtualMachine applies.
   */
  public List<VirtualMachine> connectedVirtualMachines() {
    return JRWrapper.wrapVirtualMachines(underlying.connectedVirtualMachines());
  }

  /**
   * An IOException from the connection propagates unchanged; otherwise isNotRebelVm alone decides
   * whether the caller gets a wrapper or the raw VM.
   */
  public VirtualMachine createVirtualMachine(Connection connection) throws IOException {
    VirtualMachine vm = underlying.createVirtualMachine(connection);
    if (VmUtil.isNotRebelVm(vm)) {
      return vm;
    }
    return JRWrapper.wrap(vm);
  }

  /**
   * Same wrapping rule as the single-argument form, with the process passed through.
   */
  public VirtualMachine createVirtualMachine(Connection connection, Process process) throws IOException {
    VirtualMachine vm = underlying.createVirtualMachine(connection, process);
    if (VmUtil.isNotRebelVm(vm)) {
      return vm;
    }
    return JRWrapper.wrap(vm);
  }

  public LaunchingConnector defaultConnector() {
    return underlying.defaultConnector();
  }

  public List<LaunchingConnector> launchingConnectors() {
    return underlying.launchingConnectors();
  }

  public List<ListeningConnector> listeningConnectors() {
    return underlying.listeningConnectors();
  }

  public int majorInterfaceVersion() {
    return underlying.majorInterfaceVersion();
  }

  public int minorInterfaceVersion() {
    return underlying.minorInterfaceVersion();
  }
}
