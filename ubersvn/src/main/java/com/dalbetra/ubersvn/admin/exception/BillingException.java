package com.dalbetra.ubersvn.admin.exception;

public class BillingException extends Exception {

    private static final long serialVersionUID = 1L;

    public BillingException() {
    }

    public BillingException(String message, Throwable cause) {
        super(message, cause);
    }
}
