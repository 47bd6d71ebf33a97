/*
 * Drives real and hand-made JDWP connections through ConnectionWrapper and checks the connection
 * jobs by what they leave behind: lines in the captured log categories, the binary JDWP log file
 * in the configured home directory, and calls to a controller and a reporter installed once for
 * the class. The controller counts the packets of the most recently wrapped connection and records
 * its lifecycle hooks. The static state is shared by all tests, so each test clears the lists or
 * log it checks before acting.
 */
package com.talnolio.jdi;

import static com.talnolio.jdi.util.JdwpPackets.BREAKPOINT_LOCATION;
import static com.talnolio.jdi.util.JdwpPackets.breakpoint;
import static com.talnolio.jdi.util.JdwpPackets.bytes;
import static com.talnolio.jdi.util.JdwpPackets.command;
import static com.talnolio.jdi.util.JdwpPackets.event;
import static com.talnolio.jdi.util.JdwpPackets.received;
import static com.talnolio.jdi.util.JdwpPackets.reply;
import static com.talnolio.jdi.util.JdwpPackets.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.spi.Connection;
import com.sun.jdi.event.BreakpointEvent;
import com.talnolio.jdi.debuggee.Basics;
import com.talnolio.jdi.monitor.ThreadsMonitor;
import com.talnolio.jdi.util.ConnectionWrapper;
import com.talnolio.jdi.util.DebuggerReporting;
import com.talnolio.jdi.util.DefaultVMConnectionController;
import com.talnolio.jdi.util.VMConnectionController;
import com.talnolio.jdi.util.log.CapturedLog;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The connection jobs of a session, with the settings a user gives: packet summaries, traces and
 * the JDWP log file (J15), the threads monitor (J16) and metrics reporting (J18).
 */
class ConnectionJobsTest {

	/**
	 * Returned by the installed config's getUserHomeDir. The first test points it at a fresh
	 * directory so the one jdwp-log- file it finds there belongs to its session.
	 */
	static volatile File home = new File(System.getProperty("java.io.tmpdir"));
	/**
	 * Copy-on-write lists, so the test thread can read them while hooks called on other threads
	 * append to them.
	 */
	static final List<String> hooks = new CopyOnWriteArrayList<>(), reports = new CopyOnWriteArrayList<>();
	static final AtomicInteger reads = new AtomicInteger(), writes = new AtomicInteger();
	/**
	 * The connection wrapped last. The packet counters and the closing hook only count this
	 * connection, and the tests reach its threads monitor and sent count through it.
	 */
	static volatile ConnectionWrapper wrapper;

	static {
		// These turn on what the tests below look for: the O-/I- packet summaries, the "tracing
		// writePacket" lines, the jdwp-log- file and the suspend verification lines.
		System.setProperty("rebel.di.log.packets", "true");
		System.setProperty("rebel.di.trace.packets", "true");
		System.setProperty("rebel.jdwp.logger", "TRUE");
		System.setProperty("rebel.di.threads.monitor.verification", "true");
		CapturedLog.install(new CapturedLog.Config() {
			@Override
			public File getUserHomeDir() {
				return home;
			}

			@Override
			public VMConnectionController getVMConnectionController() {
				return new DefaultVMConnectionController() {
					@Override
					public void onConnectionWrapped(Object wrapped, Object original) {
						// Each new connection replaces the previous one and restarts the counts,
						// so the counts cover one session.
						wrapper = (ConnectionWrapper) wrapped;
						reads.set(0);
						writes.set(0);
						hooks.add("wrapped " + original.getClass().getSimpleName());
					}

					@Override
					public void onVirtualMachineCreated(Object vm, Object connection) {
						hooks.add("created " + vm.getClass().getName());
					}

					@Override
					public byte[] connectionReadPacket(Object connection, byte[] data) {
						// An empty array is the end-of-stream read, which the JDWP log file does
						// not record, so it is left out here to keep the count equal to the
						// file's.
						if (connection == wrapper && data.length > 0) {
							reads.incrementAndGet();
						}
						return data;
					}

					@Override
					public byte[] connectionWritePacket(Object connection, byte[] data) {
						if (connection == wrapper) {
							writes.incrementAndGet();
						}
						return data;
					}

					@Override
					public boolean connectionClosing(Object connection) {
						if (connection == wrapper) {
							hooks.add("closing");
						}
						// Returning true lets the close go ahead; false would leave the closing to
						// this controller.
						return true;
					}
				};
			}

			@Override
			public DebuggerReporting getDebuggerReporting() {
				return new DebuggerReporting() {
					@Override
					public void registerRemoteSession(Long roundTrip) {
						reports.add("remote " + roundTrip);
					}

					@Override
					public void registerLocalSession() {
						reports.add("local");
					}

					@Override
					public void registerRemoteSessionEnd(long millis, int sentPackets) {
						reports.add("end " + sentPackets);
					}
				};
			}
		}, "conn");
	}

	@Test
	void launchedSessionGoesThroughTheWrappedConnection() throws Exception {
		// A fresh home per run means any jdwp-log- file found below was written by this session.
		home = Files.createTempDirectory("jdwp-home").toFile();
		hooks.clear();
		VirtualMachine vm = Session.launch(Basics.class, false);
		vm.resume();
		vm.process().waitFor();
		// The process can exit before the close reaches the controller, so the closing hook is
		// polled for up to 5 s (50 × 100 ms).
		for (int i = 0; i < 50 && !hooks.contains("closing"); i++) {
			Thread.sleep(100);
		}
		assertEquals(List.of("wrapped SocketConnection", "created com.sun.tools.jdi.VirtualMachineImpl", "closing"), hooks);

		// the summary of each packet, after its trace (JDWP ids count on across sessions; the other
		// thread's lines may come between, and a line may hold several summaries)
		String conn = String.join("\n", CapturedLog.lines("conn"));
		// A command with no data is just the 11-byte JDWP header; the IDSizes reply adds five
		// 4-byte sizes, giving 11 + 20 = 31. The backreference \1 ties the written summary, the
		// trace and both O-/I- summaries to one id.
		assertTrue(conn.matches("(?s).*W id=(\\d+) len=11 thread=main\n.*tracing writePacket \\1\n.*O-\\1-VirtualMachine:IDSizes#11 "
				+ ".*I-\\1-VirtualMachine:IDSizes#31 .*"), conn);

		// every packet, in order: direction byte, nano time, the packet itself; none for the empty
		// read at the end of the stream
		File[] logs = home.listFiles((d, name) -> name.startsWith("jdwp-log-"));
		assertEquals(1, logs.length);
		int packets = -1;
		// The logger thread writes from its queue in the background, so the file is read again
		// every 100 ms, for up to 5 s, until its count equals the packets the controller saw.
		for (int i = 0; i < 50 && packets != reads.get() + writes.get(); i++) {
			Thread.sleep(100);
			packets = countInOrder(logs[0]);
		}
		assertEquals(reads.get() + writes.get(), packets);
	}

	/** The number of packets in a JDWP log, or -1 while it is incomplete. */
	private static int countInOrder(File log) throws IOException {
		int packets = 0;
		Set<Integer> commands = new HashSet<>();
		try (DataInputStream in = new DataInputStream(new FileInputStream(log))) {
			// available() > 0 stops at a record boundary. A record that was cut short ends in an
			// EOFException, reported as -1 so that the caller keeps polling.
			while (in.available() > 0) {
				byte direction = in.readByte();
				in.readLong();
				packets++;
				int length = in.readInt();
				int id = in.readInt();
				byte flags = in.readByte();
				// length covers the whole packet. After the 4-byte length, the 4-byte id and the
				// flags byte, length - 9 bytes remain: for an 11-byte packet with no data, 2,
				// which are the command set and command of a command or the error code of a reply.
				in.readFully(new byte[length - 9]);
				// Ids of direction-0 packets are collected. Any other packet with the reply flag
				// 0x80 must already have its id among them, so a reply never comes before its
				// command in the file.
				if (direction == 0) {
					commands.add(id);
				} else if ((flags & 0x80) != 0) {
					assertTrue(commands.contains(id), "reply " + id + " logged before its command");
				}
			}
		} catch (EOFException e) {
			return -1;
		}
		return packets;
	}

	/** The summary of a reply read while its command was still being written names that command. */
	@Test
	void replyReadDuringTheWriteIsNamedAfterItsCommand() throws Exception {
		// A one-element array lets the anonymous connection call back into the wrapper that is
		// built around it.
		ConnectionWrapper[] self = new ConnectionWrapper[1];
		self[0] = new ConnectionWrapper(new SocketHolder(null) {
			@Override
			public byte[] readPacket() {
				return reply(7001, 0, new byte[4]);
			}

			@Override
			public void writePacket(byte[] packet) throws IOException {
				// Reading inside writePacket makes the reply arrive while the wrapper is still in
				// the middle of writing the command.
				self[0].readPacket(); // the VM answers before the write returns
			}
		});
		CapturedLog.clear();
		// Command set 1, command 1 is VirtualMachine Version. The 11-byte command and the 15-byte
		// reply (header plus 4 data bytes) give the #11 and #15 in the summaries.
		self[0].writePacket(command(7001, 1, 1, new byte[0]));
		self[0].isRemote(); // logs, which flushes the summaries first
		assertEquals("O-7001-VirtualMachine:Version#11 I-7001-VirtualMachine:Version#15 ",
				CapturedLog.lines("conn").stream().filter(l -> l.startsWith("O-") || l.startsWith("I-")).collect(Collectors.joining()));
	}

	@Test
	void threadSuspendCountsOfALiveSessionAreLoggedAndVerified() throws Exception {
		VirtualMachine vm = Session.launch(Basics.class, false);
		try {
			var type = Session.runToClass(vm, Basics.class.getName()).referenceType();
			vm.eventRequestManager().createBreakpointRequest(type.methodsByName("add").get(0).location()).enable();
			vm.resume();
			ThreadReference main = Session.waitFor(vm, BreakpointEvent.class).thread();
			// the monitor is on for agent VMs only; a host may turn it on for any VM
			wrapper.getThreadsMonitor().setEnabled(true);
			CapturedLog.clear();
			// The breakpoint already holds every thread once under JDI's default suspend-all
			// policy, and this suspend brings main to 2, as the verification reports. The monitor,
			// enabled only after the breakpoint, saw just the +1, so after the resume it reports
			// all counts at 0 while the verification still finds 1 on each thread.
			main.suspend();
			main.resume();
			long id = main.uniqueID();
			List<String> lines = CapturedLog.lines("threadmon");
			assertEquals(4, lines.size(), "" + lines);
			assertTrue(lines.get(0).matches("Suspending thread " + id + " \\[.*\\] --> VM not suspended, except threads: " + id + "( \\[.*\\])? \\+1"), lines.get(0));
			assertEquals("thread " + id + " suspend verification: " + id + " [main] 2; all other threads 1", lines.get(1));
			assertTrue(lines.get(2).matches("Resuming thread " + id + " \\[.*\\] --> VM not suspended, all threads have suspend count 0"), lines.get(2));
			assertEquals("thread " + id + " resume verification: all threads 1", lines.get(3));
		} finally {
			Session.end(vm);
		}
	}

	/** VM events are numbered apart from JDI's commands: an event never answers a thread-name query. */
	@Test
	void eventWithTheIdOfAPendingNameQueryIsCounted() throws Exception {
		ThreadsMonitor monitor = new ThreadsMonitor();
		monitor.setEnabled(true);
		CapturedLog.clear();
		// Command set 11, command 1 asks for the name of thread 5 under id 9100. An event with
		// that same id arrives before the reply.
		monitor.consumeSentJdwpPacket(sent(command(9100, 11, 1, bytes().l(5).get())));
		monitor.consumeReceivedJdwpPacket(received(event(9100, 1, breakpoint(3, 5))));
		// Only this reply resolves the name. The event's line therefore shows [null], and the
		// later Resume (set 11, command 3) shows worker.
		monitor.consumeReceivedJdwpPacket(received(reply(9100, 0, bytes().str("worker").get())));
		monitor.consumeSentJdwpPacket(sent(command(9101, 11, 3, bytes().l(5).get())));
		assertEquals(List.of("Suspended thread 5 [null] on event: BREAKPOINT: [3, 5, " + BREAKPOINT_LOCATION
				+ "] --> VM not suspended, except threads: 5 +1", "Resuming thread 5 [worker] --> VM not suspended, all threads have suspend count 0"),
				CapturedLog.lines("threadmon"));
	}

	@Test
	void launchedSessionIsReportedLocalAndAnAttachedOneRemote() throws Exception {
		reports.clear();
		// A launched session connects locally, so it is reported only as local.
		Session.end(Session.launch(Basics.class, false));
		assertEquals(List.of("local"), reports);

		InetAddress address = otherAddressOfThisHost();
		// Skips the rest of the test when the host has no such address.
		assumeTrue(address != null, "no address of this host that is neither loopback nor the local host's");
		// suspend=y keeps the debuggee waiting for the attach. address=*:0 has the JDWP agent pick
		// a free port on all interfaces, and its first output line ends with that port, taken from
		// after the last space.
		Process debuggee = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=*:0", "-cp", Session.TEST_CLASSES, Basics.class.getName())
						.redirectErrorStream(true).start();
		try {
			String line = new BufferedReader(new InputStreamReader(debuggee.getInputStream())).readLine();
			AttachingConnector attach = Session.manager().attachingConnectors().stream()
					.filter(c -> c.name().equals("com.sun.jdi.SocketAttach")).findFirst().get();
			Map<String, Connector.Argument> args = attach.defaultArguments();
			args.get("hostname").setValue(address.getHostAddress());
			args.get("port").setValue(line.substring(line.lastIndexOf(' ') + 1));
			reports.clear();
			// Attaching through a non-loopback address other than the local host's makes the
			// session remote, so a single "remote <round trip>" report arrives during the attach.
			VirtualMachine vm = attach.attach(args);
			assertEquals(1, reports.size());
			assertTrue(reports.get(0).matches("remote \\d+"), reports.get(0));
			// The sent count is read before dispose and must equal the count carried by the end
			// report.
			int sent = wrapper.getSentPacketsCount();
			vm.dispose();
			assertEquals("end " + sent, reports.get(1));
		} finally {
			debuggee.destroy();
		}
	}

	/** A session over any loopback address is local, e.g. over IPv6 ::1 when the JVM prefers IPv6. */
	@Test
	void loopbackSocketIsLocal() throws Exception {
		ServerSocket server;
		try {
			// Port 0 picks a free port; a host without IPv6 loopback skips the test.
			server = new ServerSocket(0, 1, InetAddress.getByName("::1"));
		} catch (IOException e) {
			assumeTrue(false, "no IPv6 loopback");
			// assumeTrue(false) always throws; the return only lets the compiler see server as
			// definitely assigned below.
			return;
		}
		// Both sockets are closed at the end; the wrapper gets the client end, connected to ::1.
		try (server; Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
			assertFalse(new ConnectionWrapper(new SocketHolder(socket)).isRemote());
		}
	}

	private static InetAddress otherAddressOfThisHost() throws Exception {
		String localHost = InetAddress.getLocalHost().getHostAddress();
		for (NetworkInterface ni : NetworkInterface.networkInterfaces().toList()) {
			for (InetAddress a : ni.inetAddresses().toList()) {
				// Returns the first IPv4 address that is neither loopback nor the one getLocalHost
				// gives, or null if there is none.
				if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.getHostAddress().equals(localHost)) {
					return a;
				}
			}
		}
		return null;
	}

	/** Holds its socket in a field named "socket", as the JDK's SocketConnection does. */
	private static class SocketHolder extends Connection {
		@SuppressWarnings("unused")
		private final Socket socket;

		SocketHolder(Socket socket) {
			this.socket = socket;
		}

		@Override
		public byte[] readPacket() {
			// Reads give null and writes are dropped; the tests override only what they use, or
			// call nothing but isRemote.
			return null;
		}

		@Override
		public void writePacket(byte[] packet) throws IOException {
		}

		@Override
		public void close() {
		}

		@Override
		public boolean isOpen() {
			return true;
		}
	}
}
