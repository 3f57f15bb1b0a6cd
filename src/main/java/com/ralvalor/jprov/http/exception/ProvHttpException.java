package com.ralvalor.jprov.http.exception;

/**
 * Failure of a ProvIHttpClient call, with the code of what failed.
 */
public class ProvHttpException extends Exception {
    private final ProvHttpErrorCode errorCode;

    public ProvHttpException(String message, ProvHttpErrorCode errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ProvHttpErrorCode getErrorCode() {
        return errorCode;
    }
}
