package com.dalbetra.ubersvn.util;

import com.dalbetra.ubersvn.admin.BackupPaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * Facts about the platform the server runs on.
 */
public class PlatformUtils {

    /**
     * @return true when the server runs on Windows
     */
    public static boolean isWindows() {
        return getOS().startsWith("Windows");
    }

    /**
     * @return the name of the server's operating system
     */
    public static String getOS() {
        return System.getProperty("os.name");
    }

    /**
     * Formats a point in time for display.
     *
     * @param millis milliseconds since the epoch
     * @return the date and time, e.g. "2012-03-01 14:05:09"
     */
    public static String formatTimestamp(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
    }

    /**
     * @return true when the control script {@code <home>/bin/ubersvncontrol} already exports JENKINS_HOME
     */
    public static boolean isJenkinsHomeConfigured() {
        File ctrlScript = new File(BackupPaths.getInstallPath() + "/bin/ubersvncontrol");
        if (!ctrlScript.exists()) {
            return false;
        }
        try {
            for (String line : FileUtils.readLines(ctrlScript, Charset.defaultCharset())) {
                if (line.startsWith("export JENKINS_HOME")) {
                    return true;
                }
            }
        } catch (IOException e) {
            return false;
        }
        return false;
    }
}
