package com.dalbetra.ubersvn.ldap;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import org.apache.log4j.Logger;

/**
 * Tests LDAP settings: connects to the server of an Apache AuthLDAPURL
 * (<code>ldap://host:port/basedn?attribute?scope?filter</code>) and binds, anonymously or with a bind DN
 * and password. The test runs when the tester is made; the outcome is read afterwards.
 */
public class LdapConnectionTester {

    private static final Logger logger = Logger.getLogger(LdapConnectionTester.class.getPackage().getName());

    private boolean successful;
    private String errorMessage;

    public LdapConnectionTester(String ldapUrl, boolean anonymousBind, String bindDN, String bindPassword) {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, toProviderUrl(ldapUrl));
        if (anonymousBind) {
            env.put(Context.SECURITY_AUTHENTICATION, "none");
        } else {
            env.put(Context.SECURITY_AUTHENTICATION, "simple");
            env.put(Context.SECURITY_PRINCIPAL, bindDN);
            env.put(Context.SECURITY_CREDENTIALS, bindPassword);
        }
        try {
            new InitialDirContext(env).close();
            successful = true;
        } catch (NamingException e) {
            logger.info("LDAP connection test to " + ldapUrl + " failed: " + e);
            errorMessage = e.getRootCause() != null
                    ? e.getMessage() + ": " + e.getRootCause().getMessage()
                    : e.getMessage();
        }
    }

    /**
     * The server and base DN of an AuthLDAPURL: the URL without its attribute, scope and filter.
     */
    private static String toProviderUrl(String ldapUrl) {
        int query = ldapUrl.indexOf('?');
        return query < 0 ? ldapUrl : ldapUrl.substring(0, query);
    }

    /**
     * @return true if the connection and bind succeeded
     */
    public boolean isConnectionSuccessful() {
        return successful;
    }

    /**
     * @return why the test failed, or null after a success
     */
    public String getErrorMessage() {
        return errorMessage;
    }
}
