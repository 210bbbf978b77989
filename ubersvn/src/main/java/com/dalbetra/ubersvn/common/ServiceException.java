package com.dalbetra.ubersvn.common;

public class ServiceException extends SystemException {

    private static final long serialVersionUID = 1L;
}
