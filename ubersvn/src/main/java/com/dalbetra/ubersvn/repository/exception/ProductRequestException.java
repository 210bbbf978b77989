package com.dalbetra.ubersvn.repository.exception;

public class ProductRequestException extends Exception {

    private static final long serialVersionUID = 1L;
}
