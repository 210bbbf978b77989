/*
 * Converts a TeamEntity into a serializable team view, with member UserDAOs flagged as team admins
 * and a RepositoryDAO for each of the team's repositories. Like RepositoryDAO, it converts only
 * collections that Hibernate reports as initialized, leaving counts at 0 and lists empty
 * otherwise. Two further constructors add flags for a viewing user. One marks the viewer as a
 * delegated team admin; the other builds a light object holding only the name, id, admin flag and
 * whether the viewer is a member. Equality and hashing use the id, while ordering uses the name.
 */
package com.dalbetra.ubersvn.dao;

import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.entities.TeamEntity;
import com.dalbetra.ubersvn.entities.UserEntity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;

/**
 * Two teams with the same name but different ids compare as 0 yet are unequal. Default-constructed
 * teams all have id 0, so they are all equal to one another.
 */
public class TeamDAO implements Serializable, Comparable<TeamDAO> {

	private static final long serialVersionUID = -7596636285893686972L;
	
	private Timestamp dateCreated;
	private String name;
	private String description;
	private int id;

	private int userCount;
	private int repoCount;
	
	private byte[] avatarImage;
	
	// This list contains UserDAO objects for a team
	private List<UserDAO> users = new ArrayList<UserDAO>();

    private List<RepositoryDAO> repos = new ArrayList<RepositoryDAO>();

    /**
     * No constructor changes delegatedAdmin, so it stays true unless its setter is called;
     * delegatedTeamAdmin is the per-viewer flag.
     */
    private boolean delegatedAdmin = true;
    
    private boolean delegatedTeamAdmin = false;
    
    /**
     * Set only by the three-argument constructor or setAdmin; otherwise false.
     */
    private boolean admin;
    
    private boolean viewerInTeam;
	
	public TeamDAO() {
		
	}
	
	public TeamDAO(TeamEntity team) {
        super();
        
        dateCreated = team.getDateCreated();
        description = team.getDescription();
        name = team.getName();
        id = team.getId();
        // The entity's avatar array is kept by reference, while setAvatarImage stores a copy.
        avatarImage = team.getAvatarImage();
        
        if (Hibernate.isInitialized(team.getUsers())) {
            userCount = team.getUsers().size();
            
            // The delegated-users set goes in without an isInitialized check. populateUsers calls
            // contains on it, so it must be non-null and is read even if it is still lazy.
            populateUsers(team.getUsers(), team.getDelegatedUsers());
        }
        if (Hibernate.isInitialized(team.getRepositories())) {
            repoCount = team.getRepositories().size();
            // Each RepositoryDAO built here converts that repository's own initialized sets in
            // turn, including its teams back into TeamDAOs. How deep the conversion goes therefore
            // depends on how much of the object graph is loaded.
            populateRepos(team.getRepositories());
        }
    }

    /**
     * Matches user names exactly and case-sensitively. A null viewer, or a delegated-users set
     * that is not initialized, leaves delegatedTeamAdmin false.
     */
    public TeamDAO(TeamEntity team, String viewerUserName) {
        this(team);
        
        if (viewerUserName != null) {
            if (Hibernate.isInitialized(team.getDelegatedUsers())) {
                // Only bother checking the list if it is already initialized
                for (UserEntity user : team.getDelegatedUsers()) {
                    if (user.getUserName().equals(viewerUserName)) {
                        // This user is a delegated admin for this team
                        this.delegatedTeamAdmin = true;
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Does not call this(team), so description, dateCreated, avatar, users and repos stay unset
     * and both counts stay 0. A null viewerUserName never matches, because equals(null) is false.
     */
    public TeamDAO(TeamEntity team, String viewerUserName, boolean admin) {
        super();

        name = team.getName();
        id = team.getId();
        this.admin = admin;
        
        if (Hibernate.isInitialized(team.getUsers())) {                
            for (UserEntity user : team.getUsers()) {
                if (user.getUserName().equals(viewerUserName)) {
                    this.setViewerInTeam(true);
                    break;
                }
            }                
        }

    }

    /**
     * Marks a member as team admin when the delegated set contains it. The list is not sorted
     * here; getUsers sorts it on read.
     */
    private void populateUsers(Set<UserEntity> users, Set<UserEntity> delegatedUsers) {
        for (UserEntity user : users) {
            UserDAO dao = new UserDAO(user);
            
            if (delegatedUsers.contains(user)) {
                // This user is a team admin
                dao.setTeamAdmin(true);
            }
            
            this.users.add(dao);
        }
    }
    
    private void populateRepos(Set<RepositoryEntity> repositories) {
        for (RepositoryEntity repoEntity : repositories) {
            this.repos.add(new RepositoryDAO(repoEntity));
        }
    }
    
    public Timestamp getDateCreated() {
		return dateCreated;
	}
	public void setDateCreated(Timestamp dateCreated) {
		this.dateCreated = dateCreated;
	}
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
	
	public void setAdmin(boolean admin) {
		this.admin = admin;
	}
	public boolean isAdmin() {
		return admin;
	}
	public int getId() {
		return id;
	}
    public void setId(int id) { this.id = id; }

    public void setUserCount(int userCount) { this.userCount = userCount; }
    public int getUserCount() { return userCount; }
    
    public void setRepoCount(int repoCount) { this.repoCount = repoCount; }
    public int getRepoCount() { return repoCount; }
    
    public void setUsers(List<UserDAO> users) {
		this.users = users;
	}
	public List<UserDAO> getUsers() {
	    // Sorts the held list in place on every read, so a list supplied through setUsers is
	    // reordered and must be modifiable. Collections.sort throws UnsupportedOperationException
	    // on an unmodifiable list.
	    Collections.sort(this.users);
		return users;
	}
	
    public void setRepos(List<RepositoryDAO> repos) {
        this.repos = repos;
    }
    public List<RepositoryDAO> getRepos() {
        return repos;
    }

    @Override
    public int compareTo(TeamDAO other) {
        return getName().compareTo(other.getName());
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj)
            return true;
        if (obj == null)
            return false;
        
        if (!(obj instanceof TeamDAO))
            return false;
        
        TeamDAO other = (TeamDAO) obj;
        
        if (this.getId() != other.getId()) 
            return false;
        
        return true;
    }

    @Override
    public int hashCode() {
        // Returns the id alone, which stays consistent with equals since both depend only on id.
        return getId();
    }

    public void setAvatarImage(byte[] avatarImage) {
        if (avatarImage != null) {
            this.avatarImage = new byte[avatarImage.length];
            System.arraycopy(avatarImage, 0, this.avatarImage, 0, avatarImage.length);
        }
        else {
            this.avatarImage = null;
        }
    }
    public byte[] getAvatarImage() {
        return avatarImage;
    }

    public void setDelegatedAdmin(boolean delegatedAdmin) {
        this.delegatedAdmin = delegatedAdmin;
    }
    public boolean isDelegatedAdmin() {
        return delegatedAdmin;
    }

    public void setDelegatedTeamAdmin(boolean delegatedTeamAdmin) {
        this.delegatedTeamAdmin = delegatedTeamAdmin;
    }
    public boolean isDelegatedTeamAdmin() {
        return this.delegatedTeamAdmin;
    }

    @Override
    public String toString() {
        // The output includes each RepositoryDAO's own toString, which prints that repository's
        // lists in turn.
        return "TeamDAO [dateCreated=" + dateCreated + ", name=" + name
                + ", description=" + description + ", id=" + id
                + ", userCount=" + userCount + ", repoCount=" + repoCount
                + ", users=" + users + ", repos=" + repos
                + ", delegatedAdmin=" + delegatedAdmin
                + ", delegatedTeamAdmin=" + delegatedTeamAdmin + ", admin="
                + admin + "]";
    }

    public void setViewerInTeam(boolean viewerInTeam) {
        this.viewerInTeam = viewerInTeam;
    }
    public boolean isViewerInTeam() {
        return viewerInTeam;
    }
}
