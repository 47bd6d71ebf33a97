/*
 * Writes the log lines of every category to one file. The factory opens the file once, and each
 * FileLogger it hands out is an inner object that builds a timestamped, category-prefixed line and
 * passes it to the factory's shared, synchronized writer.
 */
package com.talnolio.jdi.util.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class FileLoggerFactory extends LoggerFactory {
    private final PrintWriter pw;

    public FileLoggerFactory(File file) {
        try {
            // FileOutputStream without an append flag truncates an existing file; any failure,
            // such as a bad path, is rethrown unchecked.
            pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF8")));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Synchronized so lines from concurrent loggers do not interleave. Each line is flushed, so
     * none stays buffered when the program ends.
     */
    private synchronized void writeln(String s) {
        pw.println(s);
        pw.flush();
    }

    @Override
    public Logger getLogger(String category) {
        return new FileLogger(category);
    }

    class FileLogger extends Logger {
        final String prefix;

        public FileLogger(String category) {
            // Category "vm" gives lines like "[yyyy-MM-dd HH:mm:ss.SSS] vm: text"; a null category
            // leaves only the timestamp.
            prefix = category == null ? "" : category + ": ";
        }

        @Override
        public boolean isEnabled() {
            return true;
        }

        @Override
        public void log(String s) {
            if (isEnabled()) {
                writeln(now() + prefix + s);
            }
        }

        @Override
        public void error(Throwable t) {
            if (isEnabled()) {
                // The multi-line trace goes out as one message, so it gets one timestamp and one
                // locked write.
                log(getStackTrace(t));
            }
        }

        private String getStackTrace(Throwable throwable) {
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
