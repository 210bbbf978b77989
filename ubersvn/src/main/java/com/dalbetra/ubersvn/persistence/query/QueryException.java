package com.dalbetra.ubersvn.persistence.query;

public class QueryException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
