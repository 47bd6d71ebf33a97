package com.talnolio.jdi.util.log.jdwp;

/**
 * One JDWP packet as it crossed the connection. The first 4 bytes of data hold its length.
 */
public final class Packet {

	final byte[] data;
	final long nanoTime;
	final byte direction;

	public Packet(byte[] data, long nanoTime, byte direction) {
		this.data = data;
		this.nanoTime = nanoTime;
		this.direction = direction;
	}

}
