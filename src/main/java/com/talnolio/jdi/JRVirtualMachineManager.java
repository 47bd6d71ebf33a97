/*
 * Wraps a JDI VirtualMachineManager, passing connector queries through and routing each new VM's
 * Connection through a ConnectionWrapper before the wrapped manager sees it. createVirtualMachine
 * then notifies the configured VMConnectionController, sets up the connection's ThreadsMonitor,
 * and decides whether to return the raw VM or one wrapped by JRWrapper, recording session metrics
 * only for wrapped ones. Several methods hand runtime failures to ExceptionFilter, whose result is
 * returned instead, while I/O errors in VM creation are logged and rethrown.
 */
package com.talnolio.jdi;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.connect.ListeningConnector;
import com.sun.jdi.connect.spi.Connection;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.exceptionfilter.ExceptionFilter;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.ConnectionWrapper;
import com.talnolio.jdi.util.DebuggerReporting;
import com.talnolio.jdi.util.VMConnectionController;
import com.talnolio.jdi.util.VmUtil;
import com.talnolio.jdi.util.log.Logger;

import java.io.IOException;
import java.util.List;

public class JRVirtualMachineManager implements VirtualMachineManager {
  private static final Logger logger = Logger.getLogger("VMManager");
  private final VirtualMachineManager underlying;
  
  
  public JRVirtualMachineManager(VirtualMachineManager underlying) {
    this.underlying = underlying;
    // Rejects a manager that is already a wrapper, so mirrors are not wrapped twice.
    if(JRWrapper.isWrapped(underlying)) {
      throw new IllegalArgumentException("double wrapping");
    }
  }

  public List<Connector> allConnectors() {
    return underlying.allConnectors();
  }
  
  public List<AttachingConnector> attachingConnectors() {
    return underlying.attachingConnectors();
  }
  
  public List<VirtualMachine> connectedVirtualMachines() {
    return JRWrapper.wrapVirtualMachines(underlying.connectedVirtualMachines());
  }

  /**
   * Returns a connection that is already a ConnectionWrapper unchanged, so the controller is
   * notified only for a fresh wrapper; with a null controller a wrapper is still created.
   */
  private Connection wrapConnection(Connection connection) {
      
    VMConnectionController controller = Configuration.getInstance().getVMConnectionController();
    
    Connection result = connection;
    if (result instanceof ConnectionWrapper) {
        return result;
    }
    result = new ConnectionWrapper(controller, result);
    
    if (controller != null) {
        controller.onConnectionWrapped(result, connection);
    }
    
    return result;
  }

  private void afterVMCreation(VirtualMachine vm, Connection con) {
    VMConnectionController controller = Configuration.getInstance().getVMConnectionController();
    if (controller != null) {
        controller.onVirtualMachineCreated(vm, con);
    }
  }

  /**
   * The setting that wraps a VM even when it runs without the agent.
   */
  public static final String FORCE_WRAP_KEY = "jrebel.di.force.wrap.vm";

  public VirtualMachine createVirtualMachine(Connection connection, Process process) throws IOException {
    try {
      // The cast holds because wrapConnection returns either the given ConnectionWrapper or a new
      // one.
      ConnectionWrapper wrappedConnection = (ConnectionWrapper)wrapConnection(connection);
      // A null process selects the one-argument overload, which createVirtualMachine(Connection)
      // relies on.
      VirtualMachine nonwrappedJVM = process == null ? underlying.createVirtualMachine(wrappedConnection) : underlying.createVirtualMachine(wrappedConnection, process);
      afterVMCreation(nonwrappedJVM, wrappedConnection);
      logger.log("Detected JVM class : "+nonwrappedJVM.getClass().getName());

      // With rebel.di.suppress.wrapping set, the threads monitor setup and remote flagging below
      // are skipped along with wrapping.
      if (RebelConf.getBooleanOrDefault("rebel.di.suppress.wrapping", false)) {
        logger.log("IDE side debugger integration suppressed");
        return nonwrappedJVM;
      }

      boolean notRebelVm = VmUtil.isNotRebelVm(nonwrappedJVM);

      // The threads monitor is enabled only when VmUtil.isNotRebelVm returns false.
      wrappedConnection.getThreadsMonitor().setEnabled(!notRebelVm);
      wrappedConnection.getThreadsMonitor().extractIDSizesFromVM(nonwrappedJVM);

      if (wrappedConnection.isRemote()) {
        // flag as remote debugging
        Configuration.getInstance().remoteDebuggingUsed();
      }

      // A VM flagged by isNotRebelVm is returned raw unless FORCE_WRAP_KEY is set; with it set,
      // the VM is wrapped even though its threads monitor stays disabled.
      if (notRebelVm && !RebelConf.getBooleanOrDefault(FORCE_WRAP_KEY, false)) {
        logger.log("IDE side debugger integration skipped for non-JRebel VM");
        return nonwrappedJVM;
      }

      VirtualMachine wrapped = JRWrapper.wrap(nonwrappedJVM);

      collectDebuggerMetrics(wrappedConnection, wrapped);

      return wrapped;
    } catch (IOException ex) {
      ExceptionFilter.logException(this, ex);
      throw ex;
    } catch (RuntimeException thr) {
      // The value ExceptionFilter.processException returns is used as the result of VM creation.
      return ExceptionFilter.processException(this, thr);
    }
  }

  /**
   * Records a session only when the VM unwraps to a JRVirtualMachine. Remote sessions register the
   * VM's request round trip and set a dispose callback that reports the elapsed milliseconds and
   * the sent packet count; every other session is registered as local.
   */
  private static void collectDebuggerMetrics(Connection connection, VirtualMachine vm) {

    VirtualMachine jrVM = JRWrapperProxy.up(vm);
    if (!(jrVM instanceof JRVirtualMachine)) {
      return;
    }

    DebuggerReporting debuggerReporting = Configuration.getInstance().getDebuggerReporting();
    if (connection instanceof ConnectionWrapper && ((ConnectionWrapper)connection).isRemote()) {
      logger.log("Metrics: remote session");
      debuggerReporting.registerRemoteSession(((JRVirtualMachine) jrVM).getRequestRoundTrip());

      // Captured here so the dispose callback can compute the session length.
      final long sessionStart = System.currentTimeMillis();

      ((JRVirtualMachine) jrVM).setOnDisposeCallback(() -> {
        debuggerReporting.registerRemoteSessionEnd(System.currentTimeMillis() - sessionStart, ((ConnectionWrapper) connection).getSentPacketsCount());
      });

    } else {
      logger.log("Metrics: local session");
      debuggerReporting.registerLocalSession();
    }
  }

  public VirtualMachine createVirtualMachine(Connection connection) throws IOException {
    return createVirtualMachine(connection, null);
  }

  public LaunchingConnector defaultConnector() {
    try {
      return underlying.defaultConnector();
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<LaunchingConnector> launchingConnectors() {
    try {
      return underlying.launchingConnectors();
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }
  
  public List<ListeningConnector> listeningConnectors() {
    try {
      return underlying.listeningConnectors();
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

  public int majorInterfaceVersion() {
    try {
      return underlying.majorInterfaceVersion();
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }
  
  public int minorInterfaceVersion() {
    try {
      return underlying.minorInterfaceVersion();
    } catch (Throwable thr) {
      return ExceptionFilter.processException(this, thr);
    }
  }

}
