package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.constants.Constants.SubscriptionState;
import com.dalbetra.ubersvn.persistence.BaseDAO;

import javax.persistence.EntityManager;

/**
 * The state of the uberApps products installed on this server.
 */
public class FeatureFlags {

    /**
     * @param productName the name of a product, e.g. "Jenkins" or "Multisite"
     * @return true when that product is installed and active
     */
    public static boolean isEnabled(String productName) {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            Number count = (Number) em.createQuery(
                    "select count(p) from ProductEntity p where p.name = :name and p.state = :state")
                    .setParameter("name", productName).setParameter("state", SubscriptionState.ACTIVE)
                    .getSingleResult();
            return count.longValue() > 0;
        } finally {
            em.close();
        }
    }
}
