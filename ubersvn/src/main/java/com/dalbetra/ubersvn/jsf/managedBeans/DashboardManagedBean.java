/*
 * Supplies the dashboard panels. The current user's recent repositories are loaded once on
 * construction, limited to repoMaxRows (default 4). News posts and quicklinks are fetched from
 * their services on every getter call.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.QuicklinkService;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.support.twitter.TwitterFeedService;
import com.dalbetra.ubersvn.dao.QuicklinkDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.TwitterPost;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "dashboardManagedBean")
@ViewScoped
public class DashboardManagedBean extends BasePage {

	private static final long serialVersionUID = 5859302666986310467L;

	private List<RepositoryDAO> recentRepos;

	/**
	 * populateRepos runs only in the constructor, so changing this through the setter does not
	 * reload recentRepos.
	 */
	private int repoMaxRows = 4;

	public DashboardManagedBean() {
		populateRepos();
	}

	private void populateRepos() {
		this.recentRepos = RepositoryService.listRecentRepositories(getCurrentUser(), this.repoMaxRows);
	}

	public void setRecentRepos(List<RepositoryDAO> recentRepos) {
		this.recentRepos = recentRepos;
	}

	public List<RepositoryDAO> getRecentRepos() {
		return recentRepos;
	}

	public void setRepoMaxRows(int repoMaxRows) {
		this.repoMaxRows = repoMaxRows;
	}

	public int getRepoMaxRows() {
		return repoMaxRows;
	}

	public List<TwitterPost> getNews() {
		return TwitterFeedService.getPosts();
	}

	public ArrayList<QuicklinkDAO> getLinks() {
		return QuicklinkService.getQuicklinks();
	}

	public String gotoStatusPage() {
		return "/views/platform/administration/administrationStatus?faces-redirect=true";
	}

}
