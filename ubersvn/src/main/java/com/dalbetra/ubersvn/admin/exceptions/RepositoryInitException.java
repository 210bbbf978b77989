package com.dalbetra.ubersvn.admin.exceptions;

public class RepositoryInitException extends Exception {

    private static final long serialVersionUID = 1L;

    public RepositoryInitException(String message, Throwable cause) {
        super(message, cause);
    }
}
