/*
 * Reads a breakpoint's suspend policy from IntelliJ debugger objects through reflection. The
 * constructor looks once for the static Key in RequestManagerImpl whose string form is Requestor.
 * getBreakpointSuspendPolicy uses that key to fetch the requestor stored on an event's request,
 * calls getSuspendPolicy on breakpoint requestors and maps the returned string to a SuspendPolicy.
 * Any missing piece leads to UNKNOWN.
 */
package com.talnolio.jdi.util;

import com.sun.jdi.event.Event;
import com.sun.jdi.request.EventRequest;
import com.talnolio.jdi.proxy.MemberAccess;
import com.talnolio.jdi.util.log.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

public class IntellijRequestorAccessor implements BreakPointAccessor {
	private static final Logger log = Logger.getLogger("IntellijRequestorAccessor");
	private final Object requestorKey;

	public IntellijRequestorAccessor () {
		this.requestorKey = tryFindRequestorKey();
	}

	/**
	 * Returns null when the class is absent or no matching field exists, and then every later
	 * lookup returns UNKNOWN.
	 */
	private Object tryFindRequestorKey() {
		Object requestorKey = null;
		try {
			Class<?> requestManagerImpl = Class.forName("com.intellij.debugger.engine.requests.RequestManagerImpl");
			for (Field field: requestManagerImpl.getDeclaredFields()) {
				if (Modifier.isStatic(field.getModifiers()) && field.getType().getSimpleName().equals("Key")) {
					MemberAccess.setAccessible(field, true);
					Object potentialKey = MemberAccess.get(field, null);
					if (potentialKey.toString().equals("Requestor")) {
						requestorKey = potentialKey;
						break;
					}
				}
			}
		} catch (ClassNotFoundException e) {
			log.error(e);
		} catch (IllegalAccessException e) {
			log.error(e);
		}
		return requestorKey;
	}

	public SuspendPolicy getBreakpointSuspendPolicy(Event event) {
		if (requestorKey == null || event == null) {
			return SuspendPolicy.UNKNOWN;
		}
		try {
			EventRequest request = event.request();
			if (request == null) {
				return SuspendPolicy.UNKNOWN;
			}
			Object requestor = request.getProperty(requestorKey);
			// Only requestors whose class simple name contains Breakpoint are asked, for example a
			// class named LineBreakpoint; others fall through to UNKNOWN.
			if (requestor != null && requestor.getClass().getSimpleName().contains("Breakpoint")) {
				return fromString((String) MemberAccess.invoke(requestor.getClass().getMethod("getSuspendPolicy"), requestor));
			}
		} catch (IllegalAccessException e) {
			log.error(e);
		} catch (InvocationTargetException e) {
			log.error(e);
		} catch (NoSuchMethodException e) {
			log.error(e);
		}
		return SuspendPolicy.UNKNOWN;
	}

	/**
	 * Matching is exact and case-sensitive, so null or any other text gives UNKNOWN.
	 */
	private static SuspendPolicy fromString(String value) {
		if ("SuspendAll".equals(value)) {
			return SuspendPolicy.ALL;
		}
		else if ("SuspendThread".equals(value)) {
			return SuspendPolicy.THREAD;
		}
		else if ("SuspendNone".equals(value)) {
			return SuspendPolicy.NONE;
		}
		return SuspendPolicy.UNKNOWN;
	}

}
