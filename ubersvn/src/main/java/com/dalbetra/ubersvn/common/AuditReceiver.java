package com.dalbetra.ubersvn.common;

import com.dalbetra.ubersvn.admin.BackupPaths;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Writes the audit records of {@link AccessChecker} to {@code audit.log} in the logs directory, one line
 * per record, until it is shut down or interrupted.
 */
public class AuditReceiver extends Thread {

    private static final Logger logger = Logger.getLogger(AuditReceiver.class.getPackage().getName());

    /** Name of the audit log file in the logs directory. */
    public static final String AUDIT_LOG = "audit.log";

    private final LinkedBlockingQueue<?> queue;

    private volatile boolean shutdown = false;

    public AuditReceiver(String name, LinkedBlockingQueue<?> queue) {
        super(name);
        this.queue = queue;
    }

    public void shutdown() {
        shutdown = true;
    }

    @Override
    public void run() {
        while (!shutdown) {
            Object record;
            try {
                record = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            File log = new File(BackupPaths.getLogsDirectory(), AUDIT_LOG);
            try {
                FileUtils.writeStringToFile(log, record + System.lineSeparator(), StandardCharsets.UTF_8, true);
            } catch (IOException e) {
                logger.error("Could not write to " + log + ": " + e.getMessage());
            }
        }
    }
}
