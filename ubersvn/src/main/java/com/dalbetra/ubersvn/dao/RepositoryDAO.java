/*
 * Converts a Hibernate-loaded RepositoryEntity into a serializable view object. The object holds
 * the repository's name, paths and authentication settings, plus its user, team and permission
 * lists. The entity constructor copies scalar fields, then converts only the entity collections
 * that Hibernate reports as initialized, so a collection left lazy yields empty lists and a zero
 * count. populateAuthzUsers runs last and also sorts the lists that populateUsers and
 * populateTeams filled, so those two must run before it. Size and repository URL are computed on
 * every getter call, from the disk and from BackupPaths, not read from stored fields.
 */
package com.dalbetra.ubersvn.dao;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.RepositoryBrowseUrls;
import com.dalbetra.ubersvn.util.format.ByteSizeFormatter;
import com.dalbetra.ubersvn.entities.LDAPConnectionEntity;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.entities.TeamEntity;
import com.dalbetra.ubersvn.entities.UserEntity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.hibernate.Hibernate;

/**
 * Equality and hashing use both davLocation and name, while ordering uses name alone. Two
 * repositories with the same name but different davLocations therefore compare as 0 yet are not
 * equal, which matters when mixing sorted and hashed collections.
 */
public class RepositoryDAO implements Serializable, Comparable<RepositoryDAO> {
    
    private static final long serialVersionUID = 8647088278116604548L;
    
    /**
     * Text fields start as empty strings so a default-constructed instance gives non-null text to
     * getters and toString. The entity constructor overwrites name, davLocation and locationOnDisk
     * with the entity's values.
     */
    private String name = "";
    private String description = "";
    /**
     * No constructor changes delegatedAdmin, so it stays true unless setDelegatedAdmin is called.
     * It is separate from delegatedRepoAdmin, which is set per viewing user.
     */
    private boolean delegatedAdmin = true;
    /**
     * Only setSize writes this field and only toString reads it; getSize computes a fresh value
     * from disk instead.
     */
    private String size = "";
    private String davLocation = "";
    private String repoURL = "";
    private String type = "FSFS";
    private String locationOnDisk = "";
        
    private int id;

    /**
     * Both counts come from the entity's user and team set sizes, and only when those sets are
     * initialized; otherwise they stay 0.
     */
    private int userCount;
    private int teamCount;
    
    // This list contains UserDAO objects for the repository's users
    private List<UserDAO> users = new ArrayList<UserDAO>();

    /**
     * Filled and sorted by populateAuthzUsers, as are the other read-only and read-write lists
     * below.
     */
    private List<UserDAO> readOnlyUsers = new ArrayList<UserDAO>();
    private List<UserDAO> readWriteUsers = new ArrayList<UserDAO>();

    private List<TeamDAO> teams = new ArrayList<TeamDAO>();

    private List<TeamDAO> readOnlyTeams = new ArrayList<TeamDAO>();
    private List<TeamDAO> readWriteTeams = new ArrayList<TeamDAO>();
    
    /**
     * Holds one entry per read-only or read-write user and team, built in populateAuthzUsers and
     * sorted at its end.
     */
    private List<RepoPermissionDAO> repoPermissions = new ArrayList<RepoPermissionDAO>();
    
    // This Map is for looking up individual repo permissions by user/team.
    private Map<String, RepoPermissionDAO> repoPermissionsMap = new HashMap<String, RepoPermissionDAO>();
    
    /**
     * Only setUserViewing writes this field; the viewer constructor uses its argument for flag
     * checks without storing it here.
     */
    private String userViewing;

    private boolean favouriteRepo = false;
    
    private boolean delegatedRepoAdmin = false;
    
    /**
     * The entity constructor keeps the entity's array by reference, while setSizeGraphImage stores
     * a copy; the getter returns the held array itself.
     */
    private byte[] sizeGraphImage;
    
    private String authenticationType = "Internal";
    
    /**
     * Starts as a non-null empty connection, replaced only when the entity or the two-argument
     * constructor supplies one.
     */
    private LDAPConnectionDAO ldapConnection = new LDAPConnectionDAO();
    
    private String authorisationType = "Internal";

    public RepositoryDAO() {
        
    }
    
    /**
     * Description, size, type, delegatedAdmin and repoURL are not copied from the entity, so they
     * keep their field defaults. The name must be assigned before populateAuthzUsers, because each
     * user permission is built with this.name.
     */
    public RepositoryDAO(RepositoryEntity repoEntity) {
        super();
        this.id = repoEntity.getId();
        this.davLocation = repoEntity.getDavLocation();
        this.name = repoEntity.getName();
        this.locationOnDisk = repoEntity.getLocationOnDisk();
        this.sizeGraphImage = repoEntity.getSizeGraphImage();
        
        // Authentication
        this.authenticationType = repoEntity.getAuthenticationType();
        this.authorisationType = repoEntity.getAuthorisationType();
        
        // LDAP
        if (repoEntity.getLdapConnection() != null) {
            this.ldapConnection = new LDAPConnectionDAO(repoEntity.getLdapConnection());
        }
        
        // Hibernate.isInitialized is false for a lazy collection that has not been loaded.
        // Checking it first avoids triggering a load, which fails once the session is closed.
        if (Hibernate.isInitialized(repoEntity.getUsers())) {
            setUserCount(repoEntity.getUsers().size());
            populateUsers(repoEntity.getUsers());
        }
        if (Hibernate.isInitialized(repoEntity.getTeams())) {
            setTeamCount(repoEntity.getTeams().size());
            populateTeams(repoEntity.getTeams());
        }
        
        // Runs after populateUsers and populateTeams because it sorts the lists they filled as
        // well as its own.
        populateAuthzUsers(repoEntity);

    }
    
    /**
     * The LDAP entity passed here wins over the repository's own connection because it is applied
     * after this(repoEntity) has set one. A null argument keeps whatever the repository supplied.
     */
    public RepositoryDAO(RepositoryEntity repoEntity, LDAPConnectionEntity ldapConnectionEntity) {
        this(repoEntity);
        if (ldapConnectionEntity != null) {
            this.ldapConnection = new LDAPConnectionDAO(ldapConnectionEntity);
        }
    }

    /**
     * Sets favouriteRepo and delegatedRepoAdmin by an exact, case-sensitive user-name match. With
     * a null viewer, or with sets that are not initialized, both flags stay false.
     */
    public RepositoryDAO(RepositoryEntity repoEntity, String userViewing) {
        this(repoEntity);
        
        if (userViewing != null) {
            if (Hibernate.isInitialized(repoEntity.getFavouritedByUsers())) {
                // Only bother checking the list if it is already initialized
                for (UserEntity user : repoEntity.getFavouritedByUsers()) {
                    if (user.getUserName().equals(userViewing)) {
                        this.favouriteRepo = true;
                        break;
                    }
                }
            }
            
            if (Hibernate.isInitialized(repoEntity.getDelegatedAdminUsers())) {
                // Only bother checking the list if it is already initialized
                for (UserEntity user : repoEntity.getDelegatedAdminUsers()) {
                    if (user.getUserName().equals(userViewing)) {
                        // This user is a delegated repo admin for this repo
                        this.setDelegatedRepoAdmin(true);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Processes the sets in this order: read-only users, read-write users, read-only teams,
     * read-write teams. Each member is added to its list and to repoPermissions, and is keyed into
     * repoPermissionsMap by getName(). If two entries report the same name, the later put replaces
     * the earlier in the map while the list keeps both. For example, a user listed as both
     * read-only and read-write ends up mapped to the "rw" entry. Only user entries carry a
     * delegated-admin flag; team entries are built without one.
     */
    private void populateAuthzUsers(RepositoryEntity repoEntity) {
        
        // Stays null when the delegated-admin set is not loaded, so every user then gets
        // delegatedAdminRights false rather than forcing a load.
        Set<UserEntity> delegatedAdminUsers = null;
        
        if (Hibernate.isInitialized(repoEntity.getDelegatedAdminUsers())) {
            delegatedAdminUsers = repoEntity.getDelegatedAdminUsers();
        }
        
        if (Hibernate.isInitialized(repoEntity.getReadOnlyUsers())) {
            for (UserEntity user : repoEntity.getReadOnlyUsers()) {
                // Does this user also have delegated repo admin permissions for this repo?
                boolean delegatedAdminRights = delegatedAdminUsers != null && delegatedAdminUsers.contains(user);                
                
                // The list and the permission get separate UserDAO instances, so changing one
                // object does not change the other.
                this.readOnlyUsers.add(new UserDAO(user));
                
                RepoPermissionDAO repoPermission = new RepoPermissionDAO(new UserDAO(user), this.name, delegatedAdminRights);
                // "r" for read-only and "rw" for read-write are the only values this method
                // writes.
                repoPermission.setAuthzPermission("r");
                
                this.repoPermissions.add(repoPermission);
                this.repoPermissionsMap.put(repoPermission.getName(), repoPermission);
            }
            
            Collections.sort(this.readOnlyUsers);
        }

        if (Hibernate.isInitialized(repoEntity.getReadWriteUsers())) {
            for (UserEntity user : repoEntity.getReadWriteUsers()) {
                // Does this user also have delegated repo admin permissions for this repo?
                boolean delegatedAdminRights = delegatedAdminUsers != null && delegatedAdminUsers.contains(user);                
                
                this.readWriteUsers.add(new UserDAO(user));
                
                RepoPermissionDAO repoPermission = new RepoPermissionDAO(new UserDAO(user), this.name, delegatedAdminRights);
                repoPermission.setAuthzPermission("rw");
                
                this.repoPermissions.add(repoPermission);
                this.repoPermissionsMap.put(repoPermission.getName(), repoPermission);
            }
            
            Collections.sort(this.readWriteUsers);
        }
        
        if (Hibernate.isInitialized(repoEntity.getReadOnlyTeams())) {
            for (TeamEntity team : repoEntity.getReadOnlyTeams()) {
                this.readOnlyTeams.add(new TeamDAO(team));
                
                // Team permissions use the single-argument constructor, so they receive neither
                // the repository name nor a delegated-admin flag.
                RepoPermissionDAO repoPermission = new RepoPermissionDAO(new TeamDAO(team));
                repoPermission.setAuthzPermission("r");
                
                this.repoPermissions.add(repoPermission);
                this.repoPermissionsMap.put(repoPermission.getName(), repoPermission);
            }
            
            Collections.sort(this.readOnlyTeams);
        }

        if (Hibernate.isInitialized(repoEntity.getReadWriteTeams())) {
            for (TeamEntity team : repoEntity.getReadWriteTeams()) {
                this.readWriteTeams.add(new TeamDAO(team));
                
                RepoPermissionDAO repoPermission = new RepoPermissionDAO(new TeamDAO(team));
                repoPermission.setAuthzPermission("rw");
                
                this.repoPermissions.add(repoPermission);
                this.repoPermissionsMap.put(repoPermission.getName(), repoPermission);
            }
            
            Collections.sort(this.readWriteTeams);
        }

        // Finally sort the lists filled by populateUsers and populateTeams
        Collections.sort(this.users);
        // These sorts use the Comparable implementations of UserDAO, TeamDAO and
        // RepoPermissionDAO; TeamDAO orders by name.
        Collections.sort(this.teams);
        // and the "permissions" list
        Collections.sort(this.repoPermissions);
    }

    /**
     * Adds every user from the set, regardless of permission, unsorted; populateAuthzUsers sorts
     * the list later.
     */
    private void populateUsers(Set<UserEntity> users) {
        for (UserEntity user : users) {
            this.users.add(new UserDAO(user));
        }
    }
    
    private void populateTeams(Set<TeamEntity> teamEntities) {
        for (TeamEntity teamEntity : teamEntities) {
            this.teams.add(new TeamDAO(teamEntity));
        }
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public void setSize(String size) { this.size = size; }
    
    /**
     * Walks the whole directory tree on each call, so the cost grows with the repository's file
     * count. A null or empty location, or one of the two caught exceptions, yields an empty
     * string; any other runtime exception propagates to the caller.
     */
    public String getSize() {
        String result = "";
        String repoLocation = getLocationOnDisk();
        if (repoLocation != null && !repoLocation.isEmpty()) {
            try {
                File dir = new File(repoLocation);
                long sizeInBytes = FileUtils.sizeOfDirectory(dir);
                result = ByteSizeFormatter.format(sizeInBytes);
            } catch (IllegalArgumentException | java.io.UncheckedIOException e) {
                // Trying to catch "File directory" does not exist error here
            }
        }
        return result;
    }
    
    public String getDavLocation() { return davLocation; }
    /**
     * The argument must not be null, since startsWith is called on it first. For example,
     * "/projects/./alpha/" is stripped to "projects/./alpha" and normalized to "projects/alpha". A
     * path that climbs above its root, such as "../x", makes normalize return null, which becomes
     * "". The constructor assigns davLocation directly and skips this processing.
     */
    public void setDavLocation(String davLocation) {
        // Remove any leading and trailing slashes before normalising the string.
        String trimmed = davLocation;
        while (trimmed.startsWith("/")) {
            trimmed = trimmed.substring(1);
        }

        while (trimmed.endsWith("/")) {
            trimmed = trimmed.substring(0, trimmed.length()-1);
        }

        // Passing true makes normalize emit forward slashes whatever the platform separator is.
        String normalised = FilenameUtils.normalize(trimmed, true);
        if (normalised == null) {
            normalised = "";
        }
                
        this.davLocation = ByteSizeFormatter.formatDavLocation(normalised);
    }
    public void setRepoURL(String repoURL) { this.repoURL = repoURL; }
    
    public String getRepoURLPrefix() {
        // the repositories are served by Apache, on its own port
        return "http://" + BackupPaths.getHostName() + ":" + BackupPaths.getApachePort() + "/";
    }
    
    /**
     * Built from the prefix and the current davLocation on every call; the repoURL field set by
     * setRepoURL appears only in toString.
     */
    public String getRepoURL() {
        return getRepoURLPrefix() + getDavLocation();
    }

    /**
     * Uses the same two fields as equals, with null contributing 0, so equal objects always hash
     * alike.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((davLocation == null) ? 0 : davLocation.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }

    /*
     * This method only compares repo names and davLocations.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        
        if (!(obj instanceof RepositoryDAO))
            return false;
        
        RepositoryDAO other = (RepositoryDAO) obj;
        if (davLocation == null) {
            if (other.davLocation != null)
                return false;
        } else if (!davLocation.equals(other.davLocation))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        return true;
    }

    public int getId() { return id; }

    public void setFavouriteRepo(boolean favouriteRepo) {
        this.favouriteRepo = favouriteRepo;
    }
    public boolean isFavouriteRepo() {
        return this.favouriteRepo;
    }

    public void setUserViewing(String userViewing) {
        this.userViewing = userViewing;
    }
    public String getUserViewing() { return this.userViewing; }

    /**
     * The list setters store the caller's list reference, and the list getters return the live
     * internal lists, so callers can change this object's contents through them.
     */
    public void setUsers(List<UserDAO> users) {
        this.users = users;
    }
    public List<UserDAO> getUsers() {
        return users;
    }

    public void setTeams(List<TeamDAO> teams) {
        this.teams = teams;
    }
    public List<TeamDAO> getTeams() {
        return teams;
    }

    public void setUserCount(int userCount) { this.userCount = userCount; }
    public int getUserCount() { return userCount; }
    
    public void setTeamCount(int teamCount) { this.teamCount = teamCount; }
    public int getTeamCount() { return teamCount; }

    public void setReadOnlyUsers(List<UserDAO> readOnlyUsers) {
        this.readOnlyUsers = readOnlyUsers;
    }
    public List<UserDAO> getReadOnlyUsers() {
        return readOnlyUsers;
    }
    
    public void setReadWriteUsers(List<UserDAO> readWriteUsers) {
        this.readWriteUsers = readWriteUsers;
    }
    public List<UserDAO> getReadWriteUsers() {
        return readWriteUsers;
    }

    public List<RepoPermissionDAO> getRepoPermissions() {
        return repoPermissions;
    }

    /**
     * Returns the live map built by populateAuthzUsers, keyed by each permission's getName().
     */
    public Map<String, RepoPermissionDAO> getRepoPermissionsMap() {
        return repoPermissionsMap;
    }

    public void setDelegatedAdmin(boolean delegatedAdmin) {
        this.delegatedAdmin = delegatedAdmin;
    }
    public boolean isDelegatedAdmin() {
        return delegatedAdmin;
    }

    public void setType(String type) {
        this.type = type;
    }
    public String getType() {
        return type;
    }
    
    public String getLocationOnDisk() {
        return locationOnDisk;
    }
    public void setLocationOnDisk(String locationOnDisk) {
        this.locationOnDisk = locationOnDisk;
    }

    /**
     * Passes this object whole to RepositoryBrowseUrls to build the browse address.
     */
    public String getRepositoryBrowseURL() {
        return RepositoryBrowseUrls.getBrowseUrl(this);
    }

    /**
     * Stores a copy so later changes to the caller's array do not reach this object; null clears
     * the image.
     */
    public void setSizeGraphImage(byte[] sizeGraphImage) {
        if (sizeGraphImage != null) {
            this.sizeGraphImage = new byte[sizeGraphImage.length];
            System.arraycopy(sizeGraphImage, 0, this.sizeGraphImage, 0, sizeGraphImage.length);
        }
        else {
            this.sizeGraphImage = null;
        }
    }
    public byte[] getSizeGraphImage() {
        return sizeGraphImage;
    }

    public void setDelegatedRepoAdmin(boolean delegatedRepoAdmin) {
        this.delegatedRepoAdmin = delegatedRepoAdmin;
    }
    public boolean isDelegatedRepoAdmin() {
        return delegatedRepoAdmin;
    }


    public String getAuthenticationType() { return authenticationType; }
    public void setAuthenticationType(String authenticationType) { this.authenticationType = authenticationType; }

    public String getAuthorisationType() { return authorisationType; }
    public void setAuthorisationType(String authorisationType) { this.authorisationType = authorisationType; }

    public LDAPConnectionDAO getLdapConnection() {
        return this.ldapConnection;
    }
    
    public void setLdapConnection(LDAPConnectionDAO ldapConnection) {
        this.ldapConnection = ldapConnection;
    }

    /**
     * Throws NullPointerException if either name is null. The "" default prevents that on
     * default-constructed objects unless setName(null) is called.
     */
    @Override
    public int compareTo(RepositoryDAO other) {
        return getName().compareTo(other.getName());
    }

    /**
     * Prints the size field rather than calling getSize, so no disk walk happens here. It omits
     * the graph image, the authentication and authorisation types, and the LDAP connection.
     */
    @Override
    public String toString() {
        return "RepositoryDAO [name=" + name + ", description=" + description
                + ", delegatedAdmin=" + delegatedAdmin + ", size=" + size
                + ", davLocation=" + davLocation + ", repoURL=" + repoURL
                + ", type=" + type + ", locationOnDisk=" + locationOnDisk
                + ", id=" + id + ", userCount=" + userCount + ", teamCount="
                + teamCount + ", users=" + users + ", readOnlyUsers="
                + readOnlyUsers + ", readWriteUsers=" + readWriteUsers
                + ", teams=" + teams + ", readOnlyTeams=" + readOnlyTeams
                + ", readWriteTeams=" + readWriteTeams + ", repoPermissions="
                + repoPermissions + ", repoPermissionsMap="
                + repoPermissionsMap + ", userViewing=" + userViewing
                + ", favouriteRepo=" + favouriteRepo + ", delegatedRepoAdmin=" + delegatedRepoAdmin + "]";
    }
}
