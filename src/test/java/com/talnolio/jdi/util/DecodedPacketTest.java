/*
 * Checks how DecodedPacket names and summarises JDWP packets that JdwpPackets builds by hand.
 * Command names are compared with the nested classes of the JDK's JDWP, which are read
 * reflectively. Reply, event and malformed-packet forms are pinned with literal toString examples,
 * such as "7001-ThreadReference:Suspend:E10#11": id, name, error code and length. A reply can only
 * be named after its command has been passed through sent().
 */
package com.talnolio.jdi.util;

import static com.talnolio.jdi.util.JdwpPackets.breakpoint;
import static com.talnolio.jdi.util.JdwpPackets.bytes;
import static com.talnolio.jdi.util.JdwpPackets.command;
import static com.talnolio.jdi.util.JdwpPackets.event;
import static com.talnolio.jdi.util.JdwpPackets.received;
import static com.talnolio.jdi.util.JdwpPackets.reply;
import static com.talnolio.jdi.util.JdwpPackets.sent;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DecodedPacketTest {

	private static final byte[] NO_DATA = new byte[0];

	/** Checks the name table against the JDK's own JDWP constants (com.sun.tools.jdi.JDWP). */
	@Test
	void commandNamesFollowJdwpNumbering() throws Exception {
		List<String> wrong = new ArrayList<>();
		int checked = 0;
		// Each nested class with a COMMAND_SET constant is treated as a command set, and its
		// nested classes with a COMMAND constant as commands; classes without the constant are
		// skipped through the null checks.
		for (Class<?> set : Class.forName("com.sun.tools.jdi.JDWP").getDeclaredClasses()) {
			Integer setNumber = constant(set, "COMMAND_SET");
			for (Class<?> cmd : setNumber == null ? new Class<?>[0] : set.getDeclaredClasses()) {
				Integer cmdNumber = constant(cmd, "COMMAND");
				if (cmdNumber == null) {
					continue;
				}
				byte[] packet = command(100, setNumber, cmdNumber, NO_DATA);
				// Set 64 is Event, which the VM sends, so it is decoded as received; every other
				// command is decoded as sent by JDI.
				DecodedPacket p = setNumber == 64 ? received(packet) : sent(packet);
				String expected = set.getSimpleName() + ":" + cmd.getSimpleName();
				if (!expected.equals(p.getCommandString())) {
					wrong.add(setNumber + "/" + cmdNumber + " " + expected + " decoded as " + p.getCommandString());
				}
				checked++;
			}
		}
		// Mismatches are collected first, so one failing run lists every wrong name at once.
		assertEquals(List.of(), wrong);
		// Guards against reflection finding nothing, since an empty scan would otherwise pass the
		// check above.
		assertTrue(checked > 80, "JDWP commands found: " + checked);
		// numbers outside the table are shown as they are
		assertEquals("99:3", sent(command(100, 99, 3, NO_DATA)).getCommandString());
		assertEquals("ThreadReference:99", sent(command(100, 11, 99, NO_DATA)).getCommandString());
	}

	@Test
	void replyIsNamedAfterItsRequestOnce() throws Exception {
		// Sends ThreadReference (set 11) Suspend (command 2) with id 7001, so the reply with the
		// same id can be named after it.
		sent(command(7001, 11, 2, bytes().l(5).get()));
		assertEquals("7001-ThreadReference:Suspend:E10#11", received(reply(7001, 10, NO_DATA)).toString());
		// A second reply with the same id shows "0:0": the request's name is used for one reply
		// only.
		assertEquals("7001-0:0#11", received(reply(7001, 0, NO_DATA)).toString());
	}

	@Test
	void eventPacketShowsPolicyCountAndFirstKind() throws Exception {
		// A kind-9 event followed by request id 4 and the signature string, placed after the
		// breakpoint so only the first kind shows in toString.
		byte[] unload = bytes().b(9).i(4).str("LA;").get();
		byte[] twoEvents = event(7002, 1, breakpoint(3, 5), unload);
		DecodedPacket p = received(twoEvents);
		// Reads as id 7002, then total length, suspend policy 1, event count 2 and the first
		// event's kind; the length is computed because the event bytes set it.
		assertEquals("7002-Event:Composite#" + twoEvents.length + ".1.2.BREAKPOINT", p.toString());
		assertEquals(2, p.getEvtNumEvents());
		assertEquals(1, p.getEvtSuspendPolicy());
		// a kind with no metadata is shown as its unsigned number
		assertTrue(received(event(7003, 2, new byte[] { (byte) 200 })).toString().endsWith(".2.1.200"));
	}

	@Test
	void packetsWhoseHeaderDoesNotFitAreFlagged() throws Exception {
		// A 5-byte array is shorter than the 11-byte header and is shown with id 0 and error
		// 32767. In the next case the length field says 20 while only 12 bytes arrived, and the
		// packet is flagged 32766.
		assertEquals("0-0:0:E32767#5", received(new byte[5]).toString());
		// the length field must match the bytes received
		assertEquals("0-0:0:E32766#12", received(bytes().i(20).i(1).b(0x80).s((short) 0).b(1).get()).toString());
	}

	/**
	 * Returns the static int field of that name, or null when the class has none; setAccessible
	 * lets it read fields of the JDK's nested classes that are not public.
	 */
	private static Integer constant(Class<?> c, String name) throws IllegalAccessException {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			return f.getInt(null);
		} catch (NoSuchFieldException e) {
			return null;
		}
	}
}
