package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exception.ConfigWriteException;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.persistence.exception.UserNotFoundException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Keeps the Apache password files: the one uberSVN writes from its users (each user name with the stored
 * password hash), and the hand-edited alternative file for repositories with external authentication.
 * The password file counterpart of {@link AuthzFileManager}.
 */
public class ExternalAuthSync {

    private static final Logger logger = Logger.getLogger(ExternalAuthSync.class.getPackage().getName());

    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Rewrites the password file from the users and makes sure the alternative password file exists.
     *
     * @throws ConfigWriteException if the users cannot be read or a file cannot be written
     */
    public static synchronized void sync() throws ConfigWriteException {
        String passwordFilePath = BackupPaths.getPasswordFilePath();
        logger.info("Updating password file " + passwordFilePath);
        List<UserEntity> users;
        try {
            users = UserRepository.getInstance().getAllUsersWithPermissions();
        } catch (UserNotFoundException e) {
            throw new ConfigWriteException("Could not read the users for the password file", e);
        }
        StringBuilder content = new StringBuilder();
        for (UserEntity user : users) {
            content.append(user.getUserName()).append(':').append(user.getPassword()).append(lineSeparator);
        }
        writeFile(content.toString(), new File(passwordFilePath));
        ensureAlternativeHtpasswdFile();
    }

    /**
     * @return the text of the alternative password file, which is created first if missing
     * @throws ConfigWriteException if the file cannot be created or read
     */
    public static String readHtpasswdFile() throws ConfigWriteException {
        ensureAlternativeHtpasswdFile();
        String altHtpasswdFilePath = BackupPaths.getHtpasswdFile();
        try {
            return FileUtils.readFileToString(new File(altHtpasswdFilePath), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new ConfigWriteException("Unable to load alternative password file at " + altHtpasswdFilePath, e);
        }
    }

    private static void ensureAlternativeHtpasswdFile() throws ConfigWriteException {
        String altHtpasswdFilePath = BackupPaths.getHtpasswdFile();
        if (null != altHtpasswdFilePath) {
            File file = new File(altHtpasswdFilePath);
            if (!file.exists() || file.isDirectory()) {
                logger.info("Ensuring alternative password file exists at " + altHtpasswdFilePath);
                try {
                    FileUtils.writeStringToFile(file,
                            "# Use this file if you wish to manually manage the users of repositories that use" + lineSeparator
                            + "# external authentication. Add users with Apache's htpasswd tool." + lineSeparator,
                            StandardCharsets.UTF_8);
                } catch (IOException e) {
                    throw new ConfigWriteException("Unable to create alternative password file at "
                            + altHtpasswdFilePath, e);
                }
            }
        }
    }

    /**
     * Writes the file through a temporary file in the same directory that then replaces it.
     */
    private static void writeFile(String content, File file) throws ConfigWriteException {
        File dir = file.getAbsoluteFile().getParentFile();
        try {
            dir.mkdirs();
            File tmpFile = File.createTempFile("tmpPasswd", "", dir);
            FileUtils.writeStringToFile(tmpFile, content, StandardCharsets.UTF_8);
            if (!tmpFile.renameTo(file)) {
                // Windows does not rename onto an existing file
                file.delete();
                if (!tmpFile.renameTo(file)) {
                    tmpFile.delete();
                    throw new ConfigWriteException("Could not rename temp password file to " + file, null);
                }
            }
        } catch (IOException e) {
            throw new ConfigWriteException("Could not write password file " + file, e);
        }
    }
}
