package com.dalbetra.ubersvn.admin.updates;

import com.dalbetra.ubersvn.admin.FeedService;
import com.dalbetra.ubersvn.admin.PackageService;
import com.dalbetra.ubersvn.admin.exceptions.FeedException;
import com.dalbetra.ubersvn.admin.exceptions.RepositoryInitException;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.constants.UpdateFrequency;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.PackageDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.util.HashSet;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Checks the update server for component updates on the schedule of the "Update Frequency" setting
 * (daily when it is not set; never when it is Never), the first time at start, and posts the outcome
 * to the administrators' feed as the update page does.
 */
public class UpdateCheckProcessor extends Thread {

    private static final Logger logger = Logger.getLogger(UpdateCheckProcessor.class.getPackage().getName());

    private static final long TICK_MILLIS = 60 * 1000;

    private final UserDAO systemUser;

    private volatile boolean running = true;

    private long lastCheck = 0;

    /**
     * @param name the thread's name
     * @param systemUser the user the checks are made as
     */
    public UpdateCheckProcessor(String name, UserDAO systemUser) {
        super(name);
        this.systemUser = systemUser;
        setDaemon(true);
    }

    @Override
    public void run() {
        while (running) {
            UpdateFrequency frequency = new ConfigurationsDAO().getUpdateFrequency();
            long period = periodMillis(frequency == null ? UpdateFrequency.DAILY : frequency);
            if (period > 0 && System.currentTimeMillis() - lastCheck >= period) {
                lastCheck = System.currentTimeMillis();
                check();
            }
            if (!running) {
                break; // stopped while checking: the interrupt may have gone to the check's connection
            }
            try {
                Thread.sleep(TICK_MILLIS);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    /**
     * Ends the checks; interrupt the thread to end its wait.
     */
    public void shutdown() {
        running = false;
    }

    private void check() {
        try {
            try {
                Map<String, PackageDAO> diff = PackageService.fetchUpdateDiff(systemUser);
                PackageService.storeUpdateDiff(systemUser, diff);
                if (!diff.isEmpty()) {
                    FeedService.postAdminFeedEntry(systemUser, "Update Check : New updates available",
                            new HashSet<String>());
                }
            } catch (RepositoryInitException e) {
                logger.warn(e.getMessage());
                FeedService.postAdminFeedEntry(systemUser, "Update Check : Update Server Not Available",
                        new HashSet<String>());
            }
        } catch (ServiceException | FeedException e) {
            logger.error("Update check failed: " + e.getMessage());
        }
    }

    private static long periodMillis(UpdateFrequency frequency) {
        switch (frequency) {
        case DAILY:
            return Constants.oneDayMillis;
        case WEEKLY:
            return 7 * Constants.oneDayMillis;
        case MONTHLY:
            return 30 * Constants.oneDayMillis;
        default:
            return 0;
        }
    }
}
