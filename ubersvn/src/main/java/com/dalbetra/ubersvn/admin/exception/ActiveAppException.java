package com.dalbetra.ubersvn.admin.exception;

public class ActiveAppException extends Exception {

    private static final long serialVersionUID = 1L;

    public ActiveAppException() {
    }

    public ActiveAppException(String message) {
        super(message);
    }
}
