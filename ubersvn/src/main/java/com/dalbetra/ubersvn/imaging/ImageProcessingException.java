package com.dalbetra.ubersvn.imaging;

public class ImageProcessingException extends Exception {

    private static final long serialVersionUID = 1L;
}
