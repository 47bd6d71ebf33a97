/*
 * Chooses the process-wide logger factory from Configuration once, when this class is first
 * initialised, and getInstance returns it.
 */
package com.talnolio.jdi.util.log;

import com.talnolio.jdi.util.Configuration;

public abstract class LoggerFactory {

    private static LoggerFactory instance = Configuration.getInstance().getLoggerFactory();

    public static LoggerFactory getInstance() {
        return instance;
    }

    public abstract Logger getLogger(String category);
}
