package com.dalbetra.ubersvn.admin.exception;

public class ConfigWriteException extends Exception {

    private static final long serialVersionUID = 1L;

    public ConfigWriteException(String message, Throwable cause) {
        super(message, cause);
    }
}
