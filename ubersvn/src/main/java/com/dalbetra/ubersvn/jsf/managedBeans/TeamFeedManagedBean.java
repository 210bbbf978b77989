/*
 * Shows and updates the activity feed for the team chosen in the session. The constructor reads
 * the team's name and id, then loads entries that carry the team tag or any of the team's
 * repository keys. It drops entries tagged as written by users the viewer ignores, then flattens
 * each entry's short comments into the list right after it. Posts are tagged "TEAM__<id>" and
 * "BYUSER__<id>". The same strings drive the loading filter and the ignore filter. Posting a
 * comment or cancelling one reloads the whole feed. A new update is instead put at the top of the
 * list already on screen.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.FeedException;
import com.dalbetra.ubersvn.admin.FeedService;
import com.dalbetra.ubersvn.admin.TeamService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.persistence.exceptions.FeedRetrievalException;
import com.dalbetra.ubersvn.persistence.exceptions.LocationException;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.support.SessionHolder;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.FeedCommentDAO;
import com.dalbetra.ubersvn.dao.FeedDAO;
import com.dalbetra.ubersvn.dao.UberFeed;
import com.dalbetra.ubersvn.entities.FeedTagEntity;
import com.dalbetra.ubersvn.entities.UserEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

/**
 * Bean containing data and functional logic for the viewTeamFeed screen.
 * 
 */
@ManagedBean(name = "teamFeedManagedBean")
@ViewScoped
public class TeamFeedManagedBean extends BasePage {

	private static final long serialVersionUID = -297070487856377372L;

	private List<UberFeed> feed;
	private FeedDAO feedUpdate = new FeedDAO();
	private FeedDAO feedForComment = new FeedDAO();
	private int selectedFeedId;
	/**
	 * The load asks for five times this many entries: the default of 7 requests 35.
	 */
	private int feedRows = 7;
	private String comment;
	private String teamName;
	private int teamId;
	private boolean showCommentArea = false;
	private boolean compressed = true;

	/**
	 * Creates the object and loads the feed entries.
	 */
	public TeamFeedManagedBean() {
		this.teamName = getSelectedTeamFromSession();
		this.teamId = getSelectedTeamIdFromSession();
		populateFeed();
	}

	public int getSelectedFeedId() {
		return selectedFeedId;
	}

	public void setSelectedFeedId(int selectedFeedId) {
		this.selectedFeedId = selectedFeedId;
	}

	/**
	 * If retrieval fails, the feed becomes an empty list and the ignore filter is skipped.
	 * Flattening still runs in both cases, so the view always gets a list.
	 */
	private void populateFeed() {
		try {
			this.feed = FeedService.listFeeds(getCurrentUser(), feedRows * 5, compressed, TeamFeedManagedBean.getPopulateTags(this.teamId, this.teamName));
			resolveIgnoredFeeds();
		} catch (FeedRetrievalException e) {
			this.feed = new ArrayList<>();
		}
		rationaliseFeed();
	}

	/**
	 * Each ignored user becomes a "BYUSER__<id>" tag, and any entry carrying one is dropped.
	 * Example: ignoring user 12 removes every entry tagged "BYUSER__12". Entries are collected
	 * first and removed after the loop, because removing while the for-each runs would throw
	 * ConcurrentModificationException.
	 */
	private void resolveIgnoredFeeds() {
		ArrayList<String> pseudoTags = new ArrayList<>();

		Set<UserEntity> ignoredUsers = UserManager.getIgnoredUsers(getCurrentUser());

		if (ignoredUsers != null) {

			for (UserEntity user : ignoredUsers) {
				if (user != null) {
					pseudoTags.add("BYUSER__" + user.getId());
				}
			}

		}

		if (pseudoTags.size() > 0) {

			ArrayList<UberFeed> removeList = new ArrayList<UberFeed>();

			for (UberFeed feed : this.feed) {

				Set<FeedTagEntity> tags = feed.getTags();

				for (FeedTagEntity tag : tags) {

					if (pseudoTags.contains(tag.getName())) {
						removeList.add(feed);
						break;
					}

				}

			}

			if (removeList.size() > 0) {

				for (UberFeed feedToRemove : removeList) {
					this.feed.remove(feedToRemove);
				}
			}

		}

	}

	// Flattens the feed so that each entry is followed by its short comments.
	private void rationaliseFeed() {
		// The loop treats every entry as FeedDAO, so it expects the list as loaded, before
		// comments are mixed in. After it runs, the feed holds entries and comments together.
		List flatFeed = new ArrayList();
		for (FeedDAO fd : (List<FeedDAO>) (List) this.feed) {
			flatFeed.add(fd);
			List<FeedCommentDAO> comments = fd.getShortComments();
			if (comments != null && !comments.isEmpty()) {
				for (FeedCommentDAO comment : comments) {
					flatFeed.add(comment);
				}
			}
		}
		this.feed = flatFeed;
	}

	/**
	 * Sends an update to the feed service to update the feed.
	 */
	public void postUpdate() {
		// Only a draft with a non-empty body is posted. If posting fails, the draft is kept and an
		// error is shown. On success the returned entry is put first in the current list without a
		// reload, and a fresh draft replaces it.
		if (feedUpdate != null && feedUpdate.getBody().isEmpty() == false) {
			try {
				feedUpdate = FeedService.createFeedEntry(getCurrentUser(), feedUpdate, compressed, getPostTags(teamId), Constants.NavigationTab.TEAM, this.teamName);
			} catch (FeedException e) {
				e.printStackTrace();
				FacesMessages.addErrorMessage("feedPostFailed", new Object[0], false);
				return;
			} catch (ServiceException e) {
				e.printStackTrace();
				FacesMessages.addErrorMessage("feedPostFailed", new Object[0], false);
				return;
			}
			feed.add(0, feedUpdate);
			feedUpdate = new FeedDAO();
		}
	}

	/**
	 * Example: team 4 and user 9 give ["TEAM__4", "BYUSER__9"]. The second tag is the one the
	 * ignore filter matches.
	 */
	public static ArrayList<String> getPostTags(int teamId) {
		ArrayList<String> tags = new ArrayList<>();
		tags.add("TEAM__" + teamId);
		tags.add("BYUSER__" + getCurrentUser().getId());
		return tags;
	}

	/**
	 * If the repository keys cannot be found, the trace is printed and only the team tag is used.
	 */
	public static ArrayList<String> getPopulateTags(int teamId, String teamName) {
		ArrayList<String> tags = new ArrayList<>();
		tags.add("TEAM__" + teamId);

		try {
			tags.addAll(TeamService.getRepositoryKeys(teamName));
		} catch (LocationException e) {
			e.printStackTrace();
		}

		return tags;
	}

	/**
	 * Returning null keeps the current view. If the lookup fails, the area still opens with the
	 * previous entry.
	 */
	public String displayCommentArea() {
		showCommentArea = true;

		try {
			this.setFeedForComment(FeedService.getFeed(getCurrentUser(), selectedFeedId));
		} catch (FeedRetrievalException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * The area is hidden before the call and shown again if it fails, so a failed comment keeps
	 * its text. Success clears the text and reloads the feed so the new comment appears under its
	 * entry.
	 */
	public void postComment() {
		if (comment != null && comment.isEmpty() == false) {
			showCommentArea = false;
			System.out.println("Posting comment: " + this.comment);
			try {
				FeedService.postComment(getCurrentUser(), selectedFeedId, this.comment);
			} catch (FeedException e) {
				e.printStackTrace();
				FacesMessages.addErrorMessage("feedCommentFailed", new Object[0], false);
				showCommentArea = true;
				return;
			} catch (ServiceException e) {
				e.printStackTrace();
				FacesMessages.addErrorMessage("feedCommentFailed", new Object[0], false);
				showCommentArea = true;
				return;
			}
			setComment("");
			populateFeed();
		}
	}

	public void cancelComment() {
		this.showCommentArea = false;
		populateFeed();
	}

	/**
	 * @return the feed
	 */
	public List<UberFeed> getFeed() {
		return feed;
	}

	/**
	 * @param feed
	 *            the feed to set
	 */
	public void setFeed(List<UberFeed> feed) {
		this.feed = feed;
	}

	public void setFeedUpdate(FeedDAO feedUpdate) {
		this.feedUpdate = feedUpdate;
	}

	public FeedDAO getFeedUpdate() {
		return feedUpdate;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public String getComment() {
		return comment;
	}

	/**
	 * @param feedRows
	 *            the feedRows to set
	 */
	public void setFeedRows(int feedRows) {
		this.feedRows = feedRows;
	}

	/**
	 * @return the feedRows
	 */
	public int getFeedRows() {
		return feedRows;
	}

	/**
	 * Records in the session that the full feed was opened from the team page.
	 */
	public String viewFullFeed() {

		SessionHolder.getSession().setAttribute("fullFeedOrigin", "team");
		return "/views/platform/dashboard/viewFullFeed?faces-redirect=true";

	}

	public void setShowCommentArea(boolean showCommentArea) {
		this.showCommentArea = showCommentArea;
	}

	public boolean isShowCommentArea() {
		return showCommentArea;
	}

	public void setFeedForComment(FeedDAO feedForComment) {
		this.feedForComment = feedForComment;
	}

	public FeedDAO getFeedForComment() {
		return feedForComment;
	}

}
