/*
 * Backs the repository administration view: it loads the repository chosen in the session, saves
 * its settings, and runs verify, hotcopy, dump and load through RepositoryAdministrator. For each
 * operation it keeps the result and an in-progress/complete flag pair for the page to poll.
 * Revision range, destination, dump and load options are bound form fields that are read when an
 * operation runs. A task table is filled from TaskQueries by filter, and the repository's LDAP
 * connection can be reset to server defaults or tested with the values currently held. The
 * constructor needs a selected repository in the session; without one it redirects to the
 * repository list and leaves repo null.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exception.ConfigWriteException;
import com.dalbetra.ubersvn.admin.exception.AuthzException;
import com.dalbetra.ubersvn.admin.exception.ConfigurationException;
import com.dalbetra.ubersvn.admin.exceptions.RepositoryCreationException;
import com.dalbetra.ubersvn.admin.CacheRefresher;
import com.dalbetra.ubersvn.admin.RepositoryAdministrator;
import com.dalbetra.ubersvn.admin.RepositoryBrowseUrls;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.TaskQueries;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.ldap.LdapConnectionTester;
import com.dalbetra.ubersvn.dao.LDAPConnectionDAO;
import com.dalbetra.ubersvn.dao.RepoAdminResultDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.TaskDAO;

import java.io.File;
import java.util.ArrayList;

import javax.faces.application.NavigationHandler;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.faces.event.ActionEvent;

import org.primefaces.component.datatable.DataTable;
import org.tigris.subversion.javahl.Revision;

@ManagedBean(name = "repositoryAdministrationManagedBean")
@ViewScoped
public class RepositoryAdministrationManagedBean extends BasePage {
	private static final long serialVersionUID = 685411917002220129L;

	/**
	 * The repository being administered, loaded by populateRepo; it stays null when the session
	 * selection is missing or the lookup failed.
	 */
	private RepositoryDAO repo;

	/**
	 * "all" makes verify and dump cover START to HEAD; any other non-null value makes
	 * isRevisionDisplayed true, so the two revisions below are used.
	 */
	private String revisionEntryType = "all";
	/**
	 * Read only in revision mode and only when both ends are set; otherwise verify and dump fall
	 * back to START..HEAD.
	 */
	private Revision startRevision;
	private Revision endRevision;

	private String destinationRepoName;
	private String destinationRepoPath;

	private boolean cleanLogs;

	private String dumpFileName;
	private String dumpFilePath;
	private boolean incrementalDump;
	private boolean useDeltas;

	private boolean ignoreUUID;
	private boolean forceUUID;

	/**
	 * Each flag is set false when its operation starts and true when it ends, whether the
	 * operation succeeded or failed, so the matching result must be checked for errors.
	 */
	private boolean verifyComplete = false;
	private boolean hotcopyComplete = false;
	private boolean dumpComplete = false;
	private boolean loadComplete = false;

	private String loadFile;

	private String selectedTaskFilter = "All";
	private ArrayList<TaskDAO> tasks;

	/**
	 * Last outcome of each operation; a caught RepositoryCreationException is stored here as an
	 * error result by failedResult instead of being rethrown.
	 */
	private RepoAdminResultDAO verifyResult;
	private RepoAdminResultDAO hotcopyResult;
	private RepoAdminResultDAO dumpResult;
	private RepoAdminResultDAO loadResult;
	/**
	 * Form copy of the repository's LDAP anonymous-bind flag; setDefaultAnonBind writes it through
	 * to the connection, toggleDefaultAnonBind does not.
	 */
	private boolean defaultAnonBind;

	public RepositoryAdministrationManagedBean() {
		populateRepo(false);
		// The default hotcopy destination name comes from BackupPaths.
		setDestinationRepoName(BackupPaths.getDefaultRepositoryName());

		// populateRepo may have redirected and left repo null, so state that needs the repository
		// is only read when it loaded.
		if (repo != null) {
			defaultAnonBind = repo.getLdapConnection().isAnonymousBind();
			setTasks(TaskQueries.allTasks(repo));
		}

	}

	/**
	 * Loads repo by the name stored in the session when repo is unset or forceReload is true. A
	 * missing or empty name, or a JenkinsException from the lookup, adds the invalidRepo message
	 * and redirects to the repository list, and repo keeps its previous value.
	 */
	private void populateRepo(boolean forceReload) {
		if (repo == null || forceReload) {

			String selectedRepoName = getSelectedRepoFromSession();

			/*
			 * User has not selected repo name so assume invalid repo location
			 */
			if (selectedRepoName == null || selectedRepoName.isEmpty()) {
				addInvalidObjectMessage("invalidRepo");
				NavigationHandler nav = getFacesContext()
						.getApplication()
						.getNavigationHandler();
				nav.handleNavigation(
						getFacesContext(),
						null,
						"/views/platform/repository/viewRepositories?faces-redirect=true");

			} else {
				try {
					repo = RepositoryService
							.getRepositoryByName(selectedRepoName);
				} catch (JenkinsException e) {
					e.printStackTrace();
					addInvalidObjectMessage("invalidRepo");
					getFacesContext().getApplication().getNavigationHandler().handleNavigation(getFacesContext(),
							null, "/views/platform/repository/viewRepositories?faces-redirect=true");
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
	 * Persists the repository and then calls restartApacheServer at once; an exception from the
	 * update skips the restart, and each of the four caught types shows the same repoNotSaved
	 * message.
	 */
	public void saveAuthorisationType() {
		try {
			RepositoryService.updateRepository(getCurrentUser(), repo);
			restartApacheServer(null);
		} catch (ServiceException e) {
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoNotSaved", new Object[] {}, false);
		} catch (AuthzException e) {
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoNotSaved", new Object[] {}, false);
		} catch (ConfigurationException e) {
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoNotSaved", new Object[] {}, false);
		} catch (ConfigWriteException e) {
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoNotSaved", new Object[] {}, false);
		}
	}

	/**
	 * Unlike saveAuthorisationType, this only marks a restart as required. Storing repo in the
	 * session before the final reload means populateRepo(true) reads the selection just set.
	 */
	public void saveRepository() {
		try {
			RepositoryService.updateRepository(getCurrentUser(), repo);
			RepositoryBrowseUrls.updateUrls(repo);
			setSelectedRepoInSession(repo);
			setApacheRestartRequired(true);
		} catch (ServiceException e) {
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoNotSaved", new Object[] {}, false);
		} catch (ConfigurationException e) {
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoNotSaved", new Object[] {}, false);
		} catch (AuthzException e) {
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoNotSaved", new Object[] {}, false);
		} catch (ConfigWriteException e) {
			e.printStackTrace();
			FacesMessages.addErrorMessage("repoNotSaved", new Object[] {}, false);
		}
		// Runs whether or not the save failed, replacing the in-memory object with whatever the
		// lookup returns.
		populateRepo(true);
	}

	/**
	 * Sets the in-progress flag that startVerify waits for, runs the check, and clears the flag
	 * afterwards. Example: entry type "revision" with start 5 and end 10 verifies 5..10; if either
	 * end is unset, it verifies START..HEAD.
	 */
	public void verifyRepository() {
		verifyComplete = false;
		setVerifyInProgress(true);

		try {

			if (isRevisionDisplayed() && startRevision != null && endRevision != null) {
				verifyResult = RepositoryAdministrator.verifyRepository(repo,
						startRevision, endRevision);
			} else {
				verifyResult = RepositoryAdministrator.verifyRepository(repo,
						Revision.START, Revision.HEAD);
			}
		} catch (RepositoryCreationException e) {
			e.printStackTrace();
			verifyResult = failedResult(e);
		}

		setVerifyInProgress(false);
		verifyComplete = true;
	}

	/**
	 * Copies to the destination name and path from the form, with the clean-logs option passed
	 * through.
	 */
	public void hotcopyRepository() {
		hotcopyComplete = false;
		setHotcopyInProgress(true);

		try {
			hotcopyResult = RepositoryAdministrator.hotcopyRepository(repo,
					getDestinationRepoName(), getDestinationRepoPath(), isCleanLogs());
		} catch (RepositoryCreationException e) {
			e.printStackTrace();
			hotcopyResult = failedResult(e);
		}
		// Runs after success and failure alike.
		CacheRefresher.refresh();

		hotcopyComplete = true;
		setHotcopyInProgress(false);
	}

	public void dumpRepository() {
		dumpComplete = false;
		setDumpInProgress(true);

		try {
			// Joins the two form fields with the platform separator, e.g. "/backups" and "r.dump"
			// give "/backups/r.dump" on Unix; a null part becomes the text "null". This local
			// hides the field of the same name.
			String dumpFilePath = getDumpFilePath() + File.separator
					+ getDumpFileName();

			// Same range rule as verifyRepository.
			if (isRevisionDisplayed() && startRevision != null && endRevision != null) {
				dumpResult = RepositoryAdministrator.dumpRepository(repo,
						dumpFilePath, getStartRevision(), getEndRevision(),
						isIncrementalDump(), isUseDeltas());
			} else {
				dumpResult = RepositoryAdministrator.dumpRepository(repo,
						dumpFilePath, Revision.START, Revision.HEAD,
						isIncrementalDump(), isUseDeltas());
			}
		} catch (RepositoryCreationException e) {
			e.printStackTrace();
			dumpResult = failedResult(e);
		}

		dumpComplete = true;
		setDumpInProgress(false);
	}

	/**
	 * Loads the chosen dump file into repo, passing the two UUID options straight through.
	 */
	public void loadRepository() {
		loadComplete = false;
		setLoadInProgress(true);

		try {
			loadResult = RepositoryAdministrator.loadRepository(repo,
					getLoadFile(), ignoreUUID, forceUUID);
		} catch (RepositoryCreationException e) {
			e.printStackTrace();
			loadResult = failedResult(e);
		}

		loadComplete = true;
		setLoadInProgress(false);
	}

	/** The result of a task that could not be started, to be shown as its error. */
	private static RepoAdminResultDAO failedResult(RepositoryCreationException e) {
		RepoAdminResultDAO result = new RepoAdminResultDAO();
		result.setErrorOccured(true);
		// This message is what the matching get...ErrorMessage getter later returns.
		result.setErrorMessage(e.getMessage());
		return result;
	}

	/**
	 * Parses with Long.parseLong, so empty or non-numeric input throws NumberFormatException
	 * before any revision is stored.
	 */
	public void setStartRevisionNumber(String startRevisionNumber) {
		setStartRevision(new Revision.Number(Long
				.parseLong(startRevisionNumber)));
	}

	/**
	 * Always returns "0", so the field shows 0 on each render regardless of the value last set.
	 */
	public String getStartRevisionNumber() {
		return "0";
	}

	public void setEndRevisionNumber(String endRevisionNumber) {
		setEndRevision(new Revision.Number(Long.parseLong(endRevisionNumber)));
	}

	public String getEndRevisionNumber() {
		return "0";
	}

	/**
	 * Choices for revisionEntryType; "all" is the default and the only value that disables the
	 * range.
	 */
	public String[] getRevisionEntryTypeValue() {
		return new String[] { "all", "revision" };
	}

	public boolean isRevisionDisplayed() {
		boolean displayed = false;

		if ((getRevisionEntryType() != null)
				&& !getRevisionEntryType().equals("all")) {
			displayed = true;
		}

		return displayed;
	}

	public void setRevisionEntryType(String revisionEntryType) {
		this.revisionEntryType = revisionEntryType;
	}

	public String getRevisionEntryType() {
		return this.revisionEntryType;
	}

	public void setStartRevision(Revision startRevision) {
		this.startRevision = startRevision;
	}

	public Revision getStartRevision() {
		return this.startRevision;
	}

	public void setEndRevision(Revision endRevision) {
		this.endRevision = endRevision;
	}

	public Revision getEndRevision() {
		return this.endRevision;
	}

	public void setDestinationRepoName(String destinationRepoName) {
		this.destinationRepoName = destinationRepoName;
	}

	public String getDestinationRepoName() {
		return this.destinationRepoName;
	}

	public void setDestinationRepoPath(String destinationRepoPath) {
		this.destinationRepoPath = destinationRepoPath;
	}

	public String getDestinationRepoPath() {
		return this.destinationRepoPath;
	}

	public void setCleanLogs(boolean cleanLogs) {
		this.cleanLogs = cleanLogs;
	}

	public boolean isCleanLogs() {
		return this.cleanLogs;
	}

	/**
	 * Only repositories whose type is "BDB" offer the clean-logs option; repo must be loaded.
	 */
	public boolean isDisplayHotcopyCleanLogs() {
		boolean displayed = false;
		if (repo.getType() != null && repo.getType().equals("BDB")) {
			displayed = true;
		}

		return displayed;
	}

	public void setDumpFileName(String dumpFileName) {
		this.dumpFileName = dumpFileName;
	}

	public String getDumpFileName() {
		return this.dumpFileName;
	}

	public void setDumpFilePath(String dumpFilePath) {
		this.dumpFilePath = dumpFilePath;
	}

	public String getDumpFilePath() {
		return this.dumpFilePath;
	}

	public void setIncrementalDump(boolean incrementalDump) {
		this.incrementalDump = incrementalDump;
	}

	public boolean isIncrementalDump() {
		return this.incrementalDump;
	}

	public void setUseDeltas(boolean useDeltas) {
		this.useDeltas = useDeltas;
	}

	public boolean isUseDeltas() {
		return this.useDeltas;
	}

	public void setIgnoreUUID(boolean ignoreUUID) {
		this.ignoreUUID = ignoreUUID;
	}

	public boolean isIgnoreUUID() {
		return this.ignoreUUID;
	}

	public void setForceUUID(boolean forceUUID) {
		this.forceUUID = forceUUID;
	}

	public boolean isForceUUID() {
		return this.forceUUID;
	}

	public void setLoadFile(String loadFile) {
		this.loadFile = loadFile;
	}

	public String getLoadFile() {
		return this.loadFile;
	}

	/**
	 * Choices for the task filter; each one matches a branch in setSelectedTaskFilter.
	 */
	public String[] getTaskFilterValue() {
		return new String[] { "All", "Completed", "Failed", "Scheduled" };
	}

	public String getSelectedTaskFilter() {
		return selectedTaskFilter;
	}

	/**
	 * Besides storing the value, rewinds the task table to its first page and reloads tasks for
	 * the chosen filter. A value matching none of the four choices leaves the list unchanged, and
	 * a null value throws at the first equals.
	 */
	public void setSelectedTaskFilter(String taskFilter) {
		selectedTaskFilter = taskFilter;
		getFacesContext();

		// Reset table to first page
		DataTable table = (DataTable) FacesContext.getCurrentInstance()
				.getViewRoot()
				.findComponent("mainPortalForm:viewTasksDataTable");
		// Needs a DataTable with this client id in the current view; findComponent returns null
		// when there is none.
		table.setFirst(0);

		if (selectedTaskFilter.equals("All")) {
			setTasks(TaskQueries.allTasks(repo));
		}

		if (selectedTaskFilter.equals("Completed")) {
			setTasks(TaskQueries.completedTasks(repo));
		}

		if (selectedTaskFilter.equals("Failed")) {
			setTasks(TaskQueries.failedTasks(repo));
		}

		if (selectedTaskFilter.equals("Scheduled")) {
			setTasks(TaskQueries.scheduledTasks(repo));
		}
	}

	public void setTasks(ArrayList<TaskDAO> tasks) {
		this.tasks = tasks;
	}

	public ArrayList<TaskDAO> getTasks() {
		return tasks;
	}

	public boolean isVerifyInProgress() {
		return getVerifyInProgress();
	}

	/**
	 * Blocks the calling request, checking every 500 ms, until verifyRepository has set the
	 * in-progress flag held by BasePage; an interrupt is ignored and the wait goes on.
	 */
	public void startVerify() {
		while (!getVerifyInProgress()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}

	public boolean isHotcopyInProgress() {
		return getHotcopyInProgress();
	}

	/**
	 * Same wait as startVerify, for the hotcopy flag.
	 */
	public void startHotcopy() {
		while (!getHotcopyInProgress()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}

	public boolean isDumpInProgress() {
		return getDumpInProgress();
	}

	/**
	 * Same wait as startVerify, for the dump flag.
	 */
	public void startDump() {
		while (!getDumpInProgress()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}

	public boolean isLoadInProgress() {
		return getLoadInProgress();
	}

	/**
	 * Same wait as startVerify, for the load flag.
	 */
	public void startLoad() {
		while (!getLoadInProgress()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
	}

	public void setVerifyComplete(boolean verifyComplete) {
		this.verifyComplete = verifyComplete;
	}

	public boolean isVerifyComplete() {
		return verifyComplete;
	}

	/**
	 * Returns the output text only when no error occurred; with no result yet or a failed one, it
	 * returns an empty string.
	 */
	public String getVerifyResultMessage() {
		String message = "";

		if (verifyResult != null) {
			if (!verifyResult.isErrorOccured()) {
				message = verifyResult.getOutputMessage();
			}
		}

		return message;
	}

	/**
	 * Returns the error text only when the result is flagged as failed; otherwise it returns an
	 * empty string.
	 */
	public String getVerifyErrorMessage() {
		String error = "";

		if (verifyResult != null) {
			if (verifyResult.isErrorOccured()) {
				error = verifyResult.getErrorMessage();
			}
		}

		return error;
	}

	/**
	 * False until a result exists and is flagged as failed.
	 */
	public boolean isVerifyError() {
		boolean error = false;

		if (verifyResult != null) {
			if (verifyResult.isErrorOccured()) {
				error = true;
			}
		}

		return error;
	}

	public void setHotcopyComplete(boolean hotcopyComplete) {
		this.hotcopyComplete = hotcopyComplete;
	}

	public boolean isHotcopyComplete() {
		return hotcopyComplete;
	}

	public void setHotcopyResult(RepoAdminResultDAO hotcopyResult) {
		this.hotcopyResult = hotcopyResult;
	}

	public RepoAdminResultDAO getHotcopyResult() {
		return hotcopyResult;
	}

	/**
	 * Same rules as the verify getters, applied to hotcopyResult.
	 */
	public String getHotcopyResultMessage() {
		String message = "";

		if (hotcopyResult != null) {
			if (!hotcopyResult.isErrorOccured()) {
				message = hotcopyResult.getOutputMessage();
			}
		}

		return message;
	}

	public String getHotcopyErrorMessage() {
		String error = "";

		if (hotcopyResult != null) {
			if (hotcopyResult.isErrorOccured()) {
				error = hotcopyResult.getErrorMessage();
			}
		}

		return error;
	}

	public boolean isHotcopyError() {
		boolean error = false;

		if (hotcopyResult != null) {
			if (hotcopyResult.isErrorOccured()) {
				error = true;
			}
		}

		return error;
	}

	public void setDumpComplete(boolean dumpComplete) {
		this.dumpComplete = dumpComplete;
	}

	public boolean isDumpComplete() {
		return dumpComplete;
	}

	public void setDumpResult(RepoAdminResultDAO dumpResult) {
		this.dumpResult = dumpResult;
	}

	public RepoAdminResultDAO getDumpResult() {
		return dumpResult;
	}

	/**
	 * Same rules as the verify getters, applied to dumpResult.
	 */
	public String getDumpResultMessage() {
		String message = "";

		if (dumpResult != null) {
			if (!dumpResult.isErrorOccured()) {
				message = dumpResult.getOutputMessage();
			}
		}

		return message;
	}

	public String getDumpErrorMessage() {
		String error = "";

		if (dumpResult != null) {
			if (dumpResult.isErrorOccured()) {
				error = dumpResult.getErrorMessage();
			}
		}

		return error;
	}

	public boolean isDumpError() {
		boolean error = false;

		if (dumpResult != null) {
			if (dumpResult.isErrorOccured()) {
				error = true;
			}
		}

		return error;
	}

	public void setLoadComplete(boolean loadComplete) {
		this.loadComplete = loadComplete;
	}

	public boolean isLoadComplete() {
		return loadComplete;
	}

	public void setLoadResult(RepoAdminResultDAO loadResult) {
		this.loadResult = loadResult;
	}

	public RepoAdminResultDAO getLoadResult() {
		return loadResult;
	}

	/**
	 * Same rules as the verify getters, applied to loadResult.
	 */
	public String getLoadResultMessage() {
		String message = "";

		if (loadResult != null) {
			if (!loadResult.isErrorOccured()) {
				message = loadResult.getOutputMessage();
			}
		}

		return message;
	}

	public String getLoadErrorMessage() {
		String error = "";

		if (loadResult != null) {
			if (loadResult.isErrorOccured()) {
				error = loadResult.getErrorMessage();
			}
		}

		return error;
	}

	public boolean isLoadError() {
		boolean error = false;

		if (loadResult != null) {
			if (loadResult.isErrorOccured()) {
				error = true;
			}
		}

		return error;
	}

	/**
	 * Both paths shown on the page come from BackupPaths.
	 */
	public String getAlternativeHtpasswdFile() {
		return BackupPaths.getHtpasswdFile();
	}

	public String getAlternativeAuthzFile() {
		return BackupPaths.getAlternativeAuthzFilePath();
	}

	/**
	 * Flips only the bean's copy; the repository's LDAP connection keeps its value until
	 * setDefaultAnonBind runs.
	 */
	public void toggleDefaultAnonBind(ActionEvent e) {
		defaultAnonBind = !defaultAnonBind;
	}

	/**
	 * Writes through to the repository's LDAP connection; a null value throws when unboxed, and
	 * repo must be loaded.
	 */
	public void setDefaultAnonBind(Boolean value) {
		defaultAnonBind = value;
		repo.getLdapConnection().setAnonymousBind(value);
	}

	public Boolean getDefaultAnonBind() {
		return defaultAnonBind;
	}

	/**
	 * Loads the server's default LDAP settings into the repository's LDAP
	 * connection.
	 */
	public void loadDefaultLDAPSettings() {
		LDAPConnectionDAO ldapConnection = repo.getLdapConnection();

		// Each field is overwritten from the BackupPaths defaults in memory; nothing is saved
		// until saveRepository or saveAuthorisationType runs.
		ldapConnection.setAnonymousBind(BackupPaths.isDefaultAnonBind());
		ldapConnection.setAuthLDAPGroupAttribute(BackupPaths
				.getDefaultLDAPAuthLDAPGroupAttribute());
		ldapConnection.setAuthLDAPGroupAttributeIsDN(BackupPaths
				.isDefaultLDAPAuthLDAPGroupAttributeIsDN());
		ldapConnection.setAuthName(BackupPaths.getDefaultLDAPAuthName());
		ldapConnection.setAuthzLDAPAuthoritative(BackupPaths
				.isDefaultLDAPAuthzLDAPAuthoritative());
		ldapConnection.setBindDN(BackupPaths.getDefaultLDAPBindDN());
		ldapConnection.setBindPassword(BackupPaths.getDefaultLDAPBindPassword());
		ldapConnection.setLDAPUrl(BackupPaths.getDefaultLDAPUrl());
		ldapConnection.setRequire(BackupPaths.getDefaultLDAPRequire());
		// Goes through the setter so the bean's flag matches the connection value set above.
		setDefaultAnonBind(BackupPaths.isDefaultAnonBind());
	}

	/**
	 * Attempts to test the current LDAP settings as typed into the UI form.
	 */
	public void testLDAPConnection() {
		// Nothing is saved; unsaved edits on the in-memory connection are what gets tested.
		LDAPConnectionDAO ldapConnection = repo.getLdapConnection();

		// Setup tester with values coming from the UI form
		LdapConnectionTester ldapTester = new LdapConnectionTester(
				ldapConnection.getLDAPUrl(),
				ldapConnection.isAnonymousBind(),
				ldapConnection.getBindDN(),
				ldapConnection.getBindPassword());

		// Based on success status output the tailored message box.
		if (ldapTester.isConnectionSuccessful()) {
			// The success message takes a single empty argument, and the failure message takes the
			// tester's error text.
			FacesMessages.addInfoMessage(
					"adminTestLDAPConnectionSuccessful",
					new Object[] {""}, true);
		}
		else {
			FacesMessages.addErrorMessage(
					"adminTestLDAPConnectionFailed",
					new Object[] { ldapTester.getErrorMessage() },
					true);
		}
	}
}
