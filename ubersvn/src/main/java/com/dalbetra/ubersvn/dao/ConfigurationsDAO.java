package com.dalbetra.ubersvn.dao;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.constants.UpdateFrequency;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The server settings as the administration pages edit them. It holds the current
 * value of each setting under its configuration key (the constants below) and records
 * every setting a setter changes, so that only the changed ones are saved
 * ({@link #getChangedConfigurations()}, handed to BackupPaths.saveConfigurations).
 * Values are Strings, or Booleans for the on/off settings.
 */
public class ConfigurationsDAO implements Serializable {

    private static final long serialVersionUID = -6513064180957218934L;

    public static final String UBER_SERVER_NAME = "Uber Server Name";
    public static final String UBER_PORT = "uberSVN Port";
    public static final String UBER_SSL_PORT = "uberSVN SSL Port";
    public static final String UBER_SSL_ENABLED = "uberSVN SSL Enabled";
    public static final String ALTERNATIVE_AUTHZ_FILE = "Alternative Authz File";
    public static final String ALTERNATIVE_HTPASSWD_FILE = "Alternative Htpasswd File";
    public static final String UPDATE_FREQUENCY = "Update Frequency";
    public static final String SOCIAL_INTERFACE = "Social Interface";
    public static final String RESULTS_PER_PAGE = "Results Per Page";
    public static final String THEME = "Theme";
    public static final String EMAIL_ENABLED = "Email Enabled";
    public static final String SMTP_HOST = "SMTP Host";
    public static final String SMTP_PORT = "SMTP Port";
    public static final String SMTP_FROM_ADDRESS = "SMTP From Address";
    public static final String SMTP_EMAIL_PREFIX = "SMTP Email Prefix";
    public static final String SMTP_AUTHENTICATION_ENABLED = "SMTP Authentication Enabled";
    public static final String SMTP_USERNAME = "SMTP Username";
    public static final String SMTP_PASSWORD = "SMTP Password";
    public static final String SMTP_SSL_ENABLED = "SMTP SSL Enabled";
    public static final String DEFAULT_LDAP_URL = "Default LDAP Url";
    public static final String DEFAULT_LDAP_ANONYMOUS_BIND = "Default LDAP Anonymous Bind";
    public static final String DEFAULT_LDAP_BIND_DN = "Default LDAP Bind DN";
    public static final String DEFAULT_LDAP_BIND_PASSWORD = "Default LDAP Bind Password";
    public static final String DEFAULT_LDAP_AUTH_NAME = "Default LDAP AuthName";
    public static final String DEFAULT_LDAP_AUTHZ_LDAP_AUTHORITATIVE = "Default LDAP AuthzLDAPAuthoritative";
    public static final String DEFAULT_LDAP_GROUP_ATTRIBUTE = "Default LDAP AuthLDAPGroupAttribute";
    public static final String DEFAULT_LDAP_GROUP_ATTRIBUTE_IS_DN = "Default LDAP AuthLDAPGroupAttributeIsDN";
    public static final String DEFAULT_LDAP_REQUIRE = "Default LDAP Require";

    private Map<String, Object> configurations = new HashMap<String, Object>();
    private Map<String, Object> changedConfigurations = new HashMap<String, Object>();

    /**
     * The current settings of the server, as BackupPaths holds them.
     */
    public ConfigurationsDAO() {
        this(BackupPaths.getConfigurations());
    }

    /**
     * @param values settings by configuration key; values are Strings or Booleans
     *            (an on/off setting may also be the String "true" or "false")
     */
    public ConfigurationsDAO(Map<String, ?> values) {
        if (values != null)
            configurations.putAll(values);
    }

    /**
     * @return every setting by configuration key, changed ones with their new value
     */
    public Map<String, Object> getConfigurations() {
        return configurations;
    }

    /**
     * @return the settings changed through the setters since this object was made
     */
    public Map<String, Object> getChangedConfigurations() {
        return changedConfigurations;
    }

    private String getText(String key) {
        Object value = configurations.get(key);
        return (value == null) ? null : value.toString();
    }

    private Boolean getFlag(String key) {
        return Boolean.valueOf(getText(key));
    }

    /*
     * Records the value when it differs from the current one; null and "" are the same.
     */
    private void change(String key, String value) {
        String oldText = getText(key);
        if (!(oldText == null ? "" : oldText).equals(value == null ? "" : value)) {
            configurations.put(key, value);
            changedConfigurations.put(key, value);
        }
    }

    /*
     * Records an on/off setting when it differs from the current one; null is off.
     */
    private void changeFlag(String key, Boolean value) {
        Boolean flag = Boolean.valueOf(Boolean.TRUE.equals(value));
        if (!getFlag(key).equals(flag)) {
            configurations.put(key, flag);
            changedConfigurations.put(key, flag);
        }
    }

    public String getUberServerName() {
        return getText(UBER_SERVER_NAME);
    }

    public void setUberServerName(String uberServerName) {
        change(UBER_SERVER_NAME, uberServerName);
    }

    public String getUberSVNPort() {
        return getText(UBER_PORT);
    }

    public void setUberSVNPort(String uberSVNPort) {
        change(UBER_PORT, uberSVNPort);
    }

    public String getUberSVNSSLPort() {
        return getText(UBER_SSL_PORT);
    }

    public void setUberSVNSSLPort(String uberSVNSSLPort) {
        change(UBER_SSL_PORT, uberSVNSSLPort);
    }

    public Boolean isUberSSLEnabled() {
        return getFlag(UBER_SSL_ENABLED);
    }

    public void setUberSSLEnabled(Boolean uberSSLEnabled) {
        changeFlag(UBER_SSL_ENABLED, uberSSLEnabled);
    }

    public String getDefaultAuthzFile() {
        return getText(ALTERNATIVE_AUTHZ_FILE);
    }

    public void setDefaultAuthzFile(String defaultAuthzFile) {
        change(ALTERNATIVE_AUTHZ_FILE, defaultAuthzFile);
    }

    public String getDefaultHtpasswdFile() {
        return getText(ALTERNATIVE_HTPASSWD_FILE);
    }

    public void setDefaultHtpasswdFile(String defaultHtpasswdFile) {
        change(ALTERNATIVE_HTPASSWD_FILE, defaultHtpasswdFile);
    }

    /**
     * @return how often the server checks for component updates, null when not set
     */
    public UpdateFrequency getUpdateFrequency() {
        String text = getText(UPDATE_FREQUENCY);
        return (text == null || text.isEmpty()) ? null : UpdateFrequency.valueOf(text);
    }

    public void setUpdateFrequency(UpdateFrequency updateFrequency) {
        change(UPDATE_FREQUENCY, (updateFrequency == null) ? null : updateFrequency.name());
    }

    /**
     * @return "enabled" or "disabled"
     */
    public String getSocialInterface() {
        return getText(SOCIAL_INTERFACE);
    }

    public void setSocialInterface(String socialInterface) {
        change(SOCIAL_INTERFACE, socialInterface);
    }

    public String getResultsPerPage() {
        return getText(RESULTS_PER_PAGE);
    }

    public void setResultsPerPage(String resultsPerPage) {
        change(RESULTS_PER_PAGE, resultsPerPage);
    }

    public String getTheme() {
        return getText(THEME);
    }

    public void setTheme(String theme) {
        change(THEME, theme);
    }

    public Boolean isEmailEnabled() {
        return getFlag(EMAIL_ENABLED);
    }

    public void setEmailEnabled(Boolean emailEnabled) {
        changeFlag(EMAIL_ENABLED, emailEnabled);
    }

    public String getSMTPHost() {
        return getText(SMTP_HOST);
    }

    public void setSMTPHost(String SMTPHost) {
        change(SMTP_HOST, SMTPHost);
    }

    public String getSMTPPort() {
        return getText(SMTP_PORT);
    }

    public void setSMTPPort(String SMTPPort) {
        change(SMTP_PORT, SMTPPort);
    }

    public String getSMTPFromAddress() {
        return getText(SMTP_FROM_ADDRESS);
    }

    public void setSMTPFromAddress(String SMTPFromAddress) {
        change(SMTP_FROM_ADDRESS, SMTPFromAddress);
    }

    public String getSMTPEmailPrefix() {
        return getText(SMTP_EMAIL_PREFIX);
    }

    public void setSMTPEmailPrefix(String SMTPEmailPrefix) {
        change(SMTP_EMAIL_PREFIX, SMTPEmailPrefix);
    }

    public Boolean isSMTPAuthenticationEnabled() {
        return getFlag(SMTP_AUTHENTICATION_ENABLED);
    }

    public void setSMTPAuthenticationEnabled(Boolean SMTPAuthenticationEnabled) {
        changeFlag(SMTP_AUTHENTICATION_ENABLED, SMTPAuthenticationEnabled);
    }

    public String getSMTPUsername() {
        return getText(SMTP_USERNAME);
    }

    public void setSMTPUsername(String SMTPUsername) {
        change(SMTP_USERNAME, SMTPUsername);
    }

    public String getSMTPPassword() {
        return getText(SMTP_PASSWORD);
    }

    public void setSMTPPassword(String SMTPPassword) {
        change(SMTP_PASSWORD, SMTPPassword);
    }

    public Boolean isSMTPSSLEnabled() {
        return getFlag(SMTP_SSL_ENABLED);
    }

    public void setSMTPSSLEnabled(Boolean SMTPSSLEnabled) {
        changeFlag(SMTP_SSL_ENABLED, SMTPSSLEnabled);
    }

    public void setDefaultLDAPUrl(String defaultLDAPUrl) {
        change(DEFAULT_LDAP_URL, defaultLDAPUrl);
    }

    public boolean isDefaultLDAPAnonymousBind() {
        return getFlag(DEFAULT_LDAP_ANONYMOUS_BIND);
    }

    public void setDefaultLDAPAnonymousBind(Boolean defaultLDAPAnonymousBind) {
        changeFlag(DEFAULT_LDAP_ANONYMOUS_BIND, defaultLDAPAnonymousBind);
    }

    public void setDefaultLDAPBindDN(String defaultLDAPBindDN) {
        change(DEFAULT_LDAP_BIND_DN, defaultLDAPBindDN);
    }

    public void setDefaultLDAPBindPassword(String defaultLDAPBindPassword) {
        change(DEFAULT_LDAP_BIND_PASSWORD, defaultLDAPBindPassword);
    }

    public void setDefaultLDAPAuthName(String defaultLDAPAuthName) {
        change(DEFAULT_LDAP_AUTH_NAME, defaultLDAPAuthName);
    }

    public void setDefaultLDAPAuthzLDAPAuthoritative(boolean defaultLDAPAuthzLDAPAuthoritative) {
        changeFlag(DEFAULT_LDAP_AUTHZ_LDAP_AUTHORITATIVE, defaultLDAPAuthzLDAPAuthoritative);
    }

    public void setDefaultLDAPAuthLDAPGroupAttribute(String defaultLDAPAuthLDAPGroupAttribute) {
        change(DEFAULT_LDAP_GROUP_ATTRIBUTE, defaultLDAPAuthLDAPGroupAttribute);
    }

    public void setDefaultLDAPAuthLDAPGroupAttributeIsDN(boolean defaultLDAPAuthLDAPGroupAttributeIsDN) {
        changeFlag(DEFAULT_LDAP_GROUP_ATTRIBUTE_IS_DN, defaultLDAPAuthLDAPGroupAttributeIsDN);
    }

    public void setDefaultLDAPRequire(String defaultLDAPRequire) {
        change(DEFAULT_LDAP_REQUIRE, defaultLDAPRequire);
    }

    @Override
    public String toString() {
        return "ConfigurationsDAO [changedConfigurations=" + changedConfigurations.keySet() + "]";
    }
}
