package com.dalbetra.ubersvn.services.license;

import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.constants.Constants.SubscriptionState;
import com.dalbetra.ubersvn.entities.ProductEntity;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.ump.common.UmpConstants;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * Which app extensions (the uberApps products such as "Jenkins") each user may see: an active
 * product is seen by everyone when it is visible to all, else by its named users. The answer is
 * kept until the next {@link #refresh()}, which follows every change of a product's state or users.
 */
public class ExtensionVisibility {

    /** User names by active product name; null for a product visible to all. */
    private static volatile Map<String, Set<String>> visibility;

    /**
     * Reads again from the database who may see each active product.
     */
    public static synchronized void refresh() {
        Map<String, Set<String>> map = new HashMap<String, Set<String>>();
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            for (ProductEntity product : em.createQuery("select p from ProductEntity p where p.state = :state",
                    ProductEntity.class).setParameter("state", SubscriptionState.ACTIVE).getResultList()) {
                if (product.isVisibleToAll()) {
                    map.put(product.getName(), null);
                } else {
                    map.put(product.getName(), new HashSet<String>(em.createQuery(
                            "select u.userName from UserEntity u join u.products p where p.id = :id", String.class)
                            .setParameter("id", product.getId()).getResultList()));
                }
            }
        } finally {
            em.close();
        }
        visibility = Collections.unmodifiableMap(map);
    }

    /** Same as {@link #refresh()}. */
    public static void applyVisibility() {
        refresh();
    }

    /**
     * @param extensionName the name of the app extension (its product)
     * @param userName the user's login name
     * @return true when the product is active and the user may see it
     */
    public static boolean isVisible(String extensionName, String userName) {
        Map<String, Set<String>> map = visibility;
        if (map == null) {
            refresh();
            map = visibility;
        }
        if (!map.containsKey(extensionName)) {
            return false;
        }
        Set<String> users = map.get(extensionName);
        return users == null || users.contains(userName);
    }

    /**
     * @param productName the name of a product
     * @return the number of named users its licence allows, or null when the licence sets none
     */
    public static Integer getUserLimit(String productName) {
        Properties licence = Constants.licenseInfo.get(productName);
        if (licence == null) {
            return null;
        }
        String limit = licence.getProperty(UmpConstants.LIC_KEY_NUMBER_OF_USERS);
        try {
            return (limit == null) ? null : Integer.valueOf(limit.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
