package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.common.NotificationService;
import com.dalbetra.ubersvn.common.UserException;
import com.dalbetra.ubersvn.dao.JenkinsDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.admin.exceptions.RepositoryException;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.services.jenkins.JenkinsManager;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "jenkinsManagedBean")
@ViewScoped
public class JenkinsManagedBean extends BasePage {

	/**
	 * Serial version for JenkinsManagedBean
	 */
	private static final long serialVersionUID = -4599222577610163814L;

	private RepositoryDAO parentRepository;

	private boolean copyJob;
	private String copyJobName;
	private int tablePageSize = 10;

	/**
	 * Loads the parent repository using the repository id stored in the
	 * session.
	 */
	public JenkinsManagedBean() {
		try {
			this.parentRepository = RepositoryService.getRepositoryById(this
					.getSelectedRepoIdFromSession());
		} catch (JenkinsException e) {
			this.parentRepository = null;
		}

	}

	/**
	 * Create a new Jenkins job. A notification will be sent via the
	 * notification service.
	 */
	public String createJob() {
		UserDAO currentUser = getCurrentUser();

		try {
			JenkinsManager.createJob(currentUser,
					this.getSelectedJobFromSession(), this.parentRepository, this.copyJobName);
			NotificationService.sendInfo("jobCreated",
					new Object[] { this.getSelectedJobFromSession().getName() },
					true);
			
			// Refresh the Jobs List
			JenkinsManager.refreshJobs(this.getSelectedRepoIdFromSession());


			// Redirects User to Repository Jenkins Profile Page
			this.setSelectedJobTargetInSession("configure");
			return "/views/platform/repository/repositoryJenkinsProfile.jsf?faces-redirect=true";
			
		} catch (UserException e) {
			e.printStackTrace();
		} catch (JenkinsException e) {
			NotificationService.sendError("JenkinsJobCantBeFound", null, false);
			return "/views/platform/repository/viewRepositories?faces-redirect=true";
		} catch (NullPointerException e){
			NotificationService.sendError("JenkinsJobCantBeFound", null, false);
			return "/views/platform/repository/viewRepositories?faces-redirect=true";
		}

		return "/views/platform/repository/viewRepositories?faces-redirect=true";
	}

	/**
	 * Deletes the selected jenkins job
	 */
	public String deleteJob() {

		UserDAO currentUser = getCurrentUser();

		try {
			JenkinsManager.deleteJob(currentUser,
					this.getSelectedJobFromSession(), this.parentRepository);
			NotificationService.sendInfo("jobDeleted",
					new Object[] { this.getSelectedJobFromSession().getName() },
					true);
			
			JenkinsManager.refreshJobs(this.getSelectedRepoIdFromSession());

		} catch (UserException e) {
			e.printStackTrace();
		} catch (JenkinsException e) {
			NotificationService.sendError("JenkinsJobCantBeFound", null, true);
		} catch (NullPointerException e){
			NotificationService.sendError("JenkinsJobCantBeFound", null, false);
			return "/views/platform/repository/viewRepositories?faces-redirect=true";
		}
		
		this.reloadJobs();

		return "/views/platform/repository/repositoryJenkins.jsf?faces-redirect=true";
	}

	/**
	 * Enables the selected jenkins job
	 */
	public String enableJob() {

		UserDAO currentUser = getCurrentUser();

		try {
			JenkinsManager.enableJob(currentUser,
					this.getSelectedJobFromSession(), this.parentRepository);
			NotificationService.sendInfo("jobEnabled",
					new Object[] { this.getSelectedJobFromSession().getName() },
					true);
			
			JenkinsManager.refreshJobs(this.getSelectedRepoIdFromSession());

		} catch (UserException e) {
			e.printStackTrace();
		} catch (JenkinsException e) {
			NotificationService.sendError("JenkinsJobCantBeFound", null, true);
		} catch (NullPointerException e){
			NotificationService.sendError("JenkinsJobCantBeFound", null, false);
			return "/views/platform/repository/viewRepositories?faces-redirect=true";
		}

		this.reloadJobs();
		return "/views/platform/repository/repositoryJenkins.jsf?faces-redirect=true";
	}
	
	/**
	 * Disable the selected jenkins job
	 */
	public String disableJob() {

		UserDAO currentUser = getCurrentUser();

		try {
			JenkinsManager.disableJob(currentUser,
					this.getSelectedJobFromSession(), this.parentRepository);
			NotificationService.sendInfo("jobDisabled",
					new Object[] { this.getSelectedJobFromSession().getName() },
					true);
			
			JenkinsManager.refreshJobs(this.getSelectedRepoIdFromSession());

		} catch (UserException e) {
			e.printStackTrace();
		} catch (JenkinsException e) {
			NotificationService.sendError("JenkinsJobCantBeFound", null, true);
		} catch (NullPointerException e){
			NotificationService.sendError("JenkinsJobCantBeFound", null, false);
			return "/views/platform/repository/viewRepositories?faces-redirect=true";
		}

		this.reloadJobs();
		return "/views/platform/repository/repositoryJenkins.jsf?faces-redirect=true";
	}
	
	/**
	 * Build the selected Jenkins job
	 */
	public String buildJob() {

		UserDAO currentUser = getCurrentUser();

		try {
			JenkinsManager.buildJob(currentUser,
					this.getSelectedJobFromSession(), this.parentRepository);
			NotificationService.sendInfo("jobBuilding",
					new Object[] { this.getSelectedJobFromSession().getName() },
					true);
			
			JenkinsManager.refreshJobs(this.getSelectedRepoIdFromSession());

		} catch (UserException e) {
			e.printStackTrace();
		} catch (JenkinsException e) {
			NotificationService.sendError("Could not build job", null, true);
		}

		this.reloadJobs();
		
		return "/views/platform/repository/repositoryJenkins.jsf?faces-redirect=true";
	}

	/**
	 * Redirects to the addJenkinsJob View
	 */
	public String addJob() {

		this.setJob(new JenkinsDAO());

		setSelectedJobInSession();

		return "/views/platform/repository/repositoryAddJenkinsJob.jsf?faces-redirect=true";
	}

	/**
	 * @return when true a request to create a job is then a request to copy
	 *         another job
	 */
	public boolean isCopyJob() {
		return copyJob;
	}

	/**
	 * @param copyJob
	 *            when true a request to create a job is then a request to copy
	 *            another job
	 */
	public void setCopyJob(boolean copyJob) {
		this.copyJob = copyJob;
	}

	/**
	 * @return the name of the job to be copied
	 */
	public String getCopyJobName() {
		return copyJobName;
	}

	/**
	 * @param jobName
	 *            the name of the job to be copied
	 */
	public void setCopyJobName(String jobName) {
		this.copyJobName = jobName;
	}

	public void setTablePageSize(int size) {
		this.tablePageSize = size;
	}

	public int getTablePageSize() {
		return this.tablePageSize;
	}

	/**
	 * @return the parent repository
	 */
	public RepositoryDAO getParentRepository() {
		return parentRepository;
	}

	/**
	 * @param parentRepository the parentRepository to set
	 */
	public void setParentRepository(RepositoryDAO parentRepository) {
		this.parentRepository = parentRepository;
	}

}
