package com.dalbetra.ubersvn.admin.exception;

public class TagException extends Exception {

    private static final long serialVersionUID = 1L;

    public TagException(Throwable cause) {
        super(cause);
    }
}
