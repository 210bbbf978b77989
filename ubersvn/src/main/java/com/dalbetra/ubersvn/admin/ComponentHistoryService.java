package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.dao.ComponentInstallHistoryDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.ComponentInstallHistoryEntity;
import com.dalbetra.ubersvn.persistence.BaseDAO;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * The install history of the server's components, kept in the database: one entry per component
 * that an update installed or removed, with the package tool's result.
 */
public class ComponentHistoryService {

    /**
     * @param viewer the user looking at the history
     * @return every entry, newest first
     */
    public static List<ComponentInstallHistoryDAO> listHistories(UserDAO viewer) {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            List<ComponentInstallHistoryDAO> histories = new ArrayList<ComponentInstallHistoryDAO>();
            for (ComponentInstallHistoryEntity entity : em.createQuery(
                    "select h from ComponentInstallHistoryEntity h order by h.dateCreated desc, h.id desc",
                    ComponentInstallHistoryEntity.class).getResultList()) {
                histories.add(toDAO(entity));
            }
            return histories;
        } finally {
            em.close();
        }
    }

    /**
     * Records what an update did to a component.
     *
     * @param componentName the component (package) name
     * @param action "Updated" or "Removed"
     * @param result "Success", or "Failed: " and the reason
     * @return the entry recorded
     */
    public static ComponentInstallHistoryDAO addHistory(String componentName, String action, String result) {
        ComponentInstallHistoryEntity entity = new ComponentInstallHistoryEntity();
        entity.setComponentName(componentName);
        entity.setInstallAction(action);
        entity.setInstallResult(result);
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(entity);
            em.getTransaction().commit();
            return toDAO(entity);
        } finally {
            em.close();
        }
    }

    private static ComponentInstallHistoryDAO toDAO(ComponentInstallHistoryEntity entity) {
        ComponentInstallHistoryDAO history = new ComponentInstallHistoryDAO();
        history.setComponentName(entity.getComponentName());
        history.setAction(entity.getInstallAction());
        history.setResult(entity.getInstallResult());
        history.setInstallDate(entity.getDateCreated());
        return history;
    }
}
