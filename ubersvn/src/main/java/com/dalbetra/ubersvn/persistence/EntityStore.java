package com.dalbetra.ubersvn.persistence;

import com.dalbetra.ubersvn.entities.FeedCommentEntity;
import com.dalbetra.ubersvn.entities.FeedEntity;
import com.dalbetra.ubersvn.persistence.exception.DataStoreException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;

/**
 * Stores and reads feed posts and their comments. Feeds are returned with their tags and
 * comments loaded.
 */
public class EntityStore extends BaseDAO {

    private static final Logger logger = Logger.getLogger(EntityStore.class.getPackage().getName());
    private static EntityStore instance;

    public static EntityStore getInstance() {
        if (instance == null) {
            instance = new EntityStore();
        }
        return instance;
    }

    public FeedEntity saveFeed(FeedEntity feed) throws DataStoreException {
        logger.debug("Feed.saveFeed");
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(feed);
            em.getTransaction().commit();
            return feed;
        } catch (PersistenceException e) {
            throw new DataStoreException(e);
        } finally {
            em.close();
        }
    }

    public FeedEntity updateFeed(FeedEntity feed) throws DataStoreException {
        logger.debug("Feed.updateFeed");
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            FeedEntity merged = em.merge(feed);
            em.getTransaction().commit();
            loadAssociations(merged);
            return merged;
        } catch (PersistenceException e) {
            throw new DataStoreException(e);
        } finally {
            em.close();
        }
    }

    public FeedEntity getFeed(int feedId) throws DataStoreException {
        logger.debug("Feed.getFeed");
        EntityManager em = getEntityManager();
        try {
            Query q = em.createQuery("select f from FeedEntity f where f.id = :feedId");
            q.setParameter("feedId", feedId);
            FeedEntity feed = (FeedEntity) q.getSingleResult();
            loadAssociations(feed);
            return feed;
        } catch (PersistenceException e) {
            throw new DataStoreException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Gets the newest unpinned feeds carrying any of the tags.
     *
     * @param max the number of feeds to return at most
     */
    public List<FeedEntity> getFeeds(int max, ArrayList<String> tagNames) throws DataStoreException {
        logger.debug("Feed.getFeeds");
        EntityManager em = getEntityManager();
        try {
            Query q = em.createQuery("select distinct f from FeedEntity f join f.feedTags t "
                    + "where t.name in (:tagNames) and f.pinned = false order by f.dateCreated desc");
            q.setParameter("tagNames", tagNames);
            q.setMaxResults(max);
            return loadAssociations(q.getResultList());
        } catch (PersistenceException e) {
            throw new DataStoreException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Gets the pinned feeds carrying any of the tags, newest first.
     */
    public List<FeedEntity> getPinnedFeeds(ArrayList<String> tagNames) throws DataStoreException {
        logger.debug("Feed.getPinnedFeeds");
        EntityManager em = getEntityManager();
        try {
            Query q = em.createQuery("select distinct f from FeedEntity f join f.feedTags t "
                    + "where t.name in (:tagNames) and f.pinned = true order by f.dateCreated desc");
            q.setParameter("tagNames", tagNames);
            return loadAssociations(q.getResultList());
        } catch (PersistenceException e) {
            throw new DataStoreException(e);
        } finally {
            em.close();
        }
    }

    public FeedCommentEntity saveComment(FeedCommentEntity comment) throws DataStoreException {
        logger.debug("Feed.saveComment");
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            em.persist(comment);
            em.getTransaction().commit();
            return comment;
        } catch (PersistenceException e) {
            throw new DataStoreException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Deletes a feed with its comments.
     */
    public void deleteFeed(int feedId) throws DataStoreException {
        logger.debug("Feed.deleteFeed");
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            FeedEntity feed = em.find(FeedEntity.class, feedId);
            if (feed != null) {
                em.remove(feed);
            }
            em.getTransaction().commit();
        } catch (PersistenceException e) {
            throw new DataStoreException(e);
        } finally {
            em.close();
        }
    }

    private List<FeedEntity> loadAssociations(List<FeedEntity> feeds) {
        List<FeedEntity> result = new ArrayList<FeedEntity>(feeds);
        for (FeedEntity feed : result) {
            loadAssociations(feed);
        }
        return result;
    }

    private void loadAssociations(FeedEntity feed) {
        Hibernate.initialize(feed.getFeedTags());
        Hibernate.initialize(feed.getComments());
    }
}
