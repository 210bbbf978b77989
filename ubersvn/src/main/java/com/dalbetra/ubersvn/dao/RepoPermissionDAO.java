package com.dalbetra.ubersvn.dao;

import java.io.Serializable;

/**
 * The access one user or one team has to a repository: "r" (read only) or "rw"
 * (read and write), plus, for a user, whether they administer the repository.
 * The name is the user name or the team name.
 */
public class RepoPermissionDAO implements Serializable, Comparable<RepoPermissionDAO> {

    private static final long serialVersionUID = -5036711208853364021L;

    private String name;
    private String repoName;
    private UserDAO user;
    private TeamDAO team;
    private String authzPermission = "";
    private boolean delegatedRepoAdmin;

    public RepoPermissionDAO(UserDAO user, String repoName, boolean delegatedRepoAdmin) {
        this.user = user;
        this.name = user.getUserName();
        this.repoName = repoName;
        this.delegatedRepoAdmin = delegatedRepoAdmin;
    }

    public RepoPermissionDAO(TeamDAO team) {
        this.team = team;
        this.name = team.getName();
    }

    public String getName() {
        return name;
    }

    public String getRepoName() {
        return repoName;
    }

    public UserDAO getUser() {
        return user;
    }

    public TeamDAO getTeam() {
        return team;
    }

    public boolean isTeamPermission() {
        return team != null;
    }

    /**
     * @param authzPermission "r" or "rw", as written in the authz file
     */
    public void setAuthzPermission(String authzPermission) {
        this.authzPermission = authzPermission;
    }

    public String getAuthzPermission() {
        return authzPermission;
    }

    public boolean isReadOnly() {
        return "r".equals(authzPermission);
    }

    public boolean isReadWrite() {
        return "rw".equals(authzPermission);
    }

    public void setDelegatedRepoAdmin(boolean delegatedRepoAdmin) {
        this.delegatedRepoAdmin = delegatedRepoAdmin;
    }

    public boolean isDelegatedRepoAdmin() {
        return delegatedRepoAdmin;
    }

    @Override
    public int compareTo(RepoPermissionDAO other) {
        return getName().compareTo(other.getName());
    }

    @Override
    public String toString() {
        return "RepoPermissionDAO [name=" + name + ", repoName=" + repoName + ", team=" + isTeamPermission()
                + ", authzPermission=" + authzPermission + ", delegatedRepoAdmin=" + delegatedRepoAdmin + "]";
    }
}
