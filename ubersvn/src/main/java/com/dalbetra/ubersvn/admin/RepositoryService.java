/*
 * Static service methods that turn stored repository entities into RepositoryDAO views and apply
 * audited changes to repositories: create, delete, update, favourite and unfavourite, and
 * permission edits. Each changing method needs a non-null acting user, or it throws
 * ServiceException. It opens an audit record with AccessChecker.begin and closes it with finish,
 * passing true or false depending on whether the database write succeeded. After a write, several
 * methods rebuild the authz file through AuthzFileManager and refresh caches through
 * CacheRefresher. Reads delegate to the RepositoryEntityDAO singleton and wrap each entity in a
 * RepositoryDAO.
 */
package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.persistence.exceptions.LocationException;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.persistence.RepositoryEntityDAO;
import com.dalbetra.ubersvn.persistence.TeamQueryFacade;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.admin.exception.AuthzException;
import com.dalbetra.ubersvn.admin.exception.ConfigWriteException;
import com.dalbetra.ubersvn.admin.exceptions.FeedException;
import com.dalbetra.ubersvn.admin.exceptions.RepositoryCreationException;
import com.dalbetra.ubersvn.admin.exceptions.RepositoryException;
import com.dalbetra.ubersvn.dao.LDAPConnectionDAO;
import com.dalbetra.ubersvn.dao.RepoAdminResultDAO;
import com.dalbetra.ubersvn.dao.RepoPermissionDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.TeamDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.LDAPConnectionEntity;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.entities.TeamEntity;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.util.PlatformUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class RepositoryService {

	/**
	 * Named after the package rather than the class, so every class in this package that uses the
	 * same name shares one logger.
	 */
	private static final Logger log = Logger.getLogger(
			RepositoryService.class.getPackage().getName());



	/**
	 * Loads the repository with all of its associations. Unlike getRepositoryById, there is no
	 * null check here, so an unknown name is handled only by the lookup itself or by the
	 * RepositoryDAO constructor.
	 */
	public static RepositoryDAO getRepositoryByName(String repositoryName)
			throws JenkinsException {

		RepositoryEntity entity = RepositoryEntityDAO.getInstance()
				.getRepoWithAllAssociations(repositoryName);

		return new RepositoryDAO(entity);
	}

	/**
	 * Same load as getRepositoryByName, but the user name goes to the RepositoryDAO constructor so
	 * the view is built for that user.
	 */
	public static RepositoryDAO getRepositoryByNameForUser(String repositoryName, String forUserName)
			throws JenkinsException {

	        RepositoryEntity entity = RepositoryEntityDAO.getInstance()
	                .getRepoWithAllAssociations(repositoryName);

	        return new RepositoryDAO(entity, forUserName);
	}

	/**
	 * Loads only the team associations, which is lighter than the full load when only teams are
	 * needed.
	 */
	public static RepositoryDAO getRepositoryByNameWithTeams(String repositoryName)
			throws JenkinsException {

		RepositoryEntity entity = RepositoryEntityDAO.getInstance()
				.getRepoWithTeams(repositoryName);

		return new RepositoryDAO(entity);
	}

	/**
	 * The only lookup in this class that turns a missing entity into a JenkinsException ("Invalid
	 * Repo") instead of passing null on to RepositoryDAO.
	 */
	public static RepositoryDAO getRepositoryById(int id)
			throws JenkinsException {

	        RepositoryEntity entity = RepositoryEntityDAO.getInstance()
	                .getRepoById(id);

	        if (entity == null) {
	            throw new JenkinsException("Invalid Repo");
	        }

	        return new RepositoryDAO(entity);
	    }

	/**
	 * Loads teams and delegates and builds the view for the given user.
	 */
	public static RepositoryDAO getRepositoryByNameWithDelegates(String repositoryName, String forUserName)
			throws JenkinsException {

	        RepositoryEntity entity = RepositoryEntityDAO.getInstance()
	                .getRepoWithTeamsAndDelegates(repositoryName);

	        return new RepositoryDAO(entity, forUserName);
	}

	/**
	 * Loads the repository by name with no associations.
	 */
	public static RepositoryDAO getRepositoryByNameOnly(String repositoryName)
			throws JenkinsException {

		RepositoryEntity entity = RepositoryEntityDAO.getInstance()
				.getRepoByNameOnly(repositoryName);

		return new RepositoryDAO(entity);
	}

    /**
     * Existence is inferred from whether getRepoByName throws. Any exception, not just a not-found
     * one, makes this return false.
     */
    public static boolean repositoryExists(String name) throws ServiceException{
        boolean exists = true;
        try {
            RepositoryEntityDAO.getInstance().getRepoByName(name);
        }
        catch(Exception e){

            exists = false;
        }
        return exists;
    }

    /**
     * Same pattern as repositoryExists, keyed on the DAV location instead of the name.
     */
    public static boolean davLocationExists(String davLocation) throws ServiceException {
        boolean exists = true;
        try {
            RepositoryEntityDAO.getInstance().getRepoByDavLocation(davLocation);
        }
        catch(Exception e){

            exists = false;
        }
        return exists;

    }


    /**
     * Find up to 20 repository name matches
     *
     * @param searchString Partial repository name
     * @return List of repository names
     * @throws JenkinsException
     */
    public static List<String> findRepositoryNames(String searchString, UserDAO user)
    	 throws JenkinsException {
    	 // The result limit is fixed at 20. The user is passed so the entity DAO can restrict
    	 // matches to that user.
    	 return RepositoryEntityDAO.getInstance().getAutoCompleteRepoNames(searchString, user, 20);
    }

    /**
     * Works out a free disk path under the repositories root and checks it. It then creates,
     * imports or loads the repository on disk according to repoOption, and only after that inserts
     * the database row. Last come the audit close, a feed entry and a cache refresh.
     */
    public static void createRepository(UserDAO user, String repoOption, RepositoryDAO repository, boolean createLayout, String importRepositoryInput, String repoFile)
            throws ServiceException, RepositoryException, JenkinsException, RepositoryCreationException {

        if (user != null) {
            UUID auditId = AccessChecker.begin(user, "createRepository", repoOption, repository, createLayout, importRepositoryInput, repoFile);

            log.info("Creating new repository " + repository.getName());

            // Ends in a separator, so appending the DAV location yields a child path. The same
            // string is the base for the containment check below.
            String repositoryRoot = BackupPaths.getRepositoriesPath() + File.separator;

            String diskLocation = repositoryRoot;

            String windowsDavLocation = "";

            if(PlatformUtils.isWindows()){

                // On Windows the DAV location's forward slashes become backslashes, so "team/proj"
                // is stored on disk as "team\proj".
                windowsDavLocation = repository.getDavLocation().replace('/','\\');

                diskLocation += windowsDavLocation;

            } else{

                diskLocation += repository.getDavLocation();
            }

            // If ".../proj" is taken, the loop tries ".../proj0", then ".../proj1", and so on. The
            // counter is appended with no separator and starts at 0.
            int counter = 0;
            String location = diskLocation;

            // append a counter to the location until a free one is found
            while(RepositoryEntityDAO.getInstance().isRepoLocationAvailable(location) == false) {
                location = diskLocation + counter++;
            }

            // Runs on the final, counter-suffixed path. Thanks to short-circuiting, parent
            // directories are created only for a path that passed the containment check.
            if(!isWithinDirectory(repositoryRoot, location) || !ensureParentDirectory(location)) {
                throw new RepositoryException("Repository location is not accessible");
            }

            // Set before copyToEntity so that the stored entity records the final disk path, not
            // the unsuffixed one.
            repository.setLocationOnDisk(location);

            // The entity is built before the disk step. copyToEntity reads the LDAP connection's
            // fields without a null check, so the repository must carry an LDAP connection object.
            RepositoryEntity entity = copyToEntity(new RepositoryEntity(), repository);

            // "addingNew" creates a fresh repository, "addingExisting" imports from
            // importRepositoryInput, and any value starting with "importing" loads the dump in
            // repoFile. A null or other value skips the disk step and only records the entity.
            if(repoOption != null && repoOption.equals("addingNew")){
                try {
                    RepositoryAdministrator.createRepository(repository, createLayout);
                } catch (RepositoryCreationException e) {
                    throw e;
                }
            }

            else if(repoOption != null && repoOption.equals("addingExisting")){
                try {

                    RepositoryAdministrator.importRepository(repository, importRepositoryInput);

                } catch (RepositoryCreationException e) {
                    throw e;
                }
            }
            else if(repoOption != null && repoOption.startsWith("importing")) {
                try {

                    // Errors from loading a dump come back in the result object rather than as an
                    // exception, so the flag has to be checked here.
                    RepoAdminResultDAO loaded = RepositoryAdministrator.loadDumpFile(repository, repoFile);
                    if (loaded.isErrorOccured()) {
                        // not a dump: drop the repository begun for it
                        FileUtils.deleteQuietly(new File(location));
                        throw new RepositoryCreationException(loaded.getErrorMessage());
                    }
                }
                catch (RepositoryCreationException e){
                    throw e;
                }

            }

            // The database insert happens only after the disk step succeeds. A failure here is
            // recorded in the audit as unsuccessful and rethrown wrapped in RepositoryException.
            try {
                RepositoryEntityDAO.getInstance().createRepository(entity);
                AccessChecker.finish(auditId, true, null);
            } catch (JenkinsException e) {
                AccessChecker.finish(auditId, false, e.getMessage());
                throw new RepositoryException(e);
            }
            // The feed target is the entity id, read after the insert, with a prefix, so id 7
            // gives "REPO__7". A feed failure is ignored, so the creation still counts as done.
            try {
                Set<String> targets = new HashSet<String>();
                targets.add("REPO__" + entity.getId());
                FeedService.postAdminFeedEntry(user, "Repository " + entity.getName() + " created.",
                        targets);
            } catch (FeedException e) {
                // do nothing
            }
            CacheRefresher.refresh();
        } else {
            throw new ServiceException();
        }
    }

	/**
	 * Canonical paths resolve ".." and symbolic links before comparing. With base "/data/repos",
	 * "/data/repos/../etc" becomes "/data/etc" and is rejected. Appending the separator stops
	 * "/data/repos2" from matching as a prefix, and the length check rejects the root itself. Any
	 * IOException counts as outside.
	 */
	private static boolean isWithinDirectory(String base, String location) {
		try {
			String basePath = new File(base).getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			String path = new File(location).getCanonicalPath();
			return path.startsWith(basePath) && path.length() > basePath.length();
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns true if the parent directory exists or mkdirs manages to create it. Callers pass
	 * paths under the repository root, which always have a parent.
	 */
	private static boolean ensureParentDirectory(String location) {
		String path = new File(location).getParent();
		File directory = new File(path);
		if(directory.exists()) {
			return true;
		} else {
			return directory.mkdirs();
		}
	}

	/**
	 * Copies the name, DAV location and disk location, and builds a new LDAP connection entity
	 * from the DAO's settings. Authentication and authorisation types are not copied here, unlike
	 * in updateEntity.
	 */
	private static RepositoryEntity copyToEntity(RepositoryEntity entity, RepositoryDAO dao) {
		entity.setName(dao.getName());
		entity.setDavLocation(dao.getDavLocation());
		entity.setLocationOnDisk(dao.getLocationOnDisk());

		LDAPConnectionEntity ldapEntity = new LDAPConnectionEntity();
		LDAPConnectionDAO ldapConnection = dao.getLdapConnection();
		ldapEntity.setBindDN(ldapConnection.getBindDN());
		ldapEntity.setBindPassword(ldapConnection.getBindPassword());
		ldapEntity.setLDAPUrl(ldapConnection.getLDAPUrl());
		ldapEntity.setAnonymousBind(ldapConnection.isAnonymousBind());
		ldapEntity.setAuthzLDAPAuthoritative(ldapConnection.isAuthzLDAPAuthoritative());
		ldapEntity.setAuthLDAPGroupAttribute(ldapConnection.getAuthLDAPGroupAttribute());
		ldapEntity.setAuthLDAPGroupAttributeIsDN(ldapConnection.isAuthLDAPGroupAttributeIsDN());
		ldapEntity.setRequire(ldapConnection.getRequire());
		ldapEntity.setAuthName(ldapConnection.getAuthName());
		entity.setLdapConnection(ldapEntity);

		return entity;
	}

	/**
	 * Changes an already loaded entity in place. It leaves locationOnDisk untouched and copies
	 * both access types.
	 */
	private static RepositoryEntity updateEntity(RepositoryEntity entity, RepositoryDAO dao) {
		entity.setName(dao.getName());
		entity.setDavLocation(dao.getDavLocation());
		entity.setAuthenticationType(dao.getAuthenticationType());
		entity.setAuthorisationType(dao.getAuthorisationType());

		// Makes sure an LDAP entity exists, so the code below always has one to write into.
		if(entity.getLdapConnection() == null) {
			entity.setLdapConnection(new LDAPConnectionEntity());
		}

		LDAPConnectionEntity ldapEntity = entity.getLdapConnection();
		// The LDAP settings are overwritten only when authentication is "LDAP" (case-insensitive).
		// For any other type, the earlier LDAP settings stay on the entity. The authentication
		// type must not be null.
		if(dao.getAuthenticationType().equalsIgnoreCase("LDAP")) {
			LDAPConnectionDAO ldapConnection = dao.getLdapConnection();
			ldapEntity.setBindDN(ldapConnection.getBindDN());
			ldapEntity.setBindPassword(ldapConnection.getBindPassword());
			ldapEntity.setLDAPUrl(ldapConnection.getLDAPUrl());
			ldapEntity.setAnonymousBind(ldapConnection.isAnonymousBind());
			ldapEntity.setAuthzLDAPAuthoritative(ldapConnection.isAuthzLDAPAuthoritative());
			ldapEntity.setAuthLDAPGroupAttribute(ldapConnection.getAuthLDAPGroupAttribute());
			ldapEntity.setAuthLDAPGroupAttributeIsDN(ldapConnection.isAuthLDAPGroupAttributeIsDN());
			ldapEntity.setRequire(ldapConnection.getRequire());
			ldapEntity.setAuthName(ldapConnection.getAuthName());

			entity.setLdapConnection(ldapEntity);
		}

		return entity;
	}

    /**
     * Count that matches listRepositoriesPage, for working out how many pages there are.
     */
    public static long countRepositoriesForUser(UserDAO user, String searchString) {
        return RepositoryEntityDAO.getInstance().countAccessibleRepos(user, searchString);
    }

    /**
     * Count that matches listFavouriteRepositoriesPage.
     */
    public static long countFavouriteRepositories(UserDAO user, String searchString) {
        return RepositoryEntityDAO.getInstance().countFavouritedRepos(user, searchString);
    }

    /**
     * start, limit, sort, dir and query go straight to the entity DAO. Each entity is wrapped with
     * the user's name, so user must not be null.
     */
    public static List<RepositoryDAO> listRepositoriesPage(UserDAO user, int start,
            int limit, String sort, boolean dir, String query) {
        List<RepositoryDAO> repositories = new ArrayList<RepositoryDAO>();

        for (RepositoryEntity repositoryEntity : RepositoryEntityDAO.getInstance()
                .getReposPaged(user, start, limit, sort, dir, query)) {
            repositories.add(new RepositoryDAO(repositoryEntity, user.getUserName()));
        }

        return repositories;
    }

    /**
     * All repositories the user can access, each built as a view for that user.
     */
    public static List<RepositoryDAO> listRepositories(UserDAO user) {
        List<RepositoryDAO> repositories = new ArrayList<RepositoryDAO>();

        for (RepositoryEntity repositoryEntity : RepositoryEntityDAO.getInstance()
                .getAccessibleRepos(user)) {
            repositories.add(new RepositoryDAO(repositoryEntity, user.getUserName()));
        }

        return repositories;
    }

	/**
	 * Paged favourites, with the same parameter handling as listRepositoriesPage.
	 */
	public static List<RepositoryDAO> listFavouriteRepositoriesPage(UserDAO user, int start,
			int limit, String sort, boolean dir, String query) {
		List<RepositoryDAO> repositories = new ArrayList<RepositoryDAO>();

		for (RepositoryEntity repositoryEntity : RepositoryEntityDAO.getInstance()
				.getFavouriteReposPaged(user, start, limit, sort, dir, query)) {
			repositories.add(new RepositoryDAO(repositoryEntity, user.getUserName()));
		}

		return repositories;
	}

	/**
	 * maxResults goes straight to the entity DAO's recent-repository query.
	 */
	public static List<RepositoryDAO> listRecentRepositories(UserDAO user, int maxResults) {
		List<RepositoryDAO> repositories = new ArrayList<RepositoryDAO>();

		for (RepositoryEntity repositoryEntity : RepositoryEntityDAO.getInstance()
				.getRecentRepos(user, maxResults)) {
			repositories.add(new RepositoryDAO(repositoryEntity, user.getUserName()));
		}

		return repositories;
	}

    /**
     * Removes the database row, then rebuilds the authz file, refreshes caches and drops the
     * browse URLs. If asked, it finally deletes the repository directory.
     */
    public static void deleteRepository(UserDAO user, RepositoryDAO repo, boolean deleteRepositoryFromDisk)
            throws ServiceException, RepositoryException {

        if (user != null) {
            UUID auditId = AccessChecker.begin(user, "deleteRepo", repo, deleteRepositoryFromDisk);

            log.info("Deleting repository " + repo.getName());

            // The database entry goes first, so a failed delete leaves the repository's data on disk.
            try {
                RepositoryEntityDAO.getInstance().deleteRepo(repo.getId());
            } catch (JenkinsException e) {
                AccessChecker.finish(auditId, false, e.getMessage());
                throw new RepositoryException(e);
            }

            // Both calls share one try, so an authz failure also skips the cache refresh. Either
            // way the failure is only printed, because the row is already gone.
            try {
                AuthzFileManager.updateAuthzFile();
                CacheRefresher.refresh();
            } catch (AuthzException e) {
                e.printStackTrace();
            }

            // A failure to remove the browse URLs is printed and does not stop the deletion.
            try {
                RepositoryBrowseUrls.removeUrls(repo);
            } catch (JenkinsException e) {
                e.printStackTrace();
            }

            if (deleteRepositoryFromDisk) {
                log.info("Also deleting repository disk location " + repo.getLocationOnDisk());
                File svnrepo = new File(repo.getLocationOnDisk());
                // deleteQuietly reports failure by returning false instead of throwing. In that
                // case the audit records failure even though the database row was already removed.
                boolean success = FileUtils.deleteQuietly(svnrepo);

                if (!success) {
                    log.error("Could not delete repository " + repo.getName() + " from disk location " + repo.getLocationOnDisk());
                    AccessChecker.finish(auditId, false, "Could not delete repository from disk");
                    throw new RepositoryException("Could not delete repository " + repo.getName() + " from disk");
                }
            }

            AccessChecker.finish(auditId, true, null);
        } else {
            throw new ServiceException();
        }
    }

	/**
	 * Adds the acting user to the repository's favouritedByUsers set and saves from the repository
	 * side. A failed lookup or save closes the audit as unsuccessful.
	 */
	public static void favouriteRepository(UserDAO user, RepositoryDAO repo)
			throws ServiceException, RepositoryException {

		if (user != null) {
		    UUID auditId = AccessChecker.begin(user, "favouriteRepo", repo);

			RepositoryEntity repositoryEntity = null;

			try {
				repositoryEntity = RepositoryEntityDAO.getInstance().getRepoWithAssociationsById(repo.getId());
			} catch (JenkinsException e) {
			    AccessChecker.finish(auditId, false, e.getMessage());
				throw new RepositoryException(e);
			}

			UserEntity userEntity = null;

			try {
				userEntity = UserRepository.getInstance()
						.getUserByIdWithPermissions(user.getId());
			} catch (UserNotFoundException e) {
			    AccessChecker.finish(auditId, false, e.getMessage());
				throw new RepositoryException(e);
			}

			Set<UserEntity> users = repositoryEntity.getFavouritedByUsers();
			users.add(userEntity);
			repositoryEntity.setFavouritedByUsers(users);

			try {
				RepositoryEntityDAO.getInstance().updateRepo(repositoryEntity);
                AccessChecker.finish(auditId, true, null);
			} catch (JenkinsException e) {
			    AccessChecker.finish(auditId, false, e.getMessage());
				throw new RepositoryException(e);
			}

		} else {
			throw new ServiceException();
		}

	}

	/**
	 * Works from the user side: it loads the user's favourite repositories and removes the one
	 * whose id matches, then saves through updateUser.
	 */
	public static void unfavouriteRepository(UserDAO user, RepositoryDAO repo)
			throws ServiceException, RepositoryException {

		if (user != null) {
		    UUID auditId = AccessChecker.begin(user, "unfavouriteRepo", repo);


			UserEntity userEntity = null;

			try {
				userEntity = UserRepository.getInstance()
						.getUserByIdWithIgnoredUsersAndFavourites(user.getId());
			} catch (UserNotFoundException e) {
                AccessChecker.finish(auditId, false, e.getMessage());
				throw new RepositoryException(e);
			}

			RepositoryEntity repositoryToRemove = null;
			Set<RepositoryEntity> repositories = userEntity.getFavouriteRepos();

			for (RepositoryEntity repositoryEntity : repositories) {
			    // Entries are matched by id, not by object identity, because the entities in the
			    // user's set are loaded on their own.
			    if (repositoryEntity.getId() == repo.getId()) {
			        repositoryToRemove = repositoryEntity;
			        break;
			    }
			}

			repositories.remove(repositoryToRemove);
			userEntity.setFavouriteRepos(repositories);

			try {
				UserRepository.getInstance().updateUser(userEntity);
                AccessChecker.finish(auditId, true, null);
			} catch (UserNotFoundException e) {
			    AccessChecker.finish(auditId, false, e.getMessage());
				throw new RepositoryException(e);
			}

		} else {
			throw new ServiceException();
		}

	}

	/**
	 * Replaces all six permission sets of the repository with ones built from newPermissions, so
	 * anyone not listed there loses access. Only the map's values are used. An entry with a user
	 * set is treated as a user even if it also has a team. Entries with neither read-only nor
	 * read-write, and names that cannot be resolved, are dropped. For example, {alice: rw, devs:
	 * r, bob: none} gives readWriteUsers {alice}, users {alice}, readOnlyTeams {devs} and teams
	 * {devs}, and bob is removed.
	 */
	public static void updateRepositoryPermissions(UserDAO user, RepositoryDAO repo,
	        Map<String, RepoPermissionDAO> newPermissions) throws ServiceException, RepositoryException {

	    if (user != null) {
	        UUID auditId = AccessChecker.begin(user, "updateRepositoryPermissions", repo, newPermissions);


            Set<UserEntity> readOnlyUsers = new HashSet<UserEntity>();
            Set<UserEntity> readWriteUsers = new HashSet<UserEntity>();
            Set<TeamEntity> readOnlyTeams = new HashSet<TeamEntity>();
            Set<TeamEntity> readWriteTeams = new HashSet<TeamEntity>();

            // The overall user and team sets hold the union of the read-only and read-write
            // entries.
            Set<UserEntity> allUsers = new HashSet<UserEntity>();
            Set<TeamEntity> allTeams = new HashSet<TeamEntity>();

            for (RepoPermissionDAO permission : newPermissions.values()) {
                if (permission.getUser() != null) {
                    if (permission.isReadOnly()) {
                        try {
                            UserEntity entity = UserRepository.getInstance().getUserByName(permission.getName());
                            readOnlyUsers.add(entity);
                            allUsers.add(entity);
                        } catch (UserNotFoundException e) {
                            // could not look up permissioned user - skipping
                            continue;
                        }
                    } else if (permission.isReadWrite()) {
                        try {
                            UserEntity entity = UserRepository.getInstance().getUserByName(permission.getName());
                            readWriteUsers.add(entity);
                            allUsers.add(entity);
                        } catch (UserNotFoundException e) {
                            // could not look up permissioned user - skipping
                            continue;
                        }
                    } else {
                        // no permission set for this user, skip to next entry
                        continue;
                    }
                } else if (permission.getTeam() != null) {
                    if (permission.isReadOnly()) {
                        try {
                            TeamEntity entity = TeamQueryFacade.getInstance().findTeamByName(permission.getName());
                            readOnlyTeams.add(entity);
                            allTeams.add(entity);
                        } catch (LocationException e) {
                            // could not look up permissioned team - skipping
                            continue;
                        }
                    } else if (permission.isReadWrite()) {
                        try {
                            TeamEntity entity = TeamQueryFacade.getInstance().findTeamByName(permission.getName());
                            readWriteTeams.add(entity);
                            allTeams.add(entity);
                        } catch (LocationException e) {
                            // could not look up permissioned team - skipping
                            continue;
                        }
                    } else {
                        // no permission set for this team, skip to next entry
                        continue;
                    }
                }
            }
	        try {
	            // The repository is loaded again by name, not by id, and its sets are overwritten
	            // before a single update.
	            RepositoryEntity entity = RepositoryEntityDAO.getInstance().getRepoWithUserAssociations(repo.getName());
	            entity.setReadOnlyUsers(readOnlyUsers);
	            entity.setReadWriteUsers(readWriteUsers);
	            entity.setUsers(allUsers);
	            entity.setReadOnlyTeams(readOnlyTeams);
	            entity.setReadWriteTeams(readWriteTeams);
	            entity.setTeams(allTeams);
	            RepositoryEntityDAO.getInstance().updateRepo(entity);
                AccessChecker.finish(auditId, true, null);

	        } catch (JenkinsException e) {
                AccessChecker.finish(auditId, false, e.getMessage());
	            throw new RepositoryException(e);
	        }

	        // The authz file is rebuilt only after the update succeeds. A failure here is printed
	        // and not reported to the caller.
	        try {
	            AuthzFileManager.updateAuthzFile();
	        } catch (AuthzException e) {
	            e.printStackTrace();
	        }

	    } else {
	        throw new ServiceException();
	    }

	}

	/**
	 * Starts from the repository's current permission map and adds the team with "rw", keyed by
	 * the team's name, which replaces any earlier entry under that name. It then passes the whole
	 * map to updateRepositoryPermissions. That method replaces every set, so the map must hold all
	 * current permissions.
	 */
	public static void addTeamToRepository(UserDAO user, RepositoryDAO repo, TeamDAO team)
			throws ServiceException, RepositoryException {

		if (user != null) {
		    UUID auditId = AccessChecker.begin(user, "unfavouriteRepo", repo, team);


			log.info("Adding team " + team.getName() + " to repository " + repo.getName());

			Map<String, RepoPermissionDAO> newPermissions = repo.getRepoPermissionsMap();
			RepoPermissionDAO newPermission = new RepoPermissionDAO(team);
			newPermission.setAuthzPermission("rw");
			newPermissions.put(newPermission.getName(), newPermission);
			try {
				// The call opens and closes its own audit record, so each successful add leaves
				// two records.
				updateRepositoryPermissions(user, repo, newPermissions);
				AccessChecker.finish(auditId, true, null);

			} catch (RepositoryException e) {
			    AccessChecker.finish(auditId, false, e.getMessage());


				throw new RepositoryException(e);
			}
		} else {
			throw new ServiceException();
		}

	}

	/**
	 * Removes the user from the overall, read-only and read-write sets, then rebuilds the authz
	 * file. A lookup or save failure closes the audit as unsuccessful.
	 */
	public static void removeUserFromRepository(UserDAO user,
			RepositoryDAO repo, UserDAO userToRemove) throws ServiceException,
			RepositoryException {

	    if (user != null) {
	        UUID auditId = AccessChecker.begin(user, "removeUserFromRepo", repo, userToRemove);


	        log.info("Removing user " + userToRemove.getUserName() + " from repository " + repo.getName());

	        try {
	            RepositoryEntity entity = RepositoryEntityDAO.getInstance().getRepoWithAssociationsById(repo.getId());
	            UserEntity userEntity = UserRepository.getInstance().getUserByIdWithPermissions(userToRemove.getId());

	            Set<UserEntity> users = entity.getUsers();
	            users.remove(userEntity);
	            entity.setUsers(users);

                Set<UserEntity> readOnlyUsers = entity.getReadOnlyUsers();
                readOnlyUsers.remove(userEntity);
                entity.setReadOnlyUsers(readOnlyUsers);

                Set<UserEntity> readWriteUsers = entity.getReadWriteUsers();
                readWriteUsers.remove(userEntity);
                entity.setReadWriteUsers(readWriteUsers);

                RepositoryEntityDAO.getInstance().updateRepo(entity);
                AccessChecker.finish(auditId, true, null);
	        } catch (JenkinsException e) {
                AccessChecker.finish(auditId, false, e.getMessage());
                throw new RepositoryException(e);
	        } catch (UserNotFoundException e) {
                AccessChecker.finish(auditId, false, e.getMessage());
	            throw new RepositoryException(e);
	        }

	        try {
	            AuthzFileManager.updateAuthzFile();
	        } catch (AuthzException e) {
	            e.printStackTrace();
	        }
	    } else {
	            throw new ServiceException();
	        }

	}

	/**
	 * Same as removeUserFromRepository but for teams, with the team looked up by id.
	 */
	public static void removeTeamFromRepository(UserDAO user,
			RepositoryDAO repo, TeamDAO teamToRemove) throws ServiceException,
			RepositoryException {

	    if (user != null) {
	        UUID auditId = AccessChecker.begin(user, "removeTeamFromRepo", repo, teamToRemove);


	        log.debug("Removing team " + teamToRemove.getName() + " from repository " + repo.getName());

	        try {
	            RepositoryEntity entity = RepositoryEntityDAO.getInstance().getRepoWithAssociationsById(repo.getId());
	            TeamEntity teamEntity = TeamQueryFacade.getInstance().findTeamById(teamToRemove.getId());
                Set<TeamEntity> teams = entity.getTeams();
                teams.remove(teamEntity);
                entity.setTeams(teams);

                Set<TeamEntity> readOnlyTeams = entity.getReadOnlyTeams();
                readOnlyTeams.remove(teamEntity);
                entity.setReadOnlyTeams(readOnlyTeams);

                Set<TeamEntity> readWriteTeams = entity.getReadWriteTeams();
                readWriteTeams.remove(teamEntity);
                entity.setReadWriteTeams(readWriteTeams);

	            RepositoryEntityDAO.getInstance().updateRepo(entity);
                AccessChecker.finish(auditId, true, null);
            } catch (JenkinsException e) {
                AccessChecker.finish(auditId, false, e.getMessage());
                throw new RepositoryException(e);
            } catch (LocationException e) {
                AccessChecker.finish(auditId, false, e.getMessage());
                throw new RepositoryException(e);
            }

            try {
                AuthzFileManager.updateAuthzFile();
            } catch (AuthzException e) {
                e.printStackTrace();
            }
        } else {
            throw new ServiceException();
        }

    }

    /**
     * Names of the repositories for which the entity DAO lists this user as a delegate.
     */
    public static List<String> getDelegatedRepositoryNames(UserDAO user) throws JenkinsException {

        return RepositoryEntityDAO.getInstance().getDelegateRepositoryNamesForUser(user);

	}

    /**
     * Applies the view's fields to the loaded entity and saves it. It then rebuilds authz data
     * according to the authorisation type and syncs external authentication if needed. Unlike the
     * other methods, authz failures here reach the caller, after the audit has already been closed
     * as successful.
     */
    public static void updateRepository(UserDAO user, RepositoryDAO repo) throws ServiceException, AuthzException, ConfigWriteException, RepositoryException {

        if (user != null) {
            UUID auditId = AccessChecker.begin(user, "updateRepository", repo);

            try {
                RepositoryEntity entity = updateEntity(RepositoryEntityDAO.getInstance()
                        .getRepoWithAssociationsById(repo.getId()), repo);
                RepositoryEntityDAO.getInstance().updateRepo(entity);
                AccessChecker.finish(auditId, true, null);
            } catch (JenkinsException e) {
                AccessChecker.finish(auditId, false, e.getMessage());
                throw new RepositoryException(e);
            }

            // "Internal" rebuilds the authz file and "External" ensures the alternative authz file
            // exists. Any other value changes neither file.
            if (repo.getAuthorisationType().equalsIgnoreCase("Internal")) {
                AuthzFileManager.updateAuthzFile();
            } else if (repo.getAuthorisationType().equalsIgnoreCase("External")) {

                AuthzFileManager.ensureAlternativeAuthzFile();

            }

            // Runs only when authentication is "External". The cache refresh below is skipped if
            // any of the steps above throws.
            if (repo.getAuthenticationType().equalsIgnoreCase("External")) {
                ExternalAuthSync.sync();
            }


            CacheRefresher.refresh();
        } else {
            throw new ServiceException();
        }

    }

    /**
     * The count is returned as a string built with toString. A lookup failure is wrapped in
     * RepositoryException.
     */
    public static String getNumberOfRepositories() throws RepositoryException {
        String numberOfRepositories = "";
        try {
            numberOfRepositories = RepositoryEntityDAO.getInstance().getNumberOfRepositories().toString();
        } catch (JenkinsException e) {
            throw new RepositoryException(e);
        }

        return numberOfRepositories;
    }

	/**
	 * All repositories for the repository browser, with no user filter. Each is wrapped without a
	 * user name.
	 */
	public static List<RepositoryDAO> listAllRepositories() throws JenkinsException {
		List<RepositoryDAO> repositories = new ArrayList<RepositoryDAO>();

		List<RepositoryEntity> repositoryEntities = RepositoryEntityDAO
				.getInstance().getAllRepositoriesForRepoBrowser();
		for (RepositoryEntity repositoryEntity : repositoryEntities) {
			repositories.add(new RepositoryDAO(repositoryEntity));
		}

		return repositories;
	}
}
