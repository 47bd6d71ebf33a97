/*
 * Creates loggers that write timestamped, category-prefixed lines to standard output, all gated by
 * one static switch. Each logger passes its line to the factory's synchronized print, which
 * notifies registered listeners first and skips them on re-entry.
 */
package com.talnolio.jdi.util.log;

import com.talnolio.jdi.util.StackTraceUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class StdOutLoggerFactory extends LoggerFactory {
    /**
     * Static, so it switches every logger from every factory instance at once; logging starts off.
     */
    private static volatile boolean isEnabled = false;

    public static void setEnabled(boolean enabled) {
        isEnabled = enabled;
    }

    @Override
    public Logger getLogger(String category) {
        return new StdOutLogger(category);
    }

    class StdOutLogger extends Logger {
        final String prefix;

        public StdOutLogger(String category) {
            // A null category gives no prefix; "db" gives "db: ".
            this.prefix = category == null ? "" : category + ": ";
        }

        @Override
        public boolean isEnabled() {
            return isEnabled;
        }

        @Override
        public void log(String s) {
            if (isEnabled()) {
                print(now(), prefix, s);
            }
        }

        @Override
        public void error(Throwable t) {
            if (isEnabled()) {
                log(StackTraceUtil.getStackTrace(t));
            }
        }

        private String now() {
            return new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS] ", Locale.ENGLISH).format(new Date());
        }
    }

    @Override
    public String toString() {
        return "StdOut";
    }
    
    private final List<LoggerFactoryListener> loggerFactoryListeners = Collections.synchronizedList(new ArrayList<LoggerFactoryListener>());
    private volatile boolean callingListeners;
    
    public void addLoggerFactoryListener(LoggerFactoryListener loggerFactoryListener) {
        loggerFactoryListeners.add(loggerFactoryListener);
    }
    
    /**
     * Being synchronized, a listener that logs on the same thread re-enters here and finds
     * callingListeners set, so it prints without notifying listeners again.
     */
    synchronized void print(String timeStr, String prefix, String text) {
        //beforeWrite can trigger writes itself
        if (!callingListeners) {
            try {
                callingListeners = true;
                for (LoggerFactoryListener loggerFactoryListener : loggerFactoryListeners) {
                    loggerFactoryListener.beforeWrite();
                }
            } finally {
                // Cleared in finally so a throwing listener does not leave later writes skipping
                // listeners.
                callingListeners = false;
            }
        }
        System.out.println(timeStr + prefix + text);
    }
}
