package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exception.ConfigWriteException;
import com.dalbetra.ubersvn.admin.exception.ImportException;
import com.dalbetra.ubersvn.admin.exceptions.PasswordResetException;
import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.ImportResultsDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Imports users from a csv file or a .htpasswd file
 *
 */
public class UserImporter {

    private static final Logger log = Logger.getLogger(UserImporter.class.getPackage().getName());

    /**
     * Imports a set of users from the csv file supplied
     *
     * @param currentUser
     * @param csvFile - a csv containing a list of users + required data
     * @return ImportResultsDAO - number and type of errors encountered during
     * import
     *
     * @throws com.dalbetra.ubersvn.admin.exception.ImportException
     * @throws com.dalbetra.ubersvn.common.ServiceException
     */
    public static ImportResultsDAO importUsersFromCsv(UserDAO currentUser,
            BufferedReader csvFile)
            throws ImportException, ServiceException {

        if (currentUser != null) {//Check if a logged in user was supplied

            UUID id = AccessChecker.begin(currentUser, "importUsersFromCSVFile", null);


            ImportResultsDAO importResults = null;
            if (csvFile != null) {

                /*
                 * Parse and validate the csv file
                 */
                try {
                    importResults = parseCsvUsers(csvFile);
                } catch (IOException ex) {
                    AccessChecker.finish(id, false, "CSVFileNull");
                    throw new ImportException(Messages.getMessage("CSVFileNull"));
                }

                /*
                 * Save the imported users
                 */
                try {
                    importResults = saveImportedUsers(currentUser, importResults);
                } catch (ServiceException ex) {
                    AccessChecker.finish(id, false, ex.getMessage());
                    throw ex;
                }

                AccessChecker.finish(id, true, null);

                return importResults;
            } else {//csv file is invalid

                AccessChecker.finish(id, false, "CSVFileNull");
                throw new ImportException(Messages.getMessage("CSVFileNull"));
            }
        } else {
            throw new ServiceException();
        }
    }

    /**
     * Imports a set of users from the .htpasswd file supplied
     *
     * @param currentUser
     * @param htPasswdFile - Apache .htpasswd file containing usernames and
     * encrypted passwords
     * @return ImportResultsDAO - number and type of errors encountered during
     * import
     *
     * @throws com.dalbetra.ubersvn.admin.exception.ImportException
     * @throws com.dalbetra.ubersvn.common.ServiceException
     */
    public static ImportResultsDAO importUsersFromHtpasswd(UserDAO currentUser,
            BufferedReader htPasswdFile)
            throws ImportException, ServiceException {

        if (currentUser != null) {//Check if a logged in user was supplied

            UUID id = AccessChecker.begin(currentUser, "importUsersFromHTPASSWDFile", null);

            ImportResultsDAO importResults = null;
            if (htPasswdFile != null) {

                /*
                 * Parse and validate the .htpasswd file
                 */
                try {
                    importResults = parseHtpasswdUsers(htPasswdFile);
                } catch (IOException ex) {
                    AccessChecker.finish(id, false, "PassFileNull");
                    throw new ImportException(Messages.getMessage("PassFileNull"));
                }

                /*
                 * Save the imported users
                 */
                try {
                    importResults = saveImportedUsers(currentUser, importResults);
                } catch (ServiceException ex) {
                    AccessChecker.finish(id, false, ex.getMessage());
                    throw ex;
                }

                AccessChecker.finish(id, true, null);

                return importResults;
            } else {//password file is invalid
                AccessChecker.finish(id, false, "PassFileNull");
                throw new ImportException(Messages.getMessage("PassFileNull"));
            }
        } else {
            throw new ServiceException();
        }
    }

    /**
     * Parses the users found in the csvFile parameter. For each line with
     * four comma separated fields, a UserDAO is instantiated and added to a
     * set, whose contents are then pushed to an ImportResultsDAO. Other lines
     * are recorded as errors.
     *
     * @param csvFile A reader over the users to be imported
     * @return ImportResults the list of users to be added, and the results of
     * parsing them (failed lines)
     * @throws IOException
     */
    private static ImportResultsDAO parseCsvUsers(BufferedReader csvFile)
            throws IOException {

        ImportResultsDAO importResults = new ImportResultsDAO();
        Set<UserDAO> users = new HashSet<>();
        String inputLine;

        try {
            while ((inputLine = csvFile.readLine()) != null) {
                String[] fields = inputLine.split(",");
                UserDAO user = new UserDAO();
                if (fields != null && fields.length == 4) {
                    user.setUserName(fields[0]);
                    user.setRealName(fields[1]);
                    user.setEmailAddress(fields[2]);
                    user.setPassword(fields[3]);
                    users.add(user);
                } else {
                    importResults.addError(Messages.getMessage("CSVUserImportFailedInvalidFormat", inputLine));
                }
            }
        } catch (IOException ex) {
            throw ex;
        }

        importResults.setUsers(users);

        return importResults;
    }

    /**
     * Iterates through the users in the importResults object passed as a
     * parameter. If the user should be imported, it is then added to the store.
     * The numbers of imported and not imported users are counted and set on
     * the results.
     *
     * @param importResults - The results of the import to be processed.
     * @return ImportResultsDAO - The given results, updated with the counts
     *         and any errors.
     */
    private static ImportResultsDAO saveImportedUsers(UserDAO currentUser,
            ImportResultsDAO importResults) throws ServiceException {

        int countImported = 0;
        int countNotImported = 0;

        /*
         * loop through importResults and import users to system
         */
        for (UserDAO user : importResults.getUsers()) {

            if (isValidUsername(user, importResults)) {
                // Attempt to create user

                try {
                    UserManager.createUser(currentUser, user, false);
                    countImported++;
                } catch (PasswordResetException ex) {
                    importResults.addError(Messages.getMessage("UserImportFailedUsernameExists", user.getUserName()));
                    countNotImported++;
                }
            } else {
                countNotImported++;
            }
        }
        try {
            ExternalAuthSync.sync();
        } catch (ConfigWriteException e) {
            log.warn(e);
        }

        importResults.setNoOfUsersImported(countImported);
        importResults.setNoOfUsersNotImported(countNotImported);

        // Return the results object
        return importResults;
    }

    /**
     * Checks if the given user can be added. To do this, the following aspects
     * of their username are verified:
     *
     * 1. Username is valid (e.g. not empty) 2. If length of the username is to
     * long 3. The username does not contain invalid characters, such as a full
     * colon (:)
     *
     * @param user some user to verify the username on
     * @param importResultsDAO the resulting users and errors/warnings of the
     * parsed list of users
     * @return true if the username is valid, false otherwise (any errors
     * encountered).
     */
    private static boolean isValidUsername(UserDAO user, ImportResultsDAO importResultsDAO) {
        // Set default flag
        boolean validUsername = false;

        // Check if valid username
        String username = user.getUserName();
        if (username == null || username.isEmpty()) {
            // User does not have valid username
            importResultsDAO.addError(Messages.getMessage("UserImportFailedInvalidUsername", user.getUserName()));
            log.warn("Cannot import user without valid username.");

        } else if (user.getUserName().length() > 25) {
            importResultsDAO.addError(
                    Messages.getMessage(
                    "UserImportFailedExcedeLength", user.getUserName(), 25));
            log.warn("User: '" + user.getUserName() + "' failed to import. Username is too long.");

        } else {
            // Check if username contains invalid characters
            Pattern pattern = Pattern.compile("[^:]*");
            Matcher matcher = pattern.matcher(username);
            if (matcher.matches()) {
                // User is valid
                validUsername = true;
            } else {
                // Username is invalid
                importResultsDAO.addError(Messages.getMessage("UserImportFailedInvalidChar", user.getUserName()));
                log.warn("User: '" + user.getUserName() + "' failed to import. Username contains invalid characters.");
            }
        }

        // Return result
        return validUsername;
    }

    private static ImportResultsDAO parseHtpasswdUsers(BufferedReader htPasswdFile)
            throws IOException {

        ImportResultsDAO importResults = new ImportResultsDAO();
        Set<UserDAO> users = new HashSet<>();
        String inputLine;

        try {
            while ((inputLine = htPasswdFile.readLine()) != null) {
                String[] fields = inputLine.split(":");
                UserDAO user = new UserDAO();
                if (fields != null && fields.length == 2) {
                    user.setUserName(fields[0]);
                    user.setRealName(fields[0]);
                    user.setEncryptedPassword(fields[1]);
                    users.add(user);
                } else {
                    importResults.addError(Messages.getMessage("PasswordUserImportFailedInvalidFormat", inputLine));
                }
            }
        } catch (IOException ex) {
            throw ex;
        }

        importResults.setUsers(users);

        return importResults;
    }
}
