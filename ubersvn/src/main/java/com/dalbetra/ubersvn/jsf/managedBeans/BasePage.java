package com.dalbetra.ubersvn.jsf.managedBeans;

import com.sun.faces.util.MessageUtils;
import com.dalbetra.ubersvn.admin.FeatureFlags;
import com.dalbetra.ubersvn.admin.ExtensionService;
import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.PaymentMethodService;
import com.dalbetra.ubersvn.admin.TeamService;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.core.exceptions.InitException;
import com.dalbetra.ubersvn.util.PlatformUtils;
import com.dalbetra.ubersvn.services.license.ExtensionVisibility;
import com.dalbetra.ubersvn.server.ApacheServerControl;
import com.dalbetra.ubersvn.services.jenkins.JenkinsManager;
import com.dalbetra.ubersvn.admin.exception.BillingException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.ExtensionDAO;
import com.dalbetra.ubersvn.dao.JenkinsDAO;
import com.dalbetra.ubersvn.dao.ProductDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.TeamDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.exceptions.LocationException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.el.ExpressionFactory;
import javax.el.MethodExpression;
import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;
import javax.faces.model.SelectItem;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.primefaces.event.MenuActionEvent;
import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;
import org.primefaces.model.menu.DefaultMenuItem;
import org.primefaces.model.menu.DefaultMenuModel;
import org.primefaces.model.menu.MenuItem;
import org.primefaces.model.menu.MenuModel;

/*
 * This is the base class for secured user pages
 */

@ManagedBean(name = "basePage")
public class BasePage extends FacesBean {

	private static final long serialVersionUID = -7226788404390781481L;

	/** Session for the current request */
	private transient HttpSession session = null;

	/**
	 * Cache to hold the availability of the Apache server to reduce the number
	 * of requests.
	 */
	private boolean apacheServerAvailableCache;

	/**
	 * The help page link from session
	 */
	public static final String HELP_PAGE_ATTRIBUTE_NAME = "helpPage";

	/**
	 * Convenience constants to set values in menus and comboboxes
	 */
	public static final String HELP_PAGE_WELCOME = "R1";
	public static final String HELP_PAGE_DASHBOARD = "R2";
	public static final String HELP_PAGE_REPOSITORIES = "R3";
	public static final String HELP_PAGE_TEAMS = "R6";
	public static final String HELP_PAGE_USERS = "R4";
	public static final String HELP_PAGE_ADMINISTRATION = "R5";
	public static final String HELP_PAGE_UBER_APPS = "R7";

	public static final String HELP_PAGE_MULTISITE = "R8";

	/** Session attribute holding the order of the extension selected in the menu */
	public static final String EXTENSION_MENU_SELECTED_EXTENSION = "ExtensionMenuSelectedExtension";


	/** System user. */
	public String getSystemUserName() {
		return "SystemUser";
	}

	/**
	 * The configured UberSVN server hostname. This is used to display
	 * information about what hostname URLs will be viewed for SVNAdmin and
	 * resource view
	 */
	private String hostname = BackupPaths.getHostName();

	/**
	 * The configured UberSVN server port. This is used to display information
	 * about what port URLs will be viewed for SVNAdmin and resource view
	 */
	private String uberSVNPort = BackupPaths.getServerPort();

	/**
	 * True if SSL is enabled, false if SSL is disabled. This flag is used for
	 * determining which protocol to use for the UberSVN Server
	 */
	private boolean isSSLEnabled = BackupPaths.isSslEnabled();

	/**
	 * This is a cached copy of whether we are running on Windows or not.
	 */
	private Boolean isWindows = PlatformUtils.isWindows();

	/** Extension for tab 1 */
	private ExtensionDAO tab1 = ExtensionService.findExtension(Integer.valueOf(1), getCurrentUser());

	/** Extension for tab 2 */
	private ExtensionDAO tab2 = ExtensionService.findExtension(Integer.valueOf(2), getCurrentUser());

	/** Extension for tab 3 */
	private ExtensionDAO tab3 = ExtensionService.findExtension(Integer.valueOf(3), getCurrentUser());




	/** JenkinsPageJobs */
	private List<JenkinsDAO> jobs;

	/** SelectedJob */
	private JenkinsDAO job = new JenkinsDAO();

	/** Repository Jobs as select items */
	private ArrayList<SelectItem> jobsAsSelectItems;

	/** JenkinsJobUrl. */
	private String jenkinsJobURL;

	/** Extensions menu model */
	private MenuModel extensionsMenuModel = new DefaultMenuModel();

	/**
	 * Creates a new instance of BasePage
	 */
	public BasePage() {
		getLogger().debug("BasePage Constructor");

		session = ((HttpServletRequest) FacesContext.getCurrentInstance().getExternalContext()
				.getRequest()).getSession();

	}

	/**
	 * Setter method for the configured UberSVN Server hostname
	 * 
	 */
	public void setHostname(String string) {
		hostname = string;
	}

	/**
	 * Getter method for the configured UberSVN Server hostname.
	 * 
	 */
	public String getHostname() {
		return hostname;
	}

	/**
	 * Setter method for the configured UberSVN Server port
	 * 
	 */
	public void setUberSVNPort(String string) {
		uberSVNPort = string;
	}

	/**
	 * Getter method for the configured UberSVN Server port
	 */
	public String getUberSVNPort() {
		return uberSVNPort;
	}

	/**
	 * Setter method for the configured UberSVN Server SSL flag
	 *
	 */
	public void setSSLEnabled(boolean isSSLEnabled) {
		this.isSSLEnabled = isSSLEnabled;
	}

	/**
	 * Getter method for the SSL flag: True if SSL is enabled, or False if SSL
	 * is disabled
	 */
	public boolean getIsSSLEnabled() {
		return isSSLEnabled;
	}

	/**
	 * Setter for the current operating system flag: True if operating system is
	 * Windows, or False if the operating system is any other type
	 *
	 */
	public void setIsWindows(Boolean isWindows) {
		this.isWindows = isWindows;
	}

	/**
	 * Getter method to determine if the operating system type is Windows or
	 * Unix
	 */
	public Boolean getIsWindows() {
		return isWindows;
	}

	/**
	 * HelpPage getter
	 */
	public String getHelpPage() {
		String value = (String) session.getAttribute(HELP_PAGE_ATTRIBUTE_NAME);
		if (value == null || value.trim().length() == 0) {
			setHelpPage(HELP_PAGE_WELCOME);
			value = (String) session.getAttribute(HELP_PAGE_ATTRIBUTE_NAME);
		}
		return value;
	}

	/**
	 * HelpPage setter
	 *
	 */
	public void setHelpPage(String helpPage) {
		String value = null;
		if (helpPage != null && helpPage.trim().length() != 0) {
			value = "#" + helpPage;
		} else {
			value = "#" + HELP_PAGE_WELCOME;
		}
		session.setAttribute(HELP_PAGE_ATTRIBUTE_NAME, value);
	}

	/** Sets the selected user to session storage's selectedUser */
	public void setSelectedUserInSession(UserDAO user) {
		getSession().setAttribute("selectedUser", user.getUserName());
		getSession().setAttribute("selectedUserId", Integer.valueOf(user.getId()));
	}

	/** Sets the selected user to session storage's selectedUser */
	public void setSelectedUserInSession(String userName) {
		getSession().setAttribute("selectedUser", userName);
	}

	/** Sets the selected team to session storage's selectedTeam */
	public void setSelectedTeamInSession(TeamDAO team) {
		getSession().setAttribute("selectedTeam", team.getName());
		getSession().setAttribute("selectedTeamId", Integer.valueOf(team.getId()));
	}

	/** Sets the selected teamTab to session storage's selectedTeamTab */
	public void setSelectedTeamTabInSession(String tab) {
		getSession().setAttribute("selectedTeamTab", tab);
	}

	/** Sets the selected repository to session storage's selectedRepo */
	public void setSelectedRepoInSession(RepositoryDAO repo) {
		getSession().setAttribute("selectedRepo", repo.getName());
		getSession().setAttribute("selectedRepoId", Integer.valueOf(repo.getId()));
	}

	/** Sets the selected product to session storage's productToPurchase */
	public void setProductPurchaseInSession(ProductDAO product) {
		getSession().setAttribute("productToPurchase", product);
	}

	/** Gets the selected product from session storage's productToPurchase */
	public ProductDAO getProductPurchaseFromSession() {
		ProductDAO product = null;
		Object value = getSession().getAttribute("productToPurchase");
		if (value != null) {
			product = (ProductDAO) value;
		}
		return product;
	}

	/** Sets the selected repoTab to session storage's selectedRepoTab */
	public void setSelectedRepoTabInSession(String tab) {
		getSession().setAttribute("selectedRepoTab", tab);
	}

	/** Sets verify in progress on the repository */
	public void setVerifyInProgress(boolean verifyInProgress) {
		if (verifyInProgress) {
			getApplicationMap().put("repoVerifyInProgress", "true");
		} else {
			getApplicationMap().remove("repoVerifyInProgress");
		}
	}

	/** Gets verify in progress */
	public boolean getVerifyInProgress() {
		if (getApplicationMap().get("repoVerifyInProgress") != null) {
			return true;
		}
		return false;
	}

	/** Sets hotcopy in progress on the repository */
	public void setHotcopyInProgress(boolean hotcopyInProgress) {
		if (hotcopyInProgress) {
			getApplicationMap().put("repoHotcopyInProgress", "true");
		} else {
			getApplicationMap().remove("repoHotcopyInProgress");
		}
	}

	/** Gets hotcopy in progress */
	public boolean getHotcopyInProgress() {
		if (getApplicationMap().get("repoHotcopyInProgress") != null) {
			return true;
		}
		return false;
	}

	/** Sets dump in progress on the repository */
	public void setDumpInProgress(boolean dumpInProgress) {
		if (dumpInProgress) {
			getApplicationMap().put("repoDumpInProgress", "true");
		} else {
			getApplicationMap().remove("repoDumpInProgress");
		}
	}

	/** Gets dump in progress */
	public boolean getDumpInProgress() {
		if (getApplicationMap().get("repoDumpInProgress") != null) {
			return true;
		}
		return false;
	}

	/** Sets load in progress on the repository */
	public void setLoadInProgress(boolean loadInProgress) {
		if (loadInProgress) {
			getApplicationMap().put("repoLoadInProgress", "true");
		} else {
			getApplicationMap().remove("repoLoadInProgress");
		}
	}

	/** Gets load in progress */
	public boolean getLoadInProgress() {
		if (getApplicationMap().get("repoLoadInProgress") != null) {
			return true;
		}
		return false;
	}

	/** Gets the selectedUser from session storage */
	public String getSelectedUserFromSession() {
		String userName = "";
		Object value = getSession().getAttribute("selectedUser");
		if (value != null) {
			userName = (String) value;
		}
		return userName;
	}

	/** Gets the selectedUserId from session storage */
	public int getSelectedUserIdFromSession() {
		int id = 0;

		Object value = getSession().getAttribute("selectedUserId");
		if (value != null) {
			id = (Integer) value;
		}

		return id;
	}

	/** Gets the selectedTeam from session storage */
	public String getSelectedTeamFromSession() {
		String teamName = "";
		Object value = getSession().getAttribute("selectedTeam");
		if (value != null) {
			teamName = (String) value;
		}
		return teamName;
	}

	/** Gets the selectedTeamId from session storage */
	public int getSelectedTeamIdFromSession() {
		int id = 0;

		Object value = getSession().getAttribute("selectedTeamId");
		if (value != null) {
			id = (Integer) value;
		}

		return id;
	}

	/** Gets the selectedTeamTab from session storage */
	public String getSelectedTeamTabFromSession() {
		String tab = "teamUsersInnerTab";
		Object value = getSession().getAttribute("selectedTeamTab");
		if (value != null) {
			tab = (String) value;
		}
		return tab;
	}

	/** Gets the selectedRepo from session storage */
	public String getSelectedRepoFromSession() {
		String repoName = "";
		Object value = getSession().getAttribute("selectedRepo");
		if (value != null) {
			repoName = (String) value;
		}
		return repoName;
	}

	/** Gets the selectedRepoId from session storage */
	public int getSelectedRepoIdFromSession() {
		int id = 0;

		Object value = getSession().getAttribute("selectedRepoId");
		if (value != null) {
			id = (Integer) value;
		}

		return id;
	}

	/** Gets the selectedRepoTab from session storage */
	public String getSelectedRepoTabFromSession() {
		String tab = "repoUsersInnerTab";
		Object value = getSession().getAttribute("selectedRepoTab");
		if (value != null) {
			tab = (String) value;
		}
		return tab;
	}

	/**
	 * Return the <code>HttpSession</code> for this request.
	 */
	protected HttpSession getSession() {
		return ((HttpServletRequest) FacesContext.getCurrentInstance()
				.getExternalContext().getRequest()).getSession();
	}

	/**
	 * Return the application map of the current external context.
	 */
	protected Map<String, Object> getApplicationMap() {
		return FacesContext.getCurrentInstance().getExternalContext().getApplicationMap();
	}

	/**
	 * Is this user a System Administrator
	 */
	public boolean isSystemAdmin() {
		return getCurrentUser().isSystemAdmin();
	}

	/**
	 * Is this user a Repository Administrator
	 */
	public boolean isRepoAdmin() {
		return getCurrentUser().isSystemAdmin() || getCurrentUser().isGlobalRepoAdmin();
	}

	/**
	 * Is this user a Team Administrator
	 */
	public boolean isTeamAdmin() {
		return getCurrentUser().isSystemAdmin() || getCurrentUser().isGlobalTeamAdmin();
	}

	/**
	 * Is this user a Global Team Administrator
	 */
	public boolean isGlobalTeamAdmin() {
		return getCurrentUser().isGlobalTeamAdmin() || getCurrentUser().isSystemAdmin();
	}

	/**
	 * Is this user a Global Repository Administrator
	 */
	public boolean isGlobalRepoAdmin() {
		return getCurrentUser().isGlobalRepoAdmin() || getCurrentUser().isSystemAdmin();
	}

	public boolean isPurchaser() {
		return getCurrentUser().isPurchaser();
	}

	/**
	 * Is the social interface enabled
	 */
	public boolean isSocialInterfaceEnabled() {
		return BackupPaths.isSocialEnabled();
	}

	/**
	 * Action to navigate to the dashboard page.
	 *
	 * @return redirect outcome for the dashboard page.
	 */
	public String navigateToDashboard() {
		String nav = "/views/platform/dashboard/viewDashboard?faces-redirect=true";
		setHelpPage(HELP_PAGE_DASHBOARD);
		return nav;
	}

	/**
	 * Action to navigate to the repositories page.
	 *
	 * @return redirect outcome for the repositories page.
	 */
	public String navigateToRepositories() {
		String nav = "/views/platform/repository/viewRepositories?faces-redirect=true";
		setHelpPage(HELP_PAGE_REPOSITORIES);
		return nav;
	}

	/**
	 * Action to navigate to the users page.
	 *
	 * @return redirect outcome for the users page.
	 */
	public String navigateToUsers() {
		String nav = "/views/platform/users/viewUsers?faces-redirect=true";
		setHelpPage(HELP_PAGE_USERS);
		return nav;
	}

	/**
	 * Action to navigate to the administration page.
	 *
	 * @return redirect outcome for the administration page.
	 */
	public String navigateToAdministration() {
		String nav = "/views/platform/administration/administrationStatus?faces-redirect=true";
		setHelpPage(HELP_PAGE_ADMINISTRATION);
		return nav;
	}

	/**
	 * Action to navigate to the teams page.
	 *
	 * @return redirect outcome for the teams page.
	 */
	public String navigateToTeams() {
		String nav = "/views/platform/teams/viewTeams?faces-redirect=true";
		setHelpPage(HELP_PAGE_TEAMS);
		return nav;
	}

	/**
	 * Action to navigate to the Uber Apps page.
	 *
	 * @return redirect outcome for the store page.
	 */
	public String navigateToUberApps() {
		String nav = "/views/platform/uberApps/viewStore.jsf?faces-redirect=true";
		setHelpPage(HELP_PAGE_UBER_APPS);
		return nav;
	}

	/*
	 * This method returns true if the user needs to restart the apache server
	 * for their change to take effect. False otherwise
	 */
	public boolean isApacheRestartRequired() {
		if (getApplicationMap().get("Apache Restart Required") != null && isGlobalRepoAdmin()) {
			return (Boolean) getApplicationMap().get("Apache Restart Required");
		}
		return false;
	}

	/*
	 * This method returns true if the user needs to restart the UberSVN server
	 * for their change to take effect. False otherwise
	 */
	public boolean isUberSVNRestartRequired() {

		if (getApplicationMap().get("UberSVN Restart Required") != null) {
			Boolean restartRequired = (Boolean) getApplicationMap().get(
					"UberSVN Restart Required");

			return restartRequired.booleanValue();
		}

		return false;
	}

	/*
	 * Set/Unset Apache Restart required flag. Restart Apache after it can be
	 * restarted
	 */
	public void setApacheRestartRequired(boolean newFlag) {

		if (newFlag) {
			FacesMessages.addInfoMessage("apacheRestartRequiredGrowl", new Object[0], false);
		}
		getApplicationMap().put("Apache Restart Required", new Boolean(newFlag));
	}

	/*
	 * Set/Unset UberSVN Restart required flag. Restart UberSVN Server after it
	 * can be restarted
	 */
	public void setUberSVNRestartRequired(boolean newFlag) {

		getApplicationMap().put("UberSVN Restart Required", new Boolean(newFlag));
	}

	/*
	 * This method will execute a command to restart the Apache server.
	 */
	public void restartApacheServer(ActionEvent event) {
		// Restart the Apache Server.
		if (ApacheServerControl.restart()) {
			FacesMessages.addInfoMessage("ApacheServerRestarting", null, false);
			// Set the Apache restart flag to false. This will allow the restart
			// dialog to disappear.
			setApacheRestartRequired(false);
			try {
				BackupPaths.reinitialize();
			} catch (InitException e) {
				e.printStackTrace();
				FacesMessages.addErrorMessage("configurationNotReloaded", null, false);
			}
		} else {
			// If something happens during the restart, give the user
			// notifications.
			FacesMessages.addErrorMessage("ApacheServerRestartFailed", null, false);
		}
	}

	/**
	 * Returns the status light image for the Apache server
	 */
	public String getApacheStatusImage() {

		String retVal = "";
		if (ApacheServerControl.isRunning()) {
			retVal = "greenlight.png";
		} else {
			retVal = "redlight.png";
		}

		return retVal;
	}

	/** Refreshes the cached Apache state and returns it */
	public boolean isApacheServerAvailable() {
		setApacheServerAvailableCache(ApacheServerControl.isRunning());
		return isApacheServerAvailableCache();
	}

	/*
	 * This method will execute a command to shut down the Apache server.
	 */
	public void stopApacheServer(ActionEvent event) {
		// Shut down the Apache Server.

		if (ApacheServerControl.stop(getCurrentUser()) == false) {
			FacesMessages.addErrorMessage("ApacheServerStopFailed", null, false);
		} else {
			FacesMessages.addInfoMessage("ApacheServerStoppedSuccessfully", null, false);
		}
	}

	/*
	 * This method will execute a command to start the Apache server running.
	 */
	public void startApacheServer(ActionEvent event) {
		// Start the Apache Server.

		if (ApacheServerControl.start(getCurrentUser())) {
			FacesMessages.addInfoMessage("ApacheServerStartedSuccessfully", null, false);
			setApacheRestartRequired(false);
		} else {
			FacesMessages.addErrorMessage("ApacheServerStartFailed", null, false);
		}

	}

	/*
	 * This method is called when the user clicks on the start Restart button.
	 * Shutting down the UberSVN server will cause the client to lose it's
	 * connection to the server.
	 */
	public void restartUberSVNServer() {

		FacesMessages.addWarningMessage("restartUberSVNWarningGrowl", null, false);

		// Shut down the UberSVN server.
		ApacheServerControl.restartUberSvn(getCurrentUser());

	}

	/*
	 * 
	 * Set the current Apache state.
	 */
	public void setApacheServerAvailableCache(boolean newState) {
		this.apacheServerAvailableCache = newState;
	}

	/*
	 * 
	 * Get the cached Apache state.
	 */
	public boolean isApacheServerAvailableCache() {
		return this.apacheServerAvailableCache;
	}

	/**
	 * Returns the Name of the Tab 1 Extension
	 */
	public String getTab1ExtensionName() {
		return tab1.getName();
	}

	/**
	 * Returns the URL of the Tab 1 Extension
	 */
	public String getTab1ExtensionURL() {
		return tab1.getLink();
	}

	/**
	 * Returns the target of the Tab 1 Extension
	 */
	public String getTab1Target() {
		String retVal = "";
		if (tab1.isUseNewTab()) {
			retVal = "_blank";
		}
		return retVal;
	}

	/**
	 * Returns if Tab 1 is an external link
	 */
	public boolean isTab1ExternalLink() {
		return tab1.isUseNewTab();
	}

	/**
	 * Returns the Name of the Tab 2 Extension
	 */
	public String getTab2ExtensionName() {
		return tab2.getName();
	}

	/**
	 * Returns the URL of the Tab 2 Extension
	 */
	public String getTab2ExtensionURL() {
		return tab2.getLink();
	}

	/**
	 * Returns the target of the Tab 2 Extension
	 */
	public String getTab2Target() {
		String retVal = "";
		if (tab2.isUseNewTab()) {
			retVal = "_blank";
		}
		return retVal;
	}

	/**
	 * Returns if Tab 2 is an external link
	 */
	public boolean isTab2ExternalLink() {
		return tab2.isUseNewTab();
	}

	/**
	 * Returns the Name of the Tab 3 Extension
	 */
	public String getTab3ExtensionName() {
		return tab3.getName();
	}

	/**
	 * Returns the URL of the Tab 3 Extension
	 */
	public String getTab3ExtensionURL() {
		return tab3.getLink();
	}

	/**
	 * Returns the target of the Tab 3 Extension
	 */
	public String getTab3Target() {
		String retVal = "";
		if (tab3.isUseNewTab()) {
			retVal = "_blank";
		}
		return retVal;
	}

	/**
	 * Returns if Tab 3 is an external link
	 */
	public boolean isTab3ExternalLink() {
		return tab3.isUseNewTab();
	}

	/**
	 * Returns true or false based on if tab 1 is named and should be displayed
	 */
	public boolean isRenderTab1() {
		if (ExtensionService.findExtension(Integer.valueOf(1), getCurrentUser()) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true or false based on if tab 2 is named and should be displayed
	 */
	public boolean isRenderTab2() {
		if (ExtensionService.findExtension(Integer.valueOf(2), getCurrentUser()) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true or false based on if tab 3 is named and should be displayed
	 */
	public boolean isRenderTab3() {
		if (ExtensionService.findExtension(Integer.valueOf(3), getCurrentUser()) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true or false based on if more than 3 tabs are named and therefore
	 * the Extensions tab should be displayed
	 */
	public boolean isRenderExtensionsTab() {
		if (ExtensionService.countExtensions() > 3) {
			return true;
		}
		return false;
	}

	/**
	 * Navigates to the link associated with tab 1
	 */
	public String navigateToExtensionTab1() {

		String nav = "/views/platform/extensions/viewExtensionTab1.jsf?faces-redirect=true";
		if (tab1.isUseNewTab()) {
			return tab1.getLink();
		}
		return nav;
	}

	/**
	 * Navigates to the link associated with tab 2
	 */
	public String navigateToExtensionTab2() {
		String nav = "/views/platform/extensions/viewExtensionTab2.jsf?faces-redirect=true";
		if (tab2.isUseNewTab()) {
			return tab2.getLink();
		}
		return nav;
	}

	/**
	 * Navigates to the link associated with tab 3
	 */
	public String navigateToExtensionTab3() {
		String nav = "/views/platform/extensions/viewExtensionTab3.jsf?faces-redirect=true";
		if (tab3.isUseNewTab()) {
			return tab3.getLink();
		}

		return nav;
	}

	/**
	 * Navigates to the Extensions Tab containing the extension links since there
	 * are more than 3 extensions defined
	 */
	public String navigateToExtensionsTab() {
		return "/views/platform/extensions/viewExtensionsTab.jsf?faces-redirect=true";
	}

	/**
	 * Provides a MenuModel for the extensions
	 */
	public MenuModel getExtensionsMenuModel() {
		if (!extensionsMenuModel.getElements().isEmpty()) {
			return extensionsMenuModel;
		}
		FacesContext context = FacesContext.getCurrentInstance();
		ExpressionFactory ef = context.getApplication().getExpressionFactory();
		MethodExpression me = ef.createMethodExpression(context.getELContext(),
				"#{basePage.selectExtension}", void.class,
				new Class[] { ActionEvent.class });
		List<ExtensionDAO> extensions = ExtensionService.getAllExtensions();
		for (ExtensionDAO each : extensions) {
			if (each.isAppExtension() && !ExtensionVisibility.isVisible(each.getName(), getCurrentUser().getUserName())) {
				continue;
			}
			DefaultMenuItem mi = new DefaultMenuItem();
			mi.setValue(each.getName());
			if (each.isUseNewTab()) {
				mi.setUrl(each.getLink());
				mi.setTarget("_blank");
			} else {
				mi.setCommand(me.getExpressionString());
				mi.setParam("order", each.getOrder());
				mi.setAjax(false);
			}
			extensionsMenuModel.addElement(mi);
		}

		return extensionsMenuModel;
	}

	public void selectExtension(ActionEvent ae) {
		MenuItem mi = ((MenuActionEvent) ae).getMenuItem();

		session.setAttribute(EXTENSION_MENU_SELECTED_EXTENSION,
				Integer.valueOf(mi.getParams().get("order").get(0)));

		FacesContext facesContext = FacesContext.getCurrentInstance();
		try {
			facesContext
					.getExternalContext()
					.redirect(
							"/ubersvn/views/platform/extensions/viewExtensionsTab.jsf?faces-redirect=true");
		} catch (IOException e) {
			e.printStackTrace();
		}
		facesContext.responseComplete();
	}

	public ExtensionDAO getExtension() {
		return ExtensionService.findExtension((Integer) session
				.getAttribute(EXTENSION_MENU_SELECTED_EXTENSION),
				getCurrentUser());
	}

	public void addInvalidObjectMessage(String objectName) {
		FacesMessage errorMsg = MessageUtils.getExceptionMessage(objectName, new Object[0]);
		errorMsg.setSeverity(FacesMessage.SEVERITY_ERROR);
		List<FacesMessage> messages = new ArrayList<FacesMessage>();
		messages.add(errorMsg);
		Map<String, Object> sessionMap = getFacesContext().getExternalContext()
				.getSessionMap();
		@SuppressWarnings("unchecked")
		List<FacesMessage> multiPageMessagesList = (List<FacesMessage>) sessionMap
				.get("MULTI_PAGE_MESSAGES_SUPPORT");
		if (multiPageMessagesList != null) {
			multiPageMessagesList.addAll(messages);
		} else {
			sessionMap.put("MULTI_PAGE_MESSAGES_SUPPORT", messages);
		}

	}

	/** Reloads the jobs of the selected repository. */
	public void reloadJobs() {
		int repositoryID = getSelectedRepoIdFromSession();
		setJobs(JenkinsManager.loadJobs(repositoryID));
	}

	/**
	 * @param jobs
	 *            the jobs to set
	 */
	public void setJobs(List<JenkinsDAO> jobs) {
		this.jobs = jobs;
	}

	/**
	 * @return the reloaded jobs
	 */
	public List<JenkinsDAO> getJobs() {
		reloadJobs();
		return jobs;
	}

	/**
	 * Navigates to the page for configure repository job
	 */
	public String viewJenkinsProfile() {
		setSelectedJobTargetInSession("configure");
		return "/views/platform/repository/repositoryJenkinsProfile.jsf?faces-redirect=true";
	}

	/**
	 * Navigates to the page for the selected repo's jenkins profile
	 */
	public String viewJenkinsLastBuild() {
		if (getSelectedJobFromSession().getLastBuildTimestamp()
				.equalsIgnoreCase("N/A")) {
			setSelectedJobTargetInSession("");
		} else {
			setSelectedJobTargetInSession("lastBuild");
		}

		return "/views/platform/repository/repositoryJenkinsProfile.jsf?faces-redirect=true";
	}

	/**
	 * Set job
	 */
	public void setSelectedJobInSession() {
		getSession().setAttribute("selectedJobName", job);
	}

	/** Gets the selectedJobTarget from session storage */
	public String getSelectedJobTargetFromSession() {
		String target = "";
		Object value = getSession().getAttribute("selectedJobTarget");
		if (value != null) {
			target = (String) value;
		}
		return target;
	}

	/** Sets the selected Job to session storage's selectedJobTarget */
	public void setSelectedJobTargetInSession(String target) {
		HttpSession session = getSession();
		if (session != null) {
			session.setAttribute("selectedJobTarget", target);
		}
	}

	/** Gets the selectedJob from session storage */
	public JenkinsDAO getSelectedJobFromSession() {
		JenkinsDAO selectedJob = new JenkinsDAO();
		Object value = getSession().getAttribute("selectedJobName");
		if (value != null) {
			selectedJob = (JenkinsDAO) value;
		}
		return selectedJob;
	}

	/**
	 * Get the job
	 *
	 * @return the job selected in session
	 */
	public JenkinsDAO getJob() {
		return getSelectedJobFromSession();
	}

	/**
	 * Sets the job
	 *
	 * @param job the job to set
	 */
	public void setJob(JenkinsDAO job) {
		this.job = job;
		setSelectedJobInSession();
	}

	/**
	 * Return Jenkins url for selected job
	 */
	public String getJenkinsJobURL() {
		StringBuilder jenkinsURL = new StringBuilder();
		jenkinsURL.append(BackupPaths.getJenkinsUrl()).append("/job/")
				.append(getSelectedJobFromSession().getName()).append("/")
				.append(getSelectedJobTargetFromSession());
		jenkinsJobURL = jenkinsURL.toString();
		return jenkinsJobURL;
	}

	/**
	 * @return True if any of the jobs for this repository is red; false if all
	 *         jobs for this repository are not red
	 */
	public boolean isJobFailureForRepository() {
		for (JenkinsDAO job : getJobs()) {
			// Red = Build failure
			if (job.getStatus().equalsIgnoreCase("red")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets job as select items
	 *
	 * @param jobsAsSelectItems the jobsAsSelectItems to set
	 */
	public void setJobsAsSelectItems(ArrayList<SelectItem> jobsAsSelectItems) {
		this.jobsAsSelectItems = jobsAsSelectItems;
	}

	/**
	 * Gets job(s) as select items
	 *
	 * @return jobsAsSelectItems the jobsAsSelectItems
	 */
	public ArrayList<SelectItem> getJobsAsSelectItems() {
		jobsAsSelectItems = new ArrayList<SelectItem>();
		for (JenkinsDAO job : getJobs()) {
			jobsAsSelectItems.add(new SelectItem(job.getName(), job.getName()));
		}
		return jobsAsSelectItems;
	}

	/**
	 * Gets the time Jenkins last polled for job info
	 */
	public String getJenkinsLastPollTime() {

		return Constants.jenkinsLastPollTime;
	}

	/**
	 * Refresh jobs
	 *
	 * @return empty outcome
	 */
	public String refreshJobs() {
		JenkinsManager.refreshJobs();
		reloadJobs();
		return "";
	}



	/**
	 * Determines whether Jenkins is installed
	 */
	public boolean isJenkinsInstalled() {
		return FeatureFlags.isEnabled("Jenkins");

	}

	/**
	 * Determines whether Jenkins is visible or not
	 *
	 * @return true if Jenkins is visible, false otherwise
	 */
	public boolean isJenkinsVisible() {
		return ExtensionVisibility.isVisible("Jenkins", getCurrentUser()
				.getUserName());
	}

	/**
	 * @return the avatar of the team selected in the session, streamed to the team profile's image
	 */
	public StreamedContent getTeamAvatar() throws LocationException {
		return new DefaultStreamedContent(new ByteArrayInputStream(TeamService.getTeam(
				getSelectedTeamFromSession()).getAvatarImage()));
	}

	/**
	 * Retrieves the state of the last viewed product
	 */
	public String returnToLastProduct() {
		if (getSession().getAttribute("productLastSelectedId") != null) {
			String id = getSession().getAttribute("productLastSelectedId").toString();

			Constants.SubscriptionState state = (Constants.SubscriptionState) getSession().getAttribute(
					"productLastSelectedState");

			if (state.equals(Constants.SubscriptionState.PAID_INACTIVE)) {
				try {
					if (PaymentMethodService.hasPaymentMethod(getCurrentUser())) {
						return "/views/platform/uberApps/productPurchase.jsf?faces-redirect=true&productId="
								+ id;
					}
				} catch (BillingException | ServiceException e) {
					// Do nothing
				}
				FacesMessages.addWarningMessage("appsAccountCard", new Object[0], false);
				return "";
			}

			return "/views/platform/uberApps/productActivation.jsf?faces-redirect=true&productId="
					+ id;
		}

		return "/views/platform/uberApps/viewStore.jsf?faces-redirect=true";
	}

	/**
	 * Retrieves whether the user has a product to return to
	 *
	 * @return true if the user has no most recently viewed product
	 */
	public boolean getHasLastProduct() {
		if (getSession().getAttribute("productLastSelectedId") == null) {
			return true;
		}
		return false;
	}

}
