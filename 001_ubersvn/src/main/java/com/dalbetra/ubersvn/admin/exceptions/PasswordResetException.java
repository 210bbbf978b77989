package com.dalbetra.ubersvn.admin.exceptions;

public class PasswordResetException extends Exception {

    private static final long serialVersionUID = 1L;
}
