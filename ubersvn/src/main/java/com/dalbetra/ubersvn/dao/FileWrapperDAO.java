package com.dalbetra.ubersvn.dao;

import com.dalbetra.ubersvn.util.format.ByteSizeFormatter;

import java.io.File;
import java.util.Date;

/**
 * A backup file (or the backup folder). It is a {@link File} with bean getters for the
 * values the backup table shows next to the name and path.
 */
public class FileWrapperDAO extends File {

    private static final long serialVersionUID = -3413876105342217482L;

    public FileWrapperDAO(String pathname) {
        super(pathname);
    }

    /**
     * @return the file's size, formatted for display
     */
    public String getSize() {
        return ByteSizeFormatter.format(length());
    }

    /**
     * @return when the file was last written
     */
    public Date getLastModifiedDate() {
        return new Date(lastModified());
    }
}
