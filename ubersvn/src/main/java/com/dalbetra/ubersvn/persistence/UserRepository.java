/*
 * Reads and writes user records through JPA for the rest of the application, reached through one
 * lazily created shared instance. Each data method takes an entity manager from getEntityManager,
 * does its work on it, and closes it in a finally block. Returned entities are therefore detached,
 * and only the associations a method initializes can be read afterwards. Most methods wrap
 * persistence failures in UserNotFoundException; getUserCount, getSystemAdminCount, the permission
 * listings and getUsersPaged let them propagate, and hasSystemAdmin turns them into false.
 * Visibility depends on the caller: system administrators see every user, and others see only
 * users who share at least one team with them.
 */
package com.dalbetra.ubersvn.persistence;

import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.TeamEntity;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.Hibernate;
import org.hibernate.exception.ConstraintViolationException;

/**
 * Gets getEntityManager from BaseDAO and keeps no per-call state of its own, only the logger and
 * the shared instance.
 */
public class UserRepository extends BaseDAO {

	private static final Logger logger = Logger
	        .getLogger(UserRepository.class.getPackage()
	                .getName());
	private static UserRepository instance;

	/**
	 * Creates the instance the first time it is called and returns that same object on every later
	 * call.
	 */
	public static UserRepository getInstance() {
		if (instance == null) {
			instance = new UserRepository();
		}
		return instance;
	}

	/**
	 * Persists the given entity in its own transaction and returns that same object, so any values
	 * the provider sets during persist or commit are visible to the caller.
	 */
	public UserEntity createUser(UserEntity user) throws UserNotFoundException {
		logger.debug("User.createUser");
		EntityManager em = getEntityManager();
		try {
			em.getTransaction().begin();
			em.persist(user);
			em.getTransaction().commit();
		} catch (PersistenceException ex) {
			logger.error("ERROR: User: " + user.getUserName()
			        + " could not be created.");
			logger.error(ex.getMessage());
			// A constraint violation is recognized whether it is reported as the direct cause or
			// one level deeper, and any other failure is wrapped as it is. For example, a
			// PersistenceException whose cause wraps a ConstraintViolationException still produces
			// the "Username already in use." message.
			if (ex.getCause() instanceof ConstraintViolationException || (ex.getCause() != null
			        && ex.getCause().getCause() instanceof ConstraintViolationException)) {
				throw new UserNotFoundException("Username already in use.");

			} else {
				throw new UserNotFoundException(ex);
			}
		} finally {
			// Runs after a commit or after the exception is built, so the entity manager does not
			// outlive the call either way.
			em.close();
		}
		return user;
	}

	/**
	 * Will return all the users that are visible to the supplied user, if the
	 * supplied user is a SysAdmin then it will be all users in the system,
	 * otherwise it will be all the users that are members of the same teams.
	 * 
	 * @param user
	 * @return
	 * @throws UserNotFoundException
	 */
	public List<UserEntity> getAllVisibleUsers(final UserDAO user)
	        throws UserNotFoundException {
		logger.debug("User.getAllVisibleUsers");
		EntityManager em = getEntityManager();
		List<UserEntity> visibleUsers = null;
		Query query = null;
		try {

			// if the user is a SysAdmin we can query the entire DB
			if (user.isSystemAdmin()) {
				query = em.createQuery("select u from UserEntity u");
			} else {
				// this allows a user to see other users that are members of the
				// same teams as him/her
				query = em
				        .createQuery("select distinct u from UserEntity u "
				                + "join u.teams t "
				                + "where t.id in (select tt.id from TeamEntity tt "
				                + "join tt.users uu where uu.id = :userId)");
				// The subquery collects the ids of the teams the caller belongs to, and the outer
				// join keeps every user in any of them. Distinct stops a user who shares two teams
				// with the caller from appearing twice. The caller is included whenever they
				// belong to a team, and a non-admin with no teams gets an empty list.
				query.setParameter("userId", user.getId());
			}
			// Marks the query for Hibernate's query cache; every query in this class sets the same
			// hint.
			query.setHint("org.hibernate.cacheable", true);
			// Copies the results into a new list before the entity manager is closed.
			visibleUsers = new ArrayList<UserEntity>(query.getResultList());
		} catch (Exception ex) {
			// Any exception, including runtime errors from building the query, is converted to
			// UserNotFoundException.
			throw new UserNotFoundException(ex);
		} finally {
			em.close();
		}
		return visibleUsers;
	}

	/**
	 * Returns the user with the supplied name. The returned user will have
	 * his/her permissions, delegatedRepos and delegatedTeams sets populated.
	 * 
	 * @param userName
	 * @return
	 * @throws UserNotFoundException
	 */
	public UserEntity getUserByName(final String userName)
	        throws UserNotFoundException {
		logger.debug("User.getUser(name)");
		EntityManager em = getEntityManager();
		UserEntity user = null;
		Query query = null;

		try {

			query = em
			        .createQuery("select u from UserEntity u "
			                + "where u.userName = :userName");
			query.setParameter("userName", userName);
			query.setHint("org.hibernate.cacheable", true);
			// getSingleResult throws NoResultException when no user has this name and
			// NonUniqueResultException when several do. Both are PersistenceExceptions, so both
			// reach the catch below instead of the null check.
			user = (UserEntity) query.getSingleResult();

			if (user != null) {
				// These three collections are initialized while the entity manager is still open,
				// so the caller can read them after it is closed.
				Hibernate.initialize(user.getPermissions());
				Hibernate.initialize(user.getDelegatedRepos());
				Hibernate.initialize(user.getDelegatedTeams());
			}
		}
		catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		}
		finally {
			em.close();
		}
		return user;
	}

	/**
	 * The returned user will have his/her products loaded.
	 * 
	 * @param userName
	 * @return
	 * @throws UserNotFoundException
	 */
	public UserEntity getUserByNameWithProducts(final String userName)
	        throws UserNotFoundException {
		logger.debug("User.getUser(name)");
		EntityManager em = getEntityManager();
		UserEntity user = null;
		Query query = null;

		try {

			query = em
			        .createQuery("select u from UserEntity u "
			                + "where u.userName = :userName");
			query.setParameter("userName", userName);
			query.setHint("org.hibernate.cacheable", true);
			user = (UserEntity) query.getSingleResult();

			if (user != null) {
				// Only products are initialized here; unlike getUserByName, permissions and the
				// delegated sets are left unloaded.
				Hibernate.initialize(user.getProducts());
			}
		}
		catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		}
		finally {
			em.close();
		}
		return user;
	}

	/**
	 * Does the same lookup as getUserByName but initializes no association and writes no debug
	 * log, for callers that need only the user's own fields.
	 */
	public UserEntity findUserByName(final String userName)
	        throws UserNotFoundException {
		EntityManager em = getEntityManager();
		UserEntity user = null;
		Query query = null;

		try {

			query = em
			        .createQuery("select u from UserEntity u "
			                + "where u.userName = :userName");
			query.setParameter("userName", userName);
			query.setHint("org.hibernate.cacheable", true);
			user = (UserEntity) query.getSingleResult();

		}
		catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		}
		finally {
			em.close();
		}
		return user;
	}

	public UserEntity getUserByIdWithPermissionsAndRepos(final int id)
	        throws UserNotFoundException {
		logger.debug("User.getUser(name)");
		EntityManager em = getEntityManager();
		UserEntity user = null;

		try {
			// find returns null for an unknown id instead of throwing, so this method returns null
			// in that case and the null check guards the initialization.
			user = em.find(UserEntity.class, id);
			if (user != null) {
				Hibernate.initialize(user.getPermissions());
				Hibernate.initialize(user.getDelegatedRepos());
				Hibernate.initialize(user.getDelegatedTeams());
			}
		} catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		} finally {
			em.close();
		}

		return user;
	}

	public UserEntity getUserByIdWithPermissions(final int id)
	        throws UserNotFoundException {
		logger.debug("User.getUser(id)");
		EntityManager em = getEntityManager();
		UserEntity user = null;

		try {
			user = em.find(UserEntity.class, id);
			if (user != null) {
				// Only permissions are loaded; the delegated collections stay unloaded.
				Hibernate.initialize(user.getPermissions());
			}
		} catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		} finally {
			em.close();
		}

		return user;
	}

	public UserEntity getUserById(final int id) throws UserNotFoundException {

		logger.debug("User.getUser(id)");
		EntityManager em = getEntityManager();
		UserEntity user = null;

		try {
			// A plain find with no associations initialized; an unknown id yields null.
			user = em.find(UserEntity.class, id);
		} catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		} finally {
			em.close();
		}

		return user;
	}

	public UserEntity getUserByIdWithSubscribedTags(final int id)
	        throws UserNotFoundException {

		logger.debug("User.getUser(id)");
		EntityManager em = getEntityManager();
		UserEntity user = null;
		try {
			user = em.find(UserEntity.class, id);
			if (user != null) {
				// Loads only the subscribed tags.
				Hibernate.initialize(user.getSubscribedTags());
			}
		} catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		} finally {
			em.close();
		}

		return user;
	}

	public UserEntity getUserByIdWithRepos(final int id)
	        throws UserNotFoundException {
		logger.debug("User.getUser(id)");
		EntityManager em = getEntityManager();
		UserEntity user = null;

		try {
			user = em.find(UserEntity.class, id);
			if (user != null) {
				// Loads both the read-only and read-write repository collections, but not the
				// delegated repositories that getUserByIdWithPermissionsAndRepos loads.
				Hibernate.initialize(user.getReadOnlyRepos());
				Hibernate.initialize(user.getReadWriteRepos());
			}
		} catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		} finally {
			em.close();
		}
		return user;
	}

	public UserEntity getUserByIdWithTeams(final int id)
	        throws UserNotFoundException {
		EntityManager em = getEntityManager();
		UserEntity user = null;

		try {
			user = em.find(UserEntity.class, id);
			if (user != null) {

				Hibernate.initialize(user.getTeams());

				// Each team's user collection is initialized too. A caller can then go from the
				// user to its teams and on to their members after the entity manager closes.
				for (TeamEntity team : user.getTeams()) {
					Hibernate.initialize(team.getUsers());
				}
			}
		} catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		} finally {
			em.close();
		}
		return user;
	}
	public UserEntity getUserByIdWithIgnoredUsersAndFavourites(final int id)
	        throws UserNotFoundException {
		EntityManager em = getEntityManager();
		UserEntity user = null;

		try {
			user = em.find(UserEntity.class, id);
			if (user != null) {
				// Loads permissions, both directions of the ignore relation and the favourite
				// repositories; teams and the delegated collections are not loaded.
				Hibernate.initialize(user.getPermissions());
				Hibernate.initialize(user.getIgnoredUsers());
				Hibernate.initialize(user.getIgnoredByUsers());
				Hibernate.initialize(user.getFavouriteRepos());
			}
		} catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		} finally {
			em.close();
		}
		return user;
	}
	/**
	 * The returned user will have his/her: permissions, ignoredUsers,
	 * ignoredByUsers, delegatedRepos and delegatedTeams sets populated.
	 * 
	 * @param userName
	 * @return
	 * @throws UserNotFoundException
	 */
	public UserEntity getUserByNameWithAllRelations(final String userName)
	        throws UserNotFoundException {
		logger.debug("User.getUser(name)");
		EntityManager em = getEntityManager();
		UserEntity user = null;
		Query query = null;

		try {

			query = em
			        .createQuery("select u from UserEntity u "
			                + "where u.userName = :userName");
			query.setParameter("userName", userName);
			query.setHint("org.hibernate.cacheable", true);
			user = (UserEntity) query.getSingleResult();

			if (user != null) {
				// Unlike getUserByIdWithIgnoredUsersAndFavourites, favourite repositories are not
				// loaded here.
				Hibernate.initialize(user.getPermissions());
				Hibernate.initialize(user.getIgnoredUsers());
				Hibernate.initialize(user.getIgnoredByUsers());
				Hibernate.initialize(user.getDelegatedRepos());
				Hibernate.initialize(user.getDelegatedTeams());
			}
		}
		catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		}
		finally {
			em.close();
		}
		return user;
	}

	public byte[] getSmallAvatarByName(final String userName)
	        throws UserNotFoundException {
		EntityManager em = getEntityManager();
		UserEntity user = null;
		byte[] avatar = null;
		Query query = null;

		try {
			query = em
			        .createQuery("select u from UserEntity u "
			                + "where u.userName = :userName");
			query.setParameter("userName", userName);
			query.setHint("org.hibernate.cacheable", true);
			user = (UserEntity) query.getSingleResult();

			if (user != null) {
				// The result is whatever the entity holds, so null comes back when the entity has
				// no small image. An unknown name throws through the catch below.
				avatar = user.getSmallAvatarImage();
			}
		}
		catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		}
		finally {
			em.close();
		}
		return avatar;
	}

	public byte[] getAvatarByName(final String userName)
	        throws UserNotFoundException {
		EntityManager em = getEntityManager();
		UserEntity user = null;
		byte[] avatar = null;
		Query query = null;

		try {
			query = em
			        .createQuery("select u from UserEntity u "
			                + "where u.userName = :userName");
			query.setParameter("userName", userName);
			query.setHint("org.hibernate.cacheable", true);
			user = (UserEntity) query.getSingleResult();

			if (user != null) {
				// Same lookup as getSmallAvatarByName, but it reads the full-size image.
				avatar = user.getAvatarImage();
			}
		}
		catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		}
		finally {
			em.close();
		}
		return avatar;
	}

	public void deleteUser(final Integer id) throws UserNotFoundException {
		logger.debug("User.deleteUser");
		EntityManager em = getEntityManager();
		try {
			em.getTransaction().begin();
			// find yields null for an unknown id and remove(null) throws IllegalArgumentException,
			// which is why that exception is caught alongside PersistenceException.
			em.remove(em.find(UserEntity.class, id));
			em.getTransaction().commit();
		} catch (PersistenceException | IllegalArgumentException ex) {
			logger.error("ERROR: User Id: " + id + " could not be deleted");
			logger.error(ex.getMessage());
			throw new UserNotFoundException(ex);
		} finally {
			// If remove or commit failed, the transaction is still active and is rolled back here
			// before closing, so no open transaction is left on the entity manager.
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}

	/**
	 * Answers whether at least one user holds the permission named SystemAdmin.
	 */
	public boolean hasSystemAdmin() {
		Query query = null;
		EntityManager em = getEntityManager();
		boolean result = false;

		try {
			query = em
			        .createQuery("select u from UserEntity u "
			                + "join u.permissions p " + "where p.name = :permName");
			query.setParameter("permName", "SystemAdmin");
			query.setHint("org.hibernate.cacheable", true);

			List<?> rs = query.getResultList();
			if (rs != null && rs.size() > 0) {
				result = true;
			}
		}
		catch (PersistenceException ex) {
			// A query failure is reported as false, so callers cannot tell it apart from a
			// database with no administrator.
			result = false;
		}
		finally {
			em.close();
		}
		return result;
	}

	/**
	 * Get count of users visible to the supplied user.
	 * 
	 * @param user
	 * @param filter
	 * @return
	 */
	public long getUserCount(final UserDAO user, final String filter) {
		logger.debug("User.getRowCount");
		EntityManager em = getEntityManager();

		try {
			Query query = null;
			// An empty filter is treated like null, so the four branches below cover filtered and
			// unfiltered counts for administrators and for other users.
			if (filter != null && !"".equals(filter)) {
				if (user.isSystemAdmin()) {
					query = em
					        .createQuery("select count(*) from UserEntity where userName like :filter");
				} else {
					query = em
					        .createQuery("select count(distinct u) from UserEntity u "
					                + "join u.teams t "
					                + "where t.id in (select tt.id from TeamEntity tt "
					                + "join tt.users uu where uu.id = :userId) "
					                + "and u.userName like :filter");
					// Non-admins count the distinct users who share a team with them, the same set
					// that getAllVisibleUsers returns.
					query.setParameter("userId", user.getId());
				}
				// The filter is wrapped in % on both sides for a substring match. For example,
				// filter "ann" binds "%ann%" and counts names such as "joanne" as well as "ann".
				query.setParameter("filter", "%" + filter + "%");
			} else {
				if (user.isSystemAdmin()) {
					query = em.createQuery("select count(*) from UserEntity");
				} else {
					query = em
					        .createQuery("select count(distinct u) from UserEntity u "
					                + "join u.teams t "
					                + "where t.id in (select tt.id from TeamEntity tt "
					                + "join tt.users uu where uu.id = :userId)");
					query.setParameter("userId", user.getId());
				}
			}
			query.setHint("org.hibernate.cacheable", true);
			// A JPQL count returns a Long; there is no catch here, so a PersistenceException
			// reaches the caller unchanged.
			return (Long) query.getSingleResult();
		}
		finally {
			em.close();
		}
	}

	public long getSystemAdminCount() {
		logger.debug("User.getSystemAdminCount");
		EntityManager em = getEntityManager();

		try {
			Query query = em
			        .createQuery("select count(distinct u) from UserEntity u "
			                + "join u.permissions p "
			                + "where p.name = :permName");
			// Counts distinct users holding the SystemAdmin permission; hasSystemAdmin gives the
			// same answer as this count being above zero.
			query.setParameter("permName", "SystemAdmin");
			query.setHint("org.hibernate.cacheable", true);

			return (Long) query.getSingleResult();
		} finally {
			em.close();
		}
	}

	public List<UserEntity> getAllSystemAdminUsers() {
		logger.debug("User.getAllSystemAdminUsers");
		EntityManager em = getEntityManager();

		try {
			Query query = em
			        .createQuery("select u from UserEntity u "
			                + "join u.permissions p "
			                + "where p.name = :permName");
			query.setParameter("permName", "SystemAdmin");
			query.setHint("org.hibernate.cacheable", true);

			// Uses the same join as getSystemAdminCount, without distinct.
			return (ArrayList<UserEntity>) query.getResultList();
		} finally {
			em.close();
		}
	}

	public List<UserEntity> getAllPurchasers() {
		EntityManager em = getEntityManager();
		try {
			Query query = em
			        .createQuery("select u from UserEntity u "
			                + "join u.permissions p "
			                + "where p.name = :permName");
			// Identical to getAllSystemAdminUsers except for the permission name that is bound.
			query.setParameter("permName", "Purchaser");
			query.setHint("org.hibernate.cacheable", true);

			return (ArrayList<UserEntity>) query.getResultList();
		} finally {
			em.close();
		}
	}

	/**
	 * Builds the page query text in pieces: base selection, optional name filter, then optional
	 * ordering. It then binds the parameters and applies the offset and page size.
	 */
	public List<UserEntity> getUsersPaged(final UserDAO user,
	        final int firstResult, final int maxResults, final String sortBy,
	        final boolean ascending, final String filter) {

		logger.debug("UserController.getUsersPaged");

		StringBuilder query = new StringBuilder();
		if (user.isSystemAdmin()) {
			query.append("select u from UserEntity u");
		} else {
			query.append("select distinct u from UserEntity u "
			        + "join u.teams t "
			        + "where t.id in (select tt.id from TeamEntity tt "
			        + "join tt.users uu where uu.id = :userId)");
		}

		StringBuilder sort = null;
		StringBuilder filterClause = null;

		// The filter starts with where for administrators, whose base query has none, and with and
		// for others, whose base query already ends in a where clause.
		if (filter != null && !"".equals(filter)) {
			if (user.isSystemAdmin()) {
				filterClause = new StringBuilder(
				        " where u.userName like :filter");
			} else {
				filterClause = new StringBuilder(
				        " and u.userName like :filter");
			}
		}

		// the sort column is written into the query, so only plain property
		// paths are accepted
		if (sortBy != null && sortBy.matches("[A-Za-z_][A-Za-z0-9_.]*")) {
			// For example, sortBy "userName" with ascending false appends " order by u.userName
			// DESC ". A value such as "name desc" fails the pattern, and the results come back
			// unordered.
			sort = new StringBuilder(" order by u." + sortBy);
			sort.append(ascending ? " ASC " : " DESC ");
		}

		// The filter has to come before the order by clause for the JPQL to parse. For an
		// administrator filtering on "bob" and sorting ascending by userName, the text becomes
		// "select u from UserEntity u where u.userName like :filter order by u.userName ASC ".
		query.append(filterClause == null ? "" : filterClause);
		query.append(sort == null ? "" : sort);

		EntityManager em = getEntityManager();
		try {
			Query q = em.createQuery(query.toString());
			// userId is bound only for non-admins because only their query text contains that
			// parameter, and binding an absent parameter throws.
			if (!user.isSystemAdmin()) {
				q.setParameter("userId", user.getId());
			}

			if (filterClause != null) {
				q.setParameter("filter", "%" + filter + "%");
			}
			q.setHint("org.hibernate.cacheable", true);
			// firstResult is a zero-based offset and maxResults is the page size. For example, 20
			// and 10 return rows 21 to 30 of the ordered result.
			q.setFirstResult(firstResult);
			q.setMaxResults(maxResults);

			return (ArrayList<UserEntity>) q.getResultList();
		} finally {
			em.close();
		}
	}

	public void updateUser(final UserEntity user) throws UserNotFoundException {
		logger.debug("User.updateUser");
		EntityManager em = getEntityManager();
		try {
			em.getTransaction().begin();
			// merge copies the given object's state onto a managed instance, and the caller's
			// object stays detached. The merged copy is discarded because the method returns
			// nothing.
			em.merge(user);
			em.getTransaction().commit();
		} catch (PersistenceException ex) {
			logger.error("ERROR: User: " + user.getUserName()
			        + " could not be updated.");
			logger.error(ex.getMessage(), ex);
			throw new UserNotFoundException(ex);
		} finally {
			em.close();
		}
	}

	/**
	 * Find all usernames which contain the supplied userName (querystring).
	 * 
	 * @param userName
	 *            Username query string
	 * @param maxResults
	 *            Max number of results expected.
	 * @return
	 * @throws UserNotFoundException
	 */
	public List<String> getAutoCompleteUserNames(final String userName,
	        final int maxResults) throws UserNotFoundException {
		logger.debug("User.getAutoCompleteUserNames");
		EntityManager em = getEntityManager();
		List<String> results = null;
		Query query = null;
		try {

			query = em
			        .createQuery("select u.userName from UserEntity u "
			                + "where u.userName like :userName");
			// Wrapped in % on both sides, so any name containing the fragment matches, and
			// maxResults caps the size of the list.
			query.setParameter("userName", "%" + userName + "%");
			query.setHint("org.hibernate.cacheable", true);
			query.setMaxResults(maxResults);

			results = new ArrayList<String>(query.getResultList());

		} catch (Exception ex) {
			throw new UserNotFoundException(ex);
		} finally {
			em.close();
		}
		return results;
	}

	/**
	 * Returns all users with their permissions loaded.
	 * 
	 * @return
	 * @throws UserNotFoundException
	 */
	public ArrayList<UserEntity> getAllUsersWithPermissions()
	        throws UserNotFoundException {
		logger.debug("Team.getAllTeams");
		EntityManager em = getEntityManager();
		try {
			Query query = em.createQuery("select u from UserEntity u");
			query.setHint("org.hibernate.cacheable", true);

			// load each user's permissions before the entity manager is closed
			ArrayList<UserEntity> users = new ArrayList<UserEntity>(
			        query.getResultList());
			for (UserEntity user : users) {
				Hibernate.initialize(user.getPermissions());
			}
			return users;
		} catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);
		} finally {
			em.close();
		}
	}
	
    public Long getNumberOfUsers()
            throws UserNotFoundException {
        logger.debug("User.getNumberOfUsers");
        EntityManager em = getEntityManager();
        try {
            // Counts every user with no visibility restriction, unlike getUserCount.
            Query query = em.createQuery("select count(*) from UserEntity");
            query.setHint("org.hibernate.cacheable", true);

            return (Long) query.getSingleResult();
        } catch (PersistenceException ex) {
            throw new UserNotFoundException(ex);
        } finally {
            em.close();
        }
    }

	/**
	 * The returned user will have his/her: ignoredUsers.
	 * 
	 * @param id
	 * @return
	 * @throws UserNotFoundException
	 */
	public UserEntity getUserByIdWithIgnoredUsers(final int id)
	        throws UserNotFoundException {
		logger.debug("User.getIgnoredUsers");
		EntityManager em = getEntityManager();
		UserEntity user = null;
		Query query = null;

		try {

			// Uses a query instead of find, so an unknown id throws NoResultException and surfaces
			// as UserNotFoundException, where the find-based methods return null.
			query = em.createQuery("select u from UserEntity u "
			        + "where u.id  = :id");
			query.setParameter("id", id);
			query.setHint("org.hibernate.cacheable", true);
			user = (UserEntity) query.getSingleResult();

			if (user != null) {
				Hibernate.initialize(user.getIgnoredUsers());
			}
		}
		catch (PersistenceException ex) {
			throw new UserNotFoundException(ex);

		}
		finally {
			em.close();
		}
		return user;
	}

}
