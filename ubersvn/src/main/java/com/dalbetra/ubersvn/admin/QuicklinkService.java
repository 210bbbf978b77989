package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exceptions.QuicklinkException;
import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.QuicklinkDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.QuicklinkEntity;
import com.dalbetra.ubersvn.persistence.BaseDAO;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

/**
 * The quick links of the dashboard, kept in the database in the order they were added. The
 * administrators' preference page clears them and saves them all again.
 */
public class QuicklinkService {

    private static final Logger logger = Logger.getLogger(QuicklinkService.class.getPackage().getName());

    /**
     * @return the quick links in their order; empty if they cannot be read
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<QuicklinkDAO> getQuicklinks() {
        ArrayList<QuicklinkDAO> quicklinks = new ArrayList<QuicklinkDAO>();
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            for (QuicklinkEntity entity : (List<QuicklinkEntity>) em
                    .createQuery("select q from QuicklinkEntity q order by q.id").getResultList()) {
                quicklinks.add(new QuicklinkDAO(entity.getName(), entity.getLink()));
            }
        } catch (PersistenceException e) {
            logger.error("Could not read the quick links: " + e.getMessage());
        } finally {
            em.close();
        }
        return quicklinks;
    }

    /**
     * Adds a quick link after the others.
     *
     * @param internal whether the link is a page of uberSVN; the link is kept as given either way
     * @throws QuicklinkException if the link cannot be stored
     * @throws ServiceException if there is no acting user
     */
    public static void saveQuicklink(UserDAO currentUser, QuicklinkDAO quicklink, boolean internal)
            throws QuicklinkException, ServiceException {
        if (currentUser == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(currentUser, "saveQuicklink", quicklink.getName(),
                quicklink.getLink());
        QuicklinkEntity entity = new QuicklinkEntity();
        entity.setName(quicklink.getName());
        entity.setLink(quicklink.getLink());
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(entity);
            em.getTransaction().commit();
            AccessChecker.finish(auditId, true, null);
        } catch (PersistenceException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw new QuicklinkException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Removes all quick links.
     *
     * @throws QuicklinkException if they cannot be removed
     * @throws ServiceException if there is no acting user
     */
    public static void clearQuicklinks(UserDAO currentUser) throws QuicklinkException, ServiceException {
        if (currentUser == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(currentUser, "clearQuicklinks");
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            em.createQuery("delete from QuicklinkEntity").executeUpdate();
            em.getTransaction().commit();
            AccessChecker.finish(auditId, true, null);
        } catch (PersistenceException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw new QuicklinkException(e);
        } finally {
            em.close();
        }
    }
}
