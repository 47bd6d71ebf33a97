/*
 * Feeds a ThreadsMonitor hand-built JDWP packets from JdwpPackets and checks the lines it writes
 * to the threadmon log that CapturedLog captures. Sent commands for a thread's suspend and resume
 * (command set 11) and the VM's (set 1) change the counts, as do received events and replies. Each
 * test compares the whole log, line by line in order.
 */
package com.talnolio.jdi.monitor;

import static com.talnolio.jdi.util.JdwpPackets.BREAKPOINT_LOCATION;
import static com.talnolio.jdi.util.JdwpPackets.breakpoint;
import static com.talnolio.jdi.util.JdwpPackets.bytes;
import static com.talnolio.jdi.util.JdwpPackets.command;
import static com.talnolio.jdi.util.JdwpPackets.event;
import static com.talnolio.jdi.util.JdwpPackets.received;
import static com.talnolio.jdi.util.JdwpPackets.reply;
import static com.talnolio.jdi.util.JdwpPackets.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.talnolio.jdi.util.log.CapturedLog;

/**
 * The monitor's counts show only in its log: each line ends with a summary of the VM count and of
 * the threads whose count differs from it.
 */
class ThreadsMonitorTest {

	static {
		// Runs when the class loads, before any ThreadsMonitor here is built, so the monitor's
		// logger is captured.
		CapturedLog.install();
	}

	private ThreadsMonitor monitor;

	@BeforeEach
	void enabledMonitor() {
		monitor = new ThreadsMonitor();
		monitor.setEnabled(true);
		assertTrue(monitor.isEnabled(),
				"ThreadsMonitor was initialised before CapturedLog.install(), so its logger is off");
		// Clears the log so each test sees only its own lines.
		CapturedLog.clear();
	}

	@Test
	void threadSuspendsAndResumesAreCountedDownToZero() throws Exception {
		// Two suspends and three resumes take thread 5 through counts 1, 2, 1 and 0; the extra
		// resume leaves it at 0 instead of going below.
		suspendThread(5);
		suspendThread(5);
		resumeThread(5);
		resumeThread(5);
		resumeThread(5);
		assertLog("Suspending thread 5 [null] --> VM not suspended, except threads: 5 +1",
				"Suspending thread 5 [null] --> VM not suspended, except threads: 5 +2",
				"Resuming thread 5 [null] --> VM not suspended, except threads: 5 +1",
				"Resuming thread 5 [null] --> VM not suspended, all threads have suspend count 0",
				"Resuming thread 5 [null] --> VM not suspended, all threads have suspend count 0");
	}

	@Test
	void vmSuspendsCountAgainstEveryTrackedThread() throws Exception {
		suspendThread(5);
		// Command 8 of set 1 suspends the VM and command 9 resumes it. A VM suspend adds to every
		// tracked thread, so thread 5 goes to +2 while the VM is at +1. After thread 5's resume
		// both are at +1, so no thread is listed apart.
		send(1, 8);
		resumeThread(5);
		send(1, 9);
		send(1, 9);
		assertLog("Suspending thread 5 [null] --> VM not suspended, except threads: 5 +1",
				"Suspending VM --> VM suspended +1, except threads: 5 +2",
				"Resuming thread 5 [null] --> VM suspended +1, all threads have suspend count +1",
				"Resuming VM --> VM not suspended, all threads have suspend count 0",
				"Resuming VM --> VM not suspended, all threads have suspend count 0");
	}

	@Test
	void eventSuspendPolicyDecidesWhatIsSuspended() throws Exception {
		String breakpoint = "on event: BREAKPOINT: [3, 5, " + BREAKPOINT_LOCATION + "]";
		// Suspend policies 1, 2 and 0 in turn: the first suspends thread 5 and the second the
		// whole VM. The third suspends nothing and adds no line, so two lines are expected.
		monitor.consumeReceivedJdwpPacket(received(event(9001, 1, breakpoint(3, 5))));
		monitor.consumeReceivedJdwpPacket(received(event(9002, 2, breakpoint(3, 5))));
		monitor.consumeReceivedJdwpPacket(received(event(9003, 0, breakpoint(3, 5))));
		assertLog("Suspended thread 5 [null] " + breakpoint + " --> VM not suspended, except threads: 5 +1",
				"Suspended VM " + breakpoint + " --> VM suspended +1, except threads: 5 +2");
	}

	@Test
	void eventThreadIsFoundPastEventsThatHaveNone() throws Exception {
		// The class unload event carries no thread, so the monitor has to look past it to the
		// breakpoint in the same composite event.
		byte[] classUnload = bytes().b(9).i(4).str("LGone;").get();
		monitor.consumeReceivedJdwpPacket(received(event(9004, 1, classUnload, breakpoint(3, 5))));
		assertLog("Suspended thread 5 [null] on events: CLASS_UNLOAD: [4, LGone;]; BREAKPOINT: [3, 5, "
				+ BREAKPOINT_LOCATION + "] --> VM not suspended, except threads: 5 +1");
	}

	@Test
	void deadThreadIsNoLongerTracked() throws Exception {
		suspendThread(5);
		suspendThread(6);
		CapturedLog.clear();
		// The thread death event suspends its thread 5 under policy 1, yet drops it from tracking,
		// so only thread 6 stays listed.
		byte[] threadDeath = bytes().b(7).i(8).l(5).get();
		monitor.consumeReceivedJdwpPacket(received(event(9005, 1, threadDeath)));
		assertLog("Suspended thread 5 [null] on event: THREAD_DEATH_OR_END: [8, 5] --> VM not suspended, except threads: 6 +1");
	}

	@Test
	void threadNameComesFromTheReplyToItsNameQuery() throws Exception {
		// Command 1 of set 11 asks for thread 5's name under id 9006. The reply with the same id
		// carries worker, which later lines show beside the thread.
		monitor.consumeSentJdwpPacket(sent(command(9006, 11, 1, bytes().l(5).get())));
		monitor.consumeReceivedJdwpPacket(received(reply(9006, 0, bytes().str("worker").get())));
		suspendThread(5);
		assertLog("Suspending thread 5 [worker] --> VM not suspended, except threads: 5 [worker] +1");
	}

	private void suspendThread(long thread) throws Exception {
		send(11, 2, bytes().l(thread).get());
	}

	private void resumeThread(long thread) throws Exception {
		send(11, 3, bytes().l(thread).get());
	}

	private void send(int cmdSet, int cmd, byte[]... data) throws Exception {
		// Every sent command uses id 1; with no data given the packet body is empty, as for the VM
		// suspend and resume commands.
		monitor.consumeSentJdwpPacket(sent(command(1, cmdSet, cmd, data.length == 0 ? new byte[0] : data[0])));
	}

	private static void assertLog(String... lines) {
		assertEquals(List.of(lines), CapturedLog.lines("threadmon"));
	}
}
