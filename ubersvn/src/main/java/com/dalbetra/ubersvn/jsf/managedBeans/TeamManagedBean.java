package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.RepositoryNotFoundException;
import com.dalbetra.ubersvn.admin.exceptions.TeamCountException;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.admin.TeamService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.persistence.TeamQueryFacade;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.TeamDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.TeamEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.primefaces.component.datatable.DataTable;
import org.primefaces.context.RequestContext;
import org.primefaces.model.LazyDataModel;
import org.primefaces.model.SortOrder;

@ManagedBean(name = "teamManagedBean")
@ViewScoped
public class TeamManagedBean extends BasePage {
  // Serial ID must be changed if data structure changes.
  private static final long serialVersionUID = -4414899550732618119L;

  // Fields for wizard dialog.
  private TeamDAO team = new TeamDAO();

  // Must be set in order for delete action to work for right team.
  private TeamDAO selectedTeamToDelete;

  // Team selected in the lazy teams datatable.
  private TeamDAO selectedTeam;

  private LazyDataModel<TeamDAO> lazyTeamsModel;

  private String filterValue = "";

  private String wizardRepoName = "";

  private String wizardUserName = "";

  // List of usernames to assign to newly created team.
  private List<String> usersToAdd = new ArrayList<String>();

  // List of repository names to the newly created team to have access to.
  private List<String> reposToAdd = new ArrayList<String>();

  private String userToRemove;

  private String repoToRemove;

  // Number of newest user names to display in wizard container (sidebar).
  private int lastUserDisplaySize = 3;

  private int lastRepoDisplaySize = 3;

  private int tablePageSize = 15;

  /**
   * Create an instance of {@link TeamManagedBean}.
   *
   * @see BasePage
   */
  public TeamManagedBean() {
    setTeamFilterInSession();
    // Load teams model after filter value set in session.
    loadLazyTeamsModel();
  }

  /**
   * Load the Lazy team data model.
   * <p>
   * Note: {@link #setTeamFilterInSession} should be called before this method.
   */
  private void loadLazyTeamsModel() {
    lazyTeamsModel = new LazyDataModel<TeamDAO>() {

      /**
       * SerialVersionUID used to temper check and ensure serialized and
       * de-serialized classes are compatible.
       */
      private static final long serialVersionUID = 1L;

      @Override
      public List<TeamDAO> load(final int first, final int pageSize, final String sortField, final SortOrder sortOrder,
          final Map<String, String> filters) {
        // Reset table selection.
        resetTableSelection();
        // Count TeamEntities matching current User and filter value.
        setTeamsRowCount();

        List<TeamDAO> teamsList = new ArrayList<TeamDAO>();
        populateTeamData(teamsList, first, pageSize, sortField, sortOrder == SortOrder.ASCENDING);

        // Return the payload.
        return teamsList;
      }
    };

    setTeamsRowCount();
  }

  /**
   * Get the total count of teams from TeamQueryFacade.
   *
   * @see TeamQueryFacade
   */
  private void setTeamsRowCount() {
    // Count TeamDAOs matching current User and filter value.
    long totalRows = TeamQueryFacade.getInstance().countTeams(getCurrentUser(), getTeamFilterInSession());

    if (totalRows != 0) {
      RequestContext requestCtxt = RequestContext.getCurrentInstance();
      if (requestCtxt != null) {
        requestCtxt.addCallbackParam("totalRecords", totalRows);
      }

      lazyTeamsModel.setRowCount((int) totalRows);
    }
    else {
      lazyTeamsModel.setPageSize(1);
    }
  }

  /**
   * Clear the values within the {@link DataTable} selection feature.
   */
  private void resetTableSelection() {
    DataTable teamTable = (DataTable) FacesContext.getCurrentInstance().getViewRoot().findComponent("mainPortalForm:teamTableId");
    // Clear table selection.
    if (teamTable != null) {
      teamTable.reset();
      teamTable.setSelection(null);
    }
  }

  /**
   * Populate provided list with {@link TeamDAO}s.
   */
  private void populateTeamData(final List<TeamDAO> teamsList, final int first, final int pageSize, final String sortField, final boolean sortOrder) {
    // Get page of TeamEntities for current user.
    List<TeamEntity> teams = TeamQueryFacade.getInstance().listTeamsPage(getCurrentUser(), first, pageSize, sortField, sortOrder, getTeamFilterInSession());

    // Transform TeamEntities into TeamDAOs.
    for (TeamEntity iEntity : teams) {
      teamsList.add(new TeamDAO(iEntity));
    }
  }

  /**
   * Create a new team.
   * @return a {@link String} containing the full path to the page for viewing teams.
   */
  public String createTeam() {
    try {
      // Create Team.

      UserDAO currUser = getCurrentUser();

      TeamService.createTeam(currUser, team);

      // Add Users.
      for (String userName : usersToAdd) {
        try {
          TeamService.addUserToTeam(currUser, team.getName(), team.getId(), userName);
        } catch (TeamCountException tce) {
          // Ignored.
        }
      }

      // Grant access to Repositories.
      for (String repo : reposToAdd) {
        try {
          RepositoryDAO repoDAO = RepositoryService.getRepositoryByName(repo);
          RepositoryService.addTeamToRepository(getCurrentUser(), repoDAO, team);
        } catch (RepositoryNotFoundException rnfe) {
          // No Repository found.  Do nothing.
        } catch(JenkinsException je) {
          je.printStackTrace();
        }

      }

      FacesMessages.addInfoMessage("teamCreated", new Object[] { team.getName() }, true);

    } catch (TeamCountException tce) {
      FacesMessages.addErrorMessage("teamNotCreated", new Object[] {team.getName(), tce.getMessage()}, true);
    } catch (ServiceException e) {
      e.printStackTrace();
      FacesMessages.addErrorMessage("teamCreationFailed", new Object[] { team.getName() }, true);
    }

    return "/views/platform/teams/viewTeams?faces-redirect=true";
  }

  public String deleteTeams() {

    int deleteCount = 0;

    if (selectedTeamToDelete != null) {

      try {

        TeamService.deleteTeam(getCurrentUser(), selectedTeamToDelete);

        // We made it this far, delete must be OK.
        deleteCount++;
      } catch (TeamCountException tce) {
        FacesMessages.addInfoMessage("teamsDeleteError", new Object[] { tce.getMessage() }, true);
      } catch (ServiceException e) {
        e.printStackTrace();
      } finally {
        FacesMessages.addInfoMessage("teamsDeleted", new Object[] { deleteCount }, true);
      }
    }
    return "/views/platform/teams/viewTeams?faces-redirect=true";
  }

  /**
   * Store the current filter value in the session.
   *
   * @param pActionEvent
   */
  public void updateFilter(final ActionEvent pActionEvent) {
    // Update teams filter in session.
    setTeamFilterInSession();
  }

  /**
   * Set this bean's {@link TeamDAO}.
   *
   * @param pTeam
   */
  public void setTeam(final TeamDAO pTeam) {
    team = pTeam;
  }

  /**
   * Get this bean's {@link TeamDAO}.
   *
   * @return a {@link TeamDAO}
   */
  public TeamDAO getTeam() {
    return team;
  }

  /**
   * Set the current subject's selected {@link TeamDAO}.
   *
   * @param pSelectedTeam
   */
  public void setSelectedTeam(final TeamDAO pSelectedTeam) {
    selectedTeam = pSelectedTeam;
  }

  /**
   * Get the current subject's selected {@link TeamDAO}.
   *
   * @return a {@link TeamDAO}
   */
  public TeamDAO getSelectedTeam() {
    return selectedTeam;
  }

  /**
   * Get the {@link #lazyTeamsModel}.
   *
   * @return the lazyTeamsModel
   */
  public LazyDataModel<TeamDAO> getLazyTeamsModel() {
    return lazyTeamsModel;
  }

  /**
   * Set the {@link #lazyTeamsModel}.
   *
   * @param pLazyTeamsModel
   */
  public void setLazyTeamsModel(final LazyDataModel<TeamDAO> pLazyTeamsModel) {
    lazyTeamsModel = pLazyTeamsModel;
  }

  /**
   * Invoke Team Profile View page for selected {@link TeamDAO}.
   * <p>
   * Set teamId as query string param.
   *
   * @return a {@link String} containing the url of the targeted view id.
   */
  public String viewTeamProfile() {
    // Set selected team in session.
    setSelectedTeamInSession(selectedTeam);
    // Pass in teamId as requested team.
    String teamIdQuery = "&teamId=" + selectedTeam.getId();

    return "/views/platform/teams/teamProfile.jsf?faces-redirect=true" + teamIdQuery;
  }

  /**
   * {@link RepositoryDAO} auto completion method.
   *
   * @param pPartialRepoName
   * @return {@link List} of completed repository names.
   */
  public List<String> autoCompleteRepoName(final String pPartialRepoName) {

    List<String> results = null;

    try {
      results = RepositoryService.findRepositoryNames(pPartialRepoName, this.getCurrentUser());
    } catch(JenkinsException je) {
      je.printStackTrace();
    }

    // Remove results that are already in team.
    if (results != null && results.size() > 0) {
      for (String repo : reposToAdd) {
        if (results.contains(repo)) {
          results.remove(repo);
        }
      }
    }

    return results;
  }

  /**
   * {@link UserDAO} auto completion method.
   *
   * @param pPartialUserName
   * @return {@link List} of user names for auto completion input.
   */
  public List<String> autoCompleteUserName(final String pPartialUserName) {
    List<String> results = null;

    try {
      results = UserManager.searchUserNames(pPartialUserName);
    } catch (UserNotFoundException e) {
      e.printStackTrace();
    }

    // Remove results that are already in team.
    if (results != null && results.size() > 0) {
      for (String user : usersToAdd) {
        if (results.contains(user)) {
          results.remove(user);
        }
      }
    }

    return results;
  }

  /**
   * Add the dialog's captured user name to users list
   */
  public void addWizardUser() {
    if (wizardUserName != null && !wizardUserName.isEmpty()) {
      usersToAdd.add(wizardUserName);
      // Clear user name.
      wizardUserName = "";
    }
  }

  /**
   * Add the dialog's captured repository name to repositories list
   */
  public void addWizardRepo() {
    if (wizardRepoName != null && !wizardRepoName.isEmpty()) {
      reposToAdd.add(wizardRepoName);
      // Clear repository name.
      wizardRepoName = "";
    }
  }

  /**
   * Set this bean's {@link #wizardRepoName}.
   *
   * @param pWizardRepoName the wizardRepoName to set
   */
  public void setWizardRepoName(final String pWizardRepoName) {
    wizardRepoName = pWizardRepoName;
  }

  /**
   * Get this bean's {@link #wizardRepoName}.
   *
   * @return the wizardRepoName
   */
  public String getWizardRepoName() {
    return wizardRepoName;
  }

  /**
   * Set this bean's {@link #wizardUserName}.
   *
   * @param pWizardUserName the wizardUserName to set
   */
  public void setWizardUserName(final String pWizardUserName) {
    wizardUserName = pWizardUserName;
  }

  /**
   * Get this bean's {@link #wizardUserName}.
   *
   * @return the wizardUserName
   */
  public String getWizardUserName() {
    return wizardUserName;
  }

  /**
   * Set {@link #usersToAdd}.
   *
   * @param pUsersToAdd the usersToAdd to set
   */
  public void setUsersToAdd(final List<String> pUsersToAdd) {
    usersToAdd = pUsersToAdd;
  }

  /**
   * Get {@link #usersToAdd}.
   *
   * @return the usersToAdd
   */
  public List<String> getUsersToAdd() {
    return usersToAdd;
  }

  /**
   * Set {@link #reposToAdd}.
   *
   * @param pReposToAdd the reposToAdd to set
   */
  public void setReposToAdd(final List<String> pReposToAdd) {
    reposToAdd = pReposToAdd;
  }

  /**
   * Get {@link #reposToAdd}.
   *
   * @return the reposToAdd
   */
  public List<String> getReposToAdd() {
    return reposToAdd;
  }

  /**
   * @return List of users to assign to new team.
   */
  public List<String> getLastVisibleUsersToAdd() {
    List<String> latestUsers = new ArrayList<String>();

    int size = usersToAdd.size();

    if (size < 1) {
      return latestUsers;
    }

    for (int index = (size - 1); index >= 0; index--) {
      latestUsers.add(usersToAdd.get(index));
      if (latestUsers.size() == lastUserDisplaySize) {
        break;
      }
    }
    return latestUsers;
  }

  /**
   * @return List of repositories for team to access.
   */
  public List<String> getLastVisibleReposToAdd() {
    List<String> latestRepos = new ArrayList<String>();

    int size = reposToAdd.size();

    if (size < 1) {
      return latestRepos;
    }

    for (int index = (size - 1); index >= 0; index--) {
      latestRepos.add(reposToAdd.get(index));
      if (latestRepos.size() == lastRepoDisplaySize) {
        break;
      }
    }
    return latestRepos;
  }

  /**
   * Remove selected user from team addition list.
   */
  public void removeWizardUser() {
    if (usersToAdd.contains(userToRemove)) {
      usersToAdd.remove(userToRemove);
    }
    userToRemove = "";
  }

  /**
   * Remove selected repository from repository addition list.
   */
  public void removeWizardRepo() {
    if (reposToAdd.contains(repoToRemove)) {
      reposToAdd.remove(repoToRemove);
    }
    repoToRemove = "";
  }

  /**
   * @return true if more users were added than the max display count.
   */
  public boolean isMoreThanVisibleUsers() {
    boolean isMore = false;

    if (usersToAdd.size() > lastUserDisplaySize) {
      isMore = true;
    }

    return isMore;
  }

  /**
   * @return true if more repositories were added than the max display count.
   */
  public boolean isMoreThanVisibleRepos() {
    boolean isMore = false;

    if (reposToAdd.size() > lastRepoDisplaySize) {
      isMore = true;
    }

    return isMore;
  }

  /**
   * Retrieve the total count of users to assign to team.
   *
   * @return get size of {@link #usersToAdd}
   */
  public int getUsersToAddCount() {
    int totalCount = 0;
    if (usersToAdd != null) {
      totalCount = usersToAdd.size();
    }
    return totalCount;
  }

  /**
   * Retrieve the total count of repositories to assign to team.
   *
   * @return get size of {@link #reposToAdd}
   */
  public int getReposToAddCount() {
    int totalCount = 0;
    if (reposToAdd != null) {
      totalCount = reposToAdd.size();
    }
    return totalCount;
  }

  /**
   * Set {@link #userToRemove}.
   *
   * @param pUserToRemove the userToRemove to set
   */
  public void setUserToRemove(final String pUserToRemove) {
    userToRemove = pUserToRemove;
  }

  /**
   * Get {@link #userToRemove}.
   *
   * @return the userToRemove
   */
  public String getUserToRemove() {
    return userToRemove;
  }

  /**
   * Set {@link #repoToRemove}.
   *
   * @param pRepoToRemove the repoToRemove to set
   */
  public void setRepoToRemove(final String pRepoToRemove) {
    repoToRemove = pRepoToRemove;
  }

  /**
   * Get {@link #repoToRemove}.
   *
   * @return the repoToRemove
   */
  public String getRepoToRemove() {
    return repoToRemove;
  }

  /**
   * Determine if the paginator is shown or not.
   *
   * @return true if number of rows in table exceeds tablePageSize.
   */
  public boolean isShowPaginator() {
    if (lazyTeamsModel.getRowCount() > tablePageSize) {
      return true;
    }
    return false;
  }

  /**
   * Get {@link #tablePageSize}.
   *
   * @return the tablePageSize
   */
  public int getTablePageSize() {
    return tablePageSize;
  }

  /**
   * Set {@link #tablePageSize}.
   *
   * @param pTablePageSize the tablePageSize to set
   */
  public void setTablePageSize(int pTablePageSize) {
    this.tablePageSize = pTablePageSize;
  }

  /**
   * Add team filter value to the session.
   */
  public void setTeamFilterInSession() {
    getSession().setAttribute("teamFilter", filterValue);
  }

  /**
   * Retrieve the team filter value from the current session.
   *
   * @return a {@link String} of the stored filter, or an empty string if none is set.
   */
  public String getTeamFilterInSession() {
    Object teamFilterObj = getSession().getAttribute("teamFilter");
    if (teamFilterObj != null) {
      return (String) teamFilterObj;
    }
    return "";
  }

  /**
   * Set the team to be deleted.
   *
   * @param pSelectedTeamToDelete
   */
  public void setSelectedTeamToDelete(final TeamDAO pSelectedTeamToDelete) {
    selectedTeamToDelete = pSelectedTeamToDelete;
  }

  /**
   * @return the team to be deleted.
   */
  public TeamDAO getSelectedTeamToDelete() {
    return selectedTeamToDelete;
  }

  /**
   * Set the filter value for the teams table.
   *
   * @param pFilterValue
   */
  public void setFilterValue(String pFilterValue) {
    this.filterValue = pFilterValue;
  }

  /**
   * Get this bean's filterValue.
   *
   * @return the filterValue
   */
  public String getFilterValue() {
    return filterValue;
  }
}
