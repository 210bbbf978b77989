package com.dalbetra.ubersvn.admin.exceptions;

public class ExtensionRestException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExtensionRestException(String message) {
        super(message);
    }
}
