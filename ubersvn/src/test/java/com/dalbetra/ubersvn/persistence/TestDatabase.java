package com.dalbetra.ubersvn.persistence;

/**
 * Starts the persistence unit once per test run on an in-process, in-memory HSQLDB.
 */
public final class TestDatabase {

    private static boolean started = false;

    private TestDatabase() {
    }

    public static synchronized void start() {
        if (!started) {
            System.setProperty(BaseDAO.DB_URL_PROPERTY, "jdbc:hsqldb:mem:ubersvn-test");
            BaseDAO.getInstance().initialize();
            started = true;
        }
    }
}
