/*
 * Checked exception thrown by client and server, optionally wrapping a cause.
 */
package com.ralvalor.jprov.https;

public class GMHttpsException extends Exception {

    public GMHttpsException(String msg){
        super(msg);
    }
    public GMHttpsException(String msg, Throwable t){
        super(msg, t);
    }

}
