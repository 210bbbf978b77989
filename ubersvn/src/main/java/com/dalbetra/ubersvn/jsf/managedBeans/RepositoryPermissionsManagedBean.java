package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.PasswordResetException;
import com.dalbetra.ubersvn.admin.exceptions.RepositoryException;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.admin.TeamService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.persistence.exceptions.LocationException;
import com.dalbetra.ubersvn.dao.RepoPermissionDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.TeamDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.servlet.http.HttpServletRequest;

@ManagedBean(name="repositoryPermissionsManagedBean")
@ViewScoped
public class RepositoryPermissionsManagedBean extends BasePage
{

	private static final long serialVersionUID = 878190185902852402L;

	private RepositoryDAO repo;
	private String permissionNameToAdd = "";
	private RepoPermissionDAO permissionNameToRemove;
	private List<RepoPermissionDAO> repoPermissionsToAdd = new ArrayList<RepoPermissionDAO>();
	private Map<String, RepoPermissionDAO> repoPermissionsMap;
	private int tablePageSize = 13;
	private String nameNotFound;

	public RepositoryPermissionsManagedBean()
	{
		populateRepo(false);
	}

	private void populateRepo(boolean forceRefresh)
	{
		if (repo == null || forceRefresh)
		{
			// Retrieve the selected repository.
			String repoName = getSelectedRepoFromSession();

			//Check to see if the string is empty, avoids exception on getting repo.
			if (repoName != null && !repoName.isEmpty())
			{
				try
				{
					repo = RepositoryService.getRepositoryByNameForUser(repoName, getCurrentUser().getUserName());
				}catch (JenkinsException e)
				{
					e.printStackTrace();
					addInvalidObjectMessage("invalidRepo");
					getFacesContext().getApplication().getNavigationHandler().handleNavigation(getFacesContext(),
							null, "/views/platform/repository/viewRepositories?faces-redirect=true");
				}
			}

			if (repo != null)
			{
				repoPermissionsToAdd = repo.getRepoPermissions();
				repoPermissionsMap = repo.getRepoPermissionsMap();
			}
		}
	}

	public RepositoryDAO getRepo()
	{
		return repo;
	}

	public void setRepo(RepositoryDAO repo)
	{
		this.repo = repo;
	}

	public void addPermission()
	{
		//Only if the user input is valid.
		if (permissionNameToAdd != null && !permissionNameToAdd.isEmpty())
		{
			//Check for a duplicate before adding user/team to the list.
			for (RepoPermissionDAO permission : repoPermissionsToAdd)
			{
				if (permission.getName().equals(permissionNameToAdd))
				{
					return;
				}
			}

			//Check if the name belongs to a user or a team.
			UserDAO user = null;
			TeamDAO team = null;
			RepoPermissionDAO permModifiedDAO = null;

			try
			{
				user = UserManager.getUserByName(permissionNameToAdd);
			} catch (UserNotFoundException e)
			{
				//Check if it's a team.
			}
			if (user != null)
			{
				permModifiedDAO = new RepoPermissionDAO(user, repo.getName(), false);
			}

			try
			{
				team = TeamService.getTeam(permissionNameToAdd);
			} catch (LocationException e)
			{
				//Did not find the team either. Will display an error message.
			}
			if (team != null)
			{
				permModifiedDAO = new RepoPermissionDAO(team);
			}

			if (permModifiedDAO != null)
			{
				//Add to the internal to objects
				//The update call is done later when the user presses on Save.
				repoPermissionsToAdd.add(0, permModifiedDAO);
				repoPermissionsMap.put(permModifiedDAO.getName(), permModifiedDAO);

				//Clear the UI name.
				permissionNameToAdd = "";
			}else
			{
				//Show an error message and also keep the name.
				nameNotFound = permissionNameToAdd;
			}
		}
	}

	/**
	 * Parses all the component data from the HTTP request and creates a list to update SVN permissions with.
	 * @param adminNames		Pass an empty list to populate with components to be made admins.
	 * @param nonAdminNames		Pass an empty list to populate with components not to be made admins.
	 */
	private void parseRequestData(List<String> adminNames, List<String> nonAdminNames)
	{
		HttpServletRequest request = (HttpServletRequest)FacesContext.getCurrentInstance().getExternalContext().getRequest();
		String permRequestName = "";
		Enumeration<String> paramNames = request.getParameterNames();

		//Parse all parameters to find the Permissions.
		while (paramNames.hasMoreElements())
		{
			permRequestName = paramNames.nextElement();

			//Get all user drop downs Permissions values ( usernames on dropdowns are prefixed by the following text )
			if (permRequestName.startsWith("PERM__"))
			{
				//Name of the user being evaluated.
				String permissionName = permRequestName.substring("PERM__".length());
				RepoPermissionDAO permModifiedDAO = repoPermissionsMap.get(permissionName);
				String permission = request.getParameter(permRequestName);
				System.err.println(permRequestName + " " + permission);

				//The admin choice is stored as read-write access plus the repo admin flag.
				//Keep the user names provided so that the admin can be set after.
				if (permission.equals("admin"))
				{
					//Set the repo permission access rights.
					permission = "rw";
					if (permModifiedDAO != null)
					{
						if (adminNames != null)
							adminNames.add(permissionName);
						permModifiedDAO.setDelegatedRepoAdmin(true);
					}
				}else
				{
					//Otherwise set the user as non repo-admin.
					//Team permissions are left unchanged.
					if (permModifiedDAO != null && !permModifiedDAO.isTeamPermission())
					{
						permModifiedDAO.setDelegatedRepoAdmin(false);
						if (nonAdminNames != null)
							nonAdminNames.add(permissionName);
					}
				}

				//Update DAO object with changes.
				if (permModifiedDAO != null)
				{
					permModifiedDAO.setAuthzPermission(permission);
					repoPermissionsMap.put(permModifiedDAO.getName(), permModifiedDAO);
				}
			}
		}
	}

	public void removePermission()
	{
		if (permissionNameToRemove != null)
		{
			//Remove the selected permission name from internal DAO representations.
			RepoPermissionDAO permModifiedDAO = repoPermissionsMap.remove(permissionNameToRemove.getName());
			repoPermissionsToAdd.remove(permModifiedDAO);
			//Clear user selection.
			permissionNameToRemove = null;
		}
		//Forcing save to reflect changes on the file.
		savePermissions();
	}

	/**
	 * Auto completes text based on the user names and team names given.
	 * @param filterText	Text to be used to search by.
	 * @return the user and team names matching filterText that have no permission entry yet
	 */
	public List<String> autoCompletePermissionNames(final String filterText)
	{
		List<String> newPerms = new ArrayList<String>(0);

		try
		{
			newPerms.addAll(UserManager.searchUserNames(filterText));
			newPerms.addAll(TeamService.searchTeamNames(filterText));
		} catch (UserNotFoundException e)
		{
			//Ignore.
		} catch (LocationException e)
		{
			//Ignore
		}

		for (RepoPermissionDAO permission : repoPermissionsToAdd)
		{
			if (newPerms.contains(permission.getName()))
				newPerms.remove(permission.getName());
		}
		return newPerms;
	}

	public int getTablePageSize()
	{
		return tablePageSize;
	}

	public void setTablePageSize(int tablePageSize)
	{
		this.tablePageSize = tablePageSize;
	}

	public void setPermissionNameToAdd(String permissionNameToAdd)
	{
		this.permissionNameToAdd = permissionNameToAdd;
	}

	public String getPermissionNameToAdd()
	{
		return permissionNameToAdd;
	}

	public void setPermissionNameToRemove(RepoPermissionDAO permissionNameToRemove)
	{
		this.permissionNameToRemove = permissionNameToRemove;
	}

	public RepoPermissionDAO getPermissionNameToRemove()
	{
		return permissionNameToRemove;
	}

	public void setRepoPermissionsToAdd(List<RepoPermissionDAO> repoPermissionsToAdd)
	{
		this.repoPermissionsToAdd = repoPermissionsToAdd;
	}

	public List<RepoPermissionDAO> getRepoPermissionsToAdd()
	{
		return repoPermissionsToAdd;
	}

	/**
	 * Called when the save Permissions button is pressed.
	 */
	public void savePermissions()
	{
		//Keep track of which names become repo admins and which do not.
		List<String> repoNonAdminNames = new ArrayList<String>();
		List<String> repoAdminNames = new ArrayList<String>();

		//Parse the Permissions on all the fields.
		parseRequestData(repoAdminNames, repoNonAdminNames);

		try
		{
			//Updated all the permissions of the properties cached.
			RepositoryService.updateRepositoryPermissions(getCurrentUser(), repo, repoPermissionsMap);
		} catch (com.dalbetra.ubersvn.common.ServiceException e)
		{
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoPermissionsNotSaved", new Object[] {}, false);
			return;
		} catch (RepositoryException e)
		{
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoPermissionsNotSaved", new Object[] {}, false);
			return;
		}

		//Update RepoAdmin field.
		try
		{
			UserManager.setRepoAdmins(getCurrentUser(), repo ,repoAdminNames, true);
		} catch (com.dalbetra.ubersvn.common.ServiceException e)
		{
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoPermissionsNotSaved", new Object[] {}, false);
		} catch (PasswordResetException e)
		{
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoPermissionsNotSaved", new Object[] {}, false);
		}
		try
		{
			UserManager.setRepoAdmins(getCurrentUser(), repo ,repoNonAdminNames, false);
		} catch (com.dalbetra.ubersvn.common.ServiceException e)
		{
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoPermissionsNotSaved", new Object[] {}, false);
		} catch (PasswordResetException e)
		{
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoPermissionsNotSaved", new Object[] {}, false);
		}

		//Show a message for a name that was not found as a user or team.
		if (nameNotFound != null)
		{
			FacesMessages.addErrorMessage("addRepoPermissionsNotFound", new Object[]{nameNotFound}, false);
			//Clear name that was not found.
			nameNotFound = null;
		}

		//Reload the repository to have the latest permissions displayed.
		populateRepo(true);
	}
}
