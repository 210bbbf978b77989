package com.dalbetra.ubersvn.persistence.exceptions;

public class JenkinsException extends Exception {

    private static final long serialVersionUID = 1L;

    public JenkinsException(String message) {
        super(message);
    }

    public JenkinsException(Throwable cause) {
        super(cause);
    }
}
