package com.dalbetra.ubersvn.integration.ump.exceptions;

public class UmpConnectionException extends Exception {

    private static final long serialVersionUID = 1L;

    public UmpConnectionException() {
    }

    public UmpConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
