package com.dalbetra.ubersvn.admin.exceptions;

public class TeamCountException extends Exception {

    private static final long serialVersionUID = 1L;

    public TeamCountException(Throwable cause) {
        super(cause);
    }
}
