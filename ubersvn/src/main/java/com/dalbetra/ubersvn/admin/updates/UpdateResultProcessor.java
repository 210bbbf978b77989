package com.dalbetra.ubersvn.admin.updates;

import com.dalbetra.ubersvn.admin.FeedService;
import com.dalbetra.ubersvn.admin.PackageService;
import com.dalbetra.ubersvn.admin.exceptions.FeedException;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.ComponentInstallHistoryDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Waits for the package tool to finish installing updates, then has its results recorded in the
 * component install history ({@link PackageService#finishInstall()}) and posts the outcome to the
 * administrators' feed.
 */
public class UpdateResultProcessor extends Thread {

    private static final Logger logger = Logger.getLogger(UpdateResultProcessor.class.getPackage().getName());

    private static final long TICK_MILLIS = 10 * 1000;

    private final UserDAO systemUser;

    private volatile boolean running = true;

    /**
     * @param name the thread's name
     * @param systemUser the user the feed entries are posted as
     */
    public UpdateResultProcessor(String name, UserDAO systemUser) {
        super(name);
        this.systemUser = systemUser;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (running) {
            List<ComponentInstallHistoryDAO> results = PackageService.finishInstall();
            if (!results.isEmpty()) {
                boolean allInstalled = true;
                for (ComponentInstallHistoryDAO result : results) {
                    allInstalled &= result.getResult().startsWith("Success");
                }
                try {
                    FeedService.postAdminFeedEntry(systemUser, allInstalled
                            ? "Update Install : All updates installed successfully"
                            : "Update Install : Some updates failed to install", new HashSet<String>());
                } catch (ServiceException | FeedException e) {
                    logger.error("Could not post the install results: " + e.getMessage());
                }
            }
            try {
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Ends the waiting; interrupt the thread to end its sleep.
     */
    public void shutdown() {
        running = false;
    }
}
