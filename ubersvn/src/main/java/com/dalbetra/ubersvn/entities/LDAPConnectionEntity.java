package com.dalbetra.ubersvn.entities;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.CacheConcurrencyStrategy;

/**
 * LDAP settings of one repository (mod_authnz_ldap directives of its Location).
 */
@Entity
@Table(name = "ldap_connections")
@Cacheable
@org.hibernate.annotations.Cache(usage = CacheConcurrencyStrategy.NONSTRICT_READ_WRITE)
public class LDAPConnectionEntity extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 2608817786342412154L;

    private int id;
    private String bindDN;
    private String bindPassword;
    private String LDAPUrl;
    private boolean anonymousBind;
    private boolean authzLDAPAuthoritative;
    private String authLDAPGroupAttribute;
    private boolean authLDAPGroupAttributeIsDN;
    private String require;
    private String authName;

    public LDAPConnectionEntity() {
    }

    @Id
    @GeneratedValue
    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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
}
