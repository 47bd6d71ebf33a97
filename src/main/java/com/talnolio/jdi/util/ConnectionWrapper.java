/*
 * Wraps a JDI Connection so that every JDWP packet passing through it can be traced, rewritten,
 * logged and counted. Each call to readPacket or writePacket first hands the raw bytes to the
 * optional stack tracer. The optional VMConnectionController may then replace them, and only the
 * result reaches the buffered packet log, the ThreadsMonitor and the optional file logger; on
 * write, that result is the packet actually sent. Log lines from every wrapper share one static
 * buffer, which is drained into a single log entry when the logger factory calls beforeWrite.
 * close is passed to the controller first, and the controller can stop the close.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.connect.spi.Connection;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.jdi.monitor.ThreadsMonitor;
import com.talnolio.jdi.proxy.MemberAccess;
import com.talnolio.jdi.util.log.Logger;
import com.talnolio.jdi.util.log.LoggerFactory;
import com.talnolio.jdi.util.log.LoggerFactoryListener;
import com.talnolio.jdi.util.log.jdwp.Packet;
import com.talnolio.jdi.util.log.jdwp.RebelJDWPLoggerThread;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

/**
 * ConnectionWrapper is a tool for debugging JDWP
 * connections: it wraps a connection so that the jdwp
 * communication can be traced and logged.
 *
 */
public final class ConnectionWrapper extends Connection {
	private final Connection connection;
  private final VMConnectionController controller;

  private final static Logger log = Logger.getLogger("conn");
  private static final  boolean LOG_JDWP_PACKETS = RebelConf.getBooleanOrDefault("rebel.di.log.packets", false);
  private static final PacketLogBuffer packetLogBuffer = new PacketLogBuffer();
  /**
   * Static, so it is shared by every wrapper. The listener is registered and the flusher started
   * only if logging and the packets flag are both on when the class initialises.
   */
  private static class PacketLogBuffer implements LoggerFactoryListener{
    private final ConcurrentLinkedQueue<String> packetInfos = new ConcurrentLinkedQueue<String>();
    private final ScheduledExecutorService flusher = Executors.newSingleThreadScheduledExecutor();

    public PacketLogBuffer() {
      if (log.isEnabled() && LOG_JDWP_PACKETS) {
        LoggerFactory.getInstance().addLoggerFactoryListener(this);
        // The first check runs one second after start and then every second.
        flusher.scheduleAtFixedRate(()->onTimeout(), 1,1, TimeUnit.SECONDS);
      }
    }

    /**
     * Only a marker is logged here, and only while lines are waiting; the queued lines themselves
     * are written by flush.
     */
    void onTimeout() {
      if (!packetInfos.isEmpty()) {
        log.log("packets logged");
      }
    }

    @Override
    public void beforeWrite() {
      flush();
    }

    /**
     * Drains the queue into one space-separated entry, for example "I-a" and "O-b" give "I-a O-b
     * ". It is synchronized so that two drains cannot split or interleave the lines, and an empty
     * queue logs nothing.
     */
    synchronized void flush() {
      StringBuilder builder = new StringBuilder();
      String packetInfo;
      while ((packetInfo = packetInfos.poll()) != null) {
        builder.append(packetInfo).append(' ');
      }

      if (builder.length() > 0) {
        log.log(builder.toString());
      }
    }

    synchronized void append(String packetInfo) {
      // Lines offered while the logger is disabled or the flag is off are dropped, not queued.
      if (log.isEnabled()) {
        if (LOG_JDWP_PACKETS) {
          packetInfos.offer(packetInfo);
        }
      }
    }
  }

	public Connection getUnderlying() {
		return connection;
	}

  public ConnectionWrapper(VMConnectionController controller, Connection connection) {
    this.controller = controller;
		this.connection = connection;
		this.initJdwpLogger();
    // This is null when tracing is off, so both packet methods check for null before using it.
    this.packetTrace = ConnectionWrapperPacketTrace.isEnabled() ? new ConnectionWrapperPacketTrace() : null;
	}

	private void initJdwpLogger() {
		final String jdwpLoggerProperty = RebelConf.getProperty("rebel.jdwp.logger");
		// "true" is accepted in any letter case. If the logger cannot be created, the error is
		// logged and the connection works without a file log.
		if (jdwpLoggerProperty != null && "true".equals(jdwpLoggerProperty.toLowerCase())) {
			try {
        jdwpLogger = RebelJDWPLoggerThread.create(new File(getNextLogfileName()));
			} catch (Exception ex) {
				final Logger log = Logger.getLogger("JDWP-logger");
				log.error(ex);
			}
		}
	}

	public ConnectionWrapper(Connection connection) {
		this(null, connection);
	}

  private final ConnectionWrapperPacketTrace packetTrace;

	@Override
	public byte[] readPacket() throws IOException {
		byte[] result = connection.readPacket();
    // The tracer sees the bytes as read, before the controller can substitute them.
    if (packetTrace != null) {
      packetTrace.onReadPacket(result);
    }
        
    if (controller != null) {
      result = controller.connectionReadPacket(this, result);
    }

    // The packet is decoded once and shared by the log buffer and the monitor, and only when one
    // of them needs it.
    if (isPacketsLoggingEnabled()
        || threadsMonitor.isEnabled()
        ) {
      DecodedPacket p = new DecodedPacket(false, result);
      if (isPacketsLoggingEnabled()) {
        packetLogBuffer.append("I-"+p);
      }
      threadsMonitor.consumeReceivedJdwpPacket(p);
    }
		if (jdwpLogger != null) {
			// The direction byte is 1 for incoming and 0 for outgoing, stamped with
			// System.nanoTime.
			jdwpLogger.getQueue().offer(new Packet(result, System.nanoTime(), (byte) 1));
    }
		return result;
	}

  private static boolean isPacketsLoggingEnabled() {
    return log.isEnabled() && LOG_JDWP_PACKETS;
  }

	@Override
	public void writePacket(byte[] bytes) throws IOException {
    byte[] towrite = bytes;

    if (packetTrace != null) {
      packetTrace.onWritePacket(bytes);
    }
    if (controller != null) {
      // From here on, the controller's replacement is what is decoded, logged, sent and counted.
      towrite = controller.connectionWritePacket(this, towrite);
    }
    // Decoded and logged before the write, so the command is known, and logged, before its reply
    // is read.
    if (isPacketsLoggingEnabled()
        || threadsMonitor.isEnabled()
        ) {
      DecodedPacket p = new DecodedPacket(true, towrite);
      if (isPacketsLoggingEnabled()) {
        packetLogBuffer.append("O-"+p);
      }
      threadsMonitor.consumeSentJdwpPacket(p);
    }
		if(jdwpLogger != null) {
			jdwpLogger.getQueue().offer(new Packet(towrite, System.nanoTime(), (byte) 0));
    }
    connection.writePacket(towrite);
    // Counted only after the underlying write returned without throwing.
    sentPacketsCount.incrementAndGet();
	}

	@Override
	public void close() throws IOException {
    // If the controller returns false, the underlying connection stays open and file logging
    // continues.
    if (controller != null && !controller.connectionClosing(this)) {
      return;
    }
    try {
      connection.close();
    } finally {
      // Inside finally, so the file log is finished even when closing throws.
      if(jdwpLogger != null)
        jdwpLogger.finishLogging();
    }
	}

	@Override
	public boolean isOpen() {
		return connection.isOpen();
	}

	private static String getNextLogfileName() {
		// Fields are not padded: 5 March at 14:07:09 gives "53_14_7_9".
		final String timePostfix = new SimpleDateFormat("dM_k_m_s").format(new Date());
		return ensureJRebelPropertiesDir().getAbsolutePath() + File.separator + "jdwp-log-" +  timePostfix;
	}

	private static File ensureJRebelPropertiesDir() {
		File rebelUserDir = Configuration.getInstance().getUserHomeDir();
		if (!rebelUserDir.exists()) {
			// mkdir creates only the last directory level; a failure is ignored here.
			rebelUserDir.mkdir();
		}
		return rebelUserDir;
	}

	/**
	 * Finds the socket by reflection on a field named socket or fSocket, declared on the
	 * connection's own class only. It returns false when there is no such field, for a non-IP
	 * address, for a loopback host or on any error, and true when the host differs from the local
	 * host's address and name or when the local host cannot be looked up.
	 */
	public boolean isRemote() {
		try {
			log.log("Connection class: " + connection.getClass());
			Optional<Field> maybeSocketField = Stream.of(connection.getClass().getDeclaredFields())
					.filter(f -> "socket".equals(f.getName()) || "fSocket".equals(f.getName())).findAny();

			if (!maybeSocketField.isPresent()) {
				return false;
      }

			Field socketField = maybeSocketField.get();
			MemberAccess.setAccessible(socketField, true);
			Socket socket = (Socket) MemberAccess.get(socketField, connection);
			SocketAddress remoteAddress = socket.getRemoteSocketAddress();
			log.log("Target VM address: " + remoteAddress);
			if (!(remoteAddress instanceof InetSocketAddress)) {
				return false;
			}
			// getHostString returns the host as given, without a reverse lookup.
			String hostString = ((InetSocketAddress) remoteAddress).getHostString();
			log.log("Target VM host string: " + hostString);

			// Any loopback address, e.g. IPv6 ::1, counts as local too.
			if (hostString.equals("127.0.0.1") || hostString.equals("localhost") || ((InetSocketAddress) remoteAddress).getAddress().isLoopbackAddress()) {
				return false;
			}

			try {
				InetAddress localHost = InetAddress.getLocalHost();
				return !hostString.equals(localHost.getHostAddress()) && ! hostString.equals(localHost.getHostName());
			} catch (Exception ex) {
				log.error(ex);
				return true;
			}
		} catch (Exception ex) {
			log.error(ex);
			return false;
		}	
	}

	private RebelJDWPLoggerThread jdwpLogger;
	/**
	 * Only outgoing packets are counted.
	 */
	private final AtomicInteger sentPacketsCount = new AtomicInteger();
	private final ThreadsMonitor threadsMonitor = new ThreadsMonitor();

	public int getSentPacketsCount() {
		return sentPacketsCount.get();
	}

  public ThreadsMonitor getThreadsMonitor() {
    return threadsMonitor;
  }
}
