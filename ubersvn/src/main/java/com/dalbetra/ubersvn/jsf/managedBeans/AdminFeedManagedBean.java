package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.FeedService;
import com.dalbetra.ubersvn.admin.TagService;
import com.dalbetra.ubersvn.admin.exceptions.FeedException;
import com.dalbetra.ubersvn.admin.exception.TagException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.SystemException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.persistence.query.QueryException;
import com.dalbetra.ubersvn.support.SessionHolder;
import com.dalbetra.ubersvn.dao.FeedCommentDAO;
import com.dalbetra.ubersvn.dao.FeedDAO;
import com.dalbetra.ubersvn.dao.UberFeed;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "adminFeedManagedBean")
@ViewScoped
public class AdminFeedManagedBean extends BasePage {

	/** Serial version. */
	private static final long serialVersionUID = 1823128535079175939L;
	/** Stores the feed for this tab. */
	private List<UberFeed> feed;
	/** Represents an feed update. */
	private FeedDAO feedUpdate = new FeedDAO();
	/** Maximum number of rows per page. */
	private int feedRows = 8;
	/** Specifies the compressed mode of this feed. */
	private boolean compressed = true;

	/**
	 * Constructor.
	 */
	public AdminFeedManagedBean() {
		populateFeed();
	}

	/**
	 * Populate the feed.
	 */
	private void populateFeed() {
		// Retrieve the feed entries.
		try {
			this.feed = FeedService
					.listFeeds(getCurrentUser(), feedRows * 5, compressed, getPopulateTags());
		} catch (QueryException e) {
			feed = new ArrayList<>();
		}

		// Place each entry's short comments directly after it.
		rationaliseFeed();
	}

	/**
	 * Rebuild the in memory feed, adding the short comments of each feed entry
	 * directly after that entry.
	 */
	private void rationaliseFeed() {
		List<UberFeed> rationalisedFeeds = new ArrayList<UberFeed>();

		for (FeedDAO tempFeed : (List<FeedDAO>) (List) feed) {
			rationalisedFeeds.add(tempFeed);
			List<FeedCommentDAO> comments = tempFeed.getShortComments();
			if (comments != null && !comments.isEmpty()) {
				for (FeedCommentDAO comment : comments) {
					rationalisedFeeds.add(comment);
				}
			}

		}
		this.feed = rationalisedFeeds;
	}

	/**
	 * Post a new feed entry and place it at the top of the feed.
	 */
	public void postUpdate() {
		if (feedUpdate != null && !feedUpdate.getBody().isEmpty()) {
			try {
				feedUpdate = FeedService.createFeedEntry(getCurrentUser(), feedUpdate,
						compressed, getPostTags(), Constants.NavigationTab.ADMIN, "");
			} catch (FeedException e) {
				e.printStackTrace();
				FacesMessages.addErrorMessage("feedPostFailed", new Object[0], false);
				return;
			} catch (SystemException e) {
				e.printStackTrace();
				FacesMessages.addErrorMessage("feedPostFailed", new Object[0], false);
				return;
			}
			feed.add(0, feedUpdate);
			feedUpdate = new FeedDAO();
		}
	}

	/**
	 * Retrieve a list of tags to associate with this post.
	 * 
	 * @return An <code>ArrayList<String></code> that contains the tags to
	 *         include.
	 */
	public static ArrayList<String> getPostTags() {
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("BYUSER__" + getCurrentUser().getId());
		tags.add("ADMIN");

		// Return the list of tags to associate with this post.
		return tags;
	}

	/**
	 * Retrieve a list of tags to use to populate this tab's feed.
	 * 
	 * @return An <code>ArrayList<String></code> that contains the tags to
	 *         include.
	 */
	public static ArrayList<String> getPopulateTags() {
		ArrayList<String> tags = new ArrayList<String>();
		tags.add("ADMIN");

		// Return the list of tags to include within this feed.
		return tags;
	}

	/**
	 * Getters and Setters for JSF objects.
	 */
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

	public void setFeedRows(int feedRows) {
		this.feedRows = feedRows;
	}

	public int getFeedRows() {
		return feedRows;
	}

	/**
	 * Need to get the post we have selected and view the full comment list.
	 * 
	 * @return the url to navigate to.
	 */
	public String viewFullFeed() {
		// Set the origin of the full feed request.
		SessionHolder.getSession().setAttribute("fullFeedOrigin", "admin");
		// Then perform the redirect.
		return "/views/platform/dashboard/viewFullFeed?faces-redirect=true";
	}

	/**
	 * Subscribe the current user to the admin tag.
	 */
	public void subscribeToAdminTag() {
		// Grab the current user.
		UserDAO user = getCurrentUser();
		try {
			// Subscribe the user.
			TagService.subscribe(user, user, "ADMIN");
			// Send a message to the user, to indicate the action has been
			// completed.
			FacesMessages.addInfoMessage("subscribedToAdmin", new Object[] { user.getUserName() },
					true);
		} catch (TagException e) {
			e.printStackTrace();
		} catch (SystemException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unsubscribe the current user to the admin tag.
	 */
	public void unsubscribeFromAdminTag() {
		// Grab the current user.
		UserDAO user = getCurrentUser();
		try {
			// Unsubscribe the user.
			TagService.unsubscribe(user, user, "ADMIN");
			// Send a message to the user, to indicate the action has been
			// completed.
			FacesMessages.addInfoMessage("unsubscribedFromAdmin",
					new Object[] { user.getUserName() }, true);
		} catch (TagException e) {
			e.printStackTrace();
		} catch (SystemException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Check if the user is subscribed to the admin tag.
	 */
	public boolean isSubscribed() {
		return TagService.isSubscribed(getCurrentUser(), "ADMIN");
	}
}
