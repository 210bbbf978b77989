package com.dalbetra.ubersvn.entities;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;

/**
 * Creation and last-modification times shared by all entities, stamped when a row is
 * inserted or updated.
 */
@MappedSuperclass
public abstract class BaseEntity implements Serializable {

    private static final long serialVersionUID = -2166390512379345082L;

    private Timestamp dateCreated;
    private Timestamp dateLastModified;

    public BaseEntity() {
    }

    @Column(updatable = false)
    public Timestamp getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Timestamp dateCreated) {
        this.dateCreated = dateCreated;
    }

    public Timestamp getDateLastModified() {
        return dateLastModified;
    }

    public void setDateLastModified(Timestamp dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @PrePersist
    protected void stampCreated() {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        dateCreated = now;
        dateLastModified = now;
    }

    @PreUpdate
    protected void stampModified() {
        dateLastModified = new Timestamp(System.currentTimeMillis());
    }
}
