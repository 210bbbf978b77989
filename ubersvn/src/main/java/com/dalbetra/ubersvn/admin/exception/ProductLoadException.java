package com.dalbetra.ubersvn.admin.exception;

public class ProductLoadException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProductLoadException() {
    }

    public ProductLoadException(String message, Throwable cause) {
        super(message, cause);
    }
}
