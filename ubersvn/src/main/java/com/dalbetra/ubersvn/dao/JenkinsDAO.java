package com.dalbetra.ubersvn.dao;

import java.io.Serializable;

/**
 * A Jenkins job linked to a repository: its name, its status colour as Jenkins reports
 * it ("blue", "red", "yellow", "grey", "disabled", "notbuilt"...) and when it was last
 * built ("N/A" when it never was).
 */
public class JenkinsDAO implements Serializable {

    private static final long serialVersionUID = -1958017563925360114L;

    private String name = "";
    private String status = "";
    private String lastBuildTimestamp = "N/A";

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLastBuildTimestamp() {
        return lastBuildTimestamp;
    }

    public void setLastBuildTimestamp(String lastBuildTimestamp) {
        this.lastBuildTimestamp = lastBuildTimestamp;
    }

    @Override
    public String toString() {
        return "JenkinsDAO [name=" + name + ", status=" + status + ", lastBuildTimestamp=" + lastBuildTimestamp + "]";
    }
}
