package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.admin.exception.AuthzException;
import com.dalbetra.ubersvn.admin.exception.ConfigWriteException;
import com.dalbetra.ubersvn.core.exceptions.InitException;
import com.dalbetra.ubersvn.entities.LDAPConnectionEntity;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.persistence.RepositoryEntityDAO;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Regenerates the files Apache serves the repositories from, after repositories, users or the Apache
 * settings changed: the repositories' locations (the file httpd.conf includes), the authz file and the
 * password file. Apache reads them again when it is restarted.
 */
public class CacheRefresher {

    private static final Logger logger = Logger.getLogger(CacheRefresher.class.getPackage().getName());

    private static final String lineSeparator = System.getProperty("line.separator");

    /**
     * Regenerates all three files; a failure is logged.
     */
    public static void refresh() {
        try {
            refreshRepositories();
        } catch (JenkinsException e) {
            logger.error("Could not refresh the repository locations: " + e.getMessage());
        } catch (InitException e) {
            logger.error("Could not refresh the repository locations: " + e.getMessage());
        }
        try {
            refreshAuthz();
        } catch (InitException e) {
            logger.error("Could not refresh the authz file: " + e.getMessage());
        }
        try {
            refreshUsers();
        } catch (InitException e) {
            logger.error("Could not refresh the password file: " + e.getMessage());
        }
    }

    /**
     * Writes a {@code <Location>} block for each repository: its DAV path and directory, its
     * authentication (uberSVN's password file, the alternative password file, or LDAP) and its authz
     * file (uberSVN's or the alternative one).
     *
     * @throws JenkinsException if the repositories cannot be read
     * @throws InitException if the file cannot be written
     */
    public static synchronized void refreshRepositories() throws JenkinsException, InitException {
        String locationsFilePath = BackupPaths.getRepositoryLocationsFilePath();
        logger.info("Updating repository locations " + locationsFilePath);
        StringBuilder builder = new StringBuilder();
        builder.append("# Written by uberSVN from its repositories; changes here are overwritten.").append(lineSeparator);
        for (RepositoryEntity repo : RepositoryEntityDAO.getInstance().getAllRepositories()) {
            appendLocation(builder, repo);
        }
        try {
            FileUtils.writeStringToFile(new File(locationsFilePath), builder.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new InitException("Could not write " + locationsFilePath, e);
        }
    }

    /**
     * Rewrites the authz file.
     *
     * @throws InitException if it cannot be written
     */
    public static void refreshAuthz() throws InitException {
        try {
            AuthzFileManager.updateAuthzFile();
        } catch (AuthzException e) {
            throw new InitException(e.getMessage(), e);
        }
    }

    /**
     * Rewrites the password file.
     *
     * @throws InitException if it cannot be written
     */
    public static void refreshUsers() throws InitException {
        try {
            ExternalAuthSync.sync();
        } catch (ConfigWriteException e) {
            throw new InitException(e.getMessage(), e);
        }
    }

    private static void appendLocation(StringBuilder builder, RepositoryEntity repo) {
        line(builder, "");
        line(builder, "<Location /" + repo.getDavLocation() + ">");
        line(builder, "    DAV svn");
        line(builder, "    SVNPath " + path(new File(repo.getLocationOnDisk()).getAbsolutePath()));
        line(builder, "    AuthType Basic");
        LDAPConnectionEntity ldap = RepositoryEntityDAO.getInstance().getLdapConnectionForRepo(repo);
        if ("LDAP".equalsIgnoreCase(repo.getAuthenticationType()) && ldap != null) {
            line(builder, "    AuthName " + quote(ldap.getAuthName()));
            line(builder, "    AuthBasicProvider ldap");
            line(builder, "    AuthLDAPURL " + quote(ldap.getLDAPUrl()));
            if (!ldap.isAnonymousBind()) {
                line(builder, "    AuthLDAPBindDN " + quote(ldap.getBindDN()));
                line(builder, "    AuthLDAPBindPassword " + quote(ldap.getBindPassword()));
            }
            if (ldap.getAuthLDAPGroupAttribute() != null && !ldap.getAuthLDAPGroupAttribute().isEmpty()) {
                line(builder, "    AuthLDAPGroupAttribute " + ldap.getAuthLDAPGroupAttribute());
            }
            line(builder, "    AuthLDAPGroupAttributeIsDN " + (ldap.isAuthLDAPGroupAttributeIsDN() ? "on" : "off"));
            // Apache 2.2's AuthzLDAPAuthoritative is left out: Apache 2.4 has no such directive.
            line(builder, "    Require " + (ldap.getRequire() == null || ldap.getRequire().isEmpty()
                    ? "valid-user" : ldap.getRequire()));
        } else {
            line(builder, "    AuthName " + quote("Subversion repository " + repo.getName()));
            line(builder, "    AuthBasicProvider file");
            if ("External".equalsIgnoreCase(repo.getAuthenticationType())) {
                line(builder, "    AuthUserFile " + path(BackupPaths.getHtpasswdFile()));
            } else {
                line(builder, "    AuthUserFile " + path(BackupPaths.getPasswordFilePath()));
            }
            line(builder, "    Require valid-user");
        }
        if ("External".equalsIgnoreCase(repo.getAuthorisationType())) {
            line(builder, "    AuthzSVNAccessFile " + path(BackupPaths.getAlternativeAuthzFilePath()));
        } else {
            line(builder, "    AuthzSVNAccessFile " + path(BackupPaths.getAuthzFilePath()));
        }
        line(builder, "</Location>");
    }

    private static void line(StringBuilder builder, String text) {
        builder.append(text).append(lineSeparator);
    }

    private static String quote(String value) {
        return "\"" + (value == null ? "" : value.replace("\"", "\\\"")) + "\"";
    }

    /** A quoted file path; Apache takes forward slashes in Windows paths too. */
    private static String path(String file) {
        return quote(file == null ? null : file.replace('\\', '/'));
    }
}
