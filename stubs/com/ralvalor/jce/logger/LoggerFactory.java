/*
 * Stand-in for the logger factory of the outside com.ralvalor.jce library, which can't be had:
 * hands on to SLF4J.
 */
package com.ralvalor.jce.logger;

public class LoggerFactory {

    public static Logger getLogger(String name) {
        return new Logger(org.slf4j.LoggerFactory.getLogger(name));
    }

    public static Logger getLogger(Class<?> clazz) {
        return getLogger(clazz.getName());
    }
}
