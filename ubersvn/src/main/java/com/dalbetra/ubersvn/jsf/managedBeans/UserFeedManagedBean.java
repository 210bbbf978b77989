/*
 * Backs the feed shown on a user's profile page, for the user whose name and id are held in the
 * session. The feed is loaded by tags naming posts by or for that user, then entries by ignored
 * users are dropped, and then each entry's comments are flattened into the same list right after
 * their parent. New posts are sent with tags saying who posted them and for whom, and they go to
 * the top of the list without a reload. Posting or cancelling a comment reloads the whole feed,
 * and the comment area is toggled through showCommentArea with selectedFeedId naming the target
 * entry.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.FeedException;
import com.dalbetra.ubersvn.admin.FeedService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.common.FacesMessages;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.persistence.exceptions.FeedRetrievalException;
import com.dalbetra.ubersvn.support.SessionHolder;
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

@ManagedBean(name = "userFeedManagedBean")
@ViewScoped
public class UserFeedManagedBean extends BasePage{
 
	private static final long serialVersionUID = -297070487856377372L;

	/**
	 * Holds parents and their comments in one flat list, in display order, after populateFeed.
	 */
	private List<UberFeed> feed;
	
	/**
	 * Form-bound holder for the body of a new post; replaced with a fresh instance after each
	 * successful post.
	 */
	private FeedDAO feedUpdate = new FeedDAO();
	
	private FeedDAO feedForComment = new FeedDAO();
	
	private int selectedFeedId;
	
	private int feedRows = 5;
	
    private String comment;
    
    /**
     * Profile user's name and id, read from the session once in the constructor and used for the
     * tags of every load and post in this view.
     */
    String userName;
    
    int userId;
    
    private boolean showCommentArea = false;
    
    private boolean compressed = true;
    
    public int getSelectedFeedId() {
		return selectedFeedId;
	}

	public void setSelectedFeedId(int selectedFeedId) {
		this.selectedFeedId = selectedFeedId;
	}

	public UserFeedManagedBean() {
		userName = getSelectedUserFromSession();
		userId = getSelectedUserIdFromSession();
		populateFeed();
	}
	
	private void populateFeed() {
 		
		try {
			// Requests feedRows * 5 entries, so the default of 5 rows asks for 25.
			feed = FeedService.listFeeds(getCurrentUser(),feedRows * 5, compressed, getPopulateTags(userId));
		    resolveIgnoredFeeds();
		} catch (FeedRetrievalException e) {
			// On a retrieval failure the page shows an empty feed, and rationaliseFeed then has
			// nothing to flatten.
			feed = new ArrayList<UberFeed>();
		}
		rationaliseFeed();
	}
	
	/**
	 * Removes each top-level entry carrying a BYUSER__ tag for any ignored user; for example,
	 * ignoring user 7 drops entries tagged "BYUSER__7". It runs before rationaliseFeed, so only
	 * parent entries are checked.
	 */
	private void resolveIgnoredFeeds(){
		ArrayList<String> ignoredTags = new ArrayList<String>();
		Set<UserEntity> ignoredUsers = UserManager.getIgnoredUsers(getCurrentUser());
		if (ignoredUsers != null){
			for(UserEntity user: ignoredUsers){
				if (user !=null) {
					ignoredTags.add("BYUSER__"+user.getId());
				}
			}
		}
		if (ignoredTags.size() > 0){
			ArrayList<UberFeed> ignoredFeeds = new ArrayList<UberFeed>();
			for(UberFeed uf: feed){
				for (FeedTagEntity fte : uf.getTags()){
					if (ignoredTags.contains(fte.getName())){
						ignoredFeeds.add(uf);
						// One matching tag is enough, so stop checking this entry's tags to avoid
						// adding it twice.
						break;
					}
				}
			}
			if (ignoredFeeds.size() > 0){
				// Matches are collected first and removed afterwards, because removing from feed
				// while iterating over it would throw ConcurrentModificationException.
				for (UberFeed uf: ignoredFeeds){
					feed.remove(uf);
				}
			}
		}
	}
	
	/**
	 * Replaces all nested lists of comments on feeds with
	 * top level items. This is so that comments and parent feeds 
	 * can have the same DAO and so be displayed in the same way.
	 */
	private void rationaliseFeed(){
		List<UberFeed> updatedFeed = new ArrayList<>();
		// Treats every loaded entry as a FeedDAO so that its short comments can be read.
		for(FeedDAO fdao: (List<FeedDAO>) (List) feed){
			updatedFeed.add(fdao);
			List<FeedCommentDAO> comments = fdao.getShortComments();
			if (comments != null && !comments.isEmpty()){
				for (FeedCommentDAO fcdao: comments){
					updatedFeed.add(fcdao);
				}
			}
		}
		feed = updatedFeed;
	}
	
	/**
	 * Tag on who posted the post and who it was posted FOR
	 *
	 */
	public void postUpdate() {
	    if (feedUpdate != null && !feedUpdate.getBody().isEmpty()){
	    	try {
	    		feedUpdate = FeedService.createFeedEntry(getCurrentUser(), feedUpdate, compressed, getPostTags(userId), Constants.NavigationTab.USER, userName);
	    	} catch (FeedException e) {
	    			e.printStackTrace();
	    			FacesMessages.addErrorMessage("feedPostFailed", new Object[0], false);
	    			return;
	    	} catch (ServiceException e) {
	    			e.printStackTrace();
	    			FacesMessages.addErrorMessage("feedPostFailed", new Object[0], false);
	    			return;
	    	}
	    	// The created entry is put first in the list directly, rather than by reloading the
	    	// feed.
	    	feed.add(0,feedUpdate);
			feedUpdate = new FeedDAO();
	    }
	} 
    
    /**
     * Always tags the post as by the current user, and adds a FORUSER__ tag only when the profile
     * belongs to someone else: current user 3 on profile 9 gives ["BYUSER__3", "FORUSER__9"], on
     * their own profile just ["BYUSER__3"].
     */
    public static ArrayList<String> getPostTags(int userId){
    	ArrayList<String> tags = new ArrayList<String>();
    	tags.add("BYUSER__"+getCurrentUser().getId());
    	
    	if (userId != getCurrentUser().getId()){
    		tags.add("FORUSER__"+userId);
    	}
    	return tags;
    } 
    
    /**
     * Selects entries both by and for the profile user, so user 9 gives ["BYUSER__9",
     * "FORUSER__9"].
     */
    public static ArrayList<String> getPopulateTags(int userId){
    	ArrayList<String> tags = new ArrayList<String>();
    	tags.add("BYUSER__"+userId);
    	tags.add("FORUSER__"+userId);

    	return tags;
    }

	/**
	 * Returns null so that JSF stays on the same view. If retrieval fails, the area is still
	 * shown, holding whatever feedForComment held before.
	 */
	public String displayCommentArea() {
		showCommentArea = true;
		try {
			setFeedForComment(FeedService.getFeed(getCurrentUser(), selectedFeedId));
		} catch (FeedRetrievalException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	public void postComment() {
		if (comment != null && !comment.isEmpty()){
			
			// The area is hidden before posting and shown again on either failure, so the typed
			// comment stays on screen.
			showCommentArea = false;
			
			System.out.println("Posting comment: " + comment);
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
			setComment("");
			// Reload so that the new comment shows up in the flattened list under its parent.
			populateFeed();
		}
	}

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
	
	public String viewFullFeed(){
		// Records that the full feed was opened from the user page, before redirecting to it.
		SessionHolder.getSession().setAttribute("fullFeedOrigin", "user");
		return "/views/platform/dashboard/viewFullFeed?faces-redirect=true";
	}

	public void setShowCommentArea(boolean showCommentArea) {
		this.showCommentArea = showCommentArea;
	}

	public boolean isShowCommentArea() {
		return showCommentArea;
	}

	public void setFeedForComment(FeedDAO uberFeed) {
		this.feedForComment = uberFeed;
	}

	public FeedDAO getFeedForComment() {
		return feedForComment;
	}
}
