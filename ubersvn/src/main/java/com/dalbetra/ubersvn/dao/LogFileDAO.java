package com.dalbetra.ubersvn.dao;

import java.io.File;
import java.io.Serializable;

/**
 * One file of the server's log directory, as listed on the logs page.
 */
public class LogFileDAO implements Serializable {

    private static final long serialVersionUID = 8824193416018290335L;

    private File logFile;

    public LogFileDAO(File logFile) {
        this.logFile = logFile;
    }

    public File getLogFile() {
        return logFile;
    }

    /**
     * @return the file's name, which the page shows
     */
    public String getName() {
        return logFile.getName();
    }

    @Override
    public String toString() {
        return "LogFileDAO [logFile=" + logFile + "]";
    }
}
