package com.dalbetra.ubersvn.common;

public class SystemException extends Exception {

    private static final long serialVersionUID = 1L;
}
