package com.dalbetra.ubersvn.admin.streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.tigris.subversion.javahl.InputInterface;

/**
 * Reads a file for Subversion's administration calls (the data of a dump file to load).
 */
public class FileInputStreamAdapter implements InputInterface {

    private final FileInputStream in;

    public FileInputStreamAdapter(File file) throws IOException {
        in = new FileInputStream(file);
    }

    /**
     * Fills the buffer from the file.
     *
     * @return the number of bytes read, or -1 at the end of the file
     */
    @Override
    public int read(byte[] buffer) throws IOException {
        return in.read(buffer);
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
