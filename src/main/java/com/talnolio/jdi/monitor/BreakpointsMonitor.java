/*
 * Logs the set of breakpoint requests in the debugged VM, but only when the set of request IDs has
 * changed since the last report. Each request's ID is read by reflection from a field of the JDI
 * implementation, and the IDE type from Configuration decides which field that is. The
 * JRVirtualMachine's own request manager supplies wrapper requests, whose descriptions are joined
 * to the raw requests by that same ID. The create factory returns a no-op monitor when the logger
 * is off, so callers can call dump without checking first.
 */
package com.talnolio.jdi.monitor;

import com.sun.jdi.request.BreakpointRequest;
import com.talnolio.jdi.JRVirtualMachine;
import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.JRWrapperProxy;
import com.talnolio.jdi.proxy.MemberAccess;
import com.talnolio.jdi.request.JRBreakpointRequest;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

public class BreakpointsMonitor implements IBreakpointsMonitor {
  private static final Logger log = Logger.getLogger("breakpointmon");

  /**
   * IDs from the last logged report. The set starts empty, so a first dump with no breakpoints
   * logs nothing, because the empty set equals it.
   */
  private Set<Integer> dumpedIds = Collections.emptySet();
  /**
   * Set as soon as any ID lookup throws; from then on dump returns at once.
   */
  private boolean idResolutionErrorLogged;
  /**
   * Reflective handle to the request ID field, looked up on first use and then reused; the
   * IDE-type branch that first fills it decides which class it belongs to.
   */
  private Field requestIdField;

  private final JRVirtualMachine vm;

  private BreakpointsMonitor(JRVirtualMachine vm) {
    this.vm = vm;
  }

  @Override
  public void dump() {
    if (idResolutionErrorLogged) {
      return;
    }
    try {
      List<BreakpointRequest> rawRequests = vm.underlying().eventRequestManager().breakpointRequests();
      // Duplicate IDs collapse into one set entry, and any request whose lookup fails contributes
      // 0.
      Set<Integer> availableIds = rawRequests.stream().map(this::extractId).collect(Collectors.toSet());
      Set<Integer> previousIds = dumpedIds;
      if (availableIds.equals(previousIds)) {
        // already logged breakpoints with these exact IDs, do not repeat the report unnecessarily
        return;
      }
      dumpedIds = availableIds;

      // Uses the same extractId as the raw list, and extractId unwraps first, so a wrapper and its
      // raw request land under one ID. If two wrappers share an ID, Collectors.toMap throws, and
      // the catch below logs that.
      Map<Integer, String> jrBreakpointDescs = vm.eventRequestManager().breakpointRequests().stream()
        .collect(Collectors.toMap(br -> extractId(br), br -> ((JRBreakpointRequest)JRWrapperProxy.up(br)).description()));


      rawRequests = vm.underlying().eventRequestManager().breakpointRequests();
      String rawBreakpointsString = rawRequests.stream().map((BreakpointRequest br) -> toRequestInfo(br, jrBreakpointDescs))
        .collect(Collectors.joining("\n\t"));
      // Example: two requests give "\n\t3: ... > desc\n\t5: ... > (no wrapper)", so each entry
      // starts on its own indented line after the prefix.
      rawBreakpointsString =  rawBreakpointsString.isEmpty() ? "<none>" : "\n\t" + rawBreakpointsString;

      log.log("Breakpoints now: " + rawBreakpointsString);
    } catch (Throwable t) {
      log.error(t);
    }
  }

  /**
   * Builds one report line of the form "3: <request> <location> > <description>". The location is
   * added only for the ECLIPSE and VSCODE IDE types, and "(no wrapper)" fills the description when
   * no wrapper has this ID.
   */
  private String toRequestInfo(BreakpointRequest br, Map<Integer, String> jrBreakpointDescs) {
    StringBuilder builder = new StringBuilder();
    int id = extractId(br);
    builder.append(id).append(": ");
    builder.append(br);
    if (Configuration.getInstance().getIDEType() == Configuration.IDETYPE_ECLIPSE || Configuration.getInstance().getIDEType() == Configuration.IDETYPE_VSCODE) {
      builder.append(" ").append(br.location());
    }
    builder.append(" > ");
    String jrBreakpointDesc = jrBreakpointDescs.get(id);
    if (jrBreakpointDesc != null) {
      builder.append(jrBreakpointDesc);
    } else {
      builder.append("(no wrapper)");
    }
    return builder.toString();
  }

  /**
   * Returns the implementation's request ID for the unwrapped request, or 0 when no ID is set or
   * the lookup fails.
   */
  private int extractId(BreakpointRequest breakpointRequest) {
    int id = 0;
    BreakpointRequest plainRequest = JRWrapper.unwrap(breakpointRequest);
    // Builds the request text only when a log message needs it, and prefers the wrapper's
    // description over toString.
    Supplier<String> descriptionSupplier = () -> breakpointRequest instanceof JRBreakpointRequest
      ? ((JRBreakpointRequest) breakpointRequest).description()
      : breakpointRequest.toString();
    try {
      // get the id field
      if (Configuration.getInstance().getIDEType() == Configuration.IDETYPE_ECLIPSE || Configuration.getInstance().getIDEType() == Configuration.IDETYPE_VSCODE) {
        if (requestIdField == null) {
          requestIdField = Class.forName("org.eclipse.jdi.internal.request.EventRequestImpl").getDeclaredField("fRequestID");
          MemberAccess.setAccessible(requestIdField, true);
        }
        Object requestId = MemberAccess.get(requestIdField, plainRequest);
        if (requestId != null) {
          // The field's value is turned into an int through hashCode; a null value leaves the ID
          // at 0.
          id = requestId.hashCode();
        }
      }
      else if (Configuration.getInstance().getIDEType() == Configuration.IDETYPE_IDEA) {
        if (requestIdField == null) {
          requestIdField = Class.forName("com.jetbrains.jdi.EventRequestManagerImpl$EventRequestImpl").getDeclaredField("id");
          MemberAccess.setAccessible(requestIdField, true);
        }
        id = (Integer) MemberAccess.get(requestIdField, plainRequest);
      }
      else {
        if (requestIdField == null) {
          requestIdField = Class.forName("com.sun.tools.jdi.EventRequestManagerImpl$EventRequestImpl").getDeclaredField("id");
          MemberAccess.setAccessible(requestIdField, true);
        }
        id = (Integer) MemberAccess.get(requestIdField, plainRequest);
      }
      if (id == 0) {
        log.log("Warning: ID is not set for breakpoint: " + descriptionSupplier.get());
      }
    } catch (Exception e) {
      // Besides logging, this stops every later dump call.
      idResolutionErrorLogged = true;
      log.log("Error: couldn't extract ID of breakpoint: " + descriptionSupplier.get());
      log.error(e);
    }
    return id;
  }

  /**
   * With the logger disabled, the returned monitor does no request listing or reflection at all.
   */
  public static IBreakpointsMonitor create(JRVirtualMachine vm) {
    if (log.isEnabled()) {
      return new BreakpointsMonitor(vm);
    }
    return new IBreakpointsMonitor() {
      @Override
      public void dump() {
      }
    };
  }
}
