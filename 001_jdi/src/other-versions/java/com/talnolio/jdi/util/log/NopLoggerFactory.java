/*
 * Hands out loggers that report themselves as disabled and discard every message and error.
 */
package com.talnolio.jdi.util.log;

public class NopLoggerFactory extends LoggerFactory {

    @Override
    public Logger getLogger(String category) {
        return new NopLogger();
    }

    static class NopLogger extends Logger {

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public void log(String s) {
        }

        @Override
        public void error(Throwable t) {
        }
    }
}
