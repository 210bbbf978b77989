package com.dalbetra.ubersvn.admin.exceptions;

public class UmpServiceException extends Exception {

    private static final long serialVersionUID = 1L;

    public UmpServiceException(Throwable cause) {
        super(cause);
    }
}
