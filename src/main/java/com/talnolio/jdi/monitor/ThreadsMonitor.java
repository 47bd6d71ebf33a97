/*
 * Tracks suspend counts for the debugged VM and for its threads by watching raw JDWP packets in
 * both directions, and logs every change together with a summary of the counts.
 * consumeSentJdwpPacket counts suspend and resume commands and remembers thread-name queries.
 * consumeReceivedJdwpPacket matches replies to those queries by packet ID and applies the suspend
 * policy of incoming event packets. Packet bodies are decoded with ID sizes that
 * extractIDSizesFromVM reads from the VM by reflection, and none of these methods act unless
 * isEnabled holds. verificationLog instead asks the VM for the actual suspend counts of its
 * threads.
 */
package com.talnolio.jdi.monitor;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.proxy.MemberAccess;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DecodedPacket;
import com.talnolio.jdi.util.IDSizes;
import com.talnolio.jdi.util.PacketDecoder;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * NB! This class is IDE-specific!
 * It can be used for inspecting how JDWP commands and events
 * change the thread and VM suspend counts in JPDA debugging sessions.
 *
 * It wraps the JDWP commands sent to VM and events received from the VM,
 * and decodes them in a very limited manner.
 */
public class ThreadsMonitor {
  private static final Logger log = Logger.getLogger("threadmon");

  /**
   * Set only by extractIDSizesFromVM; every packet decoder in this class reads thread IDs using
   * these sizes.
   */
  private IDSizes idSizes;
  /**
   * Maps the packet ID of a sent thread-name query to the thread it asks about; the entry is
   * removed when the reply with that ID arrives.
   */
  private final Map<Integer, Long> threadIdQueries = new HashMap<>();
  private final Map<Long, String> threadIdToNameMap = new HashMap<>();
  private AtomicInteger vmSuspendCount = new AtomicInteger();
  /**
   * A thread gets an entry only through a thread suspend or resume, either a command or an event;
   * VM-wide suspends and resumes shift the existing entries but never add new ones.
   */
  private Map<Long, Integer> threadSuspendCounts = new ConcurrentHashMap<>();
  private boolean enabled = false;

  /**
   * Both flags are read once, when the class loads.
   */
  private static final boolean MONITOR_ENABLED = RebelConf.getBooleanOrDefault("rebel.di.threads.monitor", true);
  private static final boolean VERIFICATION_ENABLED = RebelConf.getBooleanOrDefault("rebel.di.threads.monitor.verification", false);

  /**
   * All three conditions must hold: the logger is enabled, the monitor setting is on (it defaults
   * to true), and setEnabled(true) has been called.
   */
  public boolean isEnabled() {
    return log.isEnabled() && MONITOR_ENABLED && enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void consumeSentJdwpPacket(DecodedPacket p) {
    if (!isEnabled()) {
      return;
    }
    try {
      short cmdSet = p.getCmdSet();
      short cmd = p.getCmd();
      // Command set 11 is handled as thread commands: 2 suspends, 3 resumes, and 1 is a name query
      // whose reply is matched later. In each case the thread ID is read just after the 11-byte
      // JDWP header.
      if (cmdSet == 11) {
        if (cmd == 2 || cmd == 3) {
          long threadId = new PacketDecoder(p.getData(), 11).withIDSizes(idSizes).readLong();
          if (cmd == 2) {
            updateOnSuspendThread(threadId);
            log.log("Suspending thread " + threadId + " [" + Objects.toString(threadIdToNameMap.get(threadId)) + "] " + summary());
          } else if (cmd == 3) {
            updateOnResumeThread(threadId);
            log.log("Resuming thread " + threadId + " [" + Objects.toString(threadIdToNameMap.get(threadId)) + "] " + summary());
          }
        } else if (cmd == 1) {
          long threadId = new PacketDecoder(p.getData(), 11).withIDSizes(idSizes).readLong();
          threadIdQueries.put(p.getId(), threadId);
        }
      } else if (cmdSet == 1) {
        if (cmd == 8) {
          updateOnSuspendVM();
          log.log("Suspending VM " + summary());
        } else if (cmd == 9) {
          updateOnResumeVM();
          log.log("Resuming VM " + summary());
        }
      }
    } catch (Throwable t) {
      log.log("Error, could not process sent packet " + p);
      log.error(t);
    }
  }

  private void updateOnSuspendThread(long threadId) {
    // Example: a thread with no entry goes to 1, and a count of 2 goes to 3.
    threadSuspendCounts.compute(threadId, (id, count) -> count == null ? 1 : count + 1);
  }

  private void updateOnResumeThread(long threadId) {
    // The count never goes below zero. Resuming an untracked thread creates an entry of 0, so null
    // becomes 0 and 2 becomes 1.
    threadSuspendCounts.compute(threadId, (id, count) -> count != null && count != 0 ? count - 1 : 0);
  }

  private void updateOnSuspendVM() {
    vmSuspendCount.incrementAndGet();
    // Each tracked thread's count moves in step with the VM count, which lets summary report only
    // the threads that differ from it.
    threadSuspendCounts.replaceAll((threadId, count) -> count + 1);
  }

  private void updateOnResumeVM() {
    // The VM count and every thread count stop at zero instead of going negative.
    vmSuspendCount.updateAndGet(cnt -> cnt > 0 ? cnt-1 : cnt);
    threadSuspendCounts.replaceAll((threadId, count) -> count > 0 ? count - 1 : count);
  }

  public void consumeReceivedJdwpPacket(DecodedPacket p) {
    if (!isEnabled()) {
      return;
    }
    try {
      // An event packet (command set 64) carries an id of the VM's own numbering, so it never
      // answers a query.
      if (p.getCmdSet() != 64 && threadIdQueries.containsKey(p.getId())) {
        Long threadId = threadIdQueries.remove(p.getId());
        // A reply with no body past the 11-byte header carries no name, so the only effect is that
        // the query is removed.
        if (p.getData().length > 11) {
          PacketDecoder decoder = new PacketDecoder(p.getData(), 11).withIDSizes(idSizes);
          String name = decoder.readString();
          threadIdToNameMap.put(threadId, name);
        }
      } else if (p.getEvtNumEvents() > 0 && p.getEvtSuspendPolicy() != 0) { // event packet
        PacketDecoder decoder = new PacketDecoder(p.getData(), 16).withIDSizes(idSizes);
        long threadId = 0;
        boolean threadDeath = false;
        StringBuilder eventsDescription = new StringBuilder();
        for (int i = 0; i < p.getEvtNumEvents(); i++) {
          byte evtKind = decoder.readByte();
          DecodedPacket.EventKind eventMeta = DecodedPacket.getEventMetadata(evtKind);
          List<Object> data = new ArrayList<>();
          // The event kind's metadata supplies the readers for its fields in order, which keeps
          // the decoder aligned for the next event in the same packet.
          for (Function<PacketDecoder, Object> r : eventMeta.fieldReaders) {
            data.add(r.apply(decoder));
          }
          // The thread ID comes from the first event whose second field is an object reference;
          // later events in the packet do not replace it.
          if (threadId == 0 && eventMeta.fieldReaders.length > 1
            && eventMeta.fieldReaders[1] == PacketDecoder.OBJ_REF && data.size() > 1) {
            threadId = (Long) data.get(1); // typically 2nd field is thread id
          }
          if (eventsDescription.length() > 0) {
            eventsDescription.append("; ");
          }
          eventsDescription.append(eventMeta.name).append(": ").append(data);
          // Kind 7 ends tracking of that thread by dropping both its count and its name.
          if (evtKind == 7 && threadId != 0) {
            threadSuspendCounts.remove(threadId);
            threadIdToNameMap.remove(threadId);
            threadDeath = true;
          }
        }
        // Suspend policy 1 counts as one more suspend of the event's thread, and policy 2 as a
        // VM-wide suspend. Any other combination, such as policy 1 with no thread ID found,
        // changes no counts and logs nothing.
        if (p.getEvtSuspendPolicy() == 1 && threadId != 0) {
          if (!threadDeath) { // a dead thread was already removed from threadSuspendCounts
            updateOnSuspendThread(threadId);
          }
          log.log("Suspended thread " + threadId + " [" + Objects.toString(threadIdToNameMap.get(threadId)) + "] "
            + "on " + (p.getEvtNumEvents() > 1 ? "events" : "event") + ": " + eventsDescription.toString() + " " + summary());
        } else if (p.getEvtSuspendPolicy() == 2) {
          updateOnSuspendVM();
          log.log("Suspended VM on " + (p.getEvtNumEvents() > 1 ? "events" : "event") + ": " + eventsDescription.toString() + " " + summary());
        }
      }
    } catch (Throwable t) {
      log.log("ERROR, could not process received packet " + p);
      log.error(t);
    }
  }

  /**
   * Example: a VM count of 1 with threads {5: 1, 7: 2} gives "--> VM suspended +1, except threads:
   * 7 +2". When no thread differs, the string ends with ", all threads have suspend count +1".
   */
  private String summary() {
    // now let's describe the state for threads that don't have vmSuspendCount (could be 0 or some other value)
    int vmSuspCnt = vmSuspendCount.get();
    String threadsSummary = threadSuspendCounts.entrySet().stream()
      .filter((e) -> e.getValue() != vmSuspCnt)
      .map((e) -> computeThreadStatusString(e.getKey(), e.getValue()))
      .collect(Collectors.joining(", "));
    if (threadsSummary.isEmpty()) {
      // all tracked threads are suspended with vmSuspendCount
      threadsSummary = ", all threads have suspend count " + (vmSuspCnt > 0 ? "+" : "") + vmSuspCnt;
    } else {
      // some threads are suspended more or less than the vmSuspCnt, report them
      threadsSummary = ", except threads: " + threadsSummary;
    }
    return "--> VM " + (vmSuspCnt == 0 ? "not suspended" : ("suspended " + (vmSuspCnt > 0 ? "+" : "") + vmSuspCnt)) + threadsSummary;
  }

  /**
   * Formats entries such as "7 [main] +2". The name part is left out when the name is unknown, and
   * "+" marks positive counts only.
   */
  private String computeThreadStatusString(long threadId, int suspendCount) {
    StringBuilder builder = new StringBuilder();
    builder.append(threadId);
    String threadName = threadIdToNameMap.get(threadId);
    if (threadName != null) {
      builder.append(" [").append(threadName).append("]");
    }
    builder.append(" ").append(suspendCount > 0 ? "+" : "").append(suspendCount);
    return builder.toString();
  }

  /**
   * Works independently of the tracked counts: it asks the VM for every thread's suspend count,
   * groups the threads by count and sorts the groups by size, so the largest group comes last.
   * Threads in every smaller group are listed one by one, and the largest group is summed up by
   * its count. For example, 10 threads at 1 and 2 threads at 2 give "<id> [<name>] 2, <id>
   * [<name>] 2; all other threads 1". It runs only when the verification setting is on, which
   * defaults to false.
   */
  public static void verificationLog(String prompt, VirtualMachine vm) {
    if (!log.isEnabled()) {
      return;
    }
    if (VERIFICATION_ENABLED) {
      List<ThreadReference> allThreads = vm.allThreads();
      Map<Integer, List<ThreadReference>> grouped = allThreads.stream().collect(Collectors.groupingBy((t) -> t.suspendCount()));
      Map.Entry<Integer, List<ThreadReference>>[] array = grouped.entrySet().toArray(new Map.Entry[grouped.entrySet().size()]);
      Arrays.sort(array, (e1, e2) -> e1.getValue().size() - e2.getValue().size());
      StringBuilder summary = new StringBuilder();
      for (int i = 0; i < array.length - 1; i++) {
        if (summary.length() > 0) {
          summary.append("; ");
        }
        summary.append(array[i].getValue().stream().map((t) -> t.uniqueID() + " [" + t.name() + "] " + t.suspendCount())
        .collect(Collectors.joining(", ")));
      }
      if (array.length > 1) {
        summary.append("; all other threads " + array[array.length-1].getKey());
      } else {
        // all threads share one suspend count
        summary.append("all threads " + array[0].getKey());
      }
      log.log( prompt + " verification: " + summary);
    }
  }

  /**
   * Reads the five JDWP ID sizes from the VM implementation: through no-argument methods for the
   * ECLIPSE and VSCODE IDE types, and through declared fields otherwise. Any failure is logged and
   * leaves idSizes unchanged.
   */
  public void extractIDSizesFromVM(VirtualMachine vm) {
    if (!isEnabled()) {
      return;
    }
    try {
      int fieldIDSize, methodIDSize, objectIDSize, referenceTypeIDSize, frameIDSize;

      // read the ID sizes from the VM implementation via reflection
      if (Configuration.getInstance().getIDEType() == Configuration.IDETYPE_ECLIPSE || Configuration.getInstance().getIDEType() == Configuration.IDETYPE_VSCODE) {
        fieldIDSize = invokeVMMethod(vm, "fieldIDSize");
        methodIDSize = invokeVMMethod(vm, "methodIDSize");
        objectIDSize = invokeVMMethod(vm, "objectIDSize");
        referenceTypeIDSize = invokeVMMethod(vm, "referenceTypeIDSize");
        frameIDSize = invokeVMMethod(vm, "frameIDSize");
      } else {
        fieldIDSize = getVMFieldValue(vm, "sizeofFieldRef");
        methodIDSize = getVMFieldValue(vm, "sizeofMethodRef");
        objectIDSize = getVMFieldValue(vm, "sizeofObjectRef");
        referenceTypeIDSize = getVMFieldValue(vm, "sizeofClassRef");
        frameIDSize = getVMFieldValue(vm, "sizeofFrameRef");
      }

      // These checks run only when assertions are enabled, for example with -ea.
      assert fieldIDSize > 0;
      assert methodIDSize > 0;
      assert objectIDSize > 0;
      assert referenceTypeIDSize > 0;
      assert frameIDSize > 0;

      idSizes = new IDSizes(fieldIDSize, methodIDSize, objectIDSize, referenceTypeIDSize, frameIDSize);
      log.log("Got IDSizes from VM: " + idSizes);
    } catch (Throwable t) {
      log.error(t);
    }
  }

  /**
   * getDeclaredMethod searches only the VM object's own runtime class, not its superclasses. The
   * returned value is unboxed from Integer.
   */
  private static int invokeVMMethod(VirtualMachine vm, String methodName) throws Exception {
    Method method = vm.getClass().getDeclaredMethod(methodName);
    MemberAccess.setAccessible(method, true);
    return (Integer) MemberAccess.invoke(method, vm);
  }

  /**
   * Like invokeVMMethod, getDeclaredField looks only at the runtime class itself, and the value is
   * unboxed from Integer.
   */
  private static int getVMFieldValue(VirtualMachine vm, String fieldName) throws Exception {
    Field field = vm.getClass().getDeclaredField(fieldName);
    MemberAccess.setAccessible(field, true);
    return (Integer) MemberAccess.get(field, vm);
  }
}
