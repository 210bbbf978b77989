package com.dalbetra.ubersvn.services.commit;

import com.dalbetra.ubersvn.admin.FeedService;

import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Turns every commit taken from the commit queue into a commit post of its repository, until it is shut down or
 * interrupted.
 */
public class CommitReceiver extends Thread {

    private static final Logger logger = Logger.getLogger(CommitReceiver.class.getPackage().getName());

    private final LinkedBlockingQueue<CommitQueueFactory.Commit> queue;

    private volatile boolean shutdown = false;

    public CommitReceiver(String name, LinkedBlockingQueue<CommitQueueFactory.Commit> queue) {
        super(name);
        this.queue = queue;
    }

    public void shutdown() {
        shutdown = true;
    }

    @Override
    public void run() {
        while (!shutdown) {
            CommitQueueFactory.Commit commit;
            try {
                commit = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            try {
                FeedService.postRepoCommitFeed(commit.author, commit.revision, commit.repository, commit.logMessage);
            } catch (RuntimeException e) {
                logger.error("Could not post revision " + commit.revision + " of " + commit.repository + ": "
                        + e.getMessage());
            }
        }
    }
}
