package com.dalbetra.ubersvn.admin.exceptions;

public class RepositoryCreationException extends Exception {

    private static final long serialVersionUID = 1L;

    public RepositoryCreationException(String message) {
        super(message);
    }

    public RepositoryCreationException(String message, Throwable cause) {
        super(message, cause);
    }
}
