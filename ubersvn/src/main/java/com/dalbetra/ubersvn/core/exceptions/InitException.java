package com.dalbetra.ubersvn.core.exceptions;

public class InitException extends Exception {

    private static final long serialVersionUID = 1L;

    public InitException() {
    }

    public InitException(String message, Throwable cause) {
        super(message, cause);
    }
}
