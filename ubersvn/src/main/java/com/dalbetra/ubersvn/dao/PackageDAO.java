package com.dalbetra.ubersvn.dao;

import java.io.Serializable;
import java.util.Objects;

/**
 * A server component as the component-update page lists it: the version installed,
 * the version the update server offers, and where its update stands (for example
 * up to date, available, downloaded, installing). Two packages are equal when all of
 * these are, so that a changed list shows a change of state.
 */
public class PackageDAO implements Serializable {

    private static final long serialVersionUID = -2294810356017405523L;

    private String name;
    private String description;
    private String installedVersion;
    private String availableVersion;
    private String status;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getInstalledVersion() {
        return installedVersion;
    }

    public void setInstalledVersion(String installedVersion) {
        this.installedVersion = installedVersion;
    }

    public String getAvailableVersion() {
        return availableVersion;
    }

    public void setAvailableVersion(String availableVersion) {
        this.availableVersion = availableVersion;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, description, installedVersion, availableVersion, status);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!(obj instanceof PackageDAO))
            return false;
        PackageDAO other = (PackageDAO) obj;
        return Objects.equals(name, other.name)
                && Objects.equals(description, other.description)
                && Objects.equals(installedVersion, other.installedVersion)
                && Objects.equals(availableVersion, other.availableVersion)
                && Objects.equals(status, other.status);
    }

    @Override
    public String toString() {
        return "PackageDAO [name=" + name + ", installedVersion=" + installedVersion + ", availableVersion="
                + availableVersion + ", status=" + status + "]";
    }
}
