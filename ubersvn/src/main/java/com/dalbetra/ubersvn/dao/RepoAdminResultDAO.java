package com.dalbetra.ubersvn.dao;

import java.io.Serializable;

/**
 * The outcome of a repository administration task (create, import, verify, hotcopy,
 * dump, load): whether it failed, with its error message, and the task's output.
 */
public class RepoAdminResultDAO implements Serializable {

    private static final long serialVersionUID = 6049391265377025526L;

    private boolean errorOccured = false;
    private String errorMessage = "";
    private String outputMessage = "";

    public boolean isErrorOccured() {
        return errorOccured;
    }

    public void setErrorOccured(boolean errorOccured) {
        this.errorOccured = errorOccured;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getOutputMessage() {
        return outputMessage;
    }

    public void setOutputMessage(String outputMessage) {
        this.outputMessage = outputMessage;
    }

    @Override
    public String toString() {
        return "RepoAdminResultDAO [errorOccured=" + errorOccured + ", errorMessage=" + errorMessage
                + ", outputMessage=" + outputMessage + "]";
    }
}
