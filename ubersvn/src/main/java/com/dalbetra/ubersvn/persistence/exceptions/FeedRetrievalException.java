package com.dalbetra.ubersvn.persistence.exceptions;

public class FeedRetrievalException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
