package com.dalbetra.ubersvn.integration.ump.exceptions;

public class UmpAuthException extends Exception {

    private static final long serialVersionUID = 1L;
}
