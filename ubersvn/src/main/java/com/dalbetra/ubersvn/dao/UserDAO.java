/*
 * Turns a stored user entity and whichever of its links are already loaded into a detached,
 * serializable user object that the rest of the program can read and edit without a database
 * session. The entity constructor copies the profile and billing fields. It converts each loaded
 * link into matching DAO objects, building further user objects for the ignore links. It then sets
 * the admin and purchaser flags from permission names. After that the object is a plain bean:
 * setters overwrite fields and whole lists, and equals, hashCode and ordering all rest on the user
 * name alone.
 */
package com.dalbetra.ubersvn.dao;

import com.dalbetra.ubersvn.entities.PaymentMethodEntity;
import com.dalbetra.ubersvn.entities.PermissionEntity;
import com.dalbetra.ubersvn.entities.ProductEntity;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.entities.TeamEntity;
import com.dalbetra.ubersvn.entities.UserEntity;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Hibernate;

/**
 * Ordering and equality both key on userName, so sorted and hashed collections agree on which two
 * users are the same, as long as names are non-null.
 */
public class UserDAO implements Serializable, Comparable<UserDAO> {
	
	private static final long serialVersionUID = 5587087310651982231L;
	private int id;
	private Timestamp dateCreated;
	private Timestamp dateLastLogin;
	private String emailAddress;
	private String realName;
	private String userName;
	private String password;
	private String encryptedPassword;
	private boolean disabled;
	private String location;
	private String phoneNumber;
	private String secondaryPhoneNumber;
	private String other1;
	private String other2;
	private String other3;
	private String quote;
	private String jobTitle;
	/**
	 * This default holds only for objects built with the no-argument constructor; the entity
	 * constructor overwrites it with whatever the entity holds, null included.
	 */
	private String profileVisibility = "Everyone";
	private boolean emailNotificationsEnabled;
	/**
	 * Starts true on every new object, and the entity constructor leaves it as is, so only
	 * setIgnored changes it.
	 */
	private boolean ignored = true;
	private String avatar;
	/**
	 * The avatar setters copy their arrays, but the getters hand out the internal array, so a
	 * caller writing into a returned array changes this object.
	 */
	private byte[] avatarImage;
	private byte[] smallAvatarImage;

	/**
	 * A HashSet, so permissions that are equal under PermissionDAO's own equals and hashCode are
	 * stored once; the derived flags below are computed from this set.
	 */
	private Set<PermissionDAO> permissions = new HashSet<PermissionDAO>();
	private List<UserDAO> ignoredUsers = new ArrayList<UserDAO>();
	private List<UserDAO> ignoredByUsers = new ArrayList<UserDAO>();
	private List<TeamDAO> delegatedTeams = new ArrayList<TeamDAO>();
	private List<RepositoryDAO> delegatedRepos = new ArrayList<RepositoryDAO>();

	// User Flags
	private boolean teamAdmin = false;
	/**
	 * These three flags and purchaser are set to true by the populate methods when a matching
	 * permission name is found, and those methods never reset them to false.
	 */
	private boolean systemAdmin;
	private boolean globalTeamAdmin;
	private boolean globalRepoAdmin;
	private boolean purchaser; // user purchased product

	// Billing properties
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
	private String umpContactId;

	// user security question and answer
	private String billingSecurityQuestion;
	private String billingSecurityAnswer;

	// payment methods
	private List<PaymentMethodDAO> paymentMethods = new ArrayList<PaymentMethodDAO>();
	private List<ProductDAO> purchasedProducts = new ArrayList<ProductDAO>();

	public UserDAO() {
	}

	/**
	 * Copies the plain fields first. It converts each lazy link only when Hibernate.isInitialized
	 * reports it loaded, so building this object starts no fetch for those collections; a link
	 * that is not loaded leaves its list empty.
	 */
	public UserDAO(UserEntity entity) {
		this.id = entity.getId();
		this.dateCreated = entity.getDateCreated();
		this.dateLastLogin = entity.getDateLastLogin();
		this.emailAddress = entity.getEmailAddress();
		this.realName = entity.getRealName();
		this.userName = entity.getUserName();
		this.setProfileVisibility(entity.getProfileVisibility());
		this.location = entity.getLocation();
		this.phoneNumber = entity.getPhoneNumber();
		this.secondaryPhoneNumber = entity.getSecondaryPhoneNumber();
		this.other1 = entity.getOther1();
		this.other2 = entity.getOther2();
		this.other3 = entity.getOther3();
		this.quote = entity.getQuote();
		this.jobTitle = entity.getJobTitle();
		// The arrays are assigned as the entity returns them rather than through setAvatarImage
		// and setSmallAvatarImage, so the copying those setters do is skipped here.
		this.avatarImage = entity.getAvatarImage();
		this.smallAvatarImage = entity.getSmallAvatarImage();

		// The entity's password value lands in encryptedPassword; the password field stays null
		// until setPassword is called.
		this.setEncryptedPassword(entity.getPassword());

		// Converting the permissions also sets the admin and purchaser flags, so when permissions
		// are not loaded all four flags stay false whatever the stored permissions are.
		if (Hibernate.isInitialized(entity.getPermissions()))
			populatePermissions(entity.getPermissions());

		// Each ignored user becomes a new UserDAO built by this same constructor, which in turn
		// converts that user's own loaded collections; how deep this goes depends on which links
		// were fetched.
		if (Hibernate.isInitialized(entity.getIgnoredUsers()))
			populateIgnoredUsers(entity.getIgnoredUsers());

		if (Hibernate.isInitialized(entity.getIgnoredByUsers()))
			populateIgnoredByUsers(entity.getIgnoredByUsers());

		if (Hibernate.isInitialized(entity.getDelegatedRepos()))
			populateDelegatedRepos(entity.getDelegatedRepos());

		if (Hibernate.isInitialized(entity.getDelegatedTeams()))
			populateDelegatedTeams(entity.getDelegatedTeams());

		// Pull in billing info
		this.billingFirstName = entity.getBillingFirstName();
		this.billingLastName = entity.getBillingLastName();
		this.billingEmail = entity.getBillingEmail();
		this.billingCompany = entity.getBillingCompany();
		this.billingLocation = entity.getBillingLocation();
		this.billingAddress1 = entity.getBillingAddress1();
		this.billingAddress2 = entity.getBillingAddress2();
		this.billingTownCity = entity.getBillingTownCity();
		this.billingStateProvince = entity.getBillingStateProvince();
		this.billingZipPostCode = entity.getBillingZipPostCode();
		this.billingCountry = entity.getBillingCountry();
		this.umpContactId = entity.getUmpContactId();
		this.billingSecurityQuestion = entity.getBillingSecurityQuestion();
		this.billingSecurityAnswer = entity.getBillingSecurityAnswer();
		// These two collections are converted without the initialization check; their populate
		// methods only skip a null set.
		populatePaymentMethods(entity.getPaymentMethods());
		populatePurchasedProducts(entity.getPurchasedProducts());
	}

	/**
	 * Each payment method entity becomes one PaymentMethodDAO, appended in the order the set's
	 * iterator yields them.
	 */
	private void populatePaymentMethods(Set<PaymentMethodEntity> paymentMethodEntities) {
		if (paymentMethodEntities != null) {
			for (PaymentMethodEntity entity : paymentMethodEntities)
				paymentMethods.add(new PaymentMethodDAO(entity));
		}
	}

  private void populatePurchasedProducts(Set<ProductEntity> productEntities) {
		if (productEntities != null) {
			for (ProductEntity entity : productEntities)
				purchasedProducts.add(new ProductDAO(entity));
		}
	}

	/**
	 * There is no null check here; the constructor calls this only after Hibernate.isInitialized
	 * has accepted the set.
	 */
	private void populateIgnoredUsers(Set<UserEntity> ignoredUserEntities) {
		for (UserEntity entity : ignoredUserEntities)
			ignoredUsers.add(new UserDAO(entity));
	}

	private void populateIgnoredByUsers(Set<UserEntity> ignoredByUserEntities) {
		for (UserEntity entity : ignoredByUserEntities)
			ignoredByUsers.add(new UserDAO(entity));
	}

	private void populateDelegatedRepos(Set<RepositoryEntity> repositoryEntities) {
		for (RepositoryEntity entity : repositoryEntities)
			delegatedRepos.add(new RepositoryDAO(entity));
	}

	private void populateDelegatedTeams(Set<TeamEntity> teamEntities) {
		for (TeamEntity entity : teamEntities)
			delegatedTeams.add(new TeamDAO(entity));
	}

	/**
	 * The flags are set only after every permission has been added, so each scan sees the full
	 * set; running the scans before the loop would leave every flag false.
	 */
	private void populatePermissions(Set<PermissionEntity> permissionEntities) {
		for (PermissionEntity entity : permissionEntities)
			permissions.add(new PermissionDAO(entity));

		populateSystemAdmin();
		populateGlobalRepoAdmin();
		populateGlobalTeamAdmin();
		populatePurchaser();
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getRealName() {
		return realName;
	}

	public void setRealName(String realName) {
		this.realName = realName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Timestamp getDateCreated() {
		return dateCreated;
	}

	public Timestamp getDateLastLogin() {
		return dateLastLogin;
	}

	public void setDisabled(boolean disabled) {
		this.disabled = disabled;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}
	
	public void setEncryptedPassword(String encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}
	
	public String getEncryptedPassword() {
		return this.encryptedPassword;
	}

	public String getLocation() {
		return location;
	}
	
	public void setLocation(String location) {
		this.location = location;
	}
	
	public String getPhoneNumber() {
		return phoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	public String getSecondaryPhoneNumber() {
		return secondaryPhoneNumber;
	}

	public void setSecondaryPhoneNumber(String secondaryPhoneNumber) {
		this.secondaryPhoneNumber = secondaryPhoneNumber;
	}	
	
	public String getOther1() {
		return other1;
	}
	
	public void setOther1(String other1) {
		this.other1 = other1;
	}

	public String getOther2() {
		return other2;
	}

	public void setOther2(String other2) {
		this.other2 = other2;
	}

	public String getOther3() {
		return other3;
	}

	public void setOther3(String other3) {
		this.other3 = other3;
	}

	public String getQuote() {
		return quote;
	}
	
	public void setQuote(String quote) {
		this.quote = quote;
	}
	
	public String getJobTitle() {
		return jobTitle;
	}
	
	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}
	
	public Set<PermissionDAO> getPermissions() {
		return permissions;
	}

	/**
	 * A linear scan for an exact, case-sensitive name match that stops at the first hit. For a
	 * user whose permissions are named Purchaser and GlobalRepoAdmin, this scan finds nothing, so
	 * systemAdmin keeps its prior value, which is false on a fresh object.
	 */
	private void populateSystemAdmin() {
		for (PermissionDAO dao : permissions) {
			if (dao.getName().equals("SystemAdmin")) {
				systemAdmin = true;
				break;
			}
		}
	}

	private void populateGlobalTeamAdmin() {
		for (PermissionDAO dao : permissions) {
			if (dao.getName().equals("GlobalUserTeamAdmin")) {
				globalTeamAdmin = true;
				break;
			}
		}
	}

	private void populatePurchaser() {
		for (PermissionDAO dao : permissions) {
			if (dao.getName().equals("Purchaser")) {
				purchaser = true;
				break;
			}
		}
	}

	private void populateGlobalRepoAdmin() {
		for (PermissionDAO dao : permissions) {
			if (dao.getName().equals("GlobalRepoAdmin")) {
				globalRepoAdmin = true;
				break;
			}
		}
	}

	public boolean isSystemAdmin() {
		return systemAdmin;
	}

	public void setSystemAdmin(boolean systemAdmin) {
		this.systemAdmin = systemAdmin;
	}

	public boolean isGlobalTeamAdmin() {
		return globalTeamAdmin;
	}

	public void setGlobalTeamAdmin(boolean globalTeamAdmin) {
		this.globalTeamAdmin = globalTeamAdmin;
	}

	public boolean isGlobalRepoAdmin() {
		return globalRepoAdmin;
	}

	public void setGlobalRepoAdmin(boolean globalRepoAdmin) {
		this.globalRepoAdmin = globalRepoAdmin;
	}

	public void setProfileVisibility(String profileVisibility) {
		this.profileVisibility = profileVisibility;
	}
	
	public String getProfileVisibility() {
		return profileVisibility;
	}
	
	/**
	 * True only for a non-null, non-empty value; a single space counts as displayable because
	 * isEmpty does not trim. The other isDisplay methods apply the same rule to their own fields.
	 */
	public boolean isDisplayRealName() {
		if (realName != null && !realName.isEmpty())
			return true;
		else
			return false;
	}
	
	public boolean isDisplayUserName() {
		if (userName != null && !userName.isEmpty())
			return true;
		else
			return false;
	}

	public boolean isDisplayJobTitle() {
		if (jobTitle != null && !jobTitle.isEmpty())
			return true;
		else
			return false;
	}

	public boolean isDisplayLocation() {
		if (location != null && !location.isEmpty())
			return true;
		else
			return false;
	}
	
	public boolean isDisplayEmailAddress() {
		if (emailAddress != null && !emailAddress.isEmpty())
			return true;
		else
			return false;
	}
	
	public boolean isDisplayPhoneNumber() {
		if (phoneNumber != null && !phoneNumber.isEmpty())
			return true;
		else
			return false;
	}
	
	public boolean isDisplaySecondaryPhoneNumber() {
		if (secondaryPhoneNumber != null && !secondaryPhoneNumber.isEmpty())
			return true;
		else
			return false;
	}
	
	public boolean isDisplayOther1() {
		if (other1 != null && !other1.isEmpty())
			return true;
		else
			return false;
	}

	public boolean isDisplayOther2() {
		if (other2 != null && !other2.isEmpty())
			return true;
		else
			return false;
	}
	public boolean isDisplayOther3() {
		if (other3 != null && !other3.isEmpty())
			return true;
		else
			return false;
	}
	
	public void setEmailNotificationsEnabled(boolean enabled) {
		this.emailNotificationsEnabled = enabled;
	}
	
	public boolean isEmailNotificationsEnabled() {
		return this.emailNotificationsEnabled;
	}
	
	/**
	 * Replaces the list reference rather than copying it, so the caller's list and this object
	 * share later changes; the list getters likewise return the live list.
	 */
	public void setIgnoredUsers(List<UserDAO> ignoredUsers) {
		this.ignoredUsers = ignoredUsers;
	}
	
	public List<UserDAO> getIgnoredUsers() {
		return this.ignoredUsers;
	}
	
	 public void setIgnored(boolean ignored) {
			this.ignored = ignored;
		}
	 public boolean isIgnored() {
			return this.ignored;
		}
	
	public void setDelegatedTeams(List<TeamDAO> delegatedTeams) {
		this.delegatedTeams = delegatedTeams;
	}
	
	public List<TeamDAO> getDelegatedTeams() {
		return this.delegatedTeams;
	}
	
	public void setDelegatedRepos(List<RepositoryDAO> delegatedRepos) {
		this.delegatedRepos = delegatedRepos;
	}
		
	public List<RepositoryDAO> getDelegatedRepos() {
		return this.delegatedRepos;
	}

	public void setIgnoredByUsers(List<UserDAO> ignoredByUsers) {
		this.ignoredByUsers = ignoredByUsers;
	}
	
	public List<UserDAO> getIgnoredByUsers() {
		return this.ignoredByUsers;
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((userName == null) ? 0 : userName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserDAO other = (UserDAO) obj;
		if (userName == null) {
			if (other.userName != null)
				return false;
		} else if (!userName.equals(other.userName))
			return false;
		return true;
	}
	
	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getAvatar() {
		return avatar;
	}
	
	/**
	 * Builds a fresh instance on every call, with id 0 and no permissions, so every admin flag is
	 * false; it is equal to any other UserDAO whose userName is SystemUser.
	 */
	public static UserDAO getSystemUser() {
		UserDAO user = new UserDAO();
		user.setUserName("SystemUser");
		user.setRealName("SystemUser");
		return user;
	}
  
	@Override
	public int compareTo(UserDAO other) {
		return getUserName().compareTo(other.getUserName());
	}
	
	/**
	 * A null argument clears the image. Otherwise a new array of the same length gets a full copy,
	 * so later changes to the caller's array do not reach this object.
	 */
	public void setAvatarImage(byte[] avatarImage){
		if (avatarImage != null){
			this.avatarImage = new byte[avatarImage.length];
			System.arraycopy(avatarImage, 0, this.avatarImage, 0, avatarImage.length);
		}
		else 
			this.avatarImage = null;
	}

	public byte[] getAvatarImage(){
		return this.avatarImage;
	}

	/**
	 * Same copying rule as setAvatarImage, applied to the small image.
	 */
	public void setSmallAvatarImage(byte[] smallAvatarImage){
		if (smallAvatarImage != null){
			this.smallAvatarImage = new byte[smallAvatarImage.length];
			System.arraycopy(smallAvatarImage, 0, this.smallAvatarImage, 0, smallAvatarImage.length);
		}
		else 
			this.smallAvatarImage = null;
	}
	public byte[] getSmallAvatarImage(){
		return this.smallAvatarImage;
	}

	public void setTeamAdmin(boolean teamAdmin) {
		this.teamAdmin = teamAdmin;
	}

	public boolean isTeamAdmin() {
		return teamAdmin;
	}

	@Override
	public String toString() {
		return "UserDAO [id=" + id + ", dateCreated=" + dateCreated + ", dateLastLogin=" + dateLastLogin
				+ ", emailAddress=" + emailAddress + ", realName=" + realName + ", userName=" + userName + ", disabled="
				+ disabled + ", location=" + location + ", phoneNumber=" + phoneNumber + ", secondaryPhoneNumber="
				+ secondaryPhoneNumber + ", other1=" + other1 + ", other2=" + other2 + ", other3=" + other3 + ", quote="
				+ quote + ", jobTitle=" + jobTitle + ", profileVisibility=" + profileVisibility
				+ ", emailNotificationsEnabled=" + emailNotificationsEnabled + ", ignored=" + ignored + ", avatar="
				+ avatar + ", permissions=" + permissions + ", ignoredUsers=" + ignoredUsers + ", ignoredByUsers="
				+ ignoredByUsers + ", delegatedTeams=" + delegatedTeams + ", delegatedRepos=" + delegatedRepos
				+ ", teamAdmin=" + teamAdmin + ", systemAdmin=" + systemAdmin + ", globalTeamAdmin=" + globalTeamAdmin
				+ ", globalRepoAdmin=" + globalRepoAdmin + "]";
	}

  // billing
  public void setPurchaser(boolean purchaser) {
		this.purchaser = purchaser;
	}

	/**
	 * The entity constructor also sets this flag when a permission named Purchaser is present;
	 * setPurchaser can override it either way afterwards.
	 */
	public boolean isPurchaser() {
		return purchaser;
	}

	public String getBillingEmail() {
		return billingEmail;
	}

	public void setBillingEmail(String billingEmail) {
		this.billingEmail = billingEmail;
	}

	public String getBillingCompany() {
		return billingCompany;
	}

	public void setBillingCompany(String billingCompany) {
		this.billingCompany = billingCompany;
	}

	public String getBillingLocation() {
		return billingLocation;
	}

	public void setBillingLocation(String billingLocation) {
		this.billingLocation = billingLocation;
	}

	public String getBillingAddress1() {
		return billingAddress1;
	}

	public void setBillingAddress1(String billingAddress1) {
		this.billingAddress1 = billingAddress1;
	}

	public String getBillingAddress2() {
		return billingAddress2;
	}

	public void setBillingAddress2(String billingAddress2) {
		this.billingAddress2 = billingAddress2;
	}

	public String getBillingTownCity() {
		return billingTownCity;
	}

	public void setBillingTownCity(String billingTownCity) {
		this.billingTownCity = billingTownCity;
	}

	public String getBillingStateProvince() {
		return billingStateProvince;
	}

	public void setBillingStateProvince(String billingStateProvince) {
		this.billingStateProvince = billingStateProvince;
	}

	public String getBillingZipPostCode() {
		return billingZipPostCode;
	}

	public void setBillingZipPostCode(String billingZipPostCode) {
		this.billingZipPostCode = billingZipPostCode;
	}

	public String getBillingSecurityQuestion() {
		return billingSecurityQuestion;
	}

	public void setBillingSecurityQuestion(String billingSecurityQuestion) {
		this.billingSecurityQuestion = billingSecurityQuestion;
	}

	public String getBillingSecurityAnswer() {
		return billingSecurityAnswer;
	}

	public void setBillingSecurityAnswer(String billingSecurityAnswer) {
		this.billingSecurityAnswer = billingSecurityAnswer;
	}

	/**
	 * Stores the given list itself, so later changes through either reference show up in both,
	 * just as with the other list setters.
	 */
	public void setPaymentMethods(List<PaymentMethodDAO> paymentMethods) {
		this.paymentMethods = paymentMethods;
	}
	
	public List<PaymentMethodDAO> getPaymentMethods() {
		return this.paymentMethods;
	}

	public String getBillingFirstName() {
		return billingFirstName;
	}

	public void setBillingFirstName(String billingFirstName) {
		this.billingFirstName = billingFirstName;
	}

	public String getBillingLastName() {
		return billingLastName;
	}

	public void setBillingLastName(String billingLastName) {
		this.billingLastName = billingLastName;
	}

	public String getBillingCountry() {
		return billingCountry;
	}

	public void setBillingCountry(String billingCountry) {
		this.billingCountry = billingCountry;
	}

	public void setUmpContactId(String umpContactId) {
		this.umpContactId = umpContactId;
	}

	public String getUmpContactId() {
		return umpContactId;
	}

	/**
	 * Replaces the list built by the entity constructor outright; products converted earlier are
	 * dropped from this object.
	 */
	public void setPurchasedProducts(
			List<ProductDAO> purchasedProducts) {
		this.purchasedProducts = purchasedProducts;
	}

	public List<ProductDAO> getPurchasedProducts() {
		return purchasedProducts;
	}
}
