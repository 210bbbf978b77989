package com.dalbetra.ubersvn.store.subscription.exceptions;

public class SubscriptionServiceException extends Exception {

    private static final long serialVersionUID = 1L;
}
