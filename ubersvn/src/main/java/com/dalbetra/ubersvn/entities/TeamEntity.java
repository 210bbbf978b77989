/*
 * Maps a team with its name, description and avatar image, the members and delegated
 * administrators it owns through team_users and team_admin_users, and three inverse views of
 * repositories. Those views are owned by RepositoryEntity's teams, readOnlyTeams and
 * readWriteTeams sets. Equality, hashing and ordering use the name without case, which is why
 * TreeSet<TeamEntity> fields merge teams whose names differ only in case. As with the repository
 * entity, JPA maps it through the getters.
 */
package com.dalbetra.ubersvn.entities;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.CacheConcurrencyStrategy;

@Entity
@Table(name = "teams", uniqueConstraints = @UniqueConstraint(columnNames = "name"))
@Cacheable
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class TeamEntity extends BaseEntity implements Comparable<TeamEntity>, Serializable {

    private static final long serialVersionUID = -4650299468043042572L;

    private int id;
    private String name;
    private String description;
    private byte[] avatarImage;
    /**
     * Users that are members of this team.
     */
    private Set<UserEntity> users = new TreeSet<>();
    /**
     * A HashSet, so membership follows RepositoryEntity.equals and hashCode on the DAV location;
     * the other two repository sets are TreeSets ordered by that entity's compareTo instead.
     */
    private Set<RepositoryEntity> repositories = new HashSet<>();
    private Set<RepositoryEntity> readOnlyRepos = new TreeSet<>();
    private Set<RepositoryEntity> readWriteRepos = new TreeSet<>();
    /**
     * Delegated users that can administer the team. (TA)
     */
    private Set<UserEntity> delegatedUsers = new HashSet<>();

    public TeamEntity() {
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
     * The name is limited to 60 characters and may not be null. Besides this column's unique flag,
     * the table annotation also declares a unique constraint on name.
     */
    @Column(unique = true, nullable = false, length = 60)
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Column(length = 120)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "team_users",
            joinColumns = @JoinColumn(name = "team_id"),
            inverseJoinColumns = @JoinColumn(name = "user_id"))
    public Set<UserEntity> getUsers() {
        return users;
    }

    public void setUsers(Set<UserEntity> users) {
        this.users = users;
    }

    /**
     * Inverse side of RepositoryEntity.getTeams: team_repository rows come only from that set, so
     * both sides need updating to keep loaded objects in step.
     */
    @ManyToMany(mappedBy = "teams", fetch = FetchType.LAZY)
    public Set<RepositoryEntity> getRepositories() {
        return repositories;
    }

    public void setRepositories(Set<RepositoryEntity> repositories) {
        this.repositories = repositories;
    }

    /**
     * Orders by name ignoring case, so "alpha" sorts before "Beta". An argument whose name is null
     * always yields -1.
     */
    @Override
    public int compareTo(TeamEntity entity) {
        if (null == entity.getName()) {
            return -1;
        }
        return this.getName().compareToIgnoreCase(entity.getName());
    }

    /**
     * Equal only to another TeamEntity whose name matches ignoring case; id, description and
     * members are ignored.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof TeamEntity) {
            if (this.getName().equalsIgnoreCase(((TeamEntity) o).getName())) {
                return true;
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Hashes the lower-cased name, so case variants hash alike, matching equals. A null name gives
     * 97 * 5 = 485.
     */
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 97 * hash + (this.name != null ? this.name.toLowerCase(Locale.ROOT).hashCode() : 0);

        return hash;
    }

    public void setReadOnlyRepos(Set<RepositoryEntity> readOnlyRepos) {
        this.readOnlyRepos = readOnlyRepos;
    }

    /**
     * Inverse of RepositoryEntity.readOnlyTeams, and likewise for readWriteTeams below; changes
     * made only here are not written to the join tables.
     */
    @ManyToMany(mappedBy = "readOnlyTeams", fetch = FetchType.LAZY)
    public Set<RepositoryEntity> getReadOnlyRepos() {
        return readOnlyRepos;
    }

    public void setReadWriteRepos(Set<RepositoryEntity> readWriteRepos) {
        this.readWriteRepos = readWriteRepos;
    }

    @ManyToMany(mappedBy = "readWriteTeams", fetch = FetchType.LAZY)
    public Set<RepositoryEntity> getReadWriteRepos() {
        return readWriteRepos;
    }

    /**
     * Copies the incoming array so the caller's later edits do not reach the stored avatar, and
     * null clears it. The getter hands back the stored array itself.
     */
    public void setAvatarImage(byte[] image) {
        if (image != null) {
            this.avatarImage = new byte[image.length];
            System.arraycopy(image, 0, this.avatarImage, 0, image.length);
        } else {
            this.avatarImage = null;
        }
    }

    public byte[] getAvatarImage() {
        return this.avatarImage;
    }

    public void setDelegatedUsers(Set<UserEntity> delegatedUsers) {
        this.delegatedUsers = delegatedUsers;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "team_admin_users",
            joinColumns = @JoinColumn(name = "team_id"),
            inverseJoinColumns = @JoinColumn(name = "user_id"))
    public Set<UserEntity> getDelegatedUsers() {
        return delegatedUsers;
    }
}
