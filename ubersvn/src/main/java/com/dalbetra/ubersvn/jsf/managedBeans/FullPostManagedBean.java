package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.common.NotificationService;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.FeedDAO;
import com.dalbetra.ubersvn.dao.UberFeed;
import com.dalbetra.ubersvn.admin.FeedService;
import com.dalbetra.ubersvn.admin.exceptions.FeedException;
import com.dalbetra.ubersvn.support.SessionHolder;

import java.util.ArrayList;
import java.util.List;

import javax.faces.bean.ManagedBean;
import javax.faces.bean.ViewScoped;

@ManagedBean(name = "fullPostManagedBean")
@ViewScoped
public class FullPostManagedBean extends BasePage {

	/**
	 * Serial version ID
	 */
	private static final long serialVersionUID = -2514870247445041388L;

	private List<UberFeed> feed;
	private FeedDAO feedUpdate;
	private int selectedFeedId;
	private int feedRows;
	private String comment;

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
	 * Instates feedUpdate and populates the feed with the selected post.
	 * 
	 */
	public FullPostManagedBean() {
		feedUpdate = new FeedDAO();
		feedRows = 50;
		populateFeed();
	}

	/**
	 * Function to populate the feed with the post stored in the session
	 * 
	 */
	private void populateFeed() {
		feed = new ArrayList<UberFeed>();

		Object selectedFeed = SessionHolder.getSession().getAttribute("feed");
		if (selectedFeed != null) {
			FeedDAO post = (FeedDAO) selectedFeed;
			this.selectedFeedId = post.getId();
			post.setCommentVisible(true);
			feed.add(post);
		}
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

		FeedDAO updatedFeed = null;

		try {
			updatedFeed = FeedService.postComment(getCurrentUser(), selectedFeedId,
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
		feed = new ArrayList<UberFeed>();
		feed.add(updatedFeed);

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

	public void setSelectedFeed(FeedDAO dao) {
		SessionHolder.getSession().setAttribute("feed", dao);
	}

	public String viewFullPost() {

		return "/views/platform/dashboard/viewFullPost?faces-redirect=true";
	}

	public String unPin() {
		try {
			FeedService.unpinFeed(getCurrentUser(), selectedFeedId);
			NotificationService.sendInfo("postUnpinned", new Object[] {}, false);
		} catch (FeedException e) {
			NotificationService.sendWarning("postUnpinFailed", new Object[] {}, false);
		} catch (ServiceException e) {
			NotificationService.sendWarning("postUnpinFailed", new Object[] {}, false);

		}
		return "/views/platform/dashboard/viewDashboard?faces-redirect=true";
	}

	public String deletePost() {
		try {
			FeedService.deletePost(getCurrentUser(), selectedFeedId);
			NotificationService.sendInfo("postDeleted", new Object[] {}, false);
		} catch (FeedException e) {
			NotificationService.sendWarning("postDeleteFailed", new Object[] {}, false);
		} catch (ServiceException e) {
			NotificationService.sendWarning("postDeleteFailed", new Object[] {}, false);

		}
		return "/views/platform/dashboard/viewDashboard?faces-redirect=true";
	}
}
