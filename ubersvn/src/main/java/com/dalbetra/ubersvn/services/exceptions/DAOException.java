package com.dalbetra.ubersvn.services.exceptions;

public class DAOException extends Exception {

    private static final long serialVersionUID = 1L;
}
