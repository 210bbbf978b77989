/*
 * Static service methods that create, rename, delete and query teams and change a team's member
 * and delegated-admin sets. Each mutating method first rejects a null caller with
 * ServiceException. It then opens an audit record with AccessChecker.begin, changes the data
 * through the TeamQueryFacade singleton, and closes the audit with success or the failure message.
 * Create, update, delete and the membership changes then regenerate the authz file, and create and
 * add-member also post a feed entry. In the mutating methods, lookup and persistence errors are
 * rethrown wrapped in TeamCountException, while the read methods let LocationException through and
 * turn TeamEntity results into TeamDAO objects.
 */
package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.admin.exception.AuthzException;
import com.dalbetra.ubersvn.admin.exceptions.FeedException;
import com.dalbetra.ubersvn.admin.exceptions.TeamCountException;
import com.dalbetra.ubersvn.ui.images.Constants;
import com.dalbetra.ubersvn.dao.TeamDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.entities.TeamEntity;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.persistence.TeamQueryFacade;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.persistence.exceptions.LocationException;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class TeamService {
	
	private static final Logger logger = Logger.getLogger(TeamService.class
			.getPackage().getName());
	
	/**
	 * Builds a new entity from the DAO's name and description, saves it, then refreshes authz and
	 * posts a feed entry. The audit is closed as successful before the authz refresh, so a later
	 * AuthzException still throws TeamCountException but leaves a success audit record.
	 */
	public static void createTeam(UserDAO currentUser, TeamDAO team)
			throws ServiceException, TeamCountException {
		if (currentUser != null) {
			UUID auditId = AccessChecker.begin(currentUser, "createTeam",
					team);
			logger.info("Creating new team " + team.getName());
			TeamEntity teamEntity = new TeamEntity();
			
			teamEntity.setDescription(team.getDescription());
			teamEntity.setName(team.getName());
			// New teams always get the unknown-team image, whatever avatar the incoming DAO holds.
			teamEntity.setAvatarImage(Constants.unknownTeamImage);

			try {
				TeamQueryFacade.getInstance().saveTeam(teamEntity);
				// The id is read from the entity after saveTeam and copied into the caller's
				// TeamDAO, so the caller can use the new team's id once this method returns.
				team.setId(teamEntity.getId());
				AccessChecker.finish(auditId, true, null);
			} catch (LocationException e) {
				AccessChecker.finish(auditId, false, e.getMessage());
				throw new TeamCountException(e);
			}
			try {
				// Runs only after the save succeeded, so the regenerated authz file includes the
				// new team.
				AuthzFileManager.updateAuthzFile();
			} catch (AuthzException e) {
				throw new TeamCountException(e);
			}

			try {
				Set<String> resourceIds = new HashSet<String>();
				// The feed resource key is the prefix plus the entity id; for example, id 7 gives
				// "TEAM__7".
				resourceIds.add("TEAM__" + teamEntity.getId());
				// A FeedException is swallowed, because the team is already saved and authz
				// already refreshed, so a feed failure does not fail the creation.
				FeedService.postAdminFeedEntry(currentUser, "Team " + teamEntity.getName()
						+ " created.", resourceIds);
			} catch (FeedException e) {
			}
		} else {
			throw new ServiceException();
		}
	}
	
	/**
	 * The team is found by name and the user by name through UserRepository. The user is added to
	 * the team's member set, which is then written back. The teamId argument is used only for the
	 * feed entry, not for the lookup.
	 */
	public static void addUserToTeam(UserDAO currentUser, String teamName,
			int teamId, String userName) throws ServiceException,
			TeamCountException {
		if (currentUser != null) {
			UUID auditId = AccessChecker.begin(currentUser,
					"addUserToTeam", teamName, userName);
			logger.info("Adding user " + userName + " to team " + teamName);
			TeamEntity team = null;
			try {
				team = TeamQueryFacade.getInstance().findTeamByName(teamName);
			} catch (LocationException e) {
				AccessChecker.finish(auditId, false, e.getMessage());
				throw new TeamCountException(e);
			}
			UserEntity user = null;
			try {
				user = UserRepository.getInstance().getUserByName(userName);
			} catch (UserNotFoundException e) {
				AccessChecker.finish(auditId, false, e.getMessage());	
				throw new TeamCountException(e);
			}
			// The set returned by the entity is changed in place and then passed back through
			// setUsers before updateTeamEntity saves it.
			Set<UserEntity> users = team.getUsers();
			users.add(user);
			team.setUsers(users);
			try {
				TeamQueryFacade.getInstance().updateTeamEntity(team);
				AccessChecker.finish(auditId, true, null);
			} catch (LocationException e) {
				AccessChecker.finish(auditId, false, e.getMessage());
				throw new TeamCountException(e);
			}
			try {
				AuthzFileManager.updateAuthzFile();
			} catch (AuthzException e) {
				throw new TeamCountException(e);
			}
			
			try {
				FeedService.postUserAddedToTeam(currentUser, teamName, teamId, userName, user.getId());
			} catch (FeedException e) {
			}
		} else {
			throw new ServiceException();
		}
	}
	
	/**
	 * Unlike addUserToTeam, this posts no feed entry. If no member has the given name,
	 * userToRemove stays null, the update still runs, and the audit is closed as successful.
	 */
	public static void removeUserFromTeam(UserDAO currentUser, String teamName,
			String userName) throws ServiceException, TeamCountException {
		if (currentUser != null) {
			UUID auditId = AccessChecker.begin(currentUser,
					"removeUserFromTeam", teamName, userName);
			logger.info("Removing user " + userName + " from team " + teamName);
			TeamEntity team = null;
			try {
				team = TeamQueryFacade.getInstance().findTeamByName(teamName);
			} catch (LocationException e) {
				AccessChecker.finish(auditId, false, e.getMessage());
				throw new TeamCountException(e);
			}
			UserEntity userToRemove = null;
			Set<UserEntity> users = team.getUsers();
			// Members are matched by user name rather than by a repository lookup, and the loop
			// stops at the first match.
			for (UserEntity user : users) {
				if (user.getUserName().equals(userName)) {
					userToRemove = user;
					break;
				}
			}
			users.remove(userToRemove);
			
			team.setUsers(users);
			try {
				TeamQueryFacade.getInstance().updateTeamEntity(team);
				AccessChecker.finish(auditId, true, null);
			} catch (LocationException e) {
				AccessChecker.finish(auditId, false, e.getMessage());
				throw new TeamCountException(e);
			}
			
			try {
				AuthzFileManager.updateAuthzFile();
			} catch (AuthzException e) {
				throw new TeamCountException(e);
			}
		} else {
			throw new ServiceException();
		}
	}
	
	/**
	 * Adds the user to the team's delegated set. Unlike the membership methods, this neither
	 * regenerates the authz file nor posts a feed entry, and it does not check that the user is
	 * already a member.
	 */
	public static void promoteToTeamAdmin(UserDAO currentUser,
			String teamName, String userName) throws ServiceException,
			TeamCountException {
		if (currentUser != null) {
			UUID auditId = AccessChecker.begin(currentUser,
					"promoteToTeamAdmin", teamName, userName);
			logger.debug("Promoting user " + userName + " for team " + teamName);
			TeamEntity team = null;
			try {
				team = TeamQueryFacade.getInstance().findTeamByName(teamName);
			} catch (LocationException e) {
				AccessChecker.finish(auditId, false, e.getMessage());
				throw new TeamCountException(e);
			}
			UserEntity user = null;
			try {
				user = UserRepository.getInstance().getUserByName(userName);
			} catch (UserNotFoundException e) {
				AccessChecker.finish(auditId, false, e.getMessage());
				throw new TeamCountException(e);
			}
			Set<UserEntity> delegatedUsers = team.getDelegatedUsers();
			delegatedUsers.add(user);
			team.setDelegatedUsers(delegatedUsers);
			try {
				TeamQueryFacade.getInstance().updateTeamEntity(team);
				AccessChecker.finish(auditId, true, null);
			} catch (LocationException e) {
				AccessChecker.finish(auditId, false, e.getMessage());
				throw new TeamCountException(e);
			}
		} else {
			throw new ServiceException();
		}
	}
	
	/**
	 * Mirrors removeUserFromTeam on the delegated set, matching by user name. It makes no authz
	 * refresh, and when no name matches the update still saves and is audited as successful.
	 */
	public static void demoteFromTeamAdmin(UserDAO currentUser,
			String teamName, String userName) throws ServiceException,
			TeamCountException {
		if (currentUser != null) {
			UUID auditId = AccessChecker.begin(currentUser,
					"demoteFromTeamAdmin", teamName, userName);
			logger.info("Demoting user " + userName + " from team " + teamName);
			TeamEntity team = null;
			try {
				team = TeamQueryFacade.getInstance().findTeamByName(teamName);
			} catch (LocationException e) {
				AccessChecker.finish(auditId, false, e.getMessage());
				throw new TeamCountException(e);
			}
			UserEntity userToRemove = null;
			Set<UserEntity> delegatedUsers = team.getDelegatedUsers();
			for (UserEntity user : delegatedUsers) {
				if (user.getUserName().equals(userName)) {
					userToRemove = user;
					break;
				}
			}
			delegatedUsers.remove(userToRemove);
			team.setDelegatedUsers(delegatedUsers);
			try {
				TeamQueryFacade.getInstance().updateTeamEntity(team);
				AccessChecker.finish(auditId, true, null);
			} catch (LocationException e) {
				AccessChecker.finish(auditId, false, e.getMessage());
				throw new TeamCountException(e);
			}
		} else {
			throw new ServiceException();
		}
	}
	
	
	/**
	 * Find teams in which specified user is a member.
	 *
	 */
	public static List<TeamDAO> listTeamsOfUser(UserDAO user, String loginName)
			throws LocationException {
		List<TeamDAO> teamList = new ArrayList<TeamDAO>();
		List<TeamEntity> teamEntities = TeamQueryFacade.getInstance()
				.findTeamsOfUser(user);
		// The query is driven by the user argument, and loginName is only handed to each TeamDAO
		// together with the flag true.
		for (TeamEntity teamEntity : teamEntities) {
			teamList.add(new TeamDAO(teamEntity, loginName, true));
		}
		return teamList;
	}
	
	/**
	 * There is no null check here, so currentUser must be non-null, because its user name is read
	 * for every team built.
	 */
	public static List<TeamDAO> listTeams(UserDAO currentUser) {
		List<TeamDAO> teamList = new ArrayList<TeamDAO>();
		List<TeamEntity> teamEntities = TeamQueryFacade.getInstance()
				.findTeamsForUser(currentUser);
		for (TeamEntity teamEntity : teamEntities) {
			teamList.add(new TeamDAO(teamEntity, currentUser.getUserName()));
		}
		return teamList;
	}
	
	/**
	 * The team is deleted by the DAO's id, and its name is used only for logging and the audit.
	 * The authz file is regenerated afterwards so the deleted team drops out of it.
	 */
	public static void deleteTeam(UserDAO currentUser, TeamDAO team)
			throws ServiceException, TeamCountException {
		if (currentUser != null) {
			UUID auditId = AccessChecker.begin(currentUser, "deleteTeam",
					team);
			logger.info("Deleting team " + team.getName());
			try {
				TeamQueryFacade.getInstance().deleteTeamById(team.getId());
				AccessChecker.finish(auditId, true, null);
			} catch (LocationException e) {
				AccessChecker.finish(auditId, false, e.getMessage());
				throw new TeamCountException(e);
			}
			try {

				AuthzFileManager.updateAuthzFile();
			} catch (AuthzException e) {
				throw new TeamCountException(e);
			}
		} else {
			throw new ServiceException();
		}
	}
	
	/**
	 * Search team names.
	 * 
	 */
	public static List<String> searchTeamNames(String searchTerm)
			throws LocationException {
		List<String> teamNames = new ArrayList<String>();
		// Asks the facade for at most 20 names matching the term and copies them into a new list,
		// so the caller never holds the facade's list.
		List<String> teamResultNames = TeamQueryFacade.getInstance()
				.findTeamNames(searchTerm, 20);
		for (String teamName : teamResultNames) {
			teamNames.add(teamName);
		}
		return teamNames;
	}
	
	/**
	 * Get Team by name.
	 * 
	 */
	public static TeamDAO getTeam(String teamName) throws LocationException {
		// Unlike getTeamById, there is no null check on the lookup result before it is wrapped.
		TeamEntity teamEntity = TeamQueryFacade.getInstance().findTeamByName(teamName);
		return new TeamDAO(teamEntity);
	}
	
	/**
	 * Get Team by Id.
	 * 
	 */
	public static TeamDAO getTeamById(int teamId,UserDAO currentUser) throws LocationException {
		TeamEntity teamEntity = TeamQueryFacade.getInstance().findTeamById(teamId);
		// A missing id is turned into a LocationException, the same type the facade itself throws,
		// so callers handle one failure type.
		if (teamEntity == null) {
			throw new LocationException("Invalid Team");
		}
		return new TeamDAO(teamEntity,currentUser.getUserName());
	}
	
	public static TeamDAO getTeamByName(String loginName, String teamName) throws LocationException {
		TeamEntity teamEntity = TeamQueryFacade.getInstance().findTeamByName(teamName);
		return new TeamDAO(teamEntity, loginName);
	}
	
	/**
	 * Check if team name exists.
	 * 
	 */
	public static boolean teamExists(String teamName) throws ServiceException {
		// Existence is judged only by whether findTeamByName throws, and the returned entity is
		// not inspected. Any exception, not just LocationException, yields false.
		try {
			TeamQueryFacade.getInstance().findTeamByName(teamName);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	public static void updateTeam(UserDAO currentUser, TeamDAO team)
			throws ServiceException, TeamCountException {
		if (currentUser != null) {
			UUID auditId = AccessChecker.begin(currentUser, "updateTeam",
					team);
			logger.info("Updating team " + team.getName());
			try {
				// Loads the stored entity by the DAO's id and copies the editable fields onto it.
				// Members, delegated users and repositories come from the loaded entity and are
				// saved unchanged.
				TeamEntity oldTeam = TeamQueryFacade.getInstance().findTeamById(team.getId());
				TeamEntity newTeam = applyTeamFields(oldTeam, team);
				TeamQueryFacade.getInstance().updateTeamEntity(newTeam);
				AccessChecker.finish(auditId, true, null);
			} catch (LocationException e) {
				AccessChecker.finish(auditId, false, e.getMessage());
				throw new TeamCountException(e);
			}
			try {
				AuthzFileManager.updateAuthzFile();
			} catch (AuthzException e) {
				throw new TeamCountException(e);
			}
		} else {
			throw new ServiceException();
		}
	}
	
	/**
	 * Overwrites the avatar, name and description on the given entity and returns that same
	 * instance rather than a copy.
	 */
	private static TeamEntity applyTeamFields(TeamEntity teamEntity,
			TeamDAO team) {
		teamEntity.setAvatarImage(team.getAvatarImage());
		teamEntity.setName(team.getName());
		teamEntity.setDescription(team.getDescription());
		return teamEntity;
	}
	
	/**
	 * Get all resource Ids for the repos of the team.
	 * 
	 */
	public static Set<String> getRepositoryKeys(String teamName)
			throws LocationException {
		// Keys from the plain, read-only and read-write repository sets are merged into one Set.
		// For example, repository 5 in both the read-only and read-write sets yields a single
		// "REPO__5".
		Set<String> repoKeys = new HashSet<String>();
		TeamEntity team = TeamQueryFacade.getInstance().getTeamWithRepositories(teamName);
		Set<RepositoryEntity> repos = team.getRepositories();
		for (RepositoryEntity repo : repos) {
			repoKeys.add("REPO__" + repo.getId());
		}
		Set<RepositoryEntity> roRepos = team.getReadOnlyRepos();
		for (RepositoryEntity repo : roRepos) {
			repoKeys.add("REPO__" + repo.getId());
		}
		Set<RepositoryEntity> rwRepos = team.getReadWriteRepos();
		for (RepositoryEntity repo : rwRepos) {
			repoKeys.add("REPO__" + repo.getId());
		}
		return repoKeys;
	}
	
	/**
	 * Returns the facade's team count as text. The initial value is never returned, because the
	 * method either assigns the count's string or throws TeamCountException.
	 */
	public static String getNumberOfTeams() throws TeamCountException {
		
		String numberOfTeams = "";
		try {
			numberOfTeams = TeamQueryFacade.getInstance().getNumberOfTeams().toString();
		} catch (LocationException e) {
			throw new TeamCountException(e);
		}
		return numberOfTeams;
	}

}
