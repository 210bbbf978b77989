package com.dalbetra.ubersvn.persistence;

import java.util.HashMap;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Owner of the EntityManagerFactory that all data access classes share. It is built once by
 * {@link #initialize()} from the persistence unit in META-INF/persistence.xml; subclasses get a new
 * EntityManager per call of {@link #getEntityManager()} and close it themselves.
 */
public class BaseDAO {

    /** Name of the persistence unit in META-INF/persistence.xml. */
    public static final String PERSISTENCE_UNIT = "ubersvn";

    /** System property that replaces the JDBC URL of the persistence unit (e.g. an in-memory database). */
    public static final String DB_URL_PROPERTY = "ubersvn.db.url";

    private static BaseDAO instance;
    private static EntityManagerFactory entityManagerFactory;

    public static BaseDAO getInstance() {
        if (instance == null) {
            instance = new BaseDAO();
        }
        return instance;
    }

    /**
     * Builds the EntityManagerFactory; the schema is brought up to date on the way.
     */
    public void initialize() {
        Map<String, String> properties = new HashMap<String, String>();
        String url = System.getProperty(DB_URL_PROPERTY);
        if (url != null) {
            properties.put("javax.persistence.jdbc.url", url);
        }
        entityManagerFactory = Persistence.createEntityManagerFactory(PERSISTENCE_UNIT, properties);
    }

    /**
     * Closes the EntityManagerFactory with its pooled connections (before the database goes down).
     */
    public void close() {
        if (entityManagerFactory != null) {
            entityManagerFactory.close();
        }
    }

    /**
     * Returns a new EntityManager; the caller closes it.
     */
    public EntityManager getEntityManager() {
        return entityManagerFactory.createEntityManager();
    }
}
