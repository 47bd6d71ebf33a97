package com.talnolio.jdi.util.log;

import com.talnolio.jdi.util.Configuration;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * A logger factory that keeps every line in memory, installed through Configuration.
 *
 * Only the categories in CAPTURED ("threadmon" and those given to install) are enabled; every other
 * logger stays off, as by default. Listeners run before each line, as in FileLoggerFactory.
 *
 * Loggers are bound into static fields when a class initialises, so a test class that needs the
 * log of a library class calls install() in its static block, before that class is first used.
 * Every test class that may initialise ThreadsMonitor (directly or through ConnectionWrapper) must
 * do so, whatever order the classes run in. A test class that needs Configuration hooks of its own
 * installs a subclass of Config.
 */
public final class CapturedLog extends LoggerFactory {

	private static final Set<String> CAPTURED = ConcurrentHashMap.newKeySet();
	private static final CapturedLog FACTORY = new CapturedLog();
	private static final List<String[]> LINES = new CopyOnWriteArrayList<>();
	private static final List<LoggerFactoryListener> LISTENERS = new CopyOnWriteArrayList<>();
	private static final ThreadLocal<Boolean> IN_LISTENER = ThreadLocal.withInitial(() -> false);

	/** A Configuration that logs into this factory. */
	public static class Config extends Configuration {
		@Override
		public LoggerFactory getLoggerFactory() {
			return FACTORY;
		}
	}

	static {
		CAPTURED.add("threadmon");
		Configuration.setInstance(new Config());
	}

	private CapturedLog() {
	}

	/** Installs the factory; the categories are captured from then on. */
	public static void install(String... categories) {
		install(new Config(), categories);
	}

	public static void install(Config config, String... categories) {
		CAPTURED.addAll(List.of(categories));
		Configuration.setInstance(config);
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
					if (!IN_LISTENER.get()) {
						IN_LISTENER.set(true);
						try {
							LISTENERS.forEach(LoggerFactoryListener::beforeWrite);
						} finally {
							IN_LISTENER.set(false);
						}
					}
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
		LISTENERS.add(listener);
	}
}
