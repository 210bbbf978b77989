package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalbetra.ubersvn.common.ServiceException;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.services.email.EmailException;

/**
 * Rules of the server's home and settings.
 */
public class BackupPathsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private File home;

    @Before
    public void newHome() throws Exception {
        home = folder.getRoot();
        System.setProperty("ubersvn.home", home.getAbsolutePath());
        BackupPaths.initialize();
    }

    private Properties storedSettings() throws IOException {
        Properties props = new Properties();
        FileInputStream in = new FileInputStream(new File(home, "conf/ubersvn.properties"));
        props.load(in);
        in.close();
        return props;
    }

    @Test
    public void firstStartCreatesTheLayoutAndUpgradeStoresTheDefaults() throws Exception {
        for (String dir : new String[] { "conf", "data", "data/logs", "repositories", "backups", "bin" }) {
            assertTrue(dir, new File(home, dir).isDirectory());
        }
        assertFalse(BackupPaths.isInitialized());

        BackupPaths.upgrade();

        assertTrue(BackupPaths.isInitialized());
        Properties stored = storedSettings();
        assertEquals("8080", stored.getProperty(ConfigurationsDAO.UBER_PORT));
        assertEquals(BackupPaths.readInstallId(), stored.getProperty("Install Id"));
        assertEquals(new File(home, "repositories").getAbsolutePath(), BackupPaths.getRepositoriesPath());
    }

    @Test
    public void savedSettingsAreWrittenToTheFileAndReadBack() throws Exception {
        Map<String, Object> changed = new HashMap<String, Object>();
        changed.put(ConfigurationsDAO.UBER_SERVER_NAME, "svn.example.org");
        changed.put(ConfigurationsDAO.UBER_SSL_ENABLED, Boolean.TRUE);
        changed.put(ConfigurationsDAO.UBER_SSL_PORT, "9443");
        changed.put(ConfigurationsDAO.DEFAULT_LDAP_URL, "ldap://localhost:10389/dc=example,dc=org?uid");

        BackupPaths.saveConfigurations(new UserDAO(), changed);
        BackupPaths.reinitialize();

        assertEquals("true", storedSettings().getProperty(ConfigurationsDAO.UBER_SSL_ENABLED));
        assertEquals("svn.example.org", BackupPaths.getHostName());
        assertEquals("9443", BackupPaths.getServerPort());
        assertEquals("8080", BackupPaths.getCommitHookPort());
        assertEquals("https://svn.example.org:9443/ubersvn/", BackupPaths.getBaseUrl());
        assertEquals("ldap://localhost:10389/dc=example,dc=org?uid", BackupPaths.getDefaultLDAPUrl());
        assertEquals("svn.example.org", new ConfigurationsDAO().getUberServerName());
    }

    @Test(expected = ServiceException.class)
    public void savingWithoutAnActingUserIsRefused() throws Exception {
        BackupPaths.saveConfigurations(null, new HashMap<String, Object>());
    }

    @Test
    public void installIdIsGeneratedOnceAndKept() throws Exception {
        String installId = BackupPaths.readInstallId();
        BackupPaths.initialize();
        assertEquals(installId, BackupPaths.readInstallId());
    }

    @Test(expected = EmailException.class)
    public void testMailToAnUnreachableServerFails() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        BackupPaths.sendMail("admin@example.org", "Test", "Body", "127.0.0.1", String.valueOf(closedPort),
                false, null, null, false, "ubersvn@example.org", "[uberSVN]");
    }
}
