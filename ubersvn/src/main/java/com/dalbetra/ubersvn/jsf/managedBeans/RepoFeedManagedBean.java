/*
 * Builds and updates the activity feed for the repository chosen in the session. The constructor
 * reads the repo name and id, and populateFeed then fetches the entries tagged with that repo. It
 * drops entries by users on the current user's ignore list and flattens each entry with its short
 * comments into one display list. Posting an update prepends the new entry locally, while posting
 * or cancelling a comment reloads the whole feed. The comment area is toggled by showCommentArea
 * and targets the entry whose id is in selectedFeedId.
 */
package com.dalbetra.ubersvn.jsf.managedBeans;

import com.dalbetra.ubersvn.admin.exceptions.FeedException;
import com.dalbetra.ubersvn.admin.FeedService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.support.SessionHolder;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.common.FacesMessages;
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
 * Repo feed controller
 * 
 */
@ManagedBean(name = "repoFeedManagedBean")
@ViewScoped
public class RepoFeedManagedBean extends BasePage
{
  private static final long serialVersionUID = -297070487856377372L;
  private List<UberFeed> feed;
  private FeedDAO feedUpdate = new FeedDAO();
  private FeedDAO feedForComment = new FeedDAO();
  private int selectedFeedId;
  /**
   * Rows shown; populateFeed asks for five times this many entries, 35 by default.
   */
  private int feedRows = 7;
  private String comment;
  String repoName;
  int repoId;
  private boolean showCommentArea = false;
  /**
   * Passed to every FeedService list and post call.
   */
  private boolean compressed = true;

  public RepoFeedManagedBean()
  {
    repoName = getSelectedRepoFromSession();
    repoId = getSelectedRepoIdFromSession();
    populateFeed();
  }

  public int getSelectedFeedId()
  {
    return selectedFeedId;
  }

  public void setSelectedFeedId(int selectedFeedId)
  {
    this.selectedFeedId = selectedFeedId;
  }

  private void populateFeed()
  {
    try
    {
      // Only the repo tag is sent, e.g. ["REPO__3"] for repo 3.
      feed = FeedService.listFeeds(getCurrentUser(), feedRows * 5, compressed, getPopulateTags(repoId));
      //For each feed - loop through the tags
      //if tag is user and ignore and currentuser is not a system admin
      //remove from the feed list
      resolveIgnoredFeeds();

    }
    catch (com.dalbetra.ubersvn.admin.exceptions.FeedException ex)
    {
      // On failure the list is emptied and the ignore filter is skipped; rationaliseFeed still
      // runs on the empty list.
      feed = new ArrayList<UberFeed>();
    }
    // Runs after filtering, so resolveIgnoredFeeds sees only top-level entries and never their
    // comments.
    rationaliseFeed();
  }
  
  /**
   * Remove all feeds from the list where the tag 'BYUSER' matches a value specified 
   * in the current users ignore list 
   */
  private void resolveIgnoredFeeds()
  {
   //build up a list of ignore tags
    ArrayList<String> ignoredTags = new ArrayList<String>();
    Set<UserEntity> ignoredUsers = UserManager.getIgnoredUsers(getCurrentUser());
    if (ignoredUsers != null){
      for(UserEntity currentIgnoredUser : ignoredUsers){
        if (currentIgnoredUser != null){
          // Tags take the form written by getPostTags, e.g. ignored user 42 gives "BYUSER__42".
          ignoredTags.add("BYUSER__"+currentIgnoredUser.getId());
        }
      }
    }
    
    //apply filtering to feed list
    if (ignoredTags.size()>0)
    {
      // Matches are collected first and removed afterwards, because removing from feed while
      // iterating it would throw ConcurrentModificationException.
      ArrayList<UberFeed> feedsToRemove = new ArrayList<UberFeed>();
      for(UberFeed currentFeed : feed)
      {
        for(FeedTagEntity currentFeedTag : currentFeed.getTags()){
          if (ignoredTags.contains(currentFeedTag.getName()))
          {
            feedsToRemove.add(currentFeed);
            // One matching tag is enough; breaking also keeps the same entry from being queued
            // twice.
            break;
          }
        }
      }
      
      if (feedsToRemove.size()>0){
        for(UberFeed currentFeedToRemove : feedsToRemove){
          feed.remove(currentFeedToRemove);
        }
      }

    }
  }

  private void rationaliseFeed()
  {
    List<UberFeed> tmpFeed = new ArrayList<UberFeed>();
    // The raw cast assumes every element is a FeedDAO, and any other UberFeed would raise
    // ClassCastException here. For entries A with comments c1 and c2, and B with none, the result
    // is A, c1, c2, B.
    for (FeedDAO feedDAO : (List<FeedDAO>) (List) feed)
    {
      tmpFeed.add(feedDAO);
      List<FeedCommentDAO> shortComments = feedDAO.getShortComments();
      if ((shortComments != null) && !shortComments.isEmpty())
      {
        for (FeedCommentDAO feedComment : shortComments)
        {
          tmpFeed.add(feedComment);
        }
      }
    }
    feed = tmpFeed;
  }

  public void postUpdate()
  {
    if ((feedUpdate != null) && !feedUpdate.getBody().isEmpty())
    {
      try
      {
        // The service returns the saved entry, which replaces the form object and is then shown
        // first.
        feedUpdate = FeedService.postRepoFeedEntry(getCurrentUser(), feedUpdate, compressed, RepoFeedManagedBean.getPostTags(repoId), repoName);
      }
      catch (FeedException ex)
      {
        ex.printStackTrace();
        FacesMessages.addErrorMessage("feedPostFailed", new Object[0], false);
        // Returning here leaves feedUpdate untouched, so the typed text stays in the form.
        return;
      }
      catch (ServiceException ex)
      {
        ex.printStackTrace();
        FacesMessages.addErrorMessage("feedPostFailed", new Object[0], false);
        return;
      }

      feed.add(0, feedUpdate);
      // A fresh object clears the form for the next post.
      feedUpdate = new FeedDAO();
    }
  }

  /**
   * Post tags let the entry appear in this repo's feed and be hidden through ignore lists; repo 3
   * and user 17 give REPO__3 and BYUSER__17.
   */
  public static ArrayList<String> getPostTags(int repoId)
  {
    ArrayList<String> tags = new ArrayList<String>();
    tags.add("REPO__" + repoId);
    tags.add("BYUSER__" + getCurrentUser().getId());
    return tags;
  }

  public static ArrayList<String> getPopulateTags(int repoId)
  {
    ArrayList<String> tags = new ArrayList<String>();
    tags.add("REPO__" + repoId);
    return tags;
  }

  public String displayCommentArea()
  {
    showCommentArea = true;
    try
    {
      // If the lookup fails the area is still shown, with feedForComment holding its previous
      // value.
      setFeedForComment(FeedService.getFeed(getCurrentUser(), selectedFeedId));
    }
    catch (com.dalbetra.ubersvn.admin.exceptions.FeedException ex)
    {
      ex.printStackTrace();
    }
    return null;
  }

  public void postComment()
  {
    if (comment != null && !comment.isEmpty())
    {
      // Hidden before posting and shown again on failure, so the typed comment stays editable.
      showCommentArea = false;
      try
      {
        FeedService.postComment(getCurrentUser(), selectedFeedId, comment);
      }
      catch (FeedException ex)
      {
        ex.printStackTrace();
        FacesMessages.addErrorMessage("feedCommentFailed", new Object[0], false);
        showCommentArea = true;
        return;
      }
      catch (ServiceException ex)
      {
        ex.printStackTrace();
        FacesMessages.addErrorMessage("feedCommentFailed", new Object[0], false);
        showCommentArea = true;
        return;
      }
      setComment("");
      // Rebuilds the whole feed so the entry's comments are fetched again from FeedService.
      populateFeed();
    }
  }

  public void cancelComment()
  {
    showCommentArea = false;
    // Also reloads the feed; the comment text is not cleared and stays in the field.
    populateFeed();
  }

  public List<UberFeed> getFeed()
  {
    return feed;
  }

  public void setFeed(List<UberFeed> feed)
  {
    this.feed = feed;
  }

  public void setFeedUpdate(FeedDAO feedUpdate)
  {
    this.feedUpdate = feedUpdate;
  }

  public FeedDAO getFeedUpdate()
  {
    return feedUpdate;
  }

  public void setComment(String comment)
  {
    this.comment = comment;
  }

  public String getComment()
  {
    return comment;
  }

  public void setFeedRows(int feedRows)
  {
    this.feedRows = feedRows;
  }

  public int getFeedRows()
  {
    return feedRows;
  }

  public String viewFullFeed()
  {
    // Records under the session key fullFeedOrigin that the full feed was opened from the
    // repository page.
    SessionHolder.getSession().setAttribute("fullFeedOrigin", "repo");
    return "/views/platform/dashboard/viewFullFeed?faces-redirect=true";
  }

  public void setShowCommentArea(boolean showCommentArea)
  {
    this.showCommentArea = showCommentArea;
  }

  public boolean isShowCommentArea()
  {
    return showCommentArea;
  }

  public void setFeedForComment(FeedDAO feedForComment)
  {
    this.feedForComment = feedForComment;
  }

  public FeedDAO getFeedForComment()
  {
    return feedForComment;
  }

}
