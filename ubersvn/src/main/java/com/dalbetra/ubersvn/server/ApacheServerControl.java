package com.dalbetra.ubersvn.server;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.util.PlatformUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Starts, stops and restarts Apache httpd, which serves the repositories, through the control script of the
 * install root ({@code bin/httpdserverctl}; on Windows the service), and restarts uberSVN itself through
 * {@code bin/ubersvncontrol}. Apache runs on {@code <home>/conf/httpd.conf}; {@link #installConfiguration()}
 * lays the default one there.
 */
public class ApacheServerControl {

    private static final Logger logger = Logger.getLogger(ApacheServerControl.class.getPackage().getName());

    /** Windows services of Apache and of uberSVN. */
    private static final String APACHE_SERVICE = "WANdiscouberSVNSubversionServer";
    private static final String UBERSVN_SERVICE = "uberSVNportal";

    /** How long a start or stop may take until the port answers or stops answering. */
    private static final long WAIT_MILLIS = 15000;

    /** The default configuration beside this class, with the place-holders {@code @NAME@}. */
    private static final String DEFAULT_CONFIGURATION = "httpd.conf";

    /**
     * @return true when something answers on Apache's port on this host
     */
    public static boolean isRunning() {
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress("127.0.0.1", Integer.parseInt(BackupPaths.getApachePort())), 1000);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing to release
            }
        }
    }

    /**
     * Starts Apache and waits until it answers.
     *
     * @param user the acting user, for the audit trail
     * @return true when Apache runs
     */
    public static boolean start(UserDAO user) {
        UUID auditId = AccessChecker.begin(user, "startApache");
        boolean started = apache("start") && waitUntilRunning(true);
        AccessChecker.finish(auditId, started, started ? null : "Apache did not start");
        return started;
    }

    /**
     * Stops Apache and waits until its port is closed.
     *
     * @param user the acting user, for the audit trail
     * @return true when Apache no longer runs
     */
    public static boolean stop(UserDAO user) {
        UUID auditId = AccessChecker.begin(user, "stopApache");
        boolean stopped = apache("stop") && waitUntilRunning(false);
        AccessChecker.finish(auditId, stopped, stopped ? null : "Apache did not stop");
        return stopped;
    }

    /**
     * Restarts Apache (or starts it when it is not running) so that it reads its configuration again.
     *
     * @return true when Apache runs
     */
    public static boolean restart() {
        return apache("restart") && waitUntilRunning(true);
    }

    /**
     * Restarts uberSVN's web server.
     *
     * @param user the acting user, for the audit trail
     * @return true when the control script (or service) accepted the restart
     */
    public static boolean restartUberSvn(UserDAO user) {
        UUID auditId = AccessChecker.begin(user, "restartUberSVN");
        boolean restarted;
        if (PlatformUtils.isWindows()) {
            restarted = run("net", "stop", UBERSVN_SERVICE) && run("net", "start", UBERSVN_SERVICE);
        } else {
            restarted = run(script("ubersvncontrol"), "restart");
        }
        AccessChecker.finish(auditId, restarted, restarted ? null : "uberSVN could not be restarted");
        return restarted;
    }

    /**
     * Lays the default Apache configuration into {@code <home>/conf/httpd.conf} unless there is one: it listens
     * on the Apache port, serves the repositories through the locations that uberSVN writes (see
     * {@code CacheRefresher}) and answers {@code /server-status} on this host.
     *
     * @throws IOException if the file cannot be written
     */
    public static void installConfiguration() throws IOException {
        File target = new File(BackupPaths.getConfigDirectory(), "httpd.conf");
        if (target.exists()) {
            return;
        }
        InputStream in = ApacheServerControl.class.getResourceAsStream(DEFAULT_CONFIGURATION);
        String configuration;
        try {
            configuration = IOUtils.toString(in, StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
        configuration = configuration.replace("@APACHE_PORT@", BackupPaths.getApachePort())
                .replace("@HOME@", BackupPaths.getInstallPath())
                .replace("@LOGS@", BackupPaths.getLogsDirectory())
                .replace("@REPOSITORY_LOCATIONS@", BackupPaths.getRepositoryLocationsFilePath());
        FileUtils.writeStringToFile(target, configuration, StandardCharsets.UTF_8);
        logger.info("Wrote the default Apache configuration " + target);
    }

    private static boolean apache(String action) {
        if (PlatformUtils.isWindows() && action.equals("restart")) {
            run("net", "stop", APACHE_SERVICE);
            return run("net", "start", APACHE_SERVICE);
        } else if (PlatformUtils.isWindows()) {
            return run("net", action, APACHE_SERVICE);
        }
        return run(script("httpdserverctl"), action);
    }

    private static String script(String name) {
        return BackupPaths.getInstallPath() + File.separator + "bin" + File.separator + name;
    }

    /**
     * Runs a command in the install root; its output goes to {@code control.log} in the logs directory.
     *
     * @return true when it ended with status 0
     */
    private static boolean run(String... command) {
        List<String> arguments = Arrays.asList(command);
        File log = new File(BackupPaths.getLogsDirectory(), "control.log");
        ProcessBuilder builder = new ProcessBuilder(arguments).directory(new File(BackupPaths.getInstallPath()))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(log));
        try {
            int status = builder.start().waitFor();
            if (status != 0) {
                logger.error(arguments + " ended with status " + status);
            }
            return status == 0;
        } catch (IOException e) {
            logger.error("Could not run " + arguments + ": " + e.getMessage());
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static boolean waitUntilRunning(boolean running) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (isRunning() != running) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }
}
