package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exception.TagException;
import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.FeedTagEntity;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;

import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

/**
 * Feed tags (ADMIN, MOTD, DASHBOARD, REPO__id, TEAM__id, BYUSER__id, FORUSER__id) and the users'
 * subscriptions to them.
 */
public class TagService {

    private static final Logger logger = Logger.getLogger(TagService.class.getPackage().getName());

    /**
     * Finds the tag of that name, creating it when there is none yet. The tag comes back with its
     * subscribed users and each of their ignored users loaded.
     */
    public static FeedTagEntity findTag(String name) {
        EntityManager em = BaseDAO.getInstance().getEntityManager();
        try {
            Query q = em.createQuery("select t from FeedTagEntity t where t.name = :name");
            q.setParameter("name", name);
            List<?> found = q.getResultList();
            FeedTagEntity tag;
            if (found.isEmpty()) {
                logger.debug("Creating feed tag " + name);
                tag = new FeedTagEntity();
                tag.setName(name);
                em.getTransaction().begin();
                em.persist(tag);
                em.getTransaction().commit();
            } else {
                tag = (FeedTagEntity) found.get(0);
                Hibernate.initialize(tag.getSubscribedUsers());
                for (UserEntity user : tag.getSubscribedUsers()) {
                    Hibernate.initialize(user.getIgnoredUsers());
                }
            }
            return tag;
        } finally {
            em.close();
        }
    }

    /**
     * Subscribes a user to a tag.
     *
     * @param actor the user doing it
     * @param subscriber the user who subscribes
     */
    public static void subscribe(UserDAO actor, UserDAO subscriber, String tag)
            throws TagException, ServiceException {
        setSubscribed(actor, subscriber, tag, true);
    }

    /**
     * Ends a user's subscription to a tag.
     *
     * @param actor the user doing it
     * @param subscriber the user who unsubscribes
     */
    public static void unsubscribe(UserDAO actor, UserDAO subscriber, String tag)
            throws TagException, ServiceException {
        setSubscribed(actor, subscriber, tag, false);
    }

    /**
     * @return true if the user is subscribed to the tag
     */
    public static boolean isSubscribed(UserDAO user, String tag) {
        try {
            UserEntity entity = UserRepository.getInstance().getUserByIdWithSubscribedTags(user.getId());
            for (FeedTagEntity subscribed : entity.getSubscribedTags()) {
                if (subscribed.getName().equals(tag)) {
                    return true;
                }
            }
        } catch (UserNotFoundException e) {
            logger.error("Could not read the subscriptions of " + user.getUserName(), e);
        }
        return false;
    }

    private static void setSubscribed(UserDAO actor, UserDAO subscriber, String tag, boolean subscribed)
            throws TagException, ServiceException {
        if (actor != null) {
            UUID id = AccessChecker.begin(actor, subscribed ? "subscribe" : "unsubscribe",
                    subscriber.getUserName(), tag);
            try {
                UserEntity entity = UserRepository.getInstance()
                        .getUserByIdWithSubscribedTags(subscriber.getId());
                if (subscribed) {
                    entity.getSubscribedTags().add(findTag(tag));
                } else {
                    entity.getSubscribedTags().removeIf(t -> t.getName().equals(tag));
                }
                UserRepository.getInstance().updateUser(entity);
                AccessChecker.finish(id, true, null);
            } catch (UserNotFoundException e) {
                AccessChecker.finish(id, false, e.getMessage());
                throw new TagException(e);
            }
        } else {
            throw new ServiceException();
        }
    }
}
