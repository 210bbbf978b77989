package com.dalbetra.ubersvn.entities;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A feed tag (ADMIN, MOTD, DASHBOARD, TEAM__id, REPO__id, BYUSER__id, FORUSER__id): feed posts carry
 * tags, users subscribe to them.
 */
@Entity
@Table(name = "feed_tags")
@Cacheable
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class FeedTagEntity extends BaseEntity implements Comparable<FeedTagEntity>, Serializable {

    private static final long serialVersionUID = 5217796300157839245L;

    private int id;
    private String name;
    /**
     * Users subscribed to this tag (owned by UserEntity.subscribedTags).
     */
    private Set<UserEntity> subscribedUsers = new HashSet<UserEntity>();

    public FeedTagEntity() {
    }

    @Id
    @GeneratedValue
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Column(unique = true, nullable = false, length = 100)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @ManyToMany(mappedBy = "subscribedTags", fetch = FetchType.LAZY)
    public Set<UserEntity> getSubscribedUsers() {
        return subscribedUsers;
    }

    public void setSubscribedUsers(Set<UserEntity> subscribedUsers) {
        this.subscribedUsers = subscribedUsers;
    }

    @Override
    public int compareTo(FeedTagEntity entity) {
        return getName().compareTo(entity.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FeedTagEntity) {
            return getName().equals(((FeedTagEntity) o).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
