package com.dalbetra.ubersvn.admin.exceptions;

public class RepositoryNotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;
}
