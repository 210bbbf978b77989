/*
 * Reads, creates, updates and deletes repository records and their size-history rows through JPA,
 * using a shared DAO obtained from getInstance. Every method takes an entity manager from the
 * inherited getEntityManager and closes it in a finally block, so returned entities are detached.
 * The lookups named "with" call Hibernate.initialize on chosen collections first, so callers can
 * read those collections afterwards. Writes run in one transaction that is rolled back in finally
 * if commit was not reached. Listing and count queries choose their JPQL by role, and most methods
 * rethrow persistence failures as JenkinsException, though the count and paged list methods let
 * them propagate unchanged.
 */
package com.dalbetra.ubersvn.persistence;

import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.LDAPConnectionEntity;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.entities.RepositorySizeHistoryEntity;
import com.dalbetra.ubersvn.entities.TeamEntity;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.NonUniqueResultException;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.exception.ConstraintViolationException;

public class RepositoryEntityDAO extends BaseDAO {
    /**
     * The logger is registered under the package name rather than the class name, so its level and
     * appenders follow the package's log4j configuration.
     */
    private static final Logger logger = Logger.getLogger(RepositoryEntityDAO.class.getPackage().getName());
    /**
     * Holds the object handed out by getInstance; it stays null until the first call.
     */
    private static RepositoryEntityDAO instance;

    // Sort fields are concatenated into the query, so only plain property paths are accepted
    private static final String SORT_FIELD_PATTERN = "[A-Za-z_][A-Za-z0-9_.]*";

    /**
     * Creates the instance on the first call and returns the same object on every later call; no
     * per-call state is kept in fields, because each method works through its own entity manager.
     */
    public static RepositoryEntityDAO getInstance() {
        if (instance == null ) {
            instance = new RepositoryEntityDAO();
        }
        return instance;
    }


    /**
     * Persists a new repository in its own transaction. A constraint violation beneath the
     * PersistenceException becomes a JenkinsException saying the name or path is in use; any other
     * failure is wrapped as it is.
     */
    public void createRepository(RepositoryEntity repositoryEntity) throws JenkinsException {
        logger.debug("Repository.createUser");
        EntityManager em = getEntityManager();
        try {

            em.getTransaction().begin();
            em.persist(repositoryEntity);
            em.getTransaction().commit();

        } catch(PersistenceException e) {
            logger.error("ERROR: Repo: "+repositoryEntity.getName()+" could not be created.");
            logger.error(e.getMessage());
            // Hibernate delivers the constraint violation as the cause of the JPA exception, so
            // the cause is checked, not e itself.
            if(e.getCause() instanceof ConstraintViolationException) {
                throw new JenkinsException("Repository name/path already in use.");

            } else {
                throw new JenkinsException(e);
            }

        } finally {
            // This also runs after a successful commit, when the transaction is no longer active;
            // only a failure before commit completes can leave it active and needing rollback.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();

        }
    }

    /**
     * Returns up to limit repository names containing query anywhere. System and global repository
     * admins match across all repositories, while other users match only repositories that list
     * them as a delegated admin. For example, query "core" becomes "%core%" and matches
     * "my-core-lib". Every exception, not only persistence ones, is wrapped in JenkinsException.
     */
    public List<String> getAutoCompleteRepoNames(String query, UserDAO sessionUser, int limit) throws JenkinsException {
        logger.debug("User.getAutoCompleteRepoNames");
        EntityManager em = getEntityManager();
        try {
            Query q = null;
            if(sessionUser.isGlobalRepoAdmin() || sessionUser.isSystemAdmin()) {
                q = em.createQuery("select r.name from RepositoryEntity r where r.name like :repoName");
            } else {
                q = em.createQuery("select r.name from RepositoryEntity r join r.delegatedAdminUsers u where u.id = :userId and r.name like :repoName");
                q.setParameter("userId", sessionUser.getId());
            }
            // The pattern is bound as a parameter, so a % or _ inside query still acts as a LIKE
            // wildcard.
            q.setParameter("repoName", "%"+query+"%");
            // This hint asks Hibernate to serve the result from its query cache when that cache is
            // enabled; the same hint is set on every query in this class.
            q.setHint("org.hibernate.cacheable", true);
            q.setMaxResults(limit);
            // Copies the raw result list into a new ArrayList of names for the caller.
            return new ArrayList<String>(q.getResultList());

        } catch (Exception e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
    }

    /**
     * getSingleResult throws NoResultException when nothing matches and NonUniqueResultException
     * when several rows match. Both extend PersistenceException, so the caller gets a
     * JenkinsException rather than null.
     */
    public RepositoryEntity getRepoByDavLocation(String locationValue) throws JenkinsException {
        logger.debug("Repo.getRepo(davLoc)");
        EntityManager em = getEntityManager();
        try {
            Query q = em.createQuery("select r from RepositoryEntity r where r.davLocation = :repoDavLoc");
            q.setParameter("repoDavLoc", locationValue);
            q.setHint("org.hibernate.cacheable", true);
            return (RepositoryEntity) q.getSingleResult();

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Runs the same single-result lookup keyed on the on-disk path, with the same no-match and
     * multiple-match behaviour.
     */
    public RepositoryEntity getRepoByLocationOnDisk(String locationValue) throws JenkinsException {
        logger.debug("Repo.getRepo(davLoc)");
        EntityManager em = getEntityManager();

        try {
            Query q = em.createQuery("select r from RepositoryEntity r where r.locationOnDisk = :repoPath");
            q.setParameter("repoPath", locationValue);
            q.setHint("org.hibernate.cacheable", true);
            return (RepositoryEntity) q.getSingleResult();

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Plain lookup by name with no collections initialised; an unknown name throws
     * JenkinsException for the reason given above.
     */
    public RepositoryEntity getRepoByName(String repoName) throws JenkinsException {
        logger.debug("Repo.getRepo(name)");
        EntityManager em = getEntityManager();

        try {
            Query q = em.createQuery("select r from RepositoryEntity r where r.name = :repoName");
            q.setParameter("repoName", repoName);
            q.setHint("org.hibernate.cacheable", true);
            return (RepositoryEntity) q.getSingleResult();

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Loads a repository by name and, while the entity manager is still open, initialises its
     * favourited-by, read-only, read-write and general user collections.
     */
    public RepositoryEntity getRepoWithUserAssociations(String repoName) throws JenkinsException {
        logger.debug("Repo.getRepo(name)");
        EntityManager em = getEntityManager();
        RepositoryEntity repositoryEntity = null;

        try {
            // TODO: Optimise this as this is too many hits on the DB.
            Query q = em.createQuery("select r from RepositoryEntity r where r.name = :repoName");
            q.setParameter("repoName", repoName);
            q.setHint("org.hibernate.cacheable", true);
            repositoryEntity = (RepositoryEntity) q.getSingleResult();
            if(repositoryEntity != null) {
                Hibernate.initialize(repositoryEntity.getFavouritedByUsers());
                Hibernate.initialize(repositoryEntity.getReadOnlyUsers());
                Hibernate.initialize(repositoryEntity.getReadWriteUsers());
                Hibernate.initialize(repositoryEntity.getUsers());
            }
            return repositoryEntity;

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Gets the repository with all its user and team associations loaded.
     */
    public RepositoryEntity getRepoWithAllAssociations(String repoName) throws JenkinsException {
        // Unlike getRepoWithUserAssociations, this loads both team sets, the general teams and the
        // delegated admins, but not the favourited-by users.
        logger.debug("Repo.getRepo(name)");
        EntityManager em = getEntityManager();
        RepositoryEntity repositoryEntity = null;

        try {
            // TODO: Optimise this as this is too many hits on the DB.
            Query q = em.createQuery("select r from RepositoryEntity r where r.name = :repoName");
            q.setParameter("repoName", repoName);
            q.setHint("org.hibernate.cacheable", true);
            repositoryEntity = (RepositoryEntity) q.getSingleResult();
            if(repositoryEntity != null) {
                // Each collection is fetched separately before close, so the cost grows with the
                // number of collections listed here.
                Hibernate.initialize(repositoryEntity.getTeams());
                Hibernate.initialize(repositoryEntity.getUsers());
                Hibernate.initialize(repositoryEntity.getReadOnlyUsers());
                Hibernate.initialize(repositoryEntity.getReadWriteUsers());
                Hibernate.initialize(repositoryEntity.getReadOnlyTeams());
                Hibernate.initialize(repositoryEntity.getReadWriteTeams());
                Hibernate.initialize(repositoryEntity.getDelegatedAdminUsers());
            }
            return repositoryEntity;

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Name lookup that loads only the teams and users collections.
     */
    public RepositoryEntity getRepoWithTeams(String repoName) throws JenkinsException {
        logger.debug("Repo.getRepo(name)");
        EntityManager em = getEntityManager();
        RepositoryEntity repositoryEntity = null;

        try {
            // TODO: Optimise this as this is too many hits on the DB.
            Query q = em.createQuery("select r from RepositoryEntity r where r.name = :repoName");
            q.setParameter("repoName", repoName);
            q.setHint("org.hibernate.cacheable", true);
            repositoryEntity = (RepositoryEntity) q.getSingleResult();
            if(repositoryEntity != null) {
                Hibernate.initialize(repositoryEntity.getTeams());
                Hibernate.initialize(repositoryEntity.getUsers());
            }
            return repositoryEntity;

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Works like getRepoWithTeams and also loads the delegated admin users.
     */
    public RepositoryEntity getRepoWithTeamsAndDelegates(String repoName) throws JenkinsException {
        logger.debug("Repo.getRepo(name)");
        EntityManager em = getEntityManager();
        RepositoryEntity repositoryEntity = null;

        try {
            // TODO: Optimise this as this is too many hits on the DB.
            Query q = em.createQuery("select r from RepositoryEntity r where r.name = :repoName");
            q.setParameter("repoName", repoName);
            q.setHint("org.hibernate.cacheable", true);
            repositoryEntity = (RepositoryEntity) q.getSingleResult();
            if(repositoryEntity != null) {
                Hibernate.initialize(repositoryEntity.getTeams());
                Hibernate.initialize(repositoryEntity.getUsers());
                Hibernate.initialize(repositoryEntity.getDelegatedAdminUsers());
            }
            return repositoryEntity;

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Runs the same query and returns the same result as getRepoByName, with no collections
     * initialised.
     */
    public RepositoryEntity getRepoByNameOnly(String repoName) throws JenkinsException {
        logger.debug("Repo.getRepo(name)");
        EntityManager em = getEntityManager();
        try {
            Query q = em.createQuery("select r from RepositoryEntity r where r.name = :repoName");
            q.setParameter("repoName", repoName);
            q.setHint("org.hibernate.cacheable", true);
            return (RepositoryEntity) q.getSingleResult();

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Counts the repositories the session user may see, optionally filtered by a name substring.
     * Admins count every row, while other users count repositories they belong to directly or
     * through a team. Persistence exceptions are not caught here.
     */
    public long countAccessibleRepos(UserDAO sessionUser, String searchTerm) {
        logger.debug("Repo.getRowCount");
        EntityManager em = getEntityManager();

        try {

            // System admins and global repository admins see all repositories
            String baseQuery;
            if(sessionUser.isSystemAdmin() || sessionUser.isGlobalRepoAdmin()) {
                baseQuery = "select count(*) from RepositoryEntity";
            } else {
                // The outer query has no join, so each repository is tested once against two
                // subqueries: is the user in its users, or is it linked to a team whose members
                // include the user.
                baseQuery = "select count(distinct r) from RepositoryEntity r where (r in (select ru from RepositoryEntity ru join ru.users ruu where ruu.id = :userId) or r in (select rt from RepositoryEntity rt join rt.teams rtt where rtt.id in (select tt.id from TeamEntity tt join tt.users ttu where ttu.id = :userId)))";
            }


            Query q = null;
            // A null or empty search term means no filter, so the base query runs unchanged.
            if (searchTerm == null || "".equals(searchTerm)) {

                
                q = em.createQuery(baseQuery);

                // Only the non-admin query contains :userId, and JPA rejects binding a parameter
                // name that is absent from the query.
                if(!(sessionUser.isSystemAdmin() || sessionUser.isGlobalRepoAdmin())){
                    q.setParameter("userId", sessionUser.getId());
                }

            } else {
                // The admin base query has no where clause, so the filter must open one; the
                // non-admin base already has one, so the filter is joined with "and". For example,
                // a non-admin with term "web" runs the base query plus " and r.name like :filter",
                // with "%web%" bound.
                if(sessionUser.isSystemAdmin() || sessionUser.isGlobalRepoAdmin()) {
                    q = em.createQuery(baseQuery+" where name like :filter");
                } else {
                    q = em.createQuery(baseQuery+" and r.name like :filter");
                    q.setParameter("userId", sessionUser.getId());
                }

                q.setParameter("filter", "%"+searchTerm+"%");
            }

            q.setHint("org.hibernate.cacheable", true);

            // JPQL count yields a Long, which is unboxed to the long return type.
            return (Long) q.getSingleResult();

        } finally {

            em.close();
        }
    }

    /**
     * Counts the repositories the session user has favourited. The base query already restricts
     * rows to that user, so the optional name filter is appended with "and".
     */
    public long countFavouritedRepos(UserDAO sessionUser, String searchTerm) {
        logger.debug("Repo.getRowCount");
        EntityManager em = getEntityManager();

        try {
            Query q = null;
            if (searchTerm == null || "".equals(searchTerm)) {
                q = em.createQuery("select count(distinct r) from RepositoryEntity r join r.favouritedByUsers u where u.id = :userId");
            } else {
                q = em.createQuery("select count(distinct r) from RepositoryEntity r join r.favouritedByUsers u where u.id = :userId and name like :filter");
                q.setParameter("filter", "%" + searchTerm + "%");
            }
            q.setParameter("userId", sessionUser.getId());
            q.setHint("org.hibernate.cacheable", true);

            return (Long) q.getSingleResult();

        } finally {
            em.close();
        }
    }

    /**
     * Lists the names of repositories that name the session user as a delegated admin. Unlike
     * getAutoCompleteRepoNames, it ignores admin roles and applies no name filter or limit.
     */
    public List<String> getDelegateRepositoryNamesForUser(UserDAO sessionUser) throws JenkinsException {
        logger.debug("Repo.getDelegateRepositoryNamesForUser");
        EntityManager em = getEntityManager();
        try {
            Query q = em.createQuery("select r.name from RepositoryEntity r join r.delegatedAdminUsers u where u.id = :userId");
            q.setParameter("userId", sessionUser.getId());
            q.setHint("org.hibernate.cacheable", true);
            return new ArrayList<String>(q.getResultList());

        } catch (Exception e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Returns one page of the repositories the session user can see, using the same visibility
     * rule as countAccessibleRepos so counts and pages agree. The parts are appended in a fixed
     * order, base query, then name filter, then order by, because the filter condition must come
     * before the order by.
     */
    public List<RepositoryEntity> getReposPaged(UserDAO sessionUser, int firstResult, int pageSize, String sortField, boolean asc, String searchTerm) {
        logger.debug("RepoController.getReposPaged");

        EntityManager em = getEntityManager();
        try {
            StringBuilder queryBuilder = new StringBuilder();
            // System admins and global repository admins see all repositories
            if(sessionUser.isSystemAdmin() || sessionUser.isGlobalRepoAdmin()) {
                queryBuilder.append("select r from RepositoryEntity r");

            } else {
                queryBuilder.append("select distinct r from RepositoryEntity r where (r in (select ru from RepositoryEntity ru join ru.users ruu where ruu.id = :userId) or r in (select rt from RepositoryEntity rt join rt.teams rtt where rtt.id in (select tt.id from TeamEntity tt join tt.users ttu where ttu.id = :userId)))");
            }
            StringBuilder orderByClause = null;
            StringBuilder filterClause = null;

            if (searchTerm != null && !"".equals(searchTerm)) {

                if(sessionUser.isSystemAdmin() || sessionUser.isGlobalRepoAdmin()) {
                    filterClause = new StringBuilder(" where r.name like :filter");
                } else {
                    filterClause = new StringBuilder(" and r.name like :filter");
                }
                
            }
            // A sort field that fails the pattern is dropped without error, and the page comes
            // back in database order. For example, an admin with sortField "name", asc false and
            // term "api" runs "select r from RepositoryEntity r where r.name like :filter order by
            // r.name DESC ".
            if (sortField != null && sortField.matches(SORT_FIELD_PATTERN)) {
                orderByClause = new StringBuilder(" order by r." + sortField);
                orderByClause.append(asc ? " ASC " : " DESC ");
            }

            queryBuilder.append((filterClause == null ? "" : filterClause));
            queryBuilder.append((orderByClause == null ? "" : orderByClause));

            Query q = em.createQuery(queryBuilder.toString());

            // Same role test as in query building, so :userId is bound exactly when the non-admin
            // query text contains it.
            if(!(sessionUser.isSystemAdmin() || sessionUser.isGlobalRepoAdmin())){
                q.setParameter("userId", sessionUser.getId());
            }

            if (filterClause != null) {
                q.setParameter("filter", "%" + searchTerm + "%");
            }
            q.setHint("org.hibernate.cacheable", true);
            // firstResult is a zero-based row offset and pageSize the row cap; firstResult 40 with
            // pageSize 20 returns rows 40 to 59 of the sorted result.
            q.setFirstResult(firstResult);
            q.setMaxResults(pageSize);

            List<RepositoryEntity> repos = (ArrayList<RepositoryEntity>) q.getResultList();
            // Loads each repository's favourited-by users before close, which takes one fetch per
            // repository on the page.
            for (RepositoryEntity r : repos) {
                Hibernate.initialize(r.getFavouritedByUsers());
            }
            return repos;
        } finally {
            em.close();
        }
    }
    
     /**
     * Gets all repositories that a user has READ and or WRITE permissions on
     * @param sessionUser
     */
    public List<RepositoryEntity> getAccessibleRepos(UserDAO sessionUser) {
        // Uses the same visibility query as getReposPaged, but with no filter, sort or paging, and
        // no collections initialised on the results.
        logger.debug("RepoController.getReposPaged");

        EntityManager em = getEntityManager();
        try {
            StringBuilder queryBuilder = new StringBuilder();
            // System admins and global repository admins see all repositories
            if(sessionUser.isSystemAdmin() || sessionUser.isGlobalRepoAdmin()) {
                queryBuilder.append("select r from RepositoryEntity r");

            } else {
                queryBuilder.append("select distinct r from RepositoryEntity r where (r in (select ru from RepositoryEntity ru join ru.users ruu where ruu.id = :userId) or r in (select rt from RepositoryEntity rt join rt.teams rtt where rtt.id in (select tt.id from TeamEntity tt join tt.users ttu where ttu.id = :userId)))");
            }
            

            Query q = em.createQuery(queryBuilder.toString());

            if(!(sessionUser.isSystemAdmin() || sessionUser.isGlobalRepoAdmin())){
                q.setParameter("userId", sessionUser.getId());
            }

            q.setHint("org.hibernate.cacheable", true);


            return (ArrayList<RepositoryEntity>) q.getResultList();
        } finally {
            em.close();
        }
    }


    /**
     * Pages through the session user's favourites. The base query always has a where clause, so
     * the name filter is joined with "and", and sorting uses the same pattern check as
     * getReposPaged.
     */
    public List<RepositoryEntity> getFavouriteReposPaged(UserDAO sessionUser, int firstResult, int pageSize, String sortField, boolean asc, String searchTerm) {
        logger.debug("RepoController.getReposPaged");

        EntityManager em = getEntityManager();
        try {
            StringBuilder queryBuilder = new StringBuilder();
            queryBuilder.append("select r from RepositoryEntity r join r.favouritedByUsers u where u.id = :userId");
            StringBuilder orderByClause = null;
            StringBuilder filterClause = null;

            if (searchTerm != null && !"".equals(searchTerm)) {
                filterClause = new StringBuilder(" and r.name like :filter");
            }
            if (sortField != null && sortField.matches(SORT_FIELD_PATTERN)) {
                orderByClause = new StringBuilder(" order by r." + sortField);
                orderByClause.append(asc ? " ASC " : " DESC ");
            }

            queryBuilder.append((filterClause == null ? "" : filterClause));
            queryBuilder.append((orderByClause == null ? "" : orderByClause));

            Query q = em.createQuery(queryBuilder.toString());
            q.setParameter("userId", sessionUser.getId());
            if (filterClause != null) {
                q.setParameter("filter", "%" + searchTerm + "%");
            }
            q.setHint("org.hibernate.cacheable", true);
            q.setFirstResult(firstResult);
            q.setMaxResults(pageSize);
            List<RepositoryEntity> repos = (ArrayList<RepositoryEntity>) q.getResultList();
            for (RepositoryEntity r : repos) {
                Hibernate.initialize(r.getFavouritedByUsers());
            }

            return repos;
        } finally {
            em.close();
        }
    }
    
    /**
     * Returns up to recentResultLimit repositories, newest dateLastModified first. Here only
     * system admins see every repository; a global repository admin who is not also a system admin
     * gets the membership-restricted list.
     */
    public List<RepositoryEntity> getRecentRepos(UserDAO sessionUser, int recentResultLimit) {
        
        StringBuilder queryBuilder = new StringBuilder();
            // If this list is for a sys admin, then get all repositories.
            if(sessionUser.isSystemAdmin()){
                queryBuilder.append("select r from RepositoryEntity r");

            } else {
                queryBuilder.append(
                        "select distinct r from RepositoryEntity r "+
                        "where (r in (select ru from RepositoryEntity ru join ru.users ruu where ruu.id = :userId) "+
                        "or r in (select rt from RepositoryEntity rt join rt.teams rtt where rtt.id "+
                        "in (select tt.id from TeamEntity tt join tt.users ttu where ttu.id = :userId)))");
            }
            // The descending order puts the latest modifications first, so setMaxResults keeps the
            // newest rows.
            StringBuilder orderByClause = new StringBuilder(" order by r.dateLastModified DESC");

            queryBuilder.append(orderByClause);

        // The query text is built before the entity manager is opened, so the string building sits
        // outside the try that closes it.
        EntityManager em = getEntityManager();
        try {
            Query q = em.createQuery(queryBuilder.toString());
            // Non system administrators only see their own repositories,
            // so add the user id as a parameter.
            if(!sessionUser.isSystemAdmin()){
                q.setParameter("userId", sessionUser.getId());
            }
            
            q.setHint("org.hibernate.cacheable", true);
            // Set the maximum limit of the result to pull from the DB
            q.setMaxResults(recentResultLimit);
            // Get the results and load into a list.
            List<RepositoryEntity> repos = (ArrayList<RepositoryEntity>) q.getResultList();

            // Need to initialize the various sets in the repo object.
            for (RepositoryEntity r : repos) {
                Hibernate.initialize(r.getFavouritedByUsers());
            }

            return repos;
        } finally {
            em.close();
        }
        
    }

    /**
     * Deletes the repository with the given id in one transaction. For an unknown id, find returns
     * null, nothing is removed and the empty transaction commits without error.
     */
    public void deleteRepo(Integer repoId) throws JenkinsException {
        logger.debug("Repo.deleteRepo");
        EntityManager em = getEntityManager();
        RepositoryEntity r = null;
        try {
            em.getTransaction().begin();
            // remove needs an instance managed by this entity manager, so the entity is found here
            // rather than taken from the caller.
            r = em.find(RepositoryEntity.class, repoId);
            if(r != null) {
                em.remove(r);
            }
            em.getTransaction().commit();
        } catch (PersistenceException e) {
            logger.error("ERROR: Repo Id: " + repoId + " could not be deleted");
            logger.error(e.getMessage());
            throw new JenkinsException(e);
            
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }

    }

    /**
     * Fetches by primary key and initialises seven collections, including favourited-by users and
     * both team sets. It returns null for an unknown id, because find returns null instead of
     * throwing.
     */
    public RepositoryEntity getRepoWithAssociationsById(int repoId) throws JenkinsException {
        logger.debug("Repo.getRepo(id)");
        EntityManager em = getEntityManager();
        RepositoryEntity r = null;
        try {
            r = em.find(RepositoryEntity.class, repoId);
            if (r != null) {
                Hibernate.initialize(r.getFavouritedByUsers());
                Hibernate.initialize(r.getReadOnlyUsers());
                Hibernate.initialize(r.getReadWriteUsers());
                Hibernate.initialize(r.getReadOnlyTeams());
                Hibernate.initialize(r.getReadWriteTeams());
                Hibernate.initialize(r.getUsers());
                Hibernate.initialize(r.getTeams());
            }

            return r;

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }

    }

    /**
     * Primary-key lookup with no collections initialised; returns null for an unknown id.
     */
    public RepositoryEntity getRepoById(int repoId) throws JenkinsException {
        logger.debug("Repo.getRepo(id)");
        EntityManager em = getEntityManager();
        RepositoryEntity r = null;
        try {
            r = em.find(RepositoryEntity.class, repoId);

            return r;
        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }

    }

    /**
     * Writes a detached repository's state back with merge. merge copies that state onto a managed
     * instance and returns it, but the return value is discarded here, so the caller's object is
     * not the managed copy.
     */
    public void updateRepo(RepositoryEntity repo) throws JenkinsException {
        logger.debug("Repo.updateRepo");
        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            em.merge(repo);
            em.getTransaction().commit();

        } catch(PersistenceException e) {
            logger.error("ERROR: Repo: "+repo.getName()+" could not be updated.");
            logger.error(e.getMessage(), e);
            throw new JenkinsException(e);

        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    /**
     * Loads every repository with its read-only and read-write users and teams, plus the members
     * of each of those teams, so permission data can be walked after close. The number of fetches
     * grows with the number of repositories multiplied by their teams.
     */
    public List<RepositoryEntity> getAllRepositories() throws JenkinsException {
        logger.debug("Repo.getAllRepositories");
        EntityManager em = getEntityManager();
        List<RepositoryEntity> repositoryEntities = new ArrayList<RepositoryEntity>();
        try {
            // TODO: Optimise this as this is too many hits on the DB.
            Query q = em.createQuery("select r from RepositoryEntity r");
            q.setHint("org.hibernate.cacheable", true);

            repositoryEntities = (ArrayList<RepositoryEntity>) q.getResultList();
            for(RepositoryEntity repositoryEntity : repositoryEntities) {
                Hibernate.initialize(repositoryEntity.getReadOnlyUsers());
                Hibernate.initialize(repositoryEntity.getReadWriteUsers());
                Hibernate.initialize(repositoryEntity.getReadOnlyTeams());
                // Team members sit one level below the repository, so each team's user set is
                // loaded individually.
                for(TeamEntity t : repositoryEntity.getReadOnlyTeams()) {
                    Hibernate.initialize(t.getUsers());
                }

                Hibernate.initialize(repositoryEntity.getReadWriteTeams());
                for(TeamEntity t : repositoryEntity.getReadWriteTeams()) {
                    Hibernate.initialize(t.getUsers());
                }
            }
            return repositoryEntities;

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
    }


    /**
     * Returns every repository with no collections initialised, a lighter list than
     * getAllRepositories.
     */
    public List<RepositoryEntity> getAllRepositoriesForRepoBrowser() throws JenkinsException {
        logger.debug("Repo.getAllRepositoriesForRepoBrowserUpdate");
        EntityManager em = getEntityManager();
        try {
            Query q = em.createQuery("select r from RepositoryEntity r");
            q.setHint("org.hibernate.cacheable", true);

            return (ArrayList<RepositoryEntity>) q.getResultList();

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
    }

    /**
     * Counts all repositories regardless of the caller's role.
     */
    public Long getNumberOfRepositories() throws JenkinsException {
         logger.debug("Repo.getNumberOfRepositories");
        EntityManager em = getEntityManager();
        Long numberOfRepositories = 0l;
        try {
            Query q = em.createQuery(
                    "select count(*) "+
                    "from RepositoryEntity");
            q.setHint("org.hibernate.cacheable", true);
            numberOfRepositories = (Long) q.getSingleResult();

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
        return numberOfRepositories;
    }
    
    /**
     * Gets all repositories, including their size change histories.
     */
    public List<RepositoryEntity> getAllRepositoriesWithSizeHistories() throws JenkinsException{
        EntityManager em = getEntityManager();
        List<RepositoryEntity> repositories = null;
        try {

            Query q = em.createQuery(
                    "select r from RepositoryEntity r");

            q.setHint("org.hibernate.cacheable", true);

            repositories = (ArrayList<RepositoryEntity>) q.getResultList();

            // Each repository's size history collection is loaded before close.
            for (RepositoryEntity r : repositories) {
                Hibernate.initialize(r.getSizeHistories());
            }

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
        return repositories;
    }
    
    /**
     * Deletes repository size histories that are older than 90 days.
     * @throws JenkinsException 
     */
    public void deleteOldSizeHistories() throws JenkinsException{
        // The cutoff is 90 times Constants.oneDayMillis before now; the 90L literal keeps the
        // multiplication in long arithmetic.
        long oldTime = System.currentTimeMillis() - Constants.oneDayMillis * 90L;
        Timestamp ts = new Timestamp(oldTime);

        EntityManager em = getEntityManager();
        try {
            em.getTransaction().begin();
            // The strict less-than keeps a history recorded exactly at the cutoff.
            Query q = em.createQuery("select r from RepositorySizeHistoryEntity r where r.time < :ts");
            q.setParameter("ts", ts);
            q.setHint("org.hibernate.cacheable", true);

            List<RepositorySizeHistoryEntity> oldHistories = new ArrayList<RepositorySizeHistoryEntity>(q.getResultList());

            // Each old history is removed individually, and all removals share one transaction, so
            // a failure part way rolls back every removal.
            for(RepositorySizeHistoryEntity r : oldHistories){
                em.remove(r);
            }

            em.getTransaction().commit();

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    /**
     * Name lookup that loads only the size history collection.
     */
    public RepositoryEntity getRepoWithSizeHistories(String repoName) throws JenkinsException {
        logger.debug("Repo.getRepo(name)");
        EntityManager em = getEntityManager();
        RepositoryEntity repositoryEntity = null;

        try {
            Query q = em.createQuery("select r from RepositoryEntity r where r.name = :repoName");
            q.setParameter("repoName", repoName);
            q.setHint("org.hibernate.cacheable", true);
            repositoryEntity = (RepositoryEntity) q.getSingleResult();
            if(repositoryEntity != null) {
                Hibernate.initialize(repositoryEntity.getSizeHistories());
            }
            return repositoryEntity;

        } catch (PersistenceException e) {
            throw new JenkinsException(e);
        } finally {
            em.close();
        }
    }
    
    /**
     * Checks to see if the repo location is available
     * @param repoLocation
     * @return Returns true if the repo location is available, false if not
     */
    public boolean isRepoLocationAvailable(String repoLocation) throws JenkinsException {
        // The result depends on how many rows use the location. Zero rows returns true. One row
        // falls through to the false after the try, and more than one is caught and also returns
        // false.
        logger.debug("Check repository location available");
        EntityManager em = getEntityManager();
        Query query = null;
        try {
            query = em.createQuery("select r from RepositoryEntity r where r.locationOnDisk = :repoLocation");
            query.setParameter("repoLocation", repoLocation);        
            query.setHint("org.hibernate.cacheable", true);

            query.getSingleResult();
           
        } catch (NoResultException pe) {
            return true;
        } catch (NonUniqueResultException pe) {
            // more than one repository already uses the location
        } catch (PersistenceException pe) {
            // The two narrower catches must come before this one because both exceptions extend
            // PersistenceException; any other persistence failure is wrapped here.
            throw new JenkinsException(pe);
        } finally {
            em.close();
        }
        
        return false;
         
    }

    /**
     * Reads the LDAP connection straight from the given entity without opening an entity manager,
     * and returns null when the repository has none.
     */
    public LDAPConnectionEntity getLdapConnectionForRepo(RepositoryEntity repo) {
        if(repo.getLdapConnection() == null) {
            return null;
        } else {
            return repo.getLdapConnection();
        }
    }
}
