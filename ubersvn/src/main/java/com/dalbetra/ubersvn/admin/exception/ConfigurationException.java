package com.dalbetra.ubersvn.admin.exception;

public class ConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
