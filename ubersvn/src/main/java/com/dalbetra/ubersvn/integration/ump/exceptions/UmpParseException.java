package com.dalbetra.ubersvn.integration.ump.exceptions;

public class UmpParseException extends Exception {

    private static final long serialVersionUID = 1L;

    public UmpParseException() {
    }

    public UmpParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
