package com.dalbetra.ubersvn.admin.streams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.tigris.subversion.javahl.OutputInterface;

/**
 * Writes the output of Subversion's administration calls (dump data or their messages) to a file.
 * Nothing is buffered, so each write reaches the file at once.
 */
public class LogFileOutputStream implements OutputInterface {

    private final FileOutputStream out;

    public LogFileOutputStream(File file) throws IOException {
        out = new FileOutputStream(file);
    }

    /**
     * Appends the whole buffer to the file.
     *
     * @return the number of bytes written
     */
    @Override
    public int write(byte[] data) throws IOException {
        out.write(data);
        return data.length;
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
