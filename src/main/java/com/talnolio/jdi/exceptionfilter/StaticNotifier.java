package com.talnolio.jdi.exceptionfilter;

import com.talnolio.jdi.util.log.Logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells the host's listeners of events in a debug session. A failing listener is logged and does
 * not stop the others.
 */
public final class StaticNotifier {

	private static final Logger log = Logger.getLogger("notifier");

	public enum Event {
		ATTACHED, CANT_ATTACH
	}

	public interface Listener {
		void onEvent(Event event, Object... args);
	}

	private static final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();

	private StaticNotifier() {
	}

	public static void addListener(Listener listener) {
		listeners.add(listener);
	}

	public static void fireEvent(Event event, Object... args) {
		if (log.isEnabled()) {
			log.log("Event " + event);
		}
		for (Listener listener : listeners) {
			try {
				listener.onEvent(event, args);
			} catch (Throwable t) {
				log.error(t);
			}
		}
	}

}
