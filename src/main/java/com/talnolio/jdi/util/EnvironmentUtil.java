/*
 * Reads OS, architecture and Java version facts once, from a freshly built default property set
 * rather than the live one, and caches them in static fields that the query methods return.
 */
package com.talnolio.jdi.util;

import java.util.Locale;
import java.util.Properties;

public class EnvironmentUtil {
	/**
	 * Must stay the first field: the fields below read it during class initialization, which runs
	 * in declaration order.
	 */
	private static final Properties cleanProp = getProperties();
	private static final int javaVersion = evalJavaVersion();

	private static final boolean isWindows = cleanProp.getProperty("os.name").toUpperCase(Locale.ENGLISH).contains("NDOWS");
	private static final boolean isMac = cleanProp.getProperty("os.name").toUpperCase(Locale.ENGLISH).contains("MAC");
	private static final boolean isLinux = cleanProp.getProperty("os.name").toUpperCase(Locale.ENGLISH).contains("LINUX");
	private static final String OS_ARCH = cleanProp.getProperty("os.arch", "");

	public static boolean isWindows() {
		return isWindows;
	}

	public static boolean isLinux() {
		return isLinux;
	}

	public static boolean isMac() {
		return isMac;
	}

	public static boolean is64Bit() {
		return OS_ARCH.contains("64");
	}

	/**
	 * Passing null makes System rebuild its default properties, so values changed at runtime with
	 * System.setProperty are not seen; the live set is then put back.
	 */
	private static Properties getProperties() {
		Properties original = System.getProperties();
		System.setProperties(null);
		Properties result = System.getProperties();
		System.setProperties(original);
		return result;
	}

	private static int evalJavaVersion() {
		String version = cleanProp.getProperty("java.version");

		// e.g. 1.8.0_74 (JDK 8)
		if (version.startsWith("1.")) return Integer.parseInt(version.substring(2, 3));

		// e.g. "10.0.2", "10-internal"
		int dotPos = version.indexOf('.');
		int dashPos = version.indexOf('-');
		return Integer.parseInt(version.substring(0, dotPos > -1 ? dotPos : dashPos > -1 ? dashPos : version.length()));
	}

	public static boolean hasJava17() {
		return javaVersion >= 17;
	}

	public static boolean hasJava19() {
		return javaVersion >= 19;
	}

	public static boolean isAmd64() {
		return OS_ARCH.equals("amd64");
	}
}
