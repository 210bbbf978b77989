package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.PermissionDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.PermissionEntity;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.persistence.exceptions.LicenseException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;

import org.apache.log4j.Logger;

/**
 * The catalogue of permissions users can hold (SystemAdmin, GlobalRepoAdmin, GlobalUserTeamAdmin,
 * Purchaser), seeded at server start.
 */
public class PermissionService {

    private static final Logger logger = Logger.getLogger(PermissionService.class.getPackage().getName());

    /**
     * @return every stored permission
     * @throws ServiceException if there is no acting user or the permissions cannot be read
     */
    @SuppressWarnings("unchecked")
    public static List<PermissionDAO> listPermissions(UserDAO currentUser) throws ServiceException {
        if (currentUser == null) {
            throw new ServiceException();
        }
        List<PermissionDAO> permissions = new ArrayList<PermissionDAO>();
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            for (PermissionEntity entity : (List<PermissionEntity>) em
                    .createQuery("select p from PermissionEntity p order by p.name").getResultList()) {
                permissions.add(new PermissionDAO(entity));
            }
        } catch (PersistenceException e) {
            logger.error("Could not read the permissions: " + e.getMessage());
            throw new ServiceException();
        } finally {
            em.close();
        }
        return permissions;
    }

    /**
     * Stores a new permission.
     *
     * @throws LicenseException if the permission cannot be granted (stored)
     * @throws ServiceException if there is no acting user
     */
    public static void addPermission(UserDAO currentUser, PermissionDAO permission)
            throws LicenseException, ServiceException {
        if (currentUser == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(currentUser, "addPermission", permission.getName());
        PermissionEntity entity = new PermissionEntity();
        entity.setName(permission.getName());
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(entity);
            em.getTransaction().commit();
            AccessChecker.finish(auditId, true, null);
        } catch (PersistenceException e) {
            logger.error("Could not add permission " + permission.getName() + ": " + e.getMessage());
            AccessChecker.finish(auditId, false, e.getMessage());
            throw new LicenseException();
        } finally {
            em.close();
        }
    }
}
