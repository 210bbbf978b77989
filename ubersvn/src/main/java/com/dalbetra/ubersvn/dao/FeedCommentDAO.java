package com.dalbetra.ubersvn.dao;

import com.dalbetra.ubersvn.entities.FeedCommentEntity;
import com.dalbetra.ubersvn.entities.FeedTagEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A comment on a feed post. Feeds list a post's comments right after the post, so a
 * comment is an {@link UberFeed} entry of its own; it carries its post's tags.
 */
public class FeedCommentDAO implements UberFeed, Serializable {

    private static final long serialVersionUID = 1288574126609834427L;

    private int id;
    private String userName;
    private String fullName;
    private String body;
    private String postedTime;
    private FeedDAO parentFeed;

    public FeedCommentDAO(FeedCommentEntity entity, FeedDAO parentFeed) {
        this.id = entity.getId();
        this.userName = entity.getUserName();
        this.fullName = entity.getFullName();
        this.body = entity.getComment();
        this.postedTime = FeedDAO.formatTime(entity.getDateCreated());
        this.parentFeed = parentFeed;
    }

    @Override
    public boolean isComment() {
        return true;
    }

    @Override
    public boolean isCommit() {
        return false;
    }

    @Override
    public boolean isTruncated() {
        return false;
    }

    @Override
    public boolean isHasComments() {
        return false;
    }

    @Override
    public boolean isCommentVisible() {
        return false;
    }

    @Override
    public boolean isMoreCommentsAvailable() {
        return false;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getAllCommentsSize() {
        return 0;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getBody() {
        return body;
    }

    @Override
    public String getTruncatedBody() {
        return body;
    }

    @Override
    public String getPostedTime() {
        return postedTime;
    }

    @Override
    public List<FeedCommentDAO> getShortComments() {
        return new ArrayList<FeedCommentDAO>();
    }

    @Override
    public String getCommitHeader() {
        return "";
    }

    @Override
    public FeedDAO getParentFeed() {
        return parentFeed;
    }

    @Override
    public boolean isPinned() {
        return false;
    }

    @Override
    public boolean isDeletable() {
        return false;
    }

    @Override
    public Set<FeedTagEntity> getTags() {
        return parentFeed.getTags();
    }

    @Override
    public String toString() {
        return "FeedCommentDAO [id=" + id + ", userName=" + userName + ", body=" + body + ", feed="
                + parentFeed.getId() + "]";
    }
}
