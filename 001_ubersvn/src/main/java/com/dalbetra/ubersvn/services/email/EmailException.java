package com.dalbetra.ubersvn.services.email;

public class EmailException extends Exception {

    private static final long serialVersionUID = 1L;
}
