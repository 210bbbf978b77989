package com.dalbetra.ubersvn.persistence.exception;

public class DataStoreException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
