package com.dalbetra.ubersvn.admin.exceptions;

public class ServerXmlException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServerXmlException(String message, Throwable cause) {
        super(message, cause);
    }
}
