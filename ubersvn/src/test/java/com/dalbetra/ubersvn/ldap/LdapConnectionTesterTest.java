package com.dalbetra.ubersvn.ldap;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * The LDAP test binds to a real (in-memory) directory server.
 */
public class LdapConnectionTesterTest {

    private static InMemoryDirectoryServer server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=org");
        config.addAdditionalBindCredentials("cn=admin,dc=example,dc=org", "secret");
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap",
                InetAddress.getLoopbackAddress(), 0, null));
        server = new InMemoryDirectoryServer(config);
        server.add("dn: dc=example,dc=org", "objectClass: top", "objectClass: domain", "dc: example");
        server.startListening();
        url = "ldap://127.0.0.1:" + server.getListenPort() + "/dc=example,dc=org?uid?sub?(objectClass=*)";
    }

    @AfterClass
    public static void stopServer() {
        server.shutDown(true);
    }

    @Test
    public void bindWithTheRightPasswordSucceeds() {
        LdapConnectionTester tester = new LdapConnectionTester(url, false, "cn=admin,dc=example,dc=org", "secret");
        assertTrue(tester.isConnectionSuccessful());
        assertTrue(tester.isConnectionSuccessful());
        assertNull(tester.getErrorMessage());
    }

    @Test
    public void bindWithAWrongPasswordFails() {
        LdapConnectionTester tester = new LdapConnectionTester(url, false, "cn=admin,dc=example,dc=org", "wrong");
        assertFalse(tester.isConnectionSuccessful());
        assertNotNull(tester.getErrorMessage());
    }

    @Test
    public void unreachableServerFails() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = socket.getLocalPort();
        }
        LdapConnectionTester tester = new LdapConnectionTester("ldap://127.0.0.1:" + closedPort + "/dc=example,dc=org",
                true, null, null);
        assertFalse(tester.isConnectionSuccessful());
        assertNotNull(tester.getErrorMessage());
    }
}
