package com.talnolio.jdi.util.log.jdwp;

import com.talnolio.jdi.util.log.Logger;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Writes the packets offered to its queue into a binary file, in order: per packet the direction
 * byte, the nano time as a long, then the raw packet.
 */
public class RebelJDWPLoggerThread extends Thread {

	private static final Logger log = Logger.getLogger("JDWP-logger");

	private final BlockingQueue<Packet> queue = new LinkedBlockingQueue<Packet>();
	private final DataOutputStream out;
	private volatile boolean finished;

	private RebelJDWPLoggerThread(File file) throws IOException {
		super("rebel-jdwp-logger");
		setDaemon(true);
		out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
	}

	public static RebelJDWPLoggerThread create(File file) throws IOException {
		RebelJDWPLoggerThread thread = new RebelJDWPLoggerThread(file);
		thread.start();
		return thread;
	}

	public BlockingQueue<Packet> getQueue() {
		return queue;
	}

	/**
	 * Writes what is still queued, then closes the file.
	 */
	public void finishLogging() {
		finished = true;
		interrupt();
	}

	@Override
	public void run() {
		try {
			while (!finished) {
				try {
					write(queue.take());
				} catch (InterruptedException e) {
					// finishLogging
				}
			}
			Packet p;
			while ((p = queue.poll()) != null) {
				write(p);
			}
		} catch (IOException e) {
			// the log is lost, the connection goes on
			log.error(e);
		} finally {
			try {
				out.close();
			} catch (IOException e) {
				log.error(e);
			}
		}
	}

	private void write(Packet p) throws IOException {
		if (p.data.length == 0) {
			// the connection's end of stream, no packet
			return;
		}
		out.writeByte(p.direction);
		out.writeLong(p.nanoTime);
		out.write(p.data);
	}

}
