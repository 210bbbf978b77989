package com.dalbetra.ubersvn.admin.exceptions;

public class LoginFailedException extends Exception {

    private static final long serialVersionUID = 1L;
}
