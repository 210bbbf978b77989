/*
 * Declares a read-only view of a feed entry that may be a comment or a commit, exposing its
 * author, full and truncated body, posting time, short comment list and counts, parent feed, tags
 * and flags; it has no setters, so holders cannot change entries through it.
 */
package com.dalbetra.ubersvn.dao;

import com.dalbetra.ubersvn.entities.FeedTagEntity;

import java.util.List;
import java.util.Set;

public interface UberFeed {

    public boolean isComment();

    public boolean isCommit();

    public boolean isTruncated();

    public boolean isHasComments();

    public boolean isCommentVisible();

    public boolean isMoreCommentsAvailable();

    public int getId();

    public int getAllCommentsSize();

    public String getFullName();

    public String getUserName();

    public String getBody();

    public String getTruncatedBody();

    public String getPostedTime();

    public List<FeedCommentDAO> getShortComments();

    public String getCommitHeader();

    public FeedDAO getParentFeed();

    public boolean isPinned();

    public boolean isDeletable();

    public Set<FeedTagEntity> getTags();

}
