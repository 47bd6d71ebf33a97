package com.talnolio.jdi.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * Builds JDWP packets by hand for tests, and decodes them the way ConnectionWrapper does.
 */
public final class JdwpPackets {

	private JdwpPackets() {
	}

	/** A packet JDI wrote to the VM. */
	public static DecodedPacket sent(byte[] packet) throws IOException {
		return new DecodedPacket(true, packet);
	}

	/** A packet read from the VM. */
	public static DecodedPacket received(byte[] packet) throws IOException {
		return new DecodedPacket(false, packet);
	}

	public static byte[] command(int id, int cmdSet, int cmd, byte[] data) {
		return bytes().i(11 + data.length).i(id).b(0).b(cmdSet).b(cmd).raw(data).get();
	}

	public static byte[] reply(int id, int errorCode, byte[] data) {
		return bytes().i(11 + data.length).i(id).b(0x80).s((short) errorCode).raw(data).get();
	}

	/** An Event.Composite command; each event starts with its kind byte. */
	public static byte[] event(int id, int suspendPolicy, byte[]... events) {
		Bytes data = bytes().b(suspendPolicy).i(events.length);
		for (byte[] e : events) {
			data.raw(e);
		}
		return command(id, 64, 100, data.get());
	}

	/** A BREAKPOINT event of the given request and thread, at location 1/10/20/30. */
	public static byte[] breakpoint(int requestId, long thread) {
		return bytes().b(2).i(requestId).l(thread).b(1).l(10).l(20).l(30).get();
	}

	/** How PacketDecoder prints the location breakpoint() writes. */
	public static final String BREAKPOINT_LOCATION = "Location [tag=1, classRef=10, methodRef=20, codeIndex=30]";

	public static Bytes bytes() {
		return new Bytes();
	}

	/** Big-endian writer, as JDWP lays data out. */
	public static final class Bytes {
		private final ByteArrayOutputStream out = new ByteArrayOutputStream();
		private final DataOutputStream data = new DataOutputStream(out);

		public Bytes b(int v) {
			return write(() -> data.writeByte(v));
		}

		public Bytes s(short v) {
			return write(() -> data.writeShort(v));
		}

		public Bytes i(int v) {
			return write(() -> data.writeInt(v));
		}

		public Bytes l(long v) {
			return write(() -> data.writeLong(v));
		}

		/** A JDWP string: byte count, then UTF-8 bytes. */
		public Bytes str(String v) {
			byte[] utf8 = v.getBytes(StandardCharsets.UTF_8);
			return i(utf8.length).raw(utf8);
		}

		public Bytes raw(byte[] v) {
			return write(() -> data.write(v));
		}

		public byte[] get() {
			return out.toByteArray();
		}

		private interface Write {
			void run() throws IOException;
		}

		private Bytes write(Write w) {
			try {
				w.run();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			return this;
		}
	}
}
