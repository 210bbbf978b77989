/*
 * Runs a two-step JSF wizard for adding a repository. Step 1 puts the form-bound RepositoryDAO
 * into the HTTP session under repoToCreate and redirects. Step 2 reads it back and checks the
 * chosen option: new, existing directory, or imported dump. It then creates the repository, grants
 * the Everyone team access, calls restartApacheServer, and stores the new repository as the
 * selected one before going to the permissions page. handleDumpFileUpload copies an uploaded dump
 * to a temp file and records its path, which step 2 uses when no dump path was typed.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.RepositoryCreationException;
import com.dalbetra.ubersvn.admin.exceptions.RepositoryException;
import com.dalbetra.ubersvn.admin.RepositoryBrowseUrls;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.admin.TeamService;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.persistence.exceptions.LocationException;
import com.dalbetra.ubersvn.util.format.ByteSizeFormatter;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.TeamDAO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.faces.application.FacesMessage;
import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

import org.apache.log4j.Logger;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;
import org.primefaces.webapp.MultipartRequest;

/**
 * View scope keeps this bean for a single page view. The redirect between steps creates a new
 * instance, so data that must cross steps travels through the session.
 */
@ManagedBean(name = "addRepositoryWizardManagedBean")
@ViewScoped
public class AddRepositoryWizardManagedBean extends BasePage {

	private static final long serialVersionUID = -4069164740358357772L;

	private RepositoryDAO repo;

	/**
	 * The value is overwritten in step 2 from the createRepositoryOptions request parameter.
	 * "addingExisting" and any value starting with "importing" get extra checks.
	 */
	private String createRepositoryOption = "addingNew";

	private boolean createStructure = true;

	private String existingRepositoryPath = "";

	private String dumpFilePath = "";

	/**
	 * Filled in only by a successful upload, and used when dumpFilePath is empty.
	 */
	private String uploadFilePath = "";

	/**
	 * A new instance always starts with an empty RepositoryDAO for the step 1 form to bind to.
	 */
	public AddRepositoryWizardManagedBean() {
		if (repo == null) {
			repo = new RepositoryDAO();
		}
	}

	public void setRepo(RepositoryDAO repo) {
		this.repo = repo;
	}

	public RepositoryDAO getRepo() {
		return repo;
	}

	/**
	 * ----------------------------- Step1 Redirect to step 2.
	 * 
	 * @return Step2 XHTML
	 * 
	 *         -----------------------------
	 */
	public String addRepositoryStep1Next() {
		// pass the repo onto the session so we can keep the name


		getSession().setAttribute("repoToCreate", repo);

		// Redirecting means step 2 gets a fresh view and bean, which is why the repository was
		// stored in the session first.
		return "/views/platform/repository/addRepositoryStep2?faces-redirect=true";


	}

	/**
	 * ----------------------------- Step2 Create the repository using
	 * RepositoryService.
	 * 
	 * @return RepositoryPermissions page XHTML
	 * 
	 *         -----------------------------
	 */
	public String addRepositoryStep2Next() {
		Logger logger = Logger.getLogger(RepositoryService.class.getPackage().getName());
		/* Get Repo DAO from session */
		Object pendingRepo = getSession().getAttribute("repoToCreate");
		// Creation runs only if the session still holds a RepositoryDAO. After success the
		// attribute is replaced with an empty string, so a repeated submit skips creation and goes
		// straight to selecting the repository.
		if (pendingRepo != null && pendingRepo instanceof RepositoryDAO) {
			/* Creating the repository */
			repo = (RepositoryDAO) pendingRepo;
			// The step 2 form must be posted as multipart, because the request is cast to the
			// PrimeFaces MultipartRequest to read the option parameter.
			MultipartRequest multipartRequest = (MultipartRequest) FacesContext.getCurrentInstance().getExternalContext().getRequest();
			setCreateRepositoryOption(multipartRequest.getParameter("createRepositoryOptions"));
			try {
				// An empty typed path falls back to the uploaded temp file. For example, "" with
				// an upload at /tmp/uber123upload becomes /tmp/uber123upload. A null path is left
				// as it is.
				if (dumpFilePath != null && dumpFilePath.isEmpty()) {
					dumpFilePath = uploadFilePath;
				}

				if (createRepositoryOption.equals("addingExisting")) {
					// Returning an empty outcome keeps the user on the current page with the error
					// message.
					if (existingRepositoryPath == null || existingRepositoryPath.isEmpty() || !(new File(existingRepositoryPath)).isDirectory()) {
						FacesMessages.addErrorMessage("repoNotCreatedExistingNotValid", new Object[] {}, true);
						return "";
					}
				}
				else if (createRepositoryOption.startsWith("importing")) {
					// Any option starting with "importing" needs the dump path to name an existing
					// file.
					if (dumpFilePath == null || dumpFilePath.isEmpty() || (!(new File(dumpFilePath)).exists())) {
						FacesMessages.addErrorMessage("repoNotCreatedDumpNotValid", new Object[] {}, true);
						return "";
					}
				}
				RepositoryService.createRepository(getCurrentUser(), getCreateRepositoryOption(), repo, isCreateStructure(), existingRepositoryPath, dumpFilePath);
				RepositoryBrowseUrls.updateUrls(repo);


				try {
					// This team is the one the startup listener seeds on a first run. If it cannot
					// be found, the repository is kept without it.
					TeamDAO everyoneTeam = TeamService.getTeam("Everyone");
					RepositoryService.addTeamToRepository(getCurrentUser(), repo, everyoneTeam);
				}
				catch (LocationException ex) { // ignored when the team cannot be found
				}

				FacesMessages.addInfoMessage("repoCreated", new Object[] { repo.getName()}, true);

				restartApacheServer(null);

			} catch (RepositoryException e) {

				// The exceptions lead to different places. A RepositoryException returns to step
				// 2, and a ServiceException or RepositoryCreationException goes to the repository
				// list. A JenkinsException is only logged, and the method falls through to the
				// selection step below.
				FacesMessages.addInfoMessage("repoNotCreated", new Object[] { repo.getName(), e.getMessage() }, true);

				return "/views/platform/repository/addRepositoryStep2?faces-redirect=true";
			} catch (ServiceException e) {

				e.printStackTrace();
				FacesMessages.addErrorMessage("repoCreationError", new Object[] { repo.getName() }, true);
				return "/views/platform/repository/viewRepositories?faces-redirect=true";
			} catch (JenkinsException e) {
				logger.warn("Encountered an error while checking if the location is available: " + e.getMessage());
			} catch (RepositoryCreationException ex) {
				FacesMessages.addInfoMessage("repoCreationError", new Object[] { repo.getName() }, true);
				logger.warn("Encountered an error while creating repository:" + ex.getMessage());
				return "/views/platform/repository/viewRepositories?faces-redirect=true";
			}
		}
		try {
			// The repository is looked up again by name and stored as the session's selected
			// repository before the pending entry is cleared. If the lookup throws, the clearing
			// is skipped.
			setSelectedRepoInSession(RepositoryService.getRepositoryByNameOnly(repo.getName()));
			/* Clear the pending repository from the session */
			getSession().setAttribute("repoToCreate", "");
		} catch (JenkinsException ex) {
		}

		return "/views/platform/repository/repositoryPermissions.jsf?faces-redirect=true";
	}

	public void setCreateRepositoryOption(String createRepositoryOption) {
		this.createRepositoryOption = createRepositoryOption;
	}

	public String getCreateRepositoryOption() {
		return createRepositoryOption;
	}

	public void setExistingRepositoryPath(String existingRepositoryPath) {
		this.existingRepositoryPath = existingRepositoryPath;
	}

	public String getExistingRepositoryPath() {
		return existingRepositoryPath;
	}

	/**
	 * The dump is accepted only if its first line starts with "SVN-fs-dump-format-version" and
	 * ends in 2 or 3. For example, "SVN-fs-dump-format-version: 3" passes and "...: 1" does not.
	 */
	public void handleDumpFileUpload(FileUploadEvent event) {
		BufferedReader br = null;
		String filename = event.getFile().getFileName();

		if (filename != null && !filename.isEmpty()) {
			UploadedFile file = event.getFile();
			try {
				File f = File.createTempFile("uber", "upload");
				ByteSizeFormatter.copyToFile(file.getInputstream(), f);
				br = new BufferedReader(new FileReader(f));
				String version = br.readLine();
				// An empty upload makes readLine return null, which is rejected here along with a
				// wrong header.
				if (version == null || !version.startsWith("SVN-fs-dump-format-version") || !(version.endsWith("2") || version.endsWith("3"))) {
					FacesMessage msg = new FacesMessage(Messages.getMessage("InvalidDumpFileFormat"));
					msg.setSeverity(FacesMessage.SEVERITY_ERROR);
					// The exception is caught a few lines below in this same method and shown as a
					// warning. uploadFilePath then keeps its earlier value.
					throw new ValidatorException(msg);
				}
				// The path is recorded only after the header check passes.
				uploadFilePath = f.getAbsolutePath();
			}
			catch (IOException e) {
				e.printStackTrace();
			} catch (ValidatorException vE) {
				FacesMessage msg = new FacesMessage(Messages.getMessage("InvalidDumpFileFormat"));
				msg.setSeverity(FacesMessage.SEVERITY_WARN);
				FacesContext.getCurrentInstance().addMessage(null, msg);
			}
			finally {
				try {
					if (br != null) br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void setDumpFilePath(String dumpFilePath) {
		this.dumpFilePath = dumpFilePath;
	}

	public String getDumpFilePath() {
		return dumpFilePath;
	}

	public void setCreateStructure(boolean createStructure) {
		this.createStructure = createStructure;
	}

	public boolean isCreateStructure() {
		return this.createStructure;
	}

}
