package com.dalbetra.ubersvn.admin.exceptions;

public class FeedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FeedException(Throwable cause) {
        super(cause);
    }
}
