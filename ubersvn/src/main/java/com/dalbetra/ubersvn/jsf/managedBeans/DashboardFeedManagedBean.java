/*
 * Builds the dashboard activity feed for the current user and handles posting updates and
 * comments. populateFeed fetches entries matching the user's tags and drops those tagged as
 * written by ignored users. It then flattens each entry's short comments into the same list
 * directly after that entry, so the view renders posts and comments as one list. A successful
 * post, a successful comment and a cancel all repopulate the feed. displayCommentArea sets
 * showCommentArea and feedForComment, using selectedFeedId, which postComment also uses.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.FeedService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.exceptions.FeedException;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.persistence.exceptions.FeedRetrievalException;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.support.SessionHolder;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.FeedCommentDAO;
import com.dalbetra.ubersvn.dao.FeedDAO;
import com.dalbetra.ubersvn.dao.UberFeed;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.FeedTagEntity;
import com.dalbetra.ubersvn.entities.UserEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "dashboardFeedManagedBean")
@ViewScoped
public class DashboardFeedManagedBean extends BasePage {

	private static final long serialVersionUID = -297070487856377372L;

	/**
	 * After rationaliseFeed, holds FeedDAO entries, each followed by its FeedCommentDAO entries.
	 */
	private List<UberFeed> feed;

	private FeedDAO feedUpdate = new FeedDAO();

	private FeedDAO feedForComment = new FeedDAO();

	private int selectedFeedId;

	private int feedRows = 5;

	private String comment;

	private boolean showCommentArea = false;

	private boolean compressed = false;

	public int getSelectedFeedId() {
		return selectedFeedId;
	}

	public void setSelectedFeedId(int selectedFeedId) {
		this.selectedFeedId = selectedFeedId;
	}

	public DashboardFeedManagedBean() {
		populateFeed();
	}

	private void populateFeed() {

		try {
			// Requests feedRows * 5 entries, e.g. 25 with the default of 5. A changed feedRows
			// applies at the next populate. If retrieval fails, the feed becomes empty and ignore
			// filtering is skipped.
			feed = FeedService.listFeeds(getCurrentUser(), (feedRows * 5), this.compressed, getPopulateTags());
			resolveIgnoredFeeds();
		} catch (FeedRetrievalException e) {
			feed = new ArrayList<UberFeed>();
		}
		rationaliseFeed();
	}

	/**
	 * Ignored users are matched through author tags of the form BYUSER__ plus the user id, e.g.
	 * BYUSER__42. Null users are skipped.
	 */
	private void resolveIgnoredFeeds() {
		// First get a list of all the users we need to ignore.
		ArrayList<String> userNames = new ArrayList<String>();
		Set<UserEntity> ignoredUsers = UserManager.getIgnoredUsers(getCurrentUser());

		if (ignoredUsers != null) {
			for (UserEntity user : ignoredUsers) {
				if (user != null) {
					userNames.add("BYUSER__" + user.getId());
				}
			}
		}

		// Now, if there are users to ignore, rationalise the feed:
		if (userNames.size() > 0) {
			ArrayList<UberFeed> trimFeed = new ArrayList<UberFeed>();

			// Go through and look to see if any feeds that match. Add to
			// trimfeed, we don't trim directly to avoid a concurrentmodification.
			for (UberFeed feed : this.feed) {
				for (FeedTagEntity tag : feed.getTags()) {
					if (userNames.contains(tag.getName())) {
						trimFeed.add(feed);
						break;
					}
				}
			}
			if (trimFeed.size() > 0) {
				for (UberFeed trim : trimFeed) {
					// List.remove(Object) removes the first element equal to trim, by
					// UberFeed.equals.
					this.feed.remove(trim);
				}
			}
		}
	}

	/**
	 * The cast treats every feed entry as a FeedDAO. Posts A (comments c1, c2) and B become [A,
	 * c1, c2, B].
	 */
	private void rationaliseFeed() {
		List<UberFeed> newFeed = new ArrayList<UberFeed>();

		for (FeedDAO uberFeed : (List<FeedDAO>) (List) feed) {
			newFeed.add(uberFeed);
			List<FeedCommentDAO> comments = uberFeed.getShortComments();

			if (comments != null && !comments.isEmpty()) {
				for (FeedCommentDAO comment : comments) {
					newFeed.add(comment);
				}
			}
		}

		this.feed = newFeed;
	}

	/**
	 * Runs only when the body is non-empty. On success the returned entry replaces feedUpdate, the
	 * feed is reloaded, and feedUpdate is then reset so the input clears. On failure it returns
	 * before the reset, so the typed text remains.
	 */
	public void postUpdate() {
		if (feedUpdate != null && !feedUpdate.getBody().isEmpty()) {
			try {
				this.feedUpdate = FeedService.createFeedEntry(getCurrentUser(), feedUpdate, this.compressed, getPostTags(), Constants.NavigationTab.DASHBOARD, "");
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
			// clear the update
			this.feedUpdate = new FeedDAO();
		}
	}

	/**
	 * Uses the same BYUSER__ author tag form that resolveIgnoredFeeds matches.
	 */
	public static ArrayList<String> getPostTags() {
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("BYUSER__" + getCurrentUser().getId());
		return tags;
	}

	/**
	 * The tags are MOTD, the user's own author tag, the repository and team access keys, and
	 * DASHBOARD. If either key lookup fails, those keys are left out and the rest are still
	 * returned.
	 */
	public static ArrayList<String> getPopulateTags() {
		ArrayList<String> tags = new ArrayList<String>();

		tags.add("MOTD");

		UserDAO user = getCurrentUser();
		tags.add("BYUSER__" + user.getId());
		try {
			tags.addAll(UserManager.getRepoAccessKeys(user.getId()));
		} catch (UserNotFoundException e1) {
			e1.printStackTrace();
		}
		try {
			tags.addAll(UserManager.getTeamAccessKeys(user.getId()));
		} catch (UserNotFoundException e1) {
			e1.printStackTrace();
		}

		tags.add("DASHBOARD");
		return tags;
	}

	/**
	 * Shows the comment area before fetching the entry. If retrieval fails, the previous
	 * feedForComment stays. Returning null redisplays the current view.
	 */
	public String displayCommentArea() {
		showCommentArea = true;

		try {
			this.setFeedForComment(FeedService.getFeed(getCurrentUser(), selectedFeedId));
		} catch (FeedRetrievalException e1) {
			e1.printStackTrace();
		}
		return null;
	}

	/**
	 * Hides the comment area up front and shows it again on failure, so the typed comment stays
	 * available for another try.
	 */
	public void postComment() {
		if (comment != null && !comment.isEmpty()) {
			showCommentArea = false;
			try {
				FeedService.postComment(getCurrentUser(), selectedFeedId, comment);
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
			this.setComment("");
			populateFeed();
		}

	}

	/**
	 * Hides the comment area and reloads the feed; the comment text is not cleared.
	 */
	public void cancelComment() {
		showCommentArea = false;
		populateFeed();
	}

	public List<UberFeed> getFeed() {
		return feed;
	}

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

	public void setFeedRows(int feedRows) {
		this.feedRows = feedRows;
	}

	public int getFeedRows() {
		return feedRows;
	}

	/**
	 * Records "dash" as the session attribute fullFeedOrigin before redirecting to the full feed
	 * view.
	 */
	public String viewFullFeed() {
		SessionHolder.getSession().setAttribute("fullFeedOrigin", "dash");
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
