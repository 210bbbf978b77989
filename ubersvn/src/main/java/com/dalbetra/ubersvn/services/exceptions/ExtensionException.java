package com.dalbetra.ubersvn.services.exceptions;

public class ExtensionException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExtensionException(String message) {
        super(message);
    }
}
