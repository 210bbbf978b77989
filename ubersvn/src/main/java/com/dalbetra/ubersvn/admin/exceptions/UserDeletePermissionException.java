package com.dalbetra.ubersvn.admin.exceptions;

public class UserDeletePermissionException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserDeletePermissionException(String message) {
        super(message);
    }
}
