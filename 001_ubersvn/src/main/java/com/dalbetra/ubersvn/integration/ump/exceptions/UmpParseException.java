package com.dalbetra.ubersvn.integration.ump.exceptions;

public class UmpParseException extends Exception {

    private static final long serialVersionUID = 1L;
}
