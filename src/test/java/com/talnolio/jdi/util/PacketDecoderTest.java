/*
 * Reads hand-built data through PacketDecoder and checks both each decoded value and how far the
 * decoder moved. An END byte of 0x7f follows each item, and reading it back proves the item took
 * exactly its own bytes.
 */
package com.talnolio.jdi.util;

import static com.talnolio.jdi.util.JdwpPackets.bytes;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.function.Function;

import org.junit.jupiter.api.Test;

class PacketDecoderTest {

	private static final byte END = 0x7f;

	@Test
	void stringLengthCountsUtf8Bytes() {
		// "hé" is two characters but three UTF-8 bytes, so the length prefix is 3; END comes next
		// only if the decoder counted bytes, not characters.
		PacketDecoder d = new PacketDecoder(bytes().str("hé").b(END).get(), 0);
		assertEquals("hé", d.readString());
		assertEquals(END, d.readByte());
	}

	@Test
	void valueTagDecidesHowTheValueIsRead() {
		// Each JDWP tag byte picks the payload: 't' reads an 8-byte id as Long, 'Z' one byte as
		// Boolean, 'I' an int, 'V' nothing and gives null, and 'S' a short.
		byte[] data = bytes().b('t').l(42).b('Z').b(1).b('I').i(-5).b('V').b('S').s((short) 7).b(END).get();
		PacketDecoder d = new PacketDecoder(data, 0);
		assertEquals(42L, d.readValue());
		assertEquals(true, d.readValue());
		assertEquals(-5, d.readValue());
		assertNull(d.readValue());
		assertEquals((short) 7, d.readValue());
		assertEquals(END, d.readByte());
	}

	@Test
	void eachIdIsReadAtTheSizeOfItsKind() {
		// field 2, method 4, object 8, reference type 4, frame 8 bytes
		IDSizes sizes = new IDSizes(2, 4, 8, 4, 8);
		assertAll(
				() -> assertEquals(0x11L, read(sizes, bytes().l(0x11), PacketDecoder.OBJ_REF)),
				() -> assertEquals(0x22L, read(sizes, bytes().i(0x22), PacketDecoder.CLASS_REF)),
				() -> assertEquals(0x33L, read(sizes, bytes().i(0x33), PacketDecoder.METH_REF)),
				() -> assertEquals(0x44L, read(sizes, bytes().s((short) 0x44), PacketDecoder.FIELD_REF)),
				() -> assertEquals("Location [tag=1, classRef=85, methodRef=102, codeIndex=119]",
						read(sizes, bytes().b(1).i(0x55).i(0x66).l(0x77), PacketDecoder.LOC).toString()),
				// until sizes are known every ID takes 8 bytes
				() -> assertEquals(0x11L, read(null, bytes().l(0x11), PacketDecoder.FIELD_REF)));
	}

	/** Reads one item and checks that exactly its bytes were consumed; zeros follow, so over-reading gives a wrong value. */
	private static Object read(IDSizes sizes, JdwpPackets.Bytes data, Function<PacketDecoder, Object> reader) {
		// A null IDSizes stands for sizes not yet known, under which the last case expects 8-byte
		// ids.
		PacketDecoder d = new PacketDecoder(data.b(END).raw(new byte[8]).get(), 0).withIDSizes(sizes);
		Object value = reader.apply(d);
		// If the reader took too few or too many bytes, the next byte is not END and the message
		// shows the value that was read.
		assertEquals(END, d.readByte(), "bytes consumed by " + value);
		return value;
	}
}
