/*
 * Maps a repository row and the join tables that link it to users and teams. Those links are
 * general membership, read-only and read-write grants, favourites and delegated administrators,
 * each a lazily loaded many-to-many that this side owns. Equality, hashing and ordering all rest
 * on the DAV location compared without case, so sets of repositories treat "/svn/Proj" and
 * "/svn/proj" as one entry. Size snapshots hang off it as a cascaded one-to-many, and an optional
 * LDAP connection as a cascaded one-to-one. The annotations sit on the getters, so JPA reads and
 * writes state through the accessors rather than the fields.
 */
package com.dalbetra.ubersvn.entities;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Cacheable;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The second-level cache uses nonstrict read-write, which does not lock cached entries, so a read
 * can briefly see state from before a concurrent update.
 */
@Entity
@Table(name = "repositories")
@Cacheable
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class RepositoryEntity extends BaseEntity implements Comparable<RepositoryEntity>, Serializable {

    private static final long serialVersionUID = 3113700076189268269L;

    private int id;
    /**
     * Teams assigned to this repository.
     */
    private Set<TeamEntity> teams = new TreeSet<>();
    /**
     * Users assigned to this repository.
     */
    private Set<UserEntity> users = new TreeSet<>();
    /**
     * Users with read-only access.
     */
    private Set<UserEntity> readOnlyUsers = new TreeSet<>();
    /**
     * A TreeSet built without a comparator orders elements by their own compareTo, so every
     * UserEntity added must be Comparable or the add throws ClassCastException.
     */
    private Set<UserEntity> readWriteUsers = new TreeSet<>();
    /**
     * Ordered by TeamEntity.compareTo, which compares names ignoring case, so adding a team named
     * "Dev" after one named "dev" leaves the set unchanged.
     */
    private Set<TeamEntity> readOnlyTeams = new TreeSet<>();
    private Set<TeamEntity> readWriteTeams = new TreeSet<>();
    /**
     * Set of user that have selected this as a favourite.
     */
    private Set<UserEntity> favouritedByUsers = new TreeSet<>();
    private Set<UserEntity> delegatedAdminUsers = new TreeSet<>();
    /**
     * A HashSet, so membership follows the snapshot entity's equals and hashCode rather than any
     * ordering.
     */
    private Set<RepositorySizeHistoryEntity> sizeHistories = new HashSet<>();
    private String davLocation;
    private String name;
    private String locationOnDisk;
    /**
     * Raw image bytes; the setter stores its own copy of whatever array it is given.
     */
    private byte[] sizeGraphImage;
    /**
     * A null value here is reported as "Internal" by the getter, and the same holds for the
     * authorisation type below.
     */
    private String authenticationType;
    private String authorisationType;
    private LDAPConnectionEntity ldapConnection;

    public RepositoryEntity() {
    }

    @Id
    @GeneratedValue
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Owning side of the team link: rows in team_repository are written from this set, and
     * TeamEntity.getRepositories only mirrors it, so adding a repository only on the team side is
     * not persisted.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "team_repository",
            joinColumns = @JoinColumn(name = "repository_id"),
            inverseJoinColumns = @JoinColumn(name = "team_id"))
    public Set<TeamEntity> getTeams() {
        return teams;
    }

    public void setTeams(Set<TeamEntity> teams) {
        this.teams = teams;
    }

    /**
     * Orders by DAV location ignoring case, so "/svn/B" sorts after "/svn/a". An argument whose
     * location is null always yields -1, which places it after this repository.
     */
    @Override
    public int compareTo(RepositoryEntity entity) {
        if (null == entity.getDavLocation()) {
            return -1;
        }
        return this.getDavLocation().compareToIgnoreCase(entity.getDavLocation());
    }

    /**
     * Equal only to another RepositoryEntity whose DAV location matches ignoring case; id, name
     * and the linked sets play no part.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof RepositoryEntity) {
            if (this.getDavLocation().equalsIgnoreCase(((RepositoryEntity) o).getDavLocation())) {
                return true;
            }
        } else {
            return false;
        }

        return false;
    }

    /**
     * Hashes the DAV location lower-cased with Locale.ROOT, so case variants hash alike, as the
     * case-insensitive equals requires. A null location gives 79 * 7 = 553.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 79 * hash + (this.davLocation != null ? this.davLocation.toLowerCase(Locale.ROOT).hashCode() : 0);

        return hash;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Enforced as a unique column in the schema; the DAV location below carries the same
     * constraint.
     */
    @Column(unique = true)
    public String getName() {
        return this.name;
    }

    public void setDavLocation(String davLocation) {
        this.davLocation = davLocation;
    }

    @Column(unique = true)
    public String getDavLocation() {
        return this.davLocation;
    }

    public void setFavouritedByUsers(Set<UserEntity> favouritedByUsers) {
        this.favouritedByUsers = favouritedByUsers;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "fav_repo_users",
            joinColumns = @JoinColumn(name = "repo_id"),
            inverseJoinColumns = @JoinColumn(name = "user_id"))
    public Set<UserEntity> getFavouritedByUsers() {
        return this.favouritedByUsers;
    }

    public void setUsers(Set<UserEntity> users) {
        this.users = users;
    }

    /**
     * The join tables from here on name the repository column repo_id, while team_repository above
     * uses repository_id, so direct queries against these tables must use the matching name.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "user_repository",
            joinColumns = @JoinColumn(name = "repo_id"),
            inverseJoinColumns = @JoinColumn(name = "user_id"))
    public Set<UserEntity> getUsers() {
        return this.users;
    }

    public void setReadOnlyUsers(Set<UserEntity> readOnlyUsers) {
        this.readOnlyUsers = readOnlyUsers;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "repo_ro_users",
            joinColumns = @JoinColumn(name = "repo_id"),
            inverseJoinColumns = @JoinColumn(name = "user_id"))
    public Set<UserEntity> getReadOnlyUsers() {
        return this.readOnlyUsers;
    }

    public void setReadWriteUsers(Set<UserEntity> readWriteUsers) {
        this.readWriteUsers = readWriteUsers;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "repo_rw_users",
            joinColumns = @JoinColumn(name = "repo_id"),
            inverseJoinColumns = @JoinColumn(name = "user_id"))
    public Set<UserEntity> getReadWriteUsers() {
        return this.readWriteUsers;
    }

    public void setReadOnlyTeams(Set<TeamEntity> readOnlyTeams) {
        this.readOnlyTeams = readOnlyTeams;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "repo_ro_teams",
            joinColumns = @JoinColumn(name = "repo_id"),
            inverseJoinColumns = @JoinColumn(name = "team_id"))
    public Set<TeamEntity> getReadOnlyTeams() {
        return this.readOnlyTeams;
    }

    public void setReadWriteTeams(Set<TeamEntity> readWriteTeams) {
        this.readWriteTeams = readWriteTeams;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "repo_rw_teams",
            joinColumns = @JoinColumn(name = "repo_id"),
            inverseJoinColumns = @JoinColumn(name = "team_id"))
    public Set<TeamEntity> getReadWriteTeams() {
        return this.readWriteTeams;
    }

    public void setDelegatedAdminUsers(Set<UserEntity> delegatedAdminUsers) {
        this.delegatedAdminUsers = delegatedAdminUsers;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "repo_admin_users",
            joinColumns = @JoinColumn(name = "repo_id"),
            inverseJoinColumns = @JoinColumn(name = "user_id"))
    public Set<UserEntity> getDelegatedAdminUsers() {
        return this.delegatedAdminUsers;
    }

    public void setLocationOnDisk(String locationOnDisk) {
        this.locationOnDisk = locationOnDisk;
    }

    public String getLocationOnDisk() {
        return this.locationOnDisk;
    }

    /**
     * Copies the incoming array so later changes to the caller's array do not alter the stored
     * image, and null clears it. The getter returns the stored array itself.
     */
    public void setSizeGraphImage(byte[] image) {
        if (image != null) {
            this.sizeGraphImage = new byte[image.length];
            System.arraycopy(image, 0, this.sizeGraphImage, 0, image.length);
        } else {
            this.sizeGraphImage = null;
        }
    }

    public byte[] getSizeGraphImage() {
        return this.sizeGraphImage;
    }

    public void setSizeHistories(Set<RepositorySizeHistoryEntity> sizeHistories) {
        this.sizeHistories = sizeHistories;
    }

    /**
     * Inverse side: the repo_fk column is written from each snapshot's repo field, so setRepo must
     * be called on every snapshot added here. CascadeType.ALL applies persist, merge and remove of
     * the repository to its snapshots as well.
     */
    @OneToMany(mappedBy = "repo", cascade = CascadeType.ALL, fetch = FetchType.LAZY)
    public Set<RepositorySizeHistoryEntity> getSizeHistories() {
        return this.sizeHistories;
    }

    public void setAuthenticationType(String authenticationType) {
        this.authenticationType = authenticationType;
    }

    /**
     * Under property access Hibernate reads this getter, so a null field is both reported and
     * written on the next flush as "Internal".
     */
    public String getAuthenticationType() {
        if (authenticationType == null) {
            return "Internal";
        }
        return this.authenticationType;
    }

    public void setAuthorisationType(String authorisationType) {
        this.authorisationType = authorisationType;
    }

    /**
     * Defaults the same way as the authentication type: null reads as "Internal".
     */
    public String getAuthorisationType() {
        if (authorisationType == null) {
            return "Internal";
        }
        return this.authorisationType;
    }

    /**
     * With no mappedBy, this side owns the link and the foreign key lives in the repositories
     * table. All operations cascade, so deleting the repository also deletes its LDAP connection.
     */
    @OneToOne(cascade = CascadeType.ALL)
    public LDAPConnectionEntity getLdapConnection() {
        return this.ldapConnection;
    }

    public void setLdapConnection(LDAPConnectionEntity ldapConnection) {
        this.ldapConnection = ldapConnection;
    }
}
