package com.dalbetra.ubersvn.dao;

import com.dalbetra.ubersvn.entities.LDAPConnectionEntity;

import java.io.Serializable;

/**
 * The LDAP settings of a repository whose users authenticate against a directory
 * (the mod_authnz_ldap directives Apache is given for that repository).
 */
public class LDAPConnectionDAO implements Serializable {

    private static final long serialVersionUID = -2781360493310875120L;

    private String bindDN;
    private String bindPassword;
    private String LDAPUrl;
    private boolean anonymousBind;
    private boolean authzLDAPAuthoritative;
    private String authLDAPGroupAttribute;
    private boolean authLDAPGroupAttributeIsDN;
    private String require;
    private String authName;

    public LDAPConnectionDAO() {
    }

    public LDAPConnectionDAO(LDAPConnectionEntity entity) {
        this.bindDN = entity.getBindDN();
        this.bindPassword = entity.getBindPassword();
        this.LDAPUrl = entity.getLDAPUrl();
        this.anonymousBind = entity.isAnonymousBind();
        this.authzLDAPAuthoritative = entity.isAuthzLDAPAuthoritative();
        this.authLDAPGroupAttribute = entity.getAuthLDAPGroupAttribute();
        this.authLDAPGroupAttributeIsDN = entity.isAuthLDAPGroupAttributeIsDN();
        this.require = entity.getRequire();
        this.authName = entity.getAuthName();
    }

    public String getBindDN() {
        return bindDN;
    }

    public void setBindDN(String bindDN) {
        this.bindDN = bindDN;
    }

    public String getBindPassword() {
        return bindPassword;
    }

    public void setBindPassword(String bindPassword) {
        this.bindPassword = bindPassword;
    }

    public String getLDAPUrl() {
        return LDAPUrl;
    }

    public void setLDAPUrl(String LDAPUrl) {
        this.LDAPUrl = LDAPUrl;
    }

    public boolean isAnonymousBind() {
        return anonymousBind;
    }

    public void setAnonymousBind(boolean anonymousBind) {
        this.anonymousBind = anonymousBind;
    }

    public boolean isAuthzLDAPAuthoritative() {
        return authzLDAPAuthoritative;
    }

    public void setAuthzLDAPAuthoritative(boolean authzLDAPAuthoritative) {
        this.authzLDAPAuthoritative = authzLDAPAuthoritative;
    }

    public String getAuthLDAPGroupAttribute() {
        return authLDAPGroupAttribute;
    }

    public void setAuthLDAPGroupAttribute(String authLDAPGroupAttribute) {
        this.authLDAPGroupAttribute = authLDAPGroupAttribute;
    }

    public boolean isAuthLDAPGroupAttributeIsDN() {
        return authLDAPGroupAttributeIsDN;
    }

    public void setAuthLDAPGroupAttributeIsDN(boolean authLDAPGroupAttributeIsDN) {
        this.authLDAPGroupAttributeIsDN = authLDAPGroupAttributeIsDN;
    }

    public String getRequire() {
        return require;
    }

    public void setRequire(String require) {
        this.require = require;
    }

    public String getAuthName() {
        return authName;
    }

    public void setAuthName(String authName) {
        this.authName = authName;
    }

    @Override
    public String toString() {
        return "LDAPConnectionDAO [LDAPUrl=" + LDAPUrl + ", bindDN=" + bindDN + ", anonymousBind=" + anonymousBind
                + ", authName=" + authName + ", require=" + require + "]";
    }
}
