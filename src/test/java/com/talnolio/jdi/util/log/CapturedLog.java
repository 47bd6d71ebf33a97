package com.talnolio.jdi.util.log;

import com.talnolio.jdi.util.Configuration;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * A logger factory that keeps every line in memory, installed through Configuration.
 *
 * Only the categories in CAPTURED are enabled; every other logger stays off, as by default.
 *
 * Loggers are bound into static fields when a class initialises, so a test class that needs the
 * log of a library class calls install() in its static block, before that class is first used.
 * Every test class that may initialise ThreadsMonitor (directly or through ConnectionWrapper) must
 * do so, whatever order the classes run in.
 */
public final class CapturedLog extends LoggerFactory {

	private static final Set<String> CAPTURED = Set.of("threadmon");
	private static final CapturedLog FACTORY = new CapturedLog();
	private static final List<String[]> LINES = new CopyOnWriteArrayList<>();

	static {
		Configuration.setInstance(new Configuration() {
			@Override
			public LoggerFactory getLoggerFactory() {
				return FACTORY;
			}
		});
	}

	private CapturedLog() {
	}

	/** Installs the factory once; later calls do nothing. */
	public static void install() {
	}

	public static List<String> lines(String category) {
		return LINES.stream().filter(l -> l[0].equals(category)).map(l -> l[1]).collect(Collectors.toList());
	}

	public static void clear() {
		LINES.clear();
	}

	@Override
	public Logger getLogger(String category) {
		boolean enabled = CAPTURED.contains(category);
		return new Logger() {
			@Override
			public boolean isEnabled() {
				return enabled;
			}

			@Override
			public void log(String message) {
				if (enabled) {
					LINES.add(new String[] { category, message });
				}
			}

			@Override
			public void error(Throwable t) {
				log("ERROR " + t);
			}
		};
	}

	@Override
	public void addLoggerFactoryListener(LoggerFactoryListener listener) {
	}
}
