package com.dalbetra.ubersvn.persistence.exceptions;

public class LocationException extends Exception {

    private static final long serialVersionUID = 1L;

    public LocationException(String message) {
        super(message);
    }
}
