package com.dalbetra.ubersvn.integration.ump.exceptions;

public class ManagedPaymentsException extends Exception {

    private static final long serialVersionUID = 1L;

    public ManagedPaymentsException(String message) {
        super(message);
    }

    public ManagedPaymentsException(Throwable cause) {
        super(cause);
    }
}
