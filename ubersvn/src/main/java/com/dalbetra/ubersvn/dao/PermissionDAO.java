package com.dalbetra.ubersvn.dao;

import com.dalbetra.ubersvn.entities.PermissionEntity;

import java.io.Serializable;

/**
 * A named permission (SystemAdmin, GlobalRepoAdmin, GlobalUserTeamAdmin, Purchaser).
 * Two permissions are equal when their names are.
 */
public class PermissionDAO implements Serializable {

    private static final long serialVersionUID = 3902517741688231147L;

    private String name;

    public PermissionDAO() {
    }

    public PermissionDAO(PermissionEntity entity) {
        this.name = entity.getName();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int hashCode() {
        return (name == null) ? 0 : name.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof PermissionDAO))
            return false;
        PermissionDAO other = (PermissionDAO) obj;
        if (name == null)
            return other.name == null;
        return name.equals(other.name);
    }

    @Override
    public String toString() {
        return "PermissionDAO [name=" + name + "]";
    }
}
