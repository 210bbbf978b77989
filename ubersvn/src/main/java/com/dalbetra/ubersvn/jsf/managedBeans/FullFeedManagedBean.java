package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.FeedDAO;
import com.dalbetra.ubersvn.dao.UberFeed;
import com.dalbetra.ubersvn.admin.exceptions.FeedException;
import com.dalbetra.ubersvn.entities.FeedTagEntity;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.admin.FeedService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.persistence.exception.DataStoreException;
import com.dalbetra.ubersvn.support.SessionHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "fullFeedManagedBean")
@ViewScoped
public class FullFeedManagedBean extends BasePage {

	/**
	 * Serial version ID
	 */
	private static final long serialVersionUID = -2514870247445041388L;

	private List<UberFeed> feed;
	private FeedDAO feedUpdate;
	private int selectedFeedId;
	private int feedRows;
	private String comment;
	private String feedOrigin;
	/**
	 * Disables compressed feeds by default and always
	 */
	private boolean compressed = false;

	/**
	 * @return the selectedFeedId
	 */
	public int getSelectedFeedId() {
		return selectedFeedId;
	}

	/**
	 * @param selectedFeedId
	 *            the selectedFeedId to set
	 */
	public void setSelectedFeedId(int selectedFeedId) {
		this.selectedFeedId = selectedFeedId;
	}

	/**
	 * Instates feedUpdate and populates it's contents to the correct feed
	 * origin.
	 * 
	 */
	public FullFeedManagedBean() {
		feedUpdate = new FeedDAO();
		feedRows = 50;
		populateFeed();
	}

	/**
	 * Function to populate the correct feed
	 * 
	 */
	private void populateFeed() {

		Object origin = SessionHolder.getSession().getAttribute("fullFeedOrigin");

		ArrayList<String> tags = null;

		if (origin != null) {

			tags = getPopulateTags((String) origin);
		}

		try {
			feed = FeedService.listFeeds(getCurrentUser(), feedRows,
					compressed, tags);
			resolveIgnoredFeeds();
		} catch (DataStoreException e) {
			feed = new ArrayList<UberFeed>();
		}
	}

	/**
	 * Removes the feeds tagged by users whom the current user ignores
	 */
	private void resolveIgnoredFeeds() {
		ArrayList<String> ignoredTags = new ArrayList<String>();
		Set<UserEntity> ignoredUsers = UserManager
				.getIgnoredUsers(getCurrentUser());
		if (ignoredUsers != null) {
			for (UserEntity u : ignoredUsers) {
				if (u != null) {
					ignoredTags.add("BYUSER__" + u.getId());
				}
			}
		}
		if (ignoredTags.size() > 0) {
			ArrayList<UberFeed> toRemove = new ArrayList<UberFeed>();
			for (UberFeed f : feed) {
				for (FeedTagEntity t : f.getTags()) {
					if (ignoredTags.contains(t.getName())) {
						toRemove.add(f);
						break;
					}
				}
			}
			if (toRemove.size() > 0) {
				for (UberFeed f : toRemove) {
					feed.remove(f);
				}
			}
		}

	}

	/**
	 * Return ArrayList of feedtags from origin string
	 * 
	 * @param origin
	 * @return ArrayList<String>
	 */
	private ArrayList<String> getPopulateTags(String origin) {

		ArrayList<String> tagList = new ArrayList<String>();

		if (origin.equals("dash")) {
			tagList.addAll(DashboardFeedManagedBean.getPopulateTags());
		} else if (origin.equals("user")) {
			int userId = getSelectedUserIdFromSession();
			tagList.addAll(UserFeedManagedBean.getPopulateTags(userId));
		} else if (origin.equals("team")) {
			String teamName = getSelectedTeamFromSession();
			int teamId = getSelectedTeamIdFromSession();
			tagList.addAll(TeamFeedManagedBean.getPopulateTags(teamId, teamName));
		} else if (origin.equals("repo")) {
			int repoId = getSelectedRepoIdFromSession();
			tagList.addAll(RepoFeedManagedBean.getPopulateTags(repoId));
		} else if (origin.equals("admin")) {
			tagList.addAll(AdminFeedManagedBean.getPopulateTags());
		}

		return tagList;
	}

	/**
	 * Return ArrayList of posttags from origin string
	 * 
	 * @param origin
	 * @return ArrayList<String>
	 */
	private ArrayList<String> getPostTags(String origin) {

		ArrayList<String> tagList = new ArrayList<String>();

		if (origin.equals("dash")) {
			tagList.addAll(DashboardFeedManagedBean.getPostTags());
		} else if (origin.equals("user")) {
			int userId = getSelectedUserIdFromSession();
			tagList.addAll(UserFeedManagedBean.getPostTags(userId));
		} else if (origin.equals("team")) {
			int teamId = getSelectedTeamIdFromSession();
			tagList.addAll(TeamFeedManagedBean.getPostTags(teamId));
		} else if (origin.equals("repo")) {
			int repoId = getSelectedRepoIdFromSession();
			tagList.addAll(RepoFeedManagedBean.getPostTags(repoId));
		} else if (origin.equals("admin")) {
			tagList.addAll(AdminFeedManagedBean.getPostTags());
		}

		return tagList;
	}

	/**
	 * Function to post the feed update to the current page and to the selected
	 * feeds
	 * 
	 */
	public void postUpdate() {

		if (feedUpdate == null || feedUpdate.getBody().isEmpty()) {
			// nothing to post
			return;
		}

		ArrayList<String> postTags = null;
		Constants.NavigationTab origin = null;
		String feedId = "";

		Object fOrigin = SessionHolder.getSession().getAttribute("fullFeedOrigin");

		if (fOrigin != null) {

			// Setup information for feed tags and origin
			// will use these to decide on feed tag and origin
			// information to pass to the feed

			postTags = getPostTags((String) fOrigin);

			if (fOrigin.equals("dash")) {
				origin = Constants.NavigationTab.DASHBOARD;
			} else if (fOrigin.equals("user")) {
				feedId = getSelectedUserFromSession();
				origin = Constants.NavigationTab.USER;
			} else if (fOrigin.equals("team")) {
				feedId = getSelectedTeamFromSession();
				origin = Constants.NavigationTab.TEAM;
			} else if (fOrigin
					.equals("repo")) {
				feedId = getSelectedRepoFromSession();
				origin = Constants.NavigationTab.REPO;
			} else if (fOrigin.equals("admin")) {
				origin = Constants.NavigationTab.ADMIN;
			}
		}

		try {

			feedUpdate = FeedService.createFeedEntry(getCurrentUser(), feedUpdate,
					compressed, postTags, origin, feedId);

		} catch (FeedException e) {
			e.printStackTrace();
			FacesMessages.addErrorMessage("feedPostFailed", new Object[0], false);
			return;
		} catch (ServiceException e) {
			e.printStackTrace();
			FacesMessages.addErrorMessage("feedPostFailed", new Object[0], false);
			return;
		}

		populateFeed();

		feedUpdate = new FeedDAO();

	}

	/**
	 * Set up comment mode for the feed which was selected and hide it for all
	 * other feeds.
	 */
	public String showCommentArea() {
		// run through and hide all others
		for (FeedDAO feed : (List<FeedDAO>) (List) this.feed) {

			if (feed.getId() == selectedFeedId) {
				feed.setCommentVisible(true);
			} else {
				feed.setCommentVisible(false);
			}
		}

		return null;
	}

	/**
	 * Post a comment for the chosen feed. Will use the selectedFeedId value to
	 * post the comment against.
	 * 
	 */
	public void postComment() {

		if (comment == null || comment.isEmpty()) {
			return;
		}

		try {
			FeedService.postComment(getCurrentUser(), selectedFeedId,
					comment);
		} catch (FeedException e) {
			e.printStackTrace();
			FacesMessages.addErrorMessage("feedCommentFailed", new Object[0], false);
			return;
		} catch (ServiceException e) {

			e.printStackTrace();
			FacesMessages.addErrorMessage("feedCommentFailed", new Object[0], false);
			return;
		}

		setComment("");
		populateFeed();
	}

	/**
	 * Cancel comment for feedwindow. It just reloads the feed.
	 * 
	 */
	public void cancelComment() {
		populateFeed();
	}

	/**
	 * Returns the uber feed list
	 * 
	 * @return List < UberFeed >
	 */

	public List<UberFeed> getFeed() {
		return feed;
	}

	/**
	 * Sets the uber feed list
	 * 
	 * @param feed
	 */
	public void setFeed(List<UberFeed> feed) {
		this.feed = feed;
	}

	/**
	 * Set feedupdate feed object.
	 * 
	 * @param feedUpdate
	 */
	public void setFeedUpdate(FeedDAO feedUpdate) {
		this.feedUpdate = feedUpdate;
	}

	/**
	 * Get feedUpdate feed object
	 * 
	 * @return FeedDAO
	 */
	public FeedDAO getFeedUpdate() {
		return feedUpdate;
	}

	/**
	 * set feed comment
	 * 
	 * @param comment
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	/**
	 * Return feed comment
	 * 
	 * @return String
	 */
	public String getComment() {
		return comment;
	}

	/**
	 * Set number of feeds per page
	 * 
	 * @param feedRows
	 */
	public void setFeedRows(int feedRows) {
		this.feedRows = feedRows;
	}

	/**
	 * Return number of feeds per page
	 * 
	 * @return feedRows
	 */
	public int getFeedRows() {
		return feedRows;
	}

	/**
	 * @param feedOrigin
	 *            the feedOrigin to set
	 */
	public void setFeedOrigin(String feedOrigin) {
		this.feedOrigin = feedOrigin;
	}

	/**
	 * @return the feedOrigin
	 */
	public String getFeedOrigin() {
		return feedOrigin;
	}
}
