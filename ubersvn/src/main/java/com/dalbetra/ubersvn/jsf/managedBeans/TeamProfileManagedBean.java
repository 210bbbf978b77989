package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.RepositoryNotFoundException;
import com.dalbetra.ubersvn.admin.exception.TagException;
import com.dalbetra.ubersvn.admin.exceptions.TeamCountException;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.admin.TagService;
import com.dalbetra.ubersvn.admin.TeamService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.persistence.exceptions.LocationException;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.imaging.ImageProcessingException;
import com.dalbetra.ubersvn.imaging.ImageUtils;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.TeamDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.faces.application.ConfigurableNavigationHandler;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;

/**
 * {@link ManagedBean} for supporting all {@link TeamDAO} profile services.
 */
@ManagedBean(name = "teamProfileManagedBean")
@ViewScoped
public class TeamProfileManagedBean extends BasePage {

  private static final long serialVersionUID = -5218594767521380326L;

  private TeamDAO team;

  private UserDAO userToRemove;

  private UserDAO userToMote;

  private String profileAddUserName;

  private String profileAddRepoName;

  private RepositoryDAO repoToRemove;

  // Limit repos and user rows to display within team profile.
  private int maxReposToDisplay = 18;

  private int maxUsersToDisplay = 18;

  /**
   * Id of the team to load into the profile page.
   */
  private Long teamId;

  /**
   * Calls populateTeam() in order to initialize the Team Profile page data.
   */
  public TeamProfileManagedBean() {
    populateTeam(false);
  }

  /**
   * Load the team identified by {@link #teamId}.
   * <p>
   * Redirects to the teams list when the team is not available to the current user.
   */
  public void loadTeam() {

    if (getTeamId() != null) {
      ConfigurableNavigationHandler navigationHandler = (ConfigurableNavigationHandler) getFacesContext().getApplication().getNavigationHandler();

      try {
        ArrayList<TeamDAO> allTeams = (ArrayList<TeamDAO>) TeamService.listTeams(getCurrentUser());

        int id = teamId.intValue();

        TeamDAO team = TeamService.getTeamById(id, getCurrentUser());

        if (!allTeams.contains(team)) {
          addInvalidObjectMessage("invalidTeam");
          // Redirect to View Teams page
          navigationHandler.performNavigation("/views/platform/teams/viewTeams?faces-redirect=true");
        } else {
          setSelectedTeamInSession(team);
          populateTeam(true);
        }
      } catch (LocationException lex) {
        addInvalidObjectMessage("invalidTeam");
        // Redirect to View Teams page
        navigationHandler.performNavigation("/views/platform/teams/viewTeams?faces-redirect=true");
      }
    }
  }

  /**
   * Populate this bean's {@link #team} withe the current session's selected {@link TeamDAO}.
   *
   * @param pRefresh
   */
  private void populateTeam(final boolean pRefresh) {
    // Grab selectedTeam object and store in this backing bean.
    if (team == null || pRefresh) {
      String teamName = getSelectedTeamFromSession();

      if (teamName != null && !teamName.isEmpty()) {
        try {
          team = TeamService.getTeamByName(this.getCurrentUser().getUserName(), teamName);
        } catch (LocationException lex) {
          lex.printStackTrace();
        }
      }
    }
  }

  /**
   * Get the team the selected for the profile page.
   * @return the team
   */
  public TeamDAO getTeam() {
    return team;
  }

  /**
   * Set the team for the profile page.
   * @param pTeam the team to set
   */
  public void setTeam(final TeamDAO pTeam) {
    team = pTeam;
  }

  /**
   * Remove the selected team's {@link #userToRemove}.
   * @return a {@link String} containing the view id to display upon completion.
   */
  public String removeUserFromTeam() {
    try {
      TeamService.removeUserFromTeam(this.getCurrentUser(), team.getName(), userToRemove.getUserName());
    } catch (TeamCountException tce) {
      tce.printStackTrace();
      FacesMessages.addErrorMessage("teamUserNotRemoved", new Object[] { userToRemove.getUserName() }, true);
    } catch (ServiceException e) {
      e.printStackTrace();
      FacesMessages.addErrorMessage("teamUserNotRemoved", new Object[] { userToRemove.getUserName() }, true);
    }

    return "/views/platform/teams/teamProfile.jsf?faces-redirect=true";
  }

  /**
   * Promote {@link #userToMote} to a team administrator.
   * @return an empty {@link String}.
   */
  public String promoteToTeamAdmin() {
    try {
      TeamService.promoteToTeamAdmin(getCurrentUser(), team.getName(), userToMote.getUserName());
    } catch (ServiceException e) {
      e.printStackTrace();
    } catch (TeamCountException tce) {
      tce.printStackTrace();
    }
    populateTeam(true);
    return "";
  }

  /**
   * Demote the {@link #userToMote} out of a team administrator.
   * @return an empty {@link String}.
   */
  public String demoteFromTeamAdmin() {
    try {
      TeamService.demoteFromTeamAdmin(getCurrentUser(), team.getName(), userToMote.getUserName());
    } catch (ServiceException e) {
      e.printStackTrace();
    } catch (TeamCountException tce) {
      tce.printStackTrace();
    }
    populateTeam(true);
    return "";
  }

  /**
   * Set {@link #userToRemove}.
   * @param pUserToRemove the userToRemove to set
   */
  public void setUserToRemove(final UserDAO pUserToRemove) {
    this.userToRemove = pUserToRemove;
  }

  /**
   * Retrieve the {@link #userToRemove}.
   * @return the userToRemove
   */
  public UserDAO getUserToRemove() {
    return userToRemove;
  }

  /**
   * Update the selected team with changes to {@link #team}.
   *
   * @return a {@link String} containing the view id for the team profile page of the updated team.
   */
  public String updateTeam() {
    try {
      TeamService.updateTeam(getCurrentUser(), team);
    } catch (TeamCountException tce) {
      tce.printStackTrace();
    } catch (ServiceException e) {
      e.printStackTrace();
    }
    // Force update on team within session.
    this.setSelectedTeamInSession(this.getTeam());

    return "/views/platform/teams/teamProfile.jsf?faces-redirect=true";
  }

  /**
   * Retrieve the last selected tab from the session.
   *
   * @return the name of the selected tab.
   */
  public String getTeamTabToDisplay() {
    return this.getSelectedTeamTabFromSession();
  }

  /**
   * @return true if the selected tab is the team players tab.
   */
  public boolean getTeamPlayerPanel() {
    return this.getSelectedTeamTabFromSession().equals("teamUsersInnerTab");
  }

  /**
   * @return true if the selected tab is the team repositories tab.
   */
  public boolean getTeamRepoPanel() {
    return this.getSelectedTeamTabFromSession().equals("teamReposInnerTab");
  }

  /**
   * Select the team players tab and redirect the page back to the same view.
   * @return a {@link String} containing the view id of the team profile page.
   */
  public String selectTeamPlayersTab() {
    this.setSelectedTeamTabInSession("teamUsersInnerTab");
    return "/views/platform/teams/teamProfile.jsf?faces-redirect=true";
  }

  /**
   * Select the team repositories tab and redirect to the same view.
   *
   * @return a {@link String} containing the view id of the team profile page.
   */
  public String selectTeamReposTab() {
    this.setSelectedTeamTabInSession("teamReposInnerTab");
    return "/views/platform/teams/teamProfile.jsf?faces-redirect=true";
  }

  /**
   * User name auto completion method for the {@link #addTeamUser} method.
   * @param pPartialUserName
   * @return {@link List} of user names for auto completion input.
   */
  public List<String> autoCompleteUserName(final String pPartialUserName) {
    List<String> results = null;
    try
    {
      results = UserManager.searchUserNames(pPartialUserName);
    } catch (UserNotFoundException e)
    {
      e.printStackTrace();
    }

    // Remove results that are already part of team.
    if (results != null && results.size() > 0) {
      List<UserDAO> currentUsers=this.getTeam().getUsers();
      for (UserDAO user : currentUsers) {
        String uName = user.getUserName();
        if (results.contains(uName)) {
          results.remove(uName);
        }
      }
    }

    return results;
  }

  /**
   * {@link RepositoryDAO} auto completion method.
   * @param pPartialRepoName
   * @return {@link List} of completed repository names.
   */
  public List<String> autoCompleteRepoName(final String pPartialRepoName) {
    List<String> results = null;
    try{
      results = RepositoryService.findRepositoryNames(pPartialRepoName, this.getCurrentUser());
    } catch(JenkinsException je) {
      je.printStackTrace();
    }

    // Remove results that repository list for current team.
    if (results != null && results.size() > 0) {
      for (RepositoryDAO repo : team.getRepos()) {
        String repoName = repo.getName();
        if (results.contains(repoName)) {
          results.remove(repoName);
        }
      }
    }

    return results;
  }

  /**
   * Set this bean's profileAddUserName.
   * @param pProfileAddUserName the profileAddUserName to set
   */
  public void setProfileAddUserName(final String pProfileAddUserName) {
    profileAddUserName = pProfileAddUserName;
  }

  /**
   * Get this bean's profileAddUserName.
   * @return the profileAddUserName
   */
  public String getProfileAddUserName() {
    return profileAddUserName;
  }

  /**
   * Adds profileAddUserName to team's Users List
   */
  public void addTeamUser() {
    if (profileAddUserName != null && !profileAddUserName.isEmpty()) {

      try {
        TeamService.addUserToTeam(getCurrentUser(), team.getName(), team.getId(), profileAddUserName);
        this.populateTeam(true);
      } catch (TeamCountException tce) {
        tce.printStackTrace();
      } catch (ServiceException e) {
        e.printStackTrace();
      }

      // Clear user name.
      profileAddUserName = "";
    }
  }

  /**
   * Add the repositories name to the team's Repository List
   */
  public void addTeamRepo() {
    if (profileAddRepoName != null && !profileAddRepoName.isEmpty()) {

      try
      {
        RepositoryDAO repoDAO = RepositoryService.getRepositoryByName(profileAddRepoName);
        RepositoryService.addTeamToRepository(getCurrentUser(), repoDAO, team);
        this.populateTeam(true);
      } catch(RepositoryNotFoundException rnfe) {
        rnfe.printStackTrace();
      } catch(ServiceException se) {
        se.printStackTrace();
      } catch(JenkinsException je) {
        je.printStackTrace();
      }

      // Clear repository name.
      profileAddRepoName = "";
    }
  }

  public void removeTeamAccessToRepository() {

    try {
      RepositoryService.removeTeamFromRepository(getCurrentUser(), repoToRemove, team);
      this.populateTeam(true);
    } catch (ServiceException se) {
      se.printStackTrace();
    } catch (RepositoryNotFoundException rnfe) {
      rnfe.printStackTrace();
    }

    repoToRemove = null;
  }

  /**
   * Set the repository to remove for this team.
   * @param pRepoToRemove
   */
  public void setRepoToRemove(final RepositoryDAO pRepoToRemove) {
    repoToRemove = pRepoToRemove;
  }

  /**
   * Retrieve the the repository to remove for this team.
   * @return a {@link RepositoryDAO}
   */
  public RepositoryDAO getRepoToRemove() {
    return repoToRemove;
  }

  /**
   * Update team avatar image.  Callback from the file upload component.
   * @param pFileUploadEvent
   */
  public void handleAvatarUpload(final FileUploadEvent pFileUploadEvent) {
    String fileName = pFileUploadEvent.getFile().getFileName();
    long fileSize = pFileUploadEvent.getFile().getSize();

    if (fileName != null && !fileName.isEmpty()) {
      // Check if fileSize exceeds size in bytes (5 MB).
      if (fileSize > 5242880) {
        FacesMessages.addWarningMessage("avatarTooBig", new Object[] {}, true);
        return;
      }

      UploadedFile avatar = pFileUploadEvent.getFile();

      try {
        // Avatar image.
        BufferedImage img = ImageUtils.scaleImage(avatar.getInputstream(), 76, 76);
        team.setAvatarImage(ImageUtils.toByteArray(img));

        TeamService.updateTeam(getCurrentUser(), team);

        FacesMessages.addInfoMessage("avatarUpdated", new Object[] {}, true);
      } catch (IOException ioe) {
        FacesMessages.addErrorMessage("avatarUploadFailed", new Object[] {}, true);
      } catch (TeamCountException tce) {
        FacesMessages.addErrorMessage("teamUpdateFailed", new Object[]{}, true);
      } catch (ServiceException se) {
        se.printStackTrace();
      } catch (ImageProcessingException ipe) {
        FacesMessages.addErrorMessage("avatarUploadFailed", new Object[] {}, true);
      }
    }
  }

  /**
   * @param pProfileAddRepoName the profileAddRepoName to set
   */
  public void setProfileAddRepoName(final String pProfileAddRepoName) {
    profileAddRepoName = pProfileAddRepoName;
  }

  /**
   * @return the profileAddRepoName
   */
  public String getProfileAddRepoName() {
    return profileAddRepoName;
  }

  /**
   * @return true if the number of repositories within team is > {@link #maxReposToDisplay}.
   */
  public boolean isPaginateRepos() {
    if (this.team != null && this.team.getRepoCount() > maxReposToDisplay) {
      return true;
    }
    return false;
  }

  /**
   * @return true if the number of members within team is > {@link #maxUsersToDisplay}.
   */
  public boolean isPaginateMembers() {
    if (this.team != null && this.team.getUserCount() > maxUsersToDisplay) {
      return true;
    }
    return false;
  }

  /**
   * @return the maxReposToDisplay
   */
  public int getMaxReposToDisplay() {
    return maxReposToDisplay;
  }

  /**
   * @param pMaxReposToDisplay the maxReposToDisplay to set
   */
  public void setMaxReposToDisplay(int pMaxReposToDisplay) {
    this.maxReposToDisplay = pMaxReposToDisplay;
  }

  /**
   * @return the maxUsersToDisplay
   */
  public int getMaxUsersToDisplay() {
    return maxUsersToDisplay;
  }

  /**
   * @param pMaxUsersToDisplay the maxUsersToDisplay to set
   */
  public void setMaxUsersToDisplay(int pMaxUsersToDisplay) {
    this.maxUsersToDisplay = pMaxUsersToDisplay;
  }

  /**
   * Subscribe the current user to the selected team's tag.
   */
  public void subscribeToTeamTag() {
    UserDAO curUser = this.getCurrentUser();
    try {
      TagService.subscribe(curUser, curUser, "TEAM__" + this.team.getId());
      FacesMessages.addInfoMessage("subscribedToTeam", new Object[] {curUser.getUserName()}, true);
    } catch (TagException te) {
      te.printStackTrace();
    } catch(ServiceException se) {
      se.printStackTrace();
    }
  }

  /**
   * Unsubscribe the current user from the selected team's tag.
   */
  public void unsubscribeFromTeamTag() {
    UserDAO curUser = this.getCurrentUser();
    try {
      TagService.unsubscribe(curUser, curUser, "TEAM__" + this.team.getId());
      FacesMessages.addInfoMessage("unsubscribedFromTeam", new Object[] {curUser.getUserName()}, true);
    } catch (TagException te) {
      te.printStackTrace();
    } catch(ServiceException se) {
      se.printStackTrace();
    }
  }

  /**
   * @return true if the current user is subscribed to the selected team's tag.
   */
  public boolean isSubscribed() {
    boolean isSubbed = false;
    if (this.team != null) {
      isSubbed = TagService.isSubscribed(this.getCurrentUser(), "TEAM__" + this.team.getId());
    }
    return isSubbed;
  }

  /**
   * @param pUserToMote the userToMote to set
   */
  public void setUserToMote(UserDAO pUserToMote) {
    this.userToMote = pUserToMote;
  }

  /**
   * @return the userToMote
   */
  public UserDAO getUserToMote() {
    return userToMote;
  }

  /**
   * @param teamId the teamId to set
   */
  public void setTeamId(Long teamId) {
    this.teamId = teamId;
  }

  /**
   * @return the teamId
   */
  public Long getTeamId() {
    return teamId;
  }

}
