package com.dalbetra.ubersvn.admin.exception;

public class BillingException extends Exception {

    private static final long serialVersionUID = 1L;
}
