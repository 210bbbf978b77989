package com.dalbetra.ubersvn.admin.exceptions;

public class QuicklinkException extends Exception {

    private static final long serialVersionUID = 1L;

    public QuicklinkException(Throwable cause) {
        super(cause);
    }
}
