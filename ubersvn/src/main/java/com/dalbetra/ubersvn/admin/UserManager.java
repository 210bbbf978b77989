package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exception.ActiveAppException;
import com.dalbetra.ubersvn.admin.exception.AuthzException;
import com.dalbetra.ubersvn.admin.exception.ConfigWriteException;
import com.dalbetra.ubersvn.admin.exceptions.LoginFailedException;
import com.dalbetra.ubersvn.admin.exceptions.PasswordResetException;
import com.dalbetra.ubersvn.admin.exceptions.UserDeletePermissionException;
import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.PermissionEntity;
import com.dalbetra.ubersvn.entities.ProductEntity;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.entities.TeamEntity;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.persistence.BaseDAO;
import com.dalbetra.ubersvn.persistence.RepositoryEntityDAO;
import com.dalbetra.ubersvn.persistence.TeamQueryFacade;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.persistence.exceptions.LocationException;
import com.dalbetra.ubersvn.services.email.EmailException;
import com.dalbetra.ubersvn.services.email.EmailSender;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.commons.codec.digest.Crypt;
import org.apache.commons.codec.digest.Md5Crypt;
import org.apache.log4j.Logger;

/**
 * Management of the uberSVN users over {@link UserRepository}: log in, create, update and delete users,
 * lookups, and the forgotten-password flow. Changes that touch what Apache reads rewrite the password file
 * ({@link ExternalAuthSync}) and the authz file ({@link AuthzFileManager}).
 * <p>
 * A user's password is stored in the form Apache's password files use: a password set in uberSVN is
 * hashed with Apache's MD5 ({@code $apr1$}); an imported htpasswd hash is kept as it was.
 */
public class UserManager {

    private static final Logger logger = Logger.getLogger(UserManager.class.getPackage().getName());

    /** Team every new user joins. */
    private static final String EVERYONE_TEAM = "Everyone";

    /** Most names the user name autocompletion offers. */
    private static final int MAX_AUTOCOMPLETE_RESULTS = 20;

    private static final SecureRandom random = new SecureRandom();

    // ------------------------------------------------------------------ login

    /**
     * Checks the user name and password and records the time of the login.
     *
     * @return the user with permissions, delegated repositories and delegated teams
     * @throws LoginFailedException if there is no such user or the password does not match
     */
    public static UserDAO authenticate(String userName, String password) throws LoginFailedException {
        UserEntity entity;
        try {
            entity = UserRepository.getInstance().getUserByName(userName);
        } catch (UserNotFoundException e) {
            throw new LoginFailedException();
        }
        if (!passwordMatches(password, entity.getPassword())) {
            throw new LoginFailedException();
        }
        entity.setDateLastLogin(new Timestamp(System.currentTimeMillis()));
        try {
            UserRepository.getInstance().updateUser(entity);
        } catch (UserNotFoundException e) {
            logger.warn("Could not record the login of " + userName + ": " + e.getMessage());
        }
        return new UserDAO(entity);
    }

    // ------------------------------------------------------------------ create, update, delete

    /**
     * Creates a user, who joins the team "Everyone". The password is the plain password of the user, or
     * else its encrypted password (an imported htpasswd hash). The permission flags of the user become
     * permissions.
     *
     * @param sendEmail whether to mail the new user a welcome message
     * @throws PasswordResetException if the user cannot be stored (for example the name is in use)
     * @throws ServiceException if there is no acting user
     */
    public static void createUser(UserDAO currentUser, UserDAO newUser, boolean sendEmail)
            throws PasswordResetException, ServiceException {
        if (currentUser == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(currentUser, "createUser", newUser.getUserName());
        logger.info("Creating user " + newUser.getUserName());

        String storedPassword;
        if (newUser.getPassword() != null && !newUser.getPassword().isEmpty()) {
            storedPassword = hashPassword(newUser.getPassword());
        } else if (newUser.getEncryptedPassword() != null && !newUser.getEncryptedPassword().isEmpty()) {
            storedPassword = newUser.getEncryptedPassword();
        } else {
            AccessChecker.finish(auditId, false, "PasswordRequired");
            throw new PasswordResetException(Messages.getMessage("PasswordRequired"));
        }

        UserEntity entity = new UserEntity();
        entity.setUserName(newUser.getUserName());
        entity.setPassword(storedPassword);
        applyProfile(entity, newUser);
        entity.setPermissions(permissionsOf(newUser));
        try {
            entity.getTeams().add(TeamQueryFacade.getInstance().findTeamByName(EVERYONE_TEAM));
        } catch (LocationException e) {
            logger.warn("Team " + EVERYONE_TEAM + " not found; " + newUser.getUserName() + " joins no team");
        }

        try {
            UserRepository.getInstance().createUser(entity);
            AccessChecker.finish(auditId, true, null);
        } catch (UserNotFoundException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw new PasswordResetException(e.getMessage());
        }

        refreshApacheFiles();

        if (sendEmail) {
            EmailSender.sendEmail(newUser.getEmailAddress(), Messages.getMessage("welcomeEmailSubject"),
                    Messages.getMessage("welcomeEmailMessage", displayName(entity), entity.getUserName(),
                            BackupPaths.getBaseUrl()));
        }
    }

    /**
     * Stores the profile, the permission flags and, when one is given, the new plain password of a user.
     *
     * @throws PasswordResetException if the user is not found or cannot be stored
     * @throws ServiceException if there is no acting user
     */
    public static void updateUser(UserDAO currentUser, UserDAO user) throws ServiceException, PasswordResetException {
        if (currentUser == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(currentUser, "updateUser", user.getUserName());
        logger.info("Updating user " + user.getUserName());
        try {
            UserEntity entity = UserRepository.getInstance().getUserByName(user.getUserName());
            applyProfile(entity, user);
            entity.setPermissions(permissionsOf(user));
            if (user.getPassword() != null && !user.getPassword().isEmpty()) {
                entity.setPassword(hashPassword(user.getPassword()));
            }
            UserRepository.getInstance().updateUser(entity);
            AccessChecker.finish(auditId, true, null);
        } catch (UserNotFoundException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw new PasswordResetException(e);
        }
        refreshApacheFiles();
    }

    /**
     * Deletes a user.
     *
     * @throws UserDeletePermissionException if the acting user would delete their own account
     * @throws ActiveAppException if the user bought an app that is active
     * @throws PasswordResetException if the user is not found or cannot be deleted
     * @throws ServiceException if there is no acting user
     */
    public static void deleteUser(UserDAO currentUser, String userName) throws UserDeletePermissionException,
            ActiveAppException, PasswordResetException, ServiceException {
        if (currentUser == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(currentUser, "deleteUser", userName);
        logger.info("Deleting user " + userName);
        if (userName.equals(currentUser.getUserName())) {
            AccessChecker.finish(auditId, false, "own account");
            throw new UserDeletePermissionException(Messages.getMessage("userCannotDeleteSelf"));
        }
        try {
            UserEntity entity = UserRepository.getInstance().getUserByName(userName);
            for (ProductEntity product : entity.getPurchasedProducts()) {
                if (product.getState() == Constants.SubscriptionState.ACTIVE
                        || product.getState() == Constants.SubscriptionState.PENDING_ACTIVE) {
                    AccessChecker.finish(auditId, false, "active app " + product.getName());
                    throw new ActiveAppException();
                }
            }
            UserRepository.getInstance().deleteUser(entity.getId());
            AccessChecker.finish(auditId, true, null);
        } catch (UserNotFoundException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw new PasswordResetException(e);
        }
        refreshApacheFiles();
    }

    /**
     * Makes the named users delegated administrators of the repository, or no longer so. Names that are
     * not user names (team names) are passed over.
     *
     * @param admin true to make them administrators, false to remove them as administrators
     * @throws PasswordResetException if the repository cannot be read or stored
     * @throws ServiceException if there is no acting user
     */
    public static void setRepoAdmins(UserDAO currentUser, RepositoryDAO repo, List<String> userNames, boolean admin)
            throws ServiceException, PasswordResetException {
        if (currentUser == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(currentUser, "setRepoAdmins", repo.getName(), userNames, admin);
        try {
            RepositoryEntity entity = RepositoryEntityDAO.getInstance().getRepoWithAllAssociations(repo.getName());
            Set<UserEntity> admins = entity.getDelegatedAdminUsers();
            for (String userName : userNames) {
                if (admin) {
                    try {
                        admins.add(UserRepository.getInstance().findUserByName(userName));
                    } catch (UserNotFoundException e) {
                        // a team name
                    }
                } else {
                    for (Iterator<UserEntity> it = admins.iterator(); it.hasNext();) {
                        if (it.next().getUserName().equals(userName)) {
                            it.remove();
                        }
                    }
                }
            }
            RepositoryEntityDAO.getInstance().updateRepo(entity);
            AccessChecker.finish(auditId, true, null);
        } catch (JenkinsException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw new PasswordResetException(e);
        }
    }

    // ------------------------------------------------------------------ forgotten password

    /**
     * Gives the user a new PIN, valid for a day, and mails it to the user's address.
     *
     * @throws UserNotFoundException if there is no such user
     * @throws EmailException if the mail cannot be sent (e-mail disabled, no address, SMTP failure)
     */
    public static void requestPasswordReset(String userName) throws UserNotFoundException, EmailException {
        UserEntity entity = UserRepository.getInstance().findUserByName(userName);
        String pin = String.format("%06d", random.nextInt(1000000));
        Timestamp expiry = new Timestamp(System.currentTimeMillis() + Constants.oneDayMillis);
        entity.setPin(pin);
        entity.setPinExpiry(expiry);
        UserRepository.getInstance().updateUser(entity);

        ConfigurationsDAO settings = new ConfigurationsDAO();
        if (!Boolean.TRUE.equals(settings.isEmailEnabled())) {
            throw new EmailException("E-mail is disabled", null);
        }
        if (entity.getEmailAddress() == null || entity.getEmailAddress().trim().isEmpty()) {
            throw new EmailException("User " + userName + " has no e-mail address", null);
        }
        EmailSender.deliver(entity.getEmailAddress(), Messages.getMessage("passwordResetEmailSubject"),
                Messages.getMessage("passwordResetEmailMessage", displayName(entity), pin, expiry.toString(),
                        BackupPaths.getBaseUrl() + "views/platform/shared/welcomeReset.jsf"),
                settings.getSMTPHost(), settings.getSMTPPort(), settings.isSMTPAuthenticationEnabled(),
                settings.getSMTPUsername(), settings.getSMTPPassword(), settings.isSMTPSSLEnabled(),
                settings.getSMTPFromAddress(), settings.getSMTPEmailPrefix());
    }

    /**
     * Sets a new password when the PIN is the user's and has not expired; the PIN is then used up.
     *
     * @throws UserNotFoundException if there is no such user
     * @throws PasswordResetException with the message key of the reason when the PIN or the passwords
     *             are refused
     */
    public static void resetPassword(String userName, String pin, String password, String confirmPassword)
            throws UserNotFoundException, PasswordResetException {
        UserEntity entity = UserRepository.getInstance().findUserByName(userName);
        if (entity.getPin() == null || !entity.getPin().equals(pin)) {
            throw new PasswordResetException("PinIncorrect");
        }
        if (entity.getPinExpiry() == null || entity.getPinExpiry().getTime() < System.currentTimeMillis()) {
            throw new PasswordResetException("PinExpired");
        }
        if (password == null || password.isEmpty()) {
            throw new PasswordResetException("PasswordRequired");
        }
        if (!password.equals(confirmPassword)) {
            throw new PasswordResetException("PasswordsDoNotMatch");
        }
        entity.setPassword(hashPassword(password));
        entity.setPin(null);
        entity.setPinExpiry(null);
        UserRepository.getInstance().updateUser(entity);
        logger.info("Password of " + userName + " reset");
        try {
            ExternalAuthSync.sync();
        } catch (ConfigWriteException e) {
            logger.error(e.getMessage());
        }
    }

    // ------------------------------------------------------------------ lookups

    /**
     * @return true once the server has a system administrator
     */
    public static boolean isConfigured() {
        return UserRepository.getInstance().hasSystemAdmin();
    }

    /**
     * @return every user with permissions; empty if the users cannot be read
     */
    public static List<UserDAO> getAllUsers() {
        List<UserDAO> users = new ArrayList<UserDAO>();
        try {
            for (UserEntity entity : UserRepository.getInstance().getAllUsersWithPermissions()) {
                users.add(new UserDAO(entity));
            }
        } catch (UserNotFoundException e) {
            logger.error("Could not read the users: " + e.getMessage());
        }
        return users;
    }

    /** The users of {@link #getAllUsers()}, ordered by name. */
    public static Set<UserDAO> getUsersSet() {
        return new TreeSet<UserDAO>(getAllUsers());
    }

    /**
     * @return the users who have logged in at least once
     */
    public static List<UserDAO> getActiveUsers() {
        List<UserDAO> users = new ArrayList<UserDAO>();
        for (UserDAO user : getAllUsers()) {
            if (user.getDateLastLogin() != null) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * @return the user with permissions, delegated repositories and delegated teams
     */
    public static UserDAO getUserByName(String userName) throws UserNotFoundException {
        return new UserDAO(UserRepository.getInstance().getUserByName(userName));
    }

    /**
     * @return the user with permissions, delegated repositories and delegated teams
     */
    public static UserDAO getUserById(int userId) throws UserNotFoundException {
        UserEntity entity = UserRepository.getInstance().getUserByIdWithPermissionsAndRepos(userId);
        if (entity == null) {
            throw new UserNotFoundException("No user with id " + userId);
        }
        return new UserDAO(entity);
    }

    /**
     * @return the user names that contain the text, at most 20
     */
    public static List<String> searchUserNames(String partialUserName) throws UserNotFoundException {
        return UserRepository.getInstance().getAutoCompleteUserNames(partialUserName, MAX_AUTOCOMPLETE_RESULTS);
    }

    /**
     * Check if user name exists.
     */
    public static boolean userExists(String userName) throws ServiceException {
        try {
            UserRepository.getInstance().findUserByName(userName);
            return true;
        } catch (UserNotFoundException e) {
            return false;
        }
    }

    /**
     * @return the ignored users of the user; empty if the user cannot be read
     */
    public static Set<UserEntity> getIgnoredUsers(UserDAO user) {
        try {
            UserEntity entity = UserRepository.getInstance().getUserByIdWithIgnoredUsersAndFavourites(user.getId());
            if (entity != null) {
                return entity.getIgnoredUsers();
            }
        } catch (UserNotFoundException e) {
            logger.error("Could not read the ignored users of " + user.getUserName() + ": " + e.getMessage());
        }
        return new HashSet<UserEntity>();
    }

    /**
     * @return the feed keys ("REPO__&lt;id&gt;") of the repositories the user may read or write
     */
    public static Collection<String> getRepoAccessKeys(int userId) throws UserNotFoundException {
        UserEntity entity = UserRepository.getInstance().getUserByIdWithRepos(userId);
        if (entity == null) {
            throw new UserNotFoundException("No user with id " + userId);
        }
        Set<String> keys = new HashSet<String>();
        for (RepositoryEntity repo : entity.getReadOnlyRepos()) {
            keys.add("REPO__" + repo.getId());
        }
        for (RepositoryEntity repo : entity.getReadWriteRepos()) {
            keys.add("REPO__" + repo.getId());
        }
        return keys;
    }

    /**
     * @return the feed keys ("TEAM__&lt;id&gt;") of the user's teams
     */
    public static Collection<String> getTeamAccessKeys(int userId) throws UserNotFoundException {
        UserEntity entity = UserRepository.getInstance().getUserByIdWithTeams(userId);
        if (entity == null) {
            throw new UserNotFoundException("No user with id " + userId);
        }
        Set<String> keys = new HashSet<String>();
        for (TeamEntity team : entity.getTeams()) {
            keys.add("TEAM__" + team.getId());
        }
        return keys;
    }

    /**
     * @return the number of users
     */
    public static String getNumberOfUsers() throws PasswordResetException {
        try {
            return UserRepository.getInstance().getNumberOfUsers().toString();
        } catch (UserNotFoundException e) {
            throw new PasswordResetException(e);
        }
    }

    // ------------------------------------------------------------------ passwords

    /**
     * Hashes a plain password with Apache's MD5 ({@code $apr1$}), a form Apache's password files take.
     */
    static String hashPassword(String password) {
        return Md5Crypt.apr1Crypt(password);
    }

    /**
     * Checks a plain password against a stored hash of one of the htpasswd forms: {@code $apr1$},
     * {@code {SHA}} and the system's crypt ({@code $1$}, {@code $5$}, {@code $6$}, DES). Other forms
     * (such as bcrypt) are not recognised and never match.
     */
    static boolean passwordMatches(String password, String stored) {
        if (password == null || stored == null) {
            return false;
        }
        String computed;
        try {
            if (stored.startsWith("$apr1$")) {
                computed = Md5Crypt.apr1Crypt(password, stored);
            } else if (stored.startsWith("{SHA}")) {
                computed = "{SHA}" + Base64.getEncoder().encodeToString(
                        MessageDigest.getInstance("SHA-1").digest(password.getBytes(StandardCharsets.UTF_8)));
            } else {
                computed = Crypt.crypt(password, stored);
            }
        } catch (IllegalArgumentException e) {
            return false;
        } catch (NoSuchAlgorithmException e) {
            return false;
        }
        return MessageDigest.isEqual(computed.getBytes(StandardCharsets.UTF_8),
                stored.getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ helpers

    private static void applyProfile(UserEntity entity, UserDAO user) {
        entity.setRealName(user.getRealName());
        entity.setEmailAddress(user.getEmailAddress());
        entity.setLocation(user.getLocation());
        entity.setPhoneNumber(user.getPhoneNumber());
        entity.setSecondaryPhoneNumber(user.getSecondaryPhoneNumber());
        entity.setOther1(user.getOther1());
        entity.setOther2(user.getOther2());
        entity.setOther3(user.getOther3());
        entity.setQuote(user.getQuote());
        entity.setJobTitle(user.getJobTitle());
        entity.setProfileVisibility(user.getProfileVisibility());
    }

    /**
     * @return the stored permissions that the user's flags name
     */
    @SuppressWarnings("unchecked")
    private static Set<PermissionEntity> permissionsOf(UserDAO user) {
        List<String> names = new ArrayList<String>();
        if (user.isSystemAdmin()) {
            names.add("SystemAdmin");
        }
        if (user.isGlobalRepoAdmin()) {
            names.add("GlobalRepoAdmin");
        }
        if (user.isGlobalTeamAdmin()) {
            names.add("GlobalUserTeamAdmin");
        }
        if (user.isPurchaser()) {
            names.add("Purchaser");
        }
        Set<PermissionEntity> permissions = new TreeSet<PermissionEntity>();
        if (!names.isEmpty()) {
            EntityManager em = BaseDAO.getInstance().getEntityManager();
            try {
                permissions.addAll(em.createQuery("select p from PermissionEntity p where p.name in (:names)")
                        .setParameter("names", names).getResultList());
            } finally {
                em.close();
            }
        }
        return permissions;
    }

    private static String displayName(UserEntity entity) {
        if (entity.getRealName() != null && !entity.getRealName().isEmpty()) {
            return entity.getRealName();
        }
        return entity.getUserName();
    }

    /**
     * Rewrites the password file and the authz file after a change of the users.
     */
    private static void refreshApacheFiles() {
        try {
            ExternalAuthSync.sync();
        } catch (ConfigWriteException e) {
            logger.error(e.getMessage());
        }
        try {
            AuthzFileManager.updateAuthzFile();
        } catch (AuthzException e) {
            logger.error(e.getMessage());
        }
    }
}
