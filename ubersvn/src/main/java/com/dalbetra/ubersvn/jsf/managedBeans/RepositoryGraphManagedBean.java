/*
 * Supplies the selected repository's size graph as streamed image content. The constructor loads
 * the repository named in the session. getChart uses the image already held on that object; if
 * there is none, it generates one synchronously and stores it back on the object so later calls
 * reuse it. With no selection, a failed lookup or no image, chart is not set, and a fresh instance
 * returns null.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.services.graph.RepoGraphThread;
import com.dalbetra.ubersvn.dao.RepositoryDAO;

import java.io.ByteArrayInputStream;

import javax.faces.bean.ManagedBean;

import org.primefaces.model.DefaultStreamedContent;
import org.primefaces.model.StreamedContent;

/**
 * With no scope annotation, JSF's default request scope applies, so the repository is looked up
 * again on each request.
 */
@ManagedBean(name = "repositoryGraphManagedBean")
public class RepositoryGraphManagedBean extends BasePage{
	private StreamedContent chart;
	private static final long serialVersionUID = -8522377870301052994L;

	private RepositoryDAO repo = null;
	
	public RepositoryGraphManagedBean() {
		populateRepo(false);
	}

	private void populateRepo(boolean forceReload) {
		if (repo == null || forceReload) {

			String selectedRepoName = getSelectedRepoFromSession();
				
			if (selectedRepoName != null
					&& !selectedRepoName.isEmpty()) {
			
				/**
				 * Get requested repo object
				 */
				try {
					repo = RepositoryService
							.getRepositoryByNameOnly(selectedRepoName);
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

	public StreamedContent getChart() {
		if(repo != null){			
			byte[] graphImage = repo.getSizeGraphImage();
			
			
			/**
			 * If graph image wasn't populated at access time then
			 * request it synchronously
			 */
			if(graphImage == null){
				try {
					graphImage = RepoGraphThread.generateSizeGraph(repo.getName());
					repo.setSizeGraphImage(graphImage);
				} catch (JenkinsException e) {
					e.printStackTrace();
				}
			}			
			
			if(graphImage != null){				
				ByteArrayInputStream input = new ByteArrayInputStream(graphImage);		
				chart = new DefaultStreamedContent(input);				
			}
			
		}
		
		return chart;
	}
}
