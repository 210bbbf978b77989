package com.dalbetra.ubersvn.persistence.exception;

public class DataStoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public DataStoreException() {
    }

    public DataStoreException(Throwable cause) {
        super(cause);
    }
}
