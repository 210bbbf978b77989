package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.core.exceptions.InitException;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.UserRepository;
import com.dalbetra.ubersvn.server.ApacheServerControl;
import com.dalbetra.ubersvn.services.email.EmailException;
import com.dalbetra.ubersvn.services.email.EmailSender;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * The server's configuration and environment: the install root (system property {@code ubersvn.home}) and its
 * directories, and the settings kept in {@code <home>/conf/ubersvn.properties} (host, ports, SSL, Apache, LDAP
 * defaults, Jenkins, install id). The settings are read from the file at start and written back when an
 * administrator saves them.
 */
public class BackupPaths {

    private static final Logger logger = Logger.getLogger(BackupPaths.class.getPackage().getName());

    /** System property naming the install root. */
    private static final String HOME_PROPERTY = "ubersvn.home";

    /** Keys of the settings that only this class reads (the others are ConfigurationsDAO's). */
    private static final String APACHE_PORT = "Apache Port";
    private static final String JENKINS_URL = "Jenkins URL";
    private static final String MULTISITE_HOST = "Multisite Host";
    private static final String MULTISITE_PORT = "Multisite Port";
    private static final String MULTISITE_SECURE = "Multisite Secure";
    private static final String UPDATE_SERVER_URL = "Update Server URL";
    private static final String TWITTER_FEED_URL = "Twitter Feed URL";
    private static final String DEFAULT_REPOSITORY_NAME = "Default Repository Name";
    private static final String INSTALL_ID = "Install Id";
    private static final String CONFIGURATION_VERSION = "Configuration Version";

    /** Version of the stored settings that {@link #upgrade()} brings the file to. */
    private static final String CURRENT_VERSION = "1";

    private static Properties config;

    private static long startTime = System.currentTimeMillis();

    private static boolean sslAtStart;

    private static boolean serverConfigured;

    private static Map<String, String> defaults;

    // ------------------------------------------------------------------ life cycle

    /**
     * Prepares the home at server start: creates the missing directories of its layout, loads the settings and
     * lays the default Apache configuration where there is none.
     *
     * @throws InitException if a directory cannot be made or the settings cannot be read
     */
    public static synchronized void initialize() throws InitException {
        startTime = System.currentTimeMillis();
        String[] layout = { getConfigDirectory(), getDataDirectory(), getLogsDirectory(), getRepositoriesPath(),
                getBackupDirectory(), getInstallPath() + File.separator + "bin" };
        for (String dir : layout) {
            File file = new File(dir);
            if (!file.isDirectory() && !file.mkdirs()) {
                throw new InitException("Could not create directory " + file.getAbsolutePath(), null);
            }
        }
        load();
        try {
            ApacheServerControl.installConfiguration();
        } catch (IOException e) {
            throw new InitException("Could not write the Apache configuration", e);
        }
        sslAtStart = isSslEnabled();
        logger.info("uberSVN home is " + getInstallPath());
    }

    /**
     * @return true once a start of the server has completed its setup (the settings carry a version)
     */
    public static boolean isInitialized() {
        return settings().getProperty(CONFIGURATION_VERSION) != null;
    }

    /**
     * Brings the stored settings to the current version: every setting not yet stored gets its default value.
     *
     * @throws InitException if the settings cannot be written
     */
    public static synchronized void upgrade() throws InitException {
        Properties props = settings();
        for (Map.Entry<String, String> entry : defaults.entrySet()) {
            if (props.getProperty(entry.getKey()) == null) {
                props.setProperty(entry.getKey(), entry.getValue());
            }
        }
        readInstallId();
        props.setProperty(CONFIGURATION_VERSION, CURRENT_VERSION);
        try {
            store(props);
        } catch (IOException e) {
            throw new InitException("Could not write " + getPropertiesFile(), e);
        }
    }

    /**
     * Reads the settings again from the file (after Apache was restarted on them).
     *
     * @throws InitException if the settings cannot be read
     */
    public static synchronized void reinitialize() throws InitException {
        load();
    }

    /**
     * @return true once the first-run configuration is done, i.e. the server has a system administrator
     */
    public static boolean isServerConfigured() {
        if (!serverConfigured) {
            serverConfigured = UserRepository.getInstance().hasSystemAdmin();
        }
        return serverConfigured;
    }

    /**
     * Stores the settings an administrator changed, with an audit record.
     *
     * @param actor the administrator
     * @param changed the changed settings by key; a null value removes the setting
     * @throws ServiceException if there is no acting user
     * @throws InitException if the settings cannot be written
     */
    public static synchronized void saveConfigurations(UserDAO actor, Map<String, ?> changed)
            throws ServiceException, InitException {
        if (actor == null) {
            throw new ServiceException();
        }
        UUID auditId = AccessChecker.begin(actor, "saveConfigurations", changed.keySet());
        Properties props = settings();
        for (Map.Entry<String, ?> entry : changed.entrySet()) {
            if (entry.getValue() == null) {
                props.remove(entry.getKey());
            } else {
                props.setProperty(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        try {
            store(props);
            AccessChecker.finish(auditId, true, null);
        } catch (IOException e) {
            AccessChecker.finish(auditId, false, e.getMessage());
            throw new InitException("Could not write " + getPropertiesFile(), e);
        }
    }

    /**
     * @return every setting by key: the stored value, or the default of a setting not stored
     */
    public static synchronized Map<String, String> getConfigurations() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        settings();
        values.putAll(defaults);
        for (String key : config.stringPropertyNames()) {
            values.put(key, config.getProperty(key));
        }
        return values;
    }

    /**
     * @return the installation's id, generated and stored the first time it is asked for
     */
    public static synchronized String readInstallId() {
        Properties props = settings();
        String installId = props.getProperty(INSTALL_ID);
        if (installId == null) {
            installId = UUID.randomUUID().toString();
            props.setProperty(INSTALL_ID, installId);
            try {
                store(props);
            } catch (IOException e) {
                logger.error("Could not store the install id: " + e.getMessage());
            }
        }
        return installId;
    }

    // ------------------------------------------------------------------ directories

    /**
     * @return the install root, {@code <home>}
     */
    public static String getInstallPath() {
        return new File(System.getProperty(HOME_PROPERTY, System.getProperty("user.dir"))).getAbsolutePath();
    }

    /**
     * @return {@code <home>/conf}: the settings file and Apache's httpd.conf, authz and password files
     */
    public static String getConfigDirectory() {
        return getInstallPath() + File.separator + "conf";
    }

    private static String getDataDirectory() {
        return getInstallPath() + File.separator + "data";
    }

    /**
     * @return {@code <home>/data/logs}
     */
    public static String getLogsDirectory() {
        return getDataDirectory() + File.separator + "logs";
    }

    /**
     * @return {@code <home>/repositories}, where new repositories are created
     */
    public static String getRepositoriesPath() {
        return getInstallPath() + File.separator + "repositories";
    }

    /**
     * @return {@code <home>/backups}
     */
    public static String getBackupDirectory() {
        return getInstallPath() + File.separator + "backups";
    }

    /**
     * @return the Subversion configuration area handed to repository creation, {@code <home>/data/svnconfig}
     */
    public static String getSvnConfigDirectory() {
        return getDataDirectory() + File.separator + "svnconfig";
    }

    /**
     * @return the authz file that uberSVN writes for Apache, {@code <home>/conf/svn.authz}
     */
    public static String getAuthzFilePath() {
        return getConfigDirectory() + File.separator + "svn.authz";
    }

    /**
     * @return the hand-edited authz file for repositories that do not use uberSVN's authorisation
     */
    public static String getAlternativeAuthzFilePath() {
        return get(ConfigurationsDAO.ALTERNATIVE_AUTHZ_FILE);
    }

    /**
     * @return the hand-edited password file for repositories that use external authentication
     */
    public static String getHtpasswdFile() {
        return get(ConfigurationsDAO.ALTERNATIVE_HTPASSWD_FILE);
    }

    /**
     * @return the password file that uberSVN writes for Apache from its users, {@code <home>/conf/svn.htpasswd}
     */
    public static String getPasswordFilePath() {
        return getConfigDirectory() + File.separator + "svn.htpasswd";
    }

    /**
     * @return the Apache configuration of the repositories' locations that uberSVN writes and httpd.conf
     *         includes, {@code <home>/conf/svn.repositories.conf}
     */
    public static String getRepositoryLocationsFilePath() {
        return getConfigDirectory() + File.separator + "svn.repositories.conf";
    }

    // ------------------------------------------------------------------ network

    /**
     * @return the host name under which uberSVN and the repositories are reached
     */
    public static String getHostName() {
        return get(ConfigurationsDAO.UBER_SERVER_NAME);
    }

    /**
     * @return true when uberSVN is served over https
     */
    public static boolean isSslEnabled() {
        return Boolean.parseBoolean(get(ConfigurationsDAO.UBER_SSL_ENABLED));
    }

    /**
     * @return the port of uberSVN: the SSL port when SSL is enabled, else the http port
     */
    public static String getServerPort() {
        if (isSslEnabled()) {
            return get(ConfigurationsDAO.UBER_SSL_PORT);
        }
        return getCommitHookPort();
    }

    /**
     * @return uberSVN's http port, which the repositories' post-commit hooks call
     */
    public static String getCommitHookPort() {
        return get(ConfigurationsDAO.UBER_PORT);
    }

    /**
     * @return the port Apache serves the repositories on
     */
    public static String getApachePort() {
        return get(APACHE_PORT);
    }

    /**
     * @return true when the running server serves https, so that http requests are to be switched
     */
    public static boolean isProtocolSwitchNeeded() {
        return sslAtStart;
    }

    /**
     * @return the address of the uberSVN web application, e.g. {@code http://host:8080/ubersvn/}
     */
    public static String getBaseUrl() {
        return RepositoryAdministrator.getServerUrl() + "ubersvn/";
    }

    /**
     * @return the address of the Jenkins server
     */
    public static String getJenkinsUrl() {
        return get(JENKINS_URL);
    }

    /**
     * @return the host of the Multisite server
     */
    public static String getMultisiteHost() {
        return get(MULTISITE_HOST);
    }

    /**
     * @return the port of the Multisite server
     */
    public static String getMultisitePort() {
        return get(MULTISITE_PORT);
    }

    /**
     * @return true when the Multisite server is reached over https
     */
    public static boolean isMultisiteSecure() {
        return Boolean.parseBoolean(get(MULTISITE_SECURE));
    }

    /**
     * @return the address of the component update server (the dev_update_server setting overrides it)
     */
    public static String getUpdateServerUrl() {
        return get(UPDATE_SERVER_URL);
    }

    /**
     * @return the address of the news feed shown on the dashboard, a Twitter user timeline
     */
    public static String getTwitterFeedUrl() {
        return get(TWITTER_FEED_URL);
    }

    /**
     * @return true unless the administrator disabled the social interface
     */
    public static boolean isSocialEnabled() {
        return !"disabled".equals(get(ConfigurationsDAO.SOCIAL_INTERFACE));
    }

    /**
     * @return the name offered for a new repository
     */
    public static String getDefaultRepositoryName() {
        return get(DEFAULT_REPOSITORY_NAME);
    }

    /**
     * @return the time the server started, in milliseconds since the epoch
     */
    public static long getStartTime() {
        return startTime;
    }

    /**
     * @return the time the server started, in seconds since the epoch
     */
    public static long getStartTimeSeconds() {
        return startTime / 1000;
    }

    // ------------------------------------------------------------------ LDAP defaults for repositories

    public static String getDefaultLDAPAuthName() {
        return get(ConfigurationsDAO.DEFAULT_LDAP_AUTH_NAME);
    }

    public static String getDefaultLDAPUrl() {
        return get(ConfigurationsDAO.DEFAULT_LDAP_URL);
    }

    public static boolean isDefaultLDAPAuthzLDAPAuthoritative() {
        return Boolean.parseBoolean(get(ConfigurationsDAO.DEFAULT_LDAP_AUTHZ_LDAP_AUTHORITATIVE));
    }

    public static String getDefaultLDAPAuthLDAPGroupAttribute() {
        return get(ConfigurationsDAO.DEFAULT_LDAP_GROUP_ATTRIBUTE);
    }

    public static boolean isDefaultLDAPAuthLDAPGroupAttributeIsDN() {
        return Boolean.parseBoolean(get(ConfigurationsDAO.DEFAULT_LDAP_GROUP_ATTRIBUTE_IS_DN));
    }

    public static String getDefaultLDAPRequire() {
        return get(ConfigurationsDAO.DEFAULT_LDAP_REQUIRE);
    }

    public static boolean isDefaultAnonBind() {
        return Boolean.parseBoolean(get(ConfigurationsDAO.DEFAULT_LDAP_ANONYMOUS_BIND));
    }

    public static String getDefaultLDAPBindDN() {
        return get(ConfigurationsDAO.DEFAULT_LDAP_BIND_DN);
    }

    public static String getDefaultLDAPBindPassword() {
        return get(ConfigurationsDAO.DEFAULT_LDAP_BIND_PASSWORD);
    }

    // ------------------------------------------------------------------ mail

    /**
     * Sends one mail at once through the SMTP server given (to test settings before they are saved).
     *
     * @param to recipient address
     * @param subject subject, after the prefix
     * @param body plain text
     * @param smtpHost SMTP server host
     * @param smtpPort SMTP server port
     * @param authEnabled whether to log in to the SMTP server
     * @param smtpUser user name for the login
     * @param smtpPassword password for the login
     * @param sslEnabled whether to talk to the SMTP server over SSL
     * @param fromAddress sender address
     * @param subjectPrefix text put before the subject, may be empty
     * @throws EmailException if the mail cannot be built or sent
     */
    public static void sendMail(String to, String subject, String body, String smtpHost, String smtpPort,
            Boolean authEnabled, String smtpUser, String smtpPassword, Boolean sslEnabled, String fromAddress,
            String subjectPrefix) throws EmailException {
        EmailSender.deliver(to, subject, body, smtpHost, smtpPort, authEnabled, smtpUser, smtpPassword, sslEnabled,
                fromAddress, subjectPrefix);
    }

    // ------------------------------------------------------------------ the settings file

    /**
     * @return {@code <home>/conf/ubersvn.properties}
     */
    private static File getPropertiesFile() {
        return new File(getConfigDirectory(), Constants.propertiesFileName);
    }

    /**
     * @return the stored value of a setting, or its default
     */
    private static String get(String key) {
        return settings().getProperty(key, defaults.get(key));
    }

    private static synchronized Properties settings() {
        if (config == null) {
            try {
                load();
            } catch (InitException e) {
                logger.error(e.getMessage());
                config = new Properties();
                defaults = defaultValues();
            }
        }
        return config;
    }

    private static synchronized void load() throws InitException {
        Properties props = new Properties();
        File file = getPropertiesFile();
        if (file.exists()) {
            try {
                InputStream in = new FileInputStream(file);
                try {
                    props.load(in);
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                throw new InitException("Could not read " + file, e);
            }
        }
        config = props;
        defaults = defaultValues();
    }

    private static void store(Properties props) throws IOException {
        File file = getPropertiesFile();
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            props.store(out, "uberSVN settings");
        } finally {
            out.close();
        }
    }

    /**
     * @return the value of each setting that is not stored
     */
    private static Map<String, String> defaultValues() {
        Map<String, String> values = new LinkedHashMap<String, String>();
        values.put(ConfigurationsDAO.UBER_SERVER_NAME, localHostName());
        values.put(ConfigurationsDAO.UBER_PORT, "8080");
        values.put(ConfigurationsDAO.UBER_SSL_PORT, "8443");
        values.put(ConfigurationsDAO.UBER_SSL_ENABLED, "false");
        values.put(APACHE_PORT, "9880");
        values.put(ConfigurationsDAO.ALTERNATIVE_AUTHZ_FILE, getConfigDirectory() + File.separator + "svn.alt.authz");
        values.put(ConfigurationsDAO.ALTERNATIVE_HTPASSWD_FILE, getConfigDirectory() + File.separator + "svn.alt.htpasswd");
        values.put(ConfigurationsDAO.SOCIAL_INTERFACE, "enabled");
        values.put(JENKINS_URL, "http://localhost:8090/jenkins");
        values.put(MULTISITE_HOST, "localhost");
        values.put(MULTISITE_PORT, "8093");
        values.put(MULTISITE_SECURE, "false");
        values.put(UPDATE_SERVER_URL, "http://localhost:8091/updates");
        values.put(TWITTER_FEED_URL, "http://localhost:8092/1.1/statuses/user_timeline.json?screen_name=ubersvn&count=5");
        values.put(DEFAULT_REPOSITORY_NAME, "repository");
        values.put(ConfigurationsDAO.DEFAULT_LDAP_AUTH_NAME, "Subversion repository");
        values.put(ConfigurationsDAO.DEFAULT_LDAP_URL, "");
        values.put(ConfigurationsDAO.DEFAULT_LDAP_AUTHZ_LDAP_AUTHORITATIVE, "true");
        values.put(ConfigurationsDAO.DEFAULT_LDAP_GROUP_ATTRIBUTE, "member");
        values.put(ConfigurationsDAO.DEFAULT_LDAP_GROUP_ATTRIBUTE_IS_DN, "true");
        values.put(ConfigurationsDAO.DEFAULT_LDAP_REQUIRE, "valid-user");
        values.put(ConfigurationsDAO.DEFAULT_LDAP_ANONYMOUS_BIND, "true");
        values.put(ConfigurationsDAO.DEFAULT_LDAP_BIND_DN, "");
        values.put(ConfigurationsDAO.DEFAULT_LDAP_BIND_PASSWORD, "");
        return values;
    }

    private static String localHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "localhost";
        }
    }
}
