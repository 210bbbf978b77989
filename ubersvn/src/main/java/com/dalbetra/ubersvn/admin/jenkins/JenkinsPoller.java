package com.dalbetra.ubersvn.admin.jenkins;

import com.dalbetra.ubersvn.services.jenkins.JenkinsManager;

import org.apache.log4j.Logger;

/**
 * Polls Jenkins every minute for the jobs of every repository (see {@link JenkinsManager#refreshJobs()}),
 * which records the time of the poll and, per repository, its jobs with their status (red for a
 * failed build).
 */
public class JenkinsPoller extends Thread {

    private static final Logger logger = Logger.getLogger(JenkinsPoller.class.getPackage().getName());

    private static final long POLL_INTERVAL_MILLIS = 60 * 1000;

    private volatile boolean running = true;

    public JenkinsPoller(String name) {
        super(name);
        setDaemon(true);
    }

    @Override
    public void run() {
        logger.info("Jenkins poller started");
        while (running) {
            JenkinsManager.refreshJobs();
            try {
                Thread.sleep(POLL_INTERVAL_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
        }
        logger.info("Jenkins poller stopped");
    }

    /**
     * Ends the polling after the current poll; interrupt the thread to end its wait.
     */
    public void shutdown() {
        running = false;
    }
}
