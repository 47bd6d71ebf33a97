/*
 * Drives ConnectionWrapper over an in-memory FakeConnection. Each test overrides hooks of
 * DefaultVMConnectionController to record, replace or veto traffic. It then checks what the
 * wrapper returns to JDI, what reaches the fake VM side, and what the thread monitor logs. Packets
 * come from JdwpPackets, and log lines from CapturedLog under the category "threadmon".
 */
package com.talnolio.jdi.util;

import static com.talnolio.jdi.util.JdwpPackets.breakpoint;
import static com.talnolio.jdi.util.JdwpPackets.command;
import static com.talnolio.jdi.util.JdwpPackets.event;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.sun.jdi.connect.spi.Connection;
import com.talnolio.jdi.util.log.CapturedLog;

class ConnectionWrapperTest {

	static {
		// the wrapper's ThreadsMonitor binds its logger when it initialises
		CapturedLog.install();
	}

	@Test
	void controllerResultReplacesReadAndWrittenPackets() throws Exception {
		// Four distinct one-byte arrays. List.equals compares byte arrays by identity, so the
		// assertions prove the exact arrays were passed on, not equal copies.
		byte[] fromVm = { 1 }, toJdi = { 2 }, fromJdi = { 3 }, toVm = { 4 };
		List<byte[]> seen = new ArrayList<>();
		FakeConnection vm = new FakeConnection(fromVm);
		ConnectionWrapper wrapper = new ConnectionWrapper(new DefaultVMConnectionController() {
			@Override
			public byte[] connectionReadPacket(Object connection, byte[] data) {
				seen.add(data);
				return toJdi;
			}

			@Override
			public byte[] connectionWritePacket(Object connection, byte[] data) {
				seen.add(data);
				return toVm;
			}
		}, vm);

		assertSame(toJdi, wrapper.readPacket());
		wrapper.writePacket(fromJdi);
		// The read hook saw the VM's packet first and the write hook then saw JDI's packet, in
		// call order.
		assertEquals(List.of(fromVm, fromJdi), seen);
		// Only the controller's replacement reached the VM; JDI's own packet was never written.
		assertEquals(List.of(toVm), vm.written);
	}

	@Test
	void controllerCanVetoClosing() throws Exception {
		AtomicBoolean allowClose = new AtomicBoolean(false);
		FakeConnection vm = new FakeConnection();
		ConnectionWrapper wrapper = new ConnectionWrapper(new DefaultVMConnectionController() {
			@Override
			public boolean connectionClosing(Object connection) {
				return allowClose.get();
			}
		}, vm);

		// connectionClosing returns false here, so this close is vetoed and the underlying
		// connection stays open; once it returns true, the second close goes through.
		wrapper.close();
		assertTrue(vm.isOpen());
		allowClose.set(true);
		wrapper.close();
		assertFalse(vm.isOpen());
	}

	/** The suspend-count monitor must count what went over the wire, i.e. the controller's packets. */
	@Test
	void threadsMonitorSeesThePacketsTheControllerPassedOn() throws Exception {
		// An Event.Composite holding a breakpoint on thread 5 with suspend policy 2 (JDWP ALL),
		// which the read hook then rewrites.
		FakeConnection vm = new FakeConnection(event(8001, 2, breakpoint(3, 5)));
		ConnectionWrapper wrapper = new ConnectionWrapper(new DefaultVMConnectionController() {
			@Override
			public byte[] connectionReadPacket(Object connection, byte[] data) {
				// Index 11 is the first byte after the 11-byte JDWP header (length 4, id 4, flags
				// 1, command set 1, command 1), which in an Event.Composite is the suspend policy.
				byte[] copy = data.clone();
				copy[11] = 1; // suspend policy ALL -> EVENT_THREAD
				return copy;
			}

			@Override
			public byte[] connectionWritePacket(Object connection, byte[] data) {
				// Index 10 is the command byte of the header, so command 8 of set 1 becomes
				// command 9.
				byte[] copy = data.clone();
				copy[10] = 9; // VirtualMachine.Suspend -> Resume
				return copy;
			}
		}, vm);
		// The monitor is switched on explicitly, and the captured log is cleared afterwards so
		// only lines from the two packets below are compared.
		wrapper.getThreadsMonitor().setEnabled(true);
		CapturedLog.clear();

		wrapper.readPacket();
		wrapper.writePacket(command(8002, 1, 8, new byte[0]));
		// Keeps the first 18 characters of each line, which is exactly the length of both expected
		// starts; Math.min keeps shorter lines from throwing.
		List<String> starts = CapturedLog.lines("threadmon").stream().map(l -> l.substring(0, Math.min(18, l.length())))
				.collect(Collectors.toList());
		// The expected lines follow the altered packets: an EVENT_THREAD breakpoint suspends only
		// thread 5, and the written command is logged as a resume.
		assertEquals(List.of("Suspended thread 5", "Resuming VM --> VM"), starts, "log: " + CapturedLog.lines("threadmon"));
	}

	/**
	 * readPacket hands out the queued packets in order and, through ArrayDeque.poll, returns null
	 * once they are used up; written records every packet in order.
	 */
	private static class FakeConnection extends Connection {
		final Deque<byte[]> toRead = new ArrayDeque<>();
		final List<byte[]> written = new ArrayList<>();
		boolean open = true;

		FakeConnection(byte[]... packets) {
			toRead.addAll(List.of(packets));
		}

		@Override
		public byte[] readPacket() {
			return toRead.poll();
		}

		@Override
		public void writePacket(byte[] packet) {
			written.add(packet);
		}

		@Override
		public void close() {
			open = false;
		}

		@Override
		public boolean isOpen() {
			return open;
		}
	}
}
