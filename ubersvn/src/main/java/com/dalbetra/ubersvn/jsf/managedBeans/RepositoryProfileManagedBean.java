package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exception.TagException;
import com.dalbetra.ubersvn.admin.exceptions.RepositoryException;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.admin.TagService;
import com.dalbetra.ubersvn.admin.RepositoryBrowseUrls;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.TeamDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.util.ArrayList;

import javax.faces.application.Application;
import javax.faces.application.NavigationHandler;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;

/**
 * Managed bean for Repository.
 *
 */
@ManagedBean(name = "repositoryProfileManagedBean")
@ViewScoped
public class RepositoryProfileManagedBean extends BasePage {

    private static final long serialVersionUID = 4548270008304128062L;

    private RepositoryDAO repo;
    private UserDAO userToRemove;
    private TeamDAO teamToRemove;
    private Long repoId;

    private int maxUsersToDisplay = 19;
    private int maxTeamsToDisplay = 19;

    public RepositoryProfileManagedBean() {

        populateRepoWithBasicUsers(false);
    }

    /**
     * Loads the repository given by repoId if the current user can see it,
     * otherwise shows an error and goes back to the repository list.
     */
    public void loadRepo() {

        if (getRepoId() != null) {

            try {

                ArrayList<RepositoryDAO> currentUsersAndExtraRepos = (ArrayList<RepositoryDAO>) RepositoryService
                        .listRepositories(getCurrentUser());

                RepositoryDAO attemptedRepoSelection = RepositoryService
                        .getRepositoryById(repoId.intValue());

                if (!currentUsersAndExtraRepos.contains(attemptedRepoSelection)) {

                    addInvalidObjectMessage("invalidRepo");

                    // Handle the navigation to repo list viewer.
                    FacesContext facesContext = getFacesContext();
                    Application application = facesContext.getApplication();
                    NavigationHandler navigationHandler = application
                            .getNavigationHandler();

                    navigationHandler
                            .handleNavigation(
                            facesContext,
                            null,
                            "/views/platform/repository/viewRepositories?faces-redirect=true");

                } else {

                    // Set the selected repo from URL
                    setSelectedRepoInSession(attemptedRepoSelection);

                    // Initialise the repository.
                    populateRepoWithBasicUsers(true);
                }

            } catch (JenkinsException e) {

                addInvalidObjectMessage("invalidRepo");

                // Handle the navigation to repo list viewer.
                FacesContext facesContext = getFacesContext();
                Application application = facesContext.getApplication();
                NavigationHandler navigationHandler = application
                        .getNavigationHandler();

                navigationHandler
                        .handleNavigation(
                        facesContext,
                        null,
                        "/views/platform/repository/viewRepositories?faces-redirect=true");
            }
        }
    }

    /**
     * Fetches the selected repository and stores it in the UI.
     *
     * @param forceRefresh reload even if a repository is already loaded
     */
    private void populateRepoWithBasicUsers(boolean forceRefresh) {
        if (repo == null || forceRefresh) {

            // Retrieve the selected repository.
            String repoName = getSelectedRepoFromSession();

            // Check to see if the string is empty, avoids exception on getting
            // repo.
            if (repoName != null && !repoName.isEmpty()) {
                try {
                    repo = RepositoryService.getRepositoryByNameWithDelegates(repoName,
                            getCurrentUser().getUserName());
                } catch (JenkinsException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public RepositoryDAO getRepo() {
        return repo;
    }

    public void setRepo(RepositoryDAO repo) {
        this.repo = repo;
    }

    /**
     * Returns the name of the repository tab to display.
     */
    public String getRepoTabToDisplay() {
        return this.getSelectedRepoTabFromSession();
    }

    public boolean getRepoUsersPanel() {
        return getSelectedRepoTabFromSession().equals(
                "repoUsersInnerTab");
    }

    public boolean getRepoTeamsPanel() {
        return getSelectedRepoTabFromSession().equals(
                "repoTeamsInnerTab");
    }

    public boolean getRepoJenkinsPanel() {
        return getSelectedRepoTabFromSession().equals(
                "repoJenkinsInnerTab");
    }

    public String selectRepoUsersTab() {
        setSelectedRepoTabInSession("repoUsersInnerTab");
        return "/views/platform/repository/repositoryProfile.jsf?faces-redirect=true";
    }

    public String selectRepoTeamsTab() {
        setSelectedRepoTabInSession("repoTeamsInnerTab");
        return "/views/platform/repository/repositoryProfile.jsf?faces-redirect=true";
    }

    public String selectRepoJenkinsTab() {
        setSelectedRepoTabInSession("repoJenkinsInnerTab");
        return "/views/platform/repository/repositoryProfile.jsf?faces-redirect=true";
    }

    /**
     * Used by xHTML to decide when to paginate users.
     */
    public boolean isPaginateUsers() {
        if (repo != null) {
            if (repo.getUserCount() > maxUsersToDisplay) {
                return true;
            }
        }
        return false;
    }

    /**
     * Used by xHTML to decide when to paginate teams.
     */
    public boolean isPaginateTeams() {
        if (repo != null) {
            if (repo.getTeamCount() > maxTeamsToDisplay) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gets the maximum users to display table.
     *
     * @return the maximum users to display
     */
    public int getMaxUsersToDisplay() {
        return maxUsersToDisplay;
    }

    public void setMaxUsersToDisplay(int maxUsersToDisplay) {
        this.maxUsersToDisplay = maxUsersToDisplay;
    }

    /**
     * Gets the maximum teams to display table
     *
     * @return the maximum teams to display
     */
    public int getMaxTeamsToDisplay() {
        return maxTeamsToDisplay;
    }

    public void setMaxTeamsToDisplay(int maxTeamsToDisplay) {
        this.maxTeamsToDisplay = maxTeamsToDisplay;
    }

    public void setUserToRemove(UserDAO userToRemove) {
        this.userToRemove = userToRemove;
    }

    public UserDAO getUserToRemove() {
        return userToRemove;
    }

    public void setTeamToRemove(TeamDAO teamToRemove) {
        this.teamToRemove = teamToRemove;
    }

    public TeamDAO getTeamToRemove() {
        return teamToRemove;
    }

    /**
     * Called from the Remove user option on the Repo view.
     */
    public String removeUserAccessToRepository() {
        try {
            RepositoryService.removeUserFromRepository(getCurrentUser(), repo,
                    userToRemove);
        } catch (com.dalbetra.ubersvn.common.ServiceException e) {
            e.printStackTrace();
            FacesMessages.addErrorMessage("repoUserAccessNotRemoved", new Object[] {}, true);
        } catch (RepositoryException e) {
            e.printStackTrace();
            FacesMessages.addErrorMessage("repoUserAccessNotRemoved", new Object[] {}, true);
        }

        //Clean up reference to the object.
        userToRemove = null;

        //Return to the repositoryProfile.jsf
        return "/views/platform/repository/repositoryProfile.jsf?faces-redirect=true";
    }

    /**
     * Called from the Remove team option on the Repo view.
     */
    public String removeTeamAccessToRepository() {
        try {
            RepositoryService.removeTeamFromRepository(getCurrentUser(), repo,
                    teamToRemove);
        } catch (com.dalbetra.ubersvn.common.ServiceException e) {
            e.printStackTrace();
            FacesMessages.addErrorMessage("repoTeamAccessNotRemoved", new Object[] {}, true);
        } catch (RepositoryException e) {
            e.printStackTrace();
            FacesMessages.addErrorMessage("repoTeamAccessNotRemoved", new Object[] {}, true);
        }

        //Clean up reference to the object.
        teamToRemove = null;

        //Return to the repositoryProfile.jsf
        return "/views/platform/repository/repositoryProfile.jsf?faces-redirect=true";
    }

    public String getRepositoryBrowseURL() {
        if (this.repo != null) {
            return RepositoryBrowseUrls.getBrowseUrl(this.repo);
        }
        return "";
    }

    /**
     * Subscribe to a Repo tag.
     * The subscribe tag value is - "REPO__<repo_id>" .
     */
    public void subscribeToRepoTag() {
        UserDAO currentUser = getCurrentUser();
        try {
            // Subscribe the user to the repository tag.
            TagService.subscribe(currentUser, currentUser,
                    "REPO__" + repo.getId());
            FacesMessages.addInfoMessage("subscribedToRepo",
                    new Object[]{currentUser.getUserName()}, true);
        } catch (TagException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unsubscribe from the Repo tag.
     * The unsubscribe tag value is - "REPO__<repo_id>" .
     */
    public void unsubscribeFromRepoTag() {
        UserDAO currentUser = getCurrentUser();
        try {
            // Remove the user's subscription to the repository tag.
            TagService.unsubscribe(currentUser, currentUser,
                    "REPO__" + repo.getId());
            FacesMessages.addInfoMessage("unsubscribedFromRepo",
                    new Object[]{currentUser.getUserName()}, true);
        } catch (TagException e) {
            e.printStackTrace();
        } catch (ServiceException e) {
            e.printStackTrace();
        }
    }

    /**
     * Check the subscription status to the
     * "REPO__<repo_id>"
     *
     * @return true if subscribed.
     */
    public boolean isSubscribed() {
        boolean isSubscribed = false;
        if (repo != null) {
            isSubscribed = TagService.isSubscribed(getCurrentUser(),
                    "REPO__" + repo.getId());
        }
        return isSubscribed;
    }

    public void setRepoId(Long repoId) {
        this.repoId = repoId;
    }

    public Long getRepoId() {
        return repoId;
    }
}
