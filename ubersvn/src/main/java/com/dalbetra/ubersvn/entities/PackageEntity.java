package com.dalbetra.ubersvn.entities;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * An update of an installed component that the update server offers: the version offered
 * ({@code <version>-<release>}), where the update stands (available, downloaded, installing) and,
 * while it is installed, the process id of the package tool run.
 */
@Entity
@Table(name = "packages")
public class PackageEntity extends BaseEntity implements Serializable {

    private static final long serialVersionUID = -6236473340750213648L;

    private String name;
    private String availableVersion;
    private String status;
    private long processId;

    public PackageEntity() {
    }

    @Id
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAvailableVersion() {
        return availableVersion;
    }

    public void setAvailableVersion(String availableVersion) {
        this.availableVersion = availableVersion;
    }

    @Column(length = 20)
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }
}
