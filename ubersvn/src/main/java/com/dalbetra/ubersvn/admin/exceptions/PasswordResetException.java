package com.dalbetra.ubersvn.admin.exceptions;

public class PasswordResetException extends Exception {

    private static final long serialVersionUID = 1L;

    public PasswordResetException(String message) {
        super(message);
    }

    public PasswordResetException(Throwable cause) {
        super(cause);
    }
}
