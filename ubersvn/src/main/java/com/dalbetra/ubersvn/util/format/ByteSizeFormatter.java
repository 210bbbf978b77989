package com.dalbetra.ubersvn.util.format;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Properties;

import org.apache.commons.io.FileUtils;

/**
 * Small conversions between sizes, paths, URLs and files.
 */
public class ByteSizeFormatter {

    private static final String[] UNITS = { "KB", "MB", "GB", "TB", "PB" };

    /**
     * Formats a number of bytes for display.
     *
     * @param bytes the size in bytes
     * @return e.g. "512 bytes", "1.2 GB"
     */
    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        }
        double size = bytes;
        int unit = -1;
        while (size >= 1024 && unit < UNITS.length - 1) {
            size = size / 1024;
            unit++;
        }
        return String.format(Locale.ENGLISH, "%.1f %s", size, UNITS[unit]);
    }

    /**
     * Makes a normalised repository path usable both as the path of its URL and as a directory name:
     * every character other than letters, digits, '.', '-', '_' and '/' becomes '_'.
     *
     * @param davLocation the path, without leading or trailing slashes
     * @return the cleaned path
     */
    public static String formatDavLocation(String davLocation) {
        return davLocation.replaceAll("[^A-Za-z0-9._/-]", "_");
    }

    /**
     * Reads a properties file.
     */
    public static Properties loadProperties(File file) throws IOException {
        Properties props = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            props.load(in);
        } finally {
            in.close();
        }
        return props;
    }

    /**
     * Writes a stream to a file and closes the stream.
     */
    public static void copyToFile(InputStream in, File file) throws IOException {
        FileUtils.copyInputStreamToFile(in, file);
    }

    /**
     * Turns a local path into a {@code file:///} URL for Subversion.
     *
     * @param path a file system path
     * @return the URL of the absolute path, with forward slashes and encoded characters
     */
    public static String toFileUrl(String path) {
        String absolute = new File(path).getAbsolutePath().replace('\\', '/');
        if (!absolute.startsWith("/")) {
            absolute = "/" + absolute;
        }
        try {
            return new URI("file", "", absolute, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
