package com.dalbetra.ubersvn.services.email;

public class EmailException extends Exception {

    private static final long serialVersionUID = 1L;

    public EmailException() {
    }

    public EmailException(String message, Throwable cause) {
        super(message, cause);
    }
}
