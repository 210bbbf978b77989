package com.dalbetra.ubersvn.admin.exceptions;

public class ExtensionException2 extends Exception {

    private static final long serialVersionUID = 1L;

    public ExtensionException2(String message) {
        super(message);
    }
}
