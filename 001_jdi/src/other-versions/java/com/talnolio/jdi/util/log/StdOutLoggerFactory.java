/*
 * Builds loggers with the same line format as the file factory, but each line goes to System.out
 * and no lock of this class guards the writes. Each logger holds only its prefix, which it takes
 * from the category.
 */
package com.talnolio.jdi.util.log;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StdOutLoggerFactory extends LoggerFactory {

    @Override
    public Logger getLogger(String category) {
        return new StdOutLogger(category);
    }

    static class StdOutLogger extends Logger {
        final String prefix;

        public StdOutLogger(String category) {
            // A null category leaves only the timestamp before the message; otherwise the
            // category, a colon and a space come first.
            prefix = category == null ? "" : category + ": ";
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void log(String s) {
            if (isEnabled()) {
                System.out.println(now() + prefix + s);
            }
        }

        @Override
        public void error(Throwable t) {
            if (isEnabled()) {
                // The full stack trace is printed through log, so it follows one timestamp and
                // prefix.
                log(getStackTrace(t));
            }
        }

        private static String getStackTrace(Throwable throwable) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw, true);
            throwable.printStackTrace(pw);
            return sw.toString();
        }

        private String now() {
            return new SimpleDateFormat("[yyyy-MM-dd HH:mm:ss.SSS] ", Locale.ENGLISH).format(new Date());
        }
    }
}
