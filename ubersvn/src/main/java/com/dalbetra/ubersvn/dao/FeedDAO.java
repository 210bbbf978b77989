package com.dalbetra.ubersvn.dao;

import com.dalbetra.ubersvn.constants.Constants.NavigationTab;
import com.dalbetra.ubersvn.entities.FeedCommentEntity;
import com.dalbetra.ubersvn.entities.FeedEntity;
import com.dalbetra.ubersvn.entities.FeedTagEntity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;

/**
 * A feed post as a feed shows it, with its comments. A compressed feed shows a post's
 * body cut to {@link #TRUNCATED_BODY_LENGTH} characters and only its latest
 * {@link #SHORT_COMMENTS} comments; otherwise the whole body and every comment.
 */
public class FeedDAO implements UberFeed, Serializable {

    private static final long serialVersionUID = -3719940725614393862L;

    /** How many comments a compressed feed shows under a post. */
    public static final int SHORT_COMMENTS = 3;

    /** How much of a post's body a compressed feed shows. */
    public static final int TRUNCATED_BODY_LENGTH = 300;

    private int id;
    private String userName;
    private String fullName;
    private String body = "";
    private String postedTime = "";
    private boolean pinned;
    private boolean commit;
    private String revision;
    private String repoName;
    private boolean compressed;
    private boolean deletable;
    private boolean commentVisible;
    private int allCommentsSize;
    private Set<FeedTagEntity> tags = new HashSet<FeedTagEntity>();
    private List<FeedCommentDAO> shortComments = new ArrayList<FeedCommentDAO>();

    public FeedDAO() {
    }

    /**
     * @param entity the post, with its comments and tags read
     * @param compressed whether the feed is compressed (see the class comment)
     * @param viewerUserName the user the feed is shown to; the poster may delete the post
     */
    public FeedDAO(FeedEntity entity, boolean compressed, String viewerUserName) {
        this.id = entity.getId();
        this.userName = entity.getUserName();
        this.fullName = entity.getFullName();
        this.body = entity.getBody();
        this.postedTime = formatTime(entity.getDateCreated());
        this.pinned = entity.isPinned();
        this.commit = entity.getType() == NavigationTab.REPO_COMMIT;
        this.revision = entity.getRevision();
        this.repoName = entity.getRepoName();
        this.compressed = compressed;
        this.deletable = viewerUserName != null && viewerUserName.equals(entity.getUserName());

        if (entity.getFeedTags() != null && Hibernate.isInitialized(entity.getFeedTags()))
            this.tags.addAll(entity.getFeedTags());

        if (entity.getComments() != null && Hibernate.isInitialized(entity.getComments()))
            populateComments(entity.getComments());
    }

    private void populateComments(List<FeedCommentEntity> comments) {
        this.allCommentsSize = comments.size();
        int first = 0;
        if (compressed && comments.size() > SHORT_COMMENTS)
            first = comments.size() - SHORT_COMMENTS;
        for (FeedCommentEntity comment : comments.subList(first, comments.size()))
            shortComments.add(new FeedCommentDAO(comment, this));
    }

    static String formatTime(Timestamp time) {
        if (time == null)
            return "";
        return new SimpleDateFormat("dd MMM yyyy HH:mm").format(time);
    }

    @Override
    public boolean isComment() {
        return false;
    }

    @Override
    public boolean isCommit() {
        return commit;
    }

    @Override
    public boolean isTruncated() {
        return compressed && body != null && body.length() > TRUNCATED_BODY_LENGTH;
    }

    @Override
    public boolean isHasComments() {
        return allCommentsSize > 0;
    }

    @Override
    public boolean isCommentVisible() {
        return commentVisible;
    }

    public void setCommentVisible(boolean commentVisible) {
        this.commentVisible = commentVisible;
    }

    @Override
    public boolean isMoreCommentsAvailable() {
        return allCommentsSize > shortComments.size();
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getAllCommentsSize() {
        return allCommentsSize;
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

    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String getTruncatedBody() {
        if (isTruncated())
            return body.substring(0, TRUNCATED_BODY_LENGTH) + "...";
        return body;
    }

    @Override
    public String getPostedTime() {
        return postedTime;
    }

    @Override
    public List<FeedCommentDAO> getShortComments() {
        return shortComments;
    }

    /**
     * @return for a commit, the line naming the revision and the repository; else ""
     */
    @Override
    public String getCommitHeader() {
        if (!commit)
            return "";
        return "Revision " + revision + " committed to " + repoName;
    }

    /**
     * @return the post itself: a post is the parent of its own thread
     */
    @Override
    public FeedDAO getParentFeed() {
        return this;
    }

    @Override
    public boolean isPinned() {
        return pinned;
    }

    @Override
    public boolean isDeletable() {
        return deletable;
    }

    @Override
    public Set<FeedTagEntity> getTags() {
        return tags;
    }

    @Override
    public String toString() {
        return "FeedDAO [id=" + id + ", userName=" + userName + ", body=" + body + ", pinned=" + pinned
                + ", commit=" + commit + ", comments=" + allCommentsSize + "]";
    }
}
