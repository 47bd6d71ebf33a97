package com.talnolio.javarebel.conf;

/**
 * Settings, read from the JVM's system properties. A missing or malformed value gives the
 * default. Nothing here throws or logs, as callers read settings while their classes initialise.
 */
public final class RebelConf {

	private RebelConf() {
	}

	public static String getProperty(String key) {
		return System.getProperty(key);
	}

	public static String getString(String key, String def) {
		String value = getProperty(key);
		return value == null ? def : value;
	}

	public static boolean getBooleanOrDefault(String key, boolean def) {
		String value = getProperty(key);
		return value == null ? def : Boolean.parseBoolean(value.trim());
	}

	public static int getInteger(String key, int def) {
		try {
			return Integer.parseInt(getProperty(key).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	public static long getLong(String key, long def) {
		try {
			return Long.parseLong(getProperty(key).trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

}
