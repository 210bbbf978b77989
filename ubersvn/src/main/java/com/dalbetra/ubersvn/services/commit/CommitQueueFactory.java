package com.dalbetra.ubersvn.services.commit;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Holds the queue of the commits that the repositories' post-commit hooks report: {@link CommitHookServlet}
 * offers each commit to it and {@link CommitReceiver} takes them.
 */
public class CommitQueueFactory {

    private static final LinkedBlockingQueue<Commit> queue = new LinkedBlockingQueue<Commit>();

    /**
     * @return the queue every reported commit is offered to
     */
    public LinkedBlockingQueue<Commit> createQueue() {
        return queue;
    }

    /**
     * One commit as the post-commit hook reports it.
     */
    public static class Commit {

        /** Path of the repository on disk. */
        final String repository;
        final String revision;
        final String author;
        final String logMessage;

        public Commit(String repository, String revision, String author, String logMessage) {
            this.repository = repository;
            this.revision = revision;
            this.author = author;
            this.logMessage = logMessage;
        }
    }
}
