/*
 * Records one size measurement for a repository: the byte count as a BigInteger and the moment it
 * was taken, linked to its repository through the repo_fk column. The repo field is the owning
 * side of RepositoryEntity.getSizeHistories, so it must be set for the link to be stored.
 */
package com.dalbetra.ubersvn.entities;

import java.io.Serializable;
import java.math.BigInteger;
import java.sql.Timestamp;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "repository_size")
@Cacheable
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class RepositorySizeHistoryEntity extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 8907910707362480951L;

    private int id;
    /**
     * Stays null until setRepo is called; a snapshot saved in that state is stored with an empty
     * repo_fk and belongs to no repository.
     */
    private RepositoryEntity repo = null;
    private BigInteger sizeInBytes;
    private Timestamp time;

    public RepositorySizeHistoryEntity() {
    }

    @Id
    @GeneratedValue
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setRepo(RepositoryEntity repo) {
        this.repo = repo;
    }

    @ManyToOne
    @JoinColumn(name = "repo_fk")
    public RepositoryEntity getRepo() {
        return this.repo;
    }

    public void setSizeInBytes(BigInteger sizeInBytes) {
        this.sizeInBytes = sizeInBytes;
    }

    public BigInteger getSizeInBytes() {
        return this.sizeInBytes;
    }

    public void setTime(Timestamp time) {
        this.time = time;
    }

    public Timestamp getTime() {
        return this.time;
    }
}
