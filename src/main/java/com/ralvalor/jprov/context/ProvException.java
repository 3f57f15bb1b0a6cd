/*
 * Checked exception that ProvContext uses to wrap provider, algorithm and key manager failures,
 * optionally with their cause.
 */
package com.ralvalor.jprov.context;

public class ProvException extends Exception {

    public ProvException(String message) {
        super(message);
    }

    public ProvException(String message, Throwable cause) {
        super(message, cause);
    }

}
