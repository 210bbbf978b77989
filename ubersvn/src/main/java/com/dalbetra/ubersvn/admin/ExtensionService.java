package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exceptions.ExtensionRestException;
import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.UserException;
import com.dalbetra.ubersvn.dao.ExtensionDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.ExtensionEntity;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.services.exceptions.ExtensionException;
import com.dalbetra.ubersvn.services.license.ExtensionVisibility;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

/**
 * The extension tabs, kept in the database. Each has a position from 1 (its tab order) without
 * gaps: tabs 1 to 3 are shown in the top navigation, and all of them in the Extensions menu once
 * there are more than 3. A new tab goes last; deleting one moves those after it up.
 */
public class ExtensionService {

    private static final Logger logger = Logger.getLogger(ExtensionService.class.getPackage().getName());

    // ------------------------------------------------------------------ reading

    /**
     * @return true when a tab of that name exists
     */
    public static boolean isExtensionInstalled(String name) {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            return findByName(em, name) != null;
        } finally {
            em.close();
        }
    }

    /**
     * @param order the tab order, from 1
     * @param viewer the user looking at the tabs
     * @return the tab at that position, or null when there is none or it is an app extension the viewer
     *         may not see
     */
    public static ExtensionDAO findExtension(Integer order, UserDAO viewer) {
        if (order == null) {
            return null;
        }
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            ExtensionEntity entity = findByOrder(em, order.intValue());
            if (entity == null) {
                return null;
            }
            if (entity.isAppExtension()
                    && (viewer == null || !ExtensionVisibility.isVisible(entity.getName(), viewer.getUserName()))) {
                return null;
            }
            return toDAO(entity);
        } finally {
            em.close();
        }
    }

    /**
     * @return the number of tabs
     */
    public static long countExtensions() {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            return ((Number) em.createQuery("select count(e) from ExtensionEntity e").getSingleResult()).longValue();
        } finally {
            em.close();
        }
    }

    /** Same as {@link #countExtensions()}. */
    public static Long getExtensionCount() {
        return Long.valueOf(countExtensions());
    }

    /**
     * @return every tab, in tab order
     */
    public static List<ExtensionDAO> getAllExtensions() {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            List<ExtensionDAO> extensions = new ArrayList<ExtensionDAO>();
            for (ExtensionEntity entity : em.createQuery("select e from ExtensionEntity e order by e.tabOrder",
                    ExtensionEntity.class).getResultList()) {
                extensions.add(toDAO(entity));
            }
            return extensions;
        } finally {
            em.close();
        }
    }

    // ------------------------------------------------------------------ changes by the server

    /**
     * Adds a tab that the server itself sets up (such as the Multisite one), last.
     *
     * @throws ExtensionRestException if its link is not an address a server can be reached at
     * @throws ExtensionException if it cannot be stored
     */
    public static void addExtension(ExtensionDAO extension) throws ExtensionException, ExtensionRestException {
        try {
            new URL(extension.getLink()).toURI();
        } catch (MalformedURLException | URISyntaxException e) {
            throw new ExtensionRestException("Not a server address: " + extension.getLink());
        }
        insert(extension);
    }

    /**
     * Removes the tab of that name.
     *
     * @throws ExtensionException if there is none or it cannot be removed
     */
    public static void removeExtension(String name) throws ExtensionException {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            ExtensionEntity entity = findByName(em, name);
            if (entity == null) {
                throw new ExtensionException("No extension named " + name);
            }
            delete(em, entity);
        } catch (PersistenceException e) {
            throw new ExtensionException(e.getMessage());
        } finally {
            em.close();
        }
    }

    // ------------------------------------------------------------------ changes by an administrator

    /**
     * Adds a tab, last.
     *
     * @throws UserException if there is no acting user
     * @throws ExtensionException if a tab of that name exists or it cannot be stored
     */
    public static void createExtension(UserDAO user, ExtensionDAO extension) throws UserException, ExtensionException {
        UUID auditId = begin(user, "createExtension", extension);
        try {
            insert(extension);
            AccessChecker.finish(auditId, true, null);
        } catch (ExtensionException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw e;
        }
    }

    /**
     * Stores the name, link and flags of the tab at the extension's position.
     *
     * @throws UserException if there is no acting user
     * @throws ExtensionException if there is no tab at that position, the name is another tab's, or it cannot
     *             be stored
     */
    public static void saveExtension(UserDAO user, ExtensionDAO extension) throws UserException, ExtensionException {
        UUID auditId = begin(user, "saveExtension", extension);
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            ExtensionEntity entity = existing(em, extension);
            ExtensionEntity named = findByName(em, extension.getName());
            if (named != null && named.getId() != entity.getId()) {
                throw new ExtensionException("An extension named " + extension.getName() + " exists");
            }
            em.getTransaction().begin();
            entity.setName(extension.getName());
            entity.setLink(extension.getLink());
            entity.setUseNewTab(extension.isUseNewTab());
            entity.setAppExtension(extension.isAppExtension());
            em.getTransaction().commit();
            AccessChecker.finish(auditId, true, null);
        } catch (PersistenceException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw new ExtensionException(e.getMessage());
        } catch (ExtensionException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw e;
        } finally {
            em.close();
        }
    }

    /**
     * Deletes the tab at the extension's position; the tabs after it move up.
     *
     * @throws UserException if there is no acting user
     * @throws ExtensionException if there is no tab at that position or it cannot be deleted
     */
    public static void deleteExtension(UserDAO user, ExtensionDAO extension) throws UserException, ExtensionException {
        UUID auditId = begin(user, "deleteExtension", extension);
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            delete(em, existing(em, extension));
            AccessChecker.finish(auditId, true, null);
        } catch (PersistenceException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw new ExtensionException(e.getMessage());
        } catch (ExtensionException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw e;
        } finally {
            em.close();
        }
    }

    /**
     * Swaps the tab at the extension's position with the one before ("UP") or after ("DOWN") it; the
     * extension takes its new position. The first tab does not move up, nor the last down.
     *
     * @throws UserException if there is no acting user
     * @throws ExtensionException if there is no tab at that position or it cannot be moved
     */
    public static void moveExtension(UserDAO user, ExtensionDAO extension, String direction)
            throws UserException, ExtensionException {
        UUID auditId = begin(user, "moveExtension", extension, direction);
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            ExtensionEntity entity = existing(em, extension);
            int target = entity.getTabOrder() + ("UP".equalsIgnoreCase(direction) ? -1 : 1);
            ExtensionEntity neighbour = findByOrder(em, target);
            if (neighbour != null) {
                em.getTransaction().begin();
                neighbour.setTabOrder(entity.getTabOrder());
                entity.setTabOrder(target);
                em.getTransaction().commit();
                extension.setOrder(target);
            }
            AccessChecker.finish(auditId, true, null);
        } catch (PersistenceException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw new ExtensionException(e.getMessage());
        } catch (ExtensionException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw e;
        } finally {
            em.close();
        }
    }

    // ------------------------------------------------------------------ store

    private static UUID begin(UserDAO user, String action, Object... details) throws UserException {
        if (user == null) {
            throw new UserException("No user to " + action);
        }
        return AccessChecker.begin(user, action, details);
    }

    /** Stores a new tab after the last one; the extension takes that position. */
    private static void insert(ExtensionDAO extension) throws ExtensionException {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            if (findByName(em, extension.getName()) != null) {
                throw new ExtensionException("An extension named " + extension.getName() + " exists");
            }
            em.getTransaction().begin();
            Number last = (Number) em.createQuery("select max(e.tabOrder) from ExtensionEntity e").getSingleResult();
            ExtensionEntity entity = new ExtensionEntity();
            entity.setName(extension.getName());
            entity.setLink(extension.getLink());
            entity.setTabOrder(last == null ? 1 : last.intValue() + 1);
            entity.setUseNewTab(extension.isUseNewTab());
            entity.setAppExtension(extension.isAppExtension());
            em.persist(entity);
            em.getTransaction().commit();
            extension.setOrder(entity.getTabOrder());
            logger.info("Added extension " + entity.getName() + " at " + entity.getTabOrder());
        } catch (PersistenceException e) {
            throw new ExtensionException(e.getMessage());
        } finally {
            em.close();
        }
    }

    /** Deletes a tab and moves the ones after it up. */
    private static void delete(EntityManager em, ExtensionEntity entity) {
        em.getTransaction().begin();
        em.remove(entity);
        em.createQuery("update ExtensionEntity e set e.tabOrder = e.tabOrder - 1 where e.tabOrder > :order")
                .setParameter("order", entity.getTabOrder()).executeUpdate();
        em.getTransaction().commit();
        logger.info("Removed extension " + entity.getName());
    }

    private static ExtensionEntity existing(EntityManager em, ExtensionDAO extension) throws ExtensionException {
        ExtensionEntity entity = findByOrder(em, extension.getOrder());
        if (entity == null) {
            throw new ExtensionException("No extension at position " + extension.getOrder());
        }
        return entity;
    }

    private static ExtensionEntity findByName(EntityManager em, String name) {
        List<ExtensionEntity> found = em.createQuery("select e from ExtensionEntity e where e.name = :name",
                ExtensionEntity.class).setParameter("name", name).getResultList();
        return found.isEmpty() ? null : found.get(0);
    }

    private static ExtensionEntity findByOrder(EntityManager em, int order) {
        List<ExtensionEntity> found = em.createQuery("select e from ExtensionEntity e where e.tabOrder = :order",
                ExtensionEntity.class).setParameter("order", order).getResultList();
        return found.isEmpty() ? null : found.get(0);
    }

    private static ExtensionDAO toDAO(ExtensionEntity entity) {
        ExtensionDAO extension = new ExtensionDAO(entity.getName(), entity.getLink());
        extension.setOrder(entity.getTabOrder());
        extension.setUseNewTab(entity.isUseNewTab());
        extension.setAppExtension(entity.isAppExtension());
        return extension;
    }
}
