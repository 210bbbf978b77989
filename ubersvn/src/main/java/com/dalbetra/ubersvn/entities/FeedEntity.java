package com.dalbetra.ubersvn.entities;

import com.dalbetra.ubersvn.constants.Constants.NavigationTab;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A feed post: who posted it, its text, where it was posted, its tags and its comments.
 * Commit posts also carry the repository name and revision.
 */
@Entity
@Table(name = "feeds")
@Cacheable
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class FeedEntity extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 1436620863914262270L;

    private int id;
    private String userName;
    private String fullName;
    private String body;
    private NavigationTab type;
    private boolean pinned;
    private String revision;
    private String repoName;
    private Set<FeedTagEntity> feedTags = new HashSet<FeedTagEntity>();
    private List<FeedCommentEntity> comments = new ArrayList<FeedCommentEntity>();

    public FeedEntity() {
    }

    @Id
    @GeneratedValue
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Column(length = 100)
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    @Column(length = 4000)
    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    @Enumerated(EnumType.STRING)
    public NavigationTab getType() {
        return type;
    }

    public void setType(NavigationTab type) {
        this.type = type;
    }

    public boolean isPinned() {
        return pinned;
    }

    public void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    public String getRevision() {
        return revision;
    }

    public void setRevision(String revision) {
        this.revision = revision;
    }

    public String getRepoName() {
        return repoName;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "feed_feed_tags",
            joinColumns = @JoinColumn(name = "feed_id"),
            inverseJoinColumns = @JoinColumn(name = "tag_id"))
    public Set<FeedTagEntity> getFeedTags() {
        return feedTags;
    }

    public void setFeedTags(Set<FeedTagEntity> feedTags) {
        this.feedTags = feedTags;
    }

    @OneToMany(mappedBy = "feed", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    @OrderBy("dateCreated ASC")
    public List<FeedCommentEntity> getComments() {
        return comments;
    }

    public void setComments(List<FeedCommentEntity> comments) {
        this.comments = comments;
    }
}
