package com.dalbetra.ubersvn.entities;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * A named permission (SystemAdmin, GlobalRepoAdmin, GlobalUserTeamAdmin, Purchaser) that users hold.
 */
@Entity
@Table(name = "permissions")
@Cacheable
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class PermissionEntity extends BaseEntity implements Comparable<PermissionEntity>, Serializable {

    private static final long serialVersionUID = -3804126315468723313L;

    private int id;
    private String name;

    public PermissionEntity() {
    }

    @Id
    @GeneratedValue
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Column(unique = true, nullable = false, length = 60)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int compareTo(PermissionEntity entity) {
        return getName().compareTo(entity.getName());
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof PermissionEntity) {
            return getName().equals(((PermissionEntity) o).getName());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return name != null ? name.hashCode() : 0;
    }
}
