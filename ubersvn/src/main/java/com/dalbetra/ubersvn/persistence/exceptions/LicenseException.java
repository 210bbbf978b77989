package com.dalbetra.ubersvn.persistence.exceptions;

public class LicenseException extends Exception {

    private static final long serialVersionUID = 1L;
}
