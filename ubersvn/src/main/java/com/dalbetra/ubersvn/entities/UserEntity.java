/*
 * Maps a user account onto the "users" table through JPA annotations placed on the getters, so the
 * persistence provider reads and writes every property through its getter and setter, and getters
 * without @Transient are persisted with default column mappings. Identity is the user name alone:
 * equals, hashCode and compareTo all use it, which keeps ordering and hashing aligned for users
 * held in sorted sets. Associations to teams, permissions, repositories, tags, products and
 * payment methods are sets joined through link tables or owned by the other entity. Most are
 * loaded lazily, while permissions, payment methods and purchased products load with the user.
 */
package com.dalbetra.ubersvn.entities;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashSet;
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
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * The user name is unique both through this table constraint and the column definition on
 * getUserName, and Hibernate keeps entities in a second-level cache with nonstrict read-write
 * concurrency, so cached copies may briefly lag a concurrent update.
 */
@Entity
@Table(name = "users", uniqueConstraints = @UniqueConstraint(columnNames = {"userName"}))
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class UserEntity extends BaseEntity implements Comparable<UserEntity>, Serializable {

    private static final long serialVersionUID = 7987327133300745780L;
    // Left at 0, the int default, until the provider assigns a generated key on persist.
    private int id;
    private String userName;
    private String realName;
    private String password;
    private String emailAddress;
    private Timestamp dateLastLogin;
    private String location;
    private String phoneNumber;
    private String secondaryPhoneNumber;
    private String other1;
    private String other2;
    private String other3;
    private String quote;
    private String jobTitle;
    private String profileVisibility;
    private String pin;
	private String umpContactId;
    private Timestamp pinExpiry;
    // TreeSet orders its elements by their natural ordering, so anything added to these sets must
    // be comparable with the other elements; once the provider calls a setter, the field holds
    // whatever set it passes in.
    private Set<TeamEntity> teams = new TreeSet<TeamEntity>();
    private Set<PermissionEntity> permissions = new TreeSet<PermissionEntity>();
    private Set<RepositoryEntity> favouriteRepos = new TreeSet<RepositoryEntity>();
    private Set<RepositoryEntity> readOnlyRepos = new TreeSet<RepositoryEntity>();
    private Set<RepositoryEntity> readWriteRepos = new TreeSet<RepositoryEntity>();
    private Set<RepositoryEntity> delegatedRepos = new TreeSet<RepositoryEntity>();
    private Set<RepositoryEntity> repos = new TreeSet<RepositoryEntity>();
    private Set<TeamEntity> delegatedTeams = new TreeSet<TeamEntity>();
    // Both ignore sets map the same "ignored_users" table with the two columns swapped, and
    // neither uses mappedBy, so each one is written to that table on its own.
    private Set<UserEntity> ignoredUsers = new TreeSet<UserEntity>();
    private Set<UserEntity> ignoredByUsers = new TreeSet<UserEntity>();
    private Set<FeedTagEntity> subscribedTags = new TreeSet<FeedTagEntity>();
    // These two use hashing rather than ordering, so membership depends on the element's equals
    // and hashCode instead of a comparison.
    private Set<ProductEntity> products = new HashSet<ProductEntity>();
    private Set<PaymentMethodEntity> paymentMethods = new HashSet<PaymentMethodEntity>();
    // Starts as FALSE; isRegisteredStore also turns a null loaded from the database back into
    // FALSE.
    private Boolean registeredStore = Boolean.FALSE;
    private String billingFirstName;
    private String billingLastName;
    private String billingEmail;
    private String billingCompany;
    private String billingLocation;
    private String billingAddress1;
    private String billingAddress2;
    private String billingTownCity;
    private String billingStateProvince;
    private String billingZipPostCode;
    private String billingCountry;
    private String billingSecurityQuestion;
    private String billingSecurityAnswer;
    private byte[] avatarImage;
    private byte[] smallAvatarImage;
    private Set<ProductEntity> purchasedProducts = new HashSet<ProductEntity>();

    // A public no-argument constructor lets the persistence provider create instances before
    // filling them through the setters.
    public UserEntity() {
    }

    @Id
    @GeneratedValue
    public int getId() {
        return id;
    }

    // Called by the provider with the generated key; setting it by hand on a new entity changes
    // what the provider treats as the identifier.
    public void setId(int id) {
        this.id = id;
    }

    @Column(unique = true, nullable = false, length = 100)
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        // Changing the name changes equals, hashCode and compareTo, so a user already stored in a
        // HashSet or TreeSet should be removed before renaming and re-added after, or later
        // lookups will miss it.
        this.userName = userName;
    }

    // Non-null and at most 64 characters; the column takes whatever string is set, with no
    // transformation in this class.
    @Column(nullable = false, length = 64)
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    @Column(length = 25)
    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    @Column(length = 60)
    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public Timestamp getDateLastLogin() {
        return dateLastLogin;
    }

    public void setDateLastLogin(Timestamp dateLastLogin) {
        this.dateLastLogin = dateLastLogin;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "team_users", joinColumns = {
        @JoinColumn(name = "user_id")},
            inverseJoinColumns = {@JoinColumn(name = "team_id")})
    public Set<TeamEntity> getTeams() {
        // Lazy, so the teams come from the "team_users" link table only on first access, which
        // needs an open persistence context.
        return teams;
    }

    /**
     * Sets a list of teams this user is a part of.
     *
     * @param teams the list of teams.
     */
    public void setTeams(Set<TeamEntity> teams) {
        this.teams = teams;
    }

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "permission_users", joinColumns = {
        @JoinColumn(name = "user_id")},
            inverseJoinColumns = {@JoinColumn(name = "permission_id")})
    public Set<PermissionEntity> getPermissions() {
        // Eager fetching loads the permissions from "permission_users" whenever the user is
        // loaded, so they stay readable after the session closes.
        return permissions;
    }

    /**
     * Sets the permissions that this user possesses.
     *
     * @param permissions list containing their permissions.
     */
    public void setPermissions(Set<PermissionEntity> permissions) {
        this.permissions = permissions;
    }

    @Override
    public int compareTo(UserEntity entity) {
        // Orders by user name with String.compareTo, which is case-sensitive: "Zed" sorts before
        // "alice" because uppercase letters have lower code points. A null name on either side
        // throws NullPointerException.
        return getUserName().compareTo(entity.getUserName());
    }

    @Override
    public boolean equals(Object o) {
        // Two users with the same name are equal even when their ids or other fields differ, so a
        // set keeps only one of them. A null name on this object throws NullPointerException,
        // whereas a non-UserEntity or null argument returns false.
        if (o instanceof UserEntity) {
            if (this.getUserName().equals(((UserEntity) o).getUserName())) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Only the name feeds the hash: with name "bob" the result is 29 * 7 + "bob".hashCode(),
        // that is 203 plus the string hash, and a null name gives 203, which keeps hashCode
        // consistent with equals.
        int hash = 7;
        hash = 29 * hash + (this.userName != null ? this.userName.hashCode() : 0);
        return hash;
    }

    // A bare @Column uses the provider's default column name and length, unlike the length-limited
    // columns above.
    @Column
    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Column
    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    @Column
    public String getSecondaryPhoneNumber() {
        return secondaryPhoneNumber;
    }

    public void setSecondaryPhoneNumber(String secondaryPhoneNumber) {
        this.secondaryPhoneNumber = secondaryPhoneNumber;
    }

    @Column
    public String getOther1() {
        return other1;
    }

    public void setOther1(String other1) {
        this.other1 = other1;
    }

    @Column
    public String getOther2() {
        return other2;
    }

    public void setOther2(String other2) {
        this.other2 = other2;
    }

    @Column
    public String getOther3() {
        return other3;
    }

    public void setOther3(String other3) {
        this.other3 = other3;
    }

    @Column
    public String getQuote() {
        return quote;
    }

    public void setQuote(String quote) {
        this.quote = quote;
    }

    @Column
    public String getJobTitle() {
        return jobTitle;
    }

    public void setJobTitle(String jobTitle) {
        this.jobTitle = jobTitle;
    }

    // The mapping annotation sits on the getter below, since access goes through properties; the
    // setter's position does not matter.
    public void setProfileVisibility(String profileVisibility) {
        this.profileVisibility = profileVisibility;
    }

    @Column
    public String getProfileVisibility() {
        return profileVisibility;
    }

    public void setIgnoredByUsers(Set<UserEntity> ignoredByUsers) {
        this.ignoredByUsers = ignoredByUsers;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "ignored_users", joinColumns = {
        @JoinColumn(name = "ignored_by_id")},
            inverseJoinColumns = {@JoinColumn(name = "ignored_user_id")})
    public Set<UserEntity> getIgnoredByUsers() {
        // Joined with this user's id in "ignored_by_id", so this set holds the users found in the
        // "ignored_user_id" column of those rows.
        return ignoredByUsers;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "ignored_users", joinColumns = {
        @JoinColumn(name = "ignored_user_id")},
            inverseJoinColumns = {@JoinColumn(name = "ignored_by_id")})
    public Set<UserEntity> getIgnoredUsers() {
        // Joined with this user's id in "ignored_user_id", so this set holds the users found in
        // the "ignored_by_id" column of those rows.
        return ignoredUsers;
    }

    public void setIgnoredUsers(Set<UserEntity> ignoredUsers) {
        this.ignoredUsers = ignoredUsers;
    }

    public void setFavouriteRepos(Set<RepositoryEntity> favouriteRepos) {
        this.favouriteRepos = favouriteRepos;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "fav_repo_users", joinColumns = {
        @JoinColumn(name = "user_id")},
            inverseJoinColumns = {@JoinColumn(name = "repo_id")})
    public Set<RepositoryEntity> getFavouriteRepos() {
        // Stored in "fav_repo_users", a link table separate from the access tables below, so
        // marking a repository as a favourite grants no access through this mapping.
        return favouriteRepos;
    }

    public void setRepos(Set<RepositoryEntity> repos) {
        this.repos = repos;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "user_repository", joinColumns = {
        @JoinColumn(name = "user_id")},
            inverseJoinColumns = {@JoinColumn(name = "repo_id")})
    public Set<RepositoryEntity> getRepos() {
        // Another repository link table, "user_repository", held apart from the read-only,
        // read-write and admin sets; a repository can appear in any mix of them.
        return repos;
    }

    public void setReadOnlyRepos(Set<RepositoryEntity> readOnlyRepos) {
        this.readOnlyRepos = readOnlyRepos;
    }

    /**
     * Gets the repositories the user has read-only access to.
     *
     * @return the read-only repositories of the user.
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "repo_ro_users", joinColumns = {
        @JoinColumn(name = "user_id")},
            inverseJoinColumns = {@JoinColumn(name = "repo_id")})
    public Set<RepositoryEntity> getReadOnlyRepos() {
        return readOnlyRepos;
    }

    public void setReadWriteRepos(Set<RepositoryEntity> readWriteRepos) {
        this.readWriteRepos = readWriteRepos;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "repo_rw_users", joinColumns = {
        @JoinColumn(name = "user_id")},
            inverseJoinColumns = {@JoinColumn(name = "repo_id")})
    public Set<RepositoryEntity> getReadWriteRepos() {
        // Read-write links live in "repo_rw_users", separate from "repo_ro_users", so the same
        // repository can sit in both sets.
        return readWriteRepos;
    }

    public void setDelegatedRepos(Set<RepositoryEntity> delegatedRepos) {
        this.delegatedRepos = delegatedRepos;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "repo_admin_users", joinColumns = {
        @JoinColumn(name = "user_id")},
            inverseJoinColumns = {@JoinColumn(name = "repo_id")})
    public Set<RepositoryEntity> getDelegatedRepos() {
        // Despite its name, this set is mapped to the "repo_admin_users" link table.
        return delegatedRepos;
    }

    public void setAvatarImage(byte[] avatar) {
        if (avatar != null) {

            // Copies the bytes so later changes to the caller's array do not alter the stored
            // image.
            avatarImage = new byte[avatar.length];
            System.arraycopy(avatar, 0, avatarImage, 0, avatar.length);
        } else {
            avatarImage = null;
        }
    }

    public byte[] getAvatarImage() {
        // Has no mapping annotation, so the provider persists it as a basic byte-array property;
        // it returns the stored array itself, so changes made by the caller reach this entity.
        return avatarImage;
    }

    public void setSmallAvatarImage(byte[] smallAvatar) {
        if (smallAvatar != null) {
            // Same copy-on-set as the full-size avatar; null clears the image.
            smallAvatarImage = new byte[smallAvatar.length];
            System.arraycopy(smallAvatar, 0, smallAvatarImage, 0, smallAvatar.length);
        } else {
            smallAvatarImage = null;
        }
    }

    public byte[] getSmallAvatarImage() {
        return smallAvatarImage;
    }

    public void setPin(String pin) {
        // The pin and its expiry are plain persisted values; this class never compares the expiry
        // to the current time.
        this.pin = pin;
    }

    public String getPin() {
        return pin;
    }

    public void setPinExpiry(Timestamp pinExpiry) {
        this.pinExpiry = pinExpiry;
    }

    public Timestamp getPinExpiry() {
        return pinExpiry;
    }

    /**
     * @param subscribedTags the subscribedTags to set
     */
    public void setSubscribedTags(Set<FeedTagEntity> subscribedTags) {
        this.subscribedTags = subscribedTags;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "user_subscribed_tag", joinColumns = {
        @JoinColumn(name = "user_id")},
            inverseJoinColumns = {@JoinColumn(name = "tag_id")})
    public Set<FeedTagEntity> getSubscribedTags() {
        // Lazy link through "user_subscribed_tag" from "user_id" to "tag_id".
        return subscribedTags;
    }

    public void setDelegatedTeams(Set<TeamEntity> delegatedTeams) {
        this.delegatedTeams = delegatedTeams;
    }

    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "team_admin_users", joinColumns = {
        @JoinColumn(name = "user_id")},
            inverseJoinColumns = {@JoinColumn(name = "team_id")})
    public Set<TeamEntity> getDelegatedTeams() {
        // Team administration is kept in "team_admin_users", separate from the plain membership in
        // "team_users".
        return delegatedTeams;
    }

    /**
     * @param paymentMethods the paymentMethods to set
     */
    public void setPaymentMethods(Set<PaymentMethodEntity> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    /**
     * @return the paymentMethods
     */
    @OneToMany(mappedBy = "user", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    public Set<PaymentMethodEntity> getPaymentMethods() {
        // PaymentMethodEntity owns this link through its "user" property, so adding to this set
        // alone does not fill the foreign key; cascade ALL carries persist, merge and remove over
        // to the methods, and they load eagerly with the user.
        return paymentMethods;
    }

    /**
     * @param registeredStore the registeredStore to set
     */
    public void setRegisteredStore(Boolean registeredStore) {
        this.registeredStore = registeredStore;
    }

    /**
     * @return the registeredStore
     */
    @Column
    public Boolean isRegisteredStore() {
        // Repairs a null left by setRegisteredStore(null) or loaded from a NULL column, storing
        // FALSE in the field so later reads never see null.
        if (registeredStore == null) {
            registeredStore = Boolean.FALSE;
        }
        return registeredStore;
    }

    /**
     * @return the billingEmail
     */
    public String getBillingEmail() {
        // The billing getters have no annotations, so each billing field is persisted under the
        // provider's default column mapping.
        return billingEmail;
    }

    /**
     * @param billingEmail the billingEmail to set
     */
    public void setBillingEmail(String billingEmail) {
        this.billingEmail = billingEmail;
    }

    /**
     * @return the billingCompany
     */
    public String getBillingCompany() {
        return billingCompany;
    }

    /**
     * @param billingCompany the billingCompany to set
     */
    public void setBillingCompany(String billingCompany) {
        this.billingCompany = billingCompany;
    }

    /**
     * @return the billingLocation
     */
    public String getBillingLocation() {
        return billingLocation;
    }

    /**
     * @param billingLocation the billingLocation to set
     */
    public void setBillingLocation(String billingLocation) {
        this.billingLocation = billingLocation;
    }

    /**
     * @return the billingAddress1
     */
    public String getBillingAddress1() {
        return billingAddress1;
    }

    /**
     * @param billingAddress1 the billingAddress1 to set
     */
    public void setBillingAddress1(String billingAddress1) {
        this.billingAddress1 = billingAddress1;
    }

    /**
     * @return the billingAddress2
     */
    public String getBillingAddress2() {
        return billingAddress2;
    }

    /**
     * @param billingAddress2 the billingAddress2 to set
     */
    public void setBillingAddress2(String billingAddress2) {
        this.billingAddress2 = billingAddress2;
    }

    /**
     * @return the billingTownCity
     */
    public String getBillingTownCity() {
        return billingTownCity;
    }

    /**
     * @param billingTownCity the billingTownCity to set
     */
    public void setBillingTownCity(String billingTownCity) {
        this.billingTownCity = billingTownCity;
    }

    /**
     * @return the billingStateProvince
     */
    public String getBillingStateProvince() {
        return billingStateProvince;
    }

    /**
     * @param billingStateProvince the billingStateProvince to set
     */
    public void setBillingStateProvince(String billingStateProvince) {
        this.billingStateProvince = billingStateProvince;
    }

    /**
     * @return the billingZipPostCode
     */
    public String getBillingZipPostCode() {
        return billingZipPostCode;
    }

    /**
     * @param billingZipPostCode the billingZipPostCode to set
     */
    public void setBillingZipPostCode(String billingZipPostCode) {
        this.billingZipPostCode = billingZipPostCode;
    }

    /**
     * @return the billingSecurityQuestion
     */
    public String getBillingSecurityQuestion() {
        return billingSecurityQuestion;
    }

    /**
     * @param billingSecurityQuestion the billingSecurityQuestion to set
     */
    public void setBillingSecurityQuestion(String billingSecurityQuestion) {
        this.billingSecurityQuestion = billingSecurityQuestion;
    }

    /**
     * @return the billingSecurityAnswer
     */
    public String getBillingSecurityAnswer() {
        return billingSecurityAnswer;
    }

    /**
     * @param billingSecurityAnswer the billingSecurityAnswer to set
     */
    public void setBillingSecurityAnswer(String billingSecurityAnswer) {
        this.billingSecurityAnswer = billingSecurityAnswer;
    }

    /**
     * @param products the products to set
     */
    public void setProducts(Set<ProductEntity> products) {
        this.products = products;
    }

    /**
     * @return the products
     */
    @ManyToMany(fetch = FetchType.LAZY)
    @JoinTable(name = "product_users", joinColumns = {
        @JoinColumn(name = "user_id")},
            inverseJoinColumns = {@JoinColumn(name = "product_id")})
    public Set<ProductEntity> getProducts() {
        // Lazy many-to-many through "product_users"; it is a different association from
        // getPurchasedProducts, which is owned by ProductEntity.
        return products;
    }

    /**
     * @return the billingFirstName
     */
    public String getBillingFirstName() {
        return billingFirstName;
    }

    /**
     * @param billingFirstName the billingFirstName to set
     */
    public void setBillingFirstName(String billingFirstName) {
        this.billingFirstName = billingFirstName;
    }

    /**
     * @return the billingLastName
     */
    public String getBillingLastName() {
        return billingLastName;
    }

    /**
     * @param billingLastName the billingLastName to set
     */
    public void setBillingLastName(String billingLastName) {
        this.billingLastName = billingLastName;
    }

    /**
     * @param billingCountry the billingCountry to set
     */
    public void setBillingCountry(String billingCountry) {
        this.billingCountry = billingCountry;
    }

    /**
     * @return the billingCountry
     */
    public String getBillingCountry() {
        return billingCountry;
    }

    /**
     * @param umpContactId the id of the purchase contact in UMP.
     */
    public void setUmpContactId(String umpContactId) {
        this.umpContactId = umpContactId;
    }

    /**
     * Gets the id of the purchase contact within UMP.
     *
     * @return the id of the purchase contact within UMP.
     */
    public String getUmpContactId() {
        // Returned exactly as set; no mapping annotation, so it is persisted with default
        // settings.
        return this.umpContactId;
    }

    /**
     * Returns the products purchased by this user.
     * @return the purchased products
     */
    @OneToMany(mappedBy = "purchaseUser", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
    public Set<ProductEntity> getPurchasedProducts() {
        // ProductEntity owns this link through its "purchaseUser" property, so a product counts as
        // purchased only once that property is set; cascade ALL applies persist and remove to the
        // products, and they load with the user.
        return this.purchasedProducts;
    }

    /**
     * Sets the products purchased by this user.
     * @param products the purchased products
     */
    public void setPurchasedProducts(Set<ProductEntity> products) {
        // Replaces the whole set reference rather than merging into the current one.
        this.purchasedProducts = products;
    }
}
