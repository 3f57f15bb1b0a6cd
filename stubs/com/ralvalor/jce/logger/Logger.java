/*
 * Stand-in for the logger of the outside com.ralvalor.jce library, which can't be had: only the
 * members this project calls, handed on to SLF4J.
 */
package com.ralvalor.jce.logger;

public class Logger {
    private final org.slf4j.Logger delegate;

    Logger(org.slf4j.Logger delegate) {
        this.delegate = delegate;
    }

    public void debug(String format, Object... args) {
        delegate.debug(format, args);
    }

    public void info(String msg) {
        delegate.info(msg);
    }

    public void error(String format, Object... args) {
        delegate.error(format, args);
    }
}
