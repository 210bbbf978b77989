package com.dalbetra.ubersvn.server;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.dao.RepoPermissionDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.TestDatabase;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tigris.subversion.javahl.ClientException;
import org.tigris.subversion.javahl.Revision;
import org.tigris.subversion.javahl.SVNClient;

/**
 * Debian's Apache httpd, run through the control script on the configuration uberSVN writes, serves a created
 * repository to a user who may read it and refuses a user who may not.
 */
public class ApacheServerControlTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final UserDAO admin = UserDAO.getSystemUser();

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @After
    public void stopApache() {
        if (ApacheServerControl.isRunning()) {
            ApacheServerControl.stop(admin);
        }
    }

    /** A home that Apache's workers (another user when the build runs as root) can read, on a free port. */
    private void home() throws Exception {
        File home = folder.getRoot();
        home.setReadable(true, false);
        home.setExecutable(true, false);
        System.setProperty("ubersvn.home", home.getAbsolutePath());
        ServerSocket socket = new ServerSocket(0);
        Properties settings = new Properties();
        settings.setProperty("Apache Port", String.valueOf(socket.getLocalPort()));
        socket.close();
        new File(home, "conf").mkdirs();
        OutputStream out = new FileOutputStream(new File(home, "conf/ubersvn.properties"));
        settings.store(out, null);
        out.close();
        BackupPaths.initialize();
        FileUtils.copyFile(new File("../stubs/bin/httpdserverctl"), new File(home, "bin/httpdserverctl"));
        new File(home, "bin/httpdserverctl").setExecutable(true);
    }

    private static UserDAO user(String name) throws Exception {
        UserDAO user = new UserDAO();
        user.setUserName(name);
        user.setRealName(name);
        user.setEmailAddress(name + "@example.org");
        user.setPassword(name + "-password");
        UserManager.createUser(UserDAO.getSystemUser(), user, false);
        return user;
    }

    private void checkout(String userName, String url) throws Exception {
        SVNClient client = new SVNClient();
        client.setConfigDirectory(folder.newFolder().getAbsolutePath());
        client.username(userName);
        client.password(userName + "-password");
        client.checkout(url, new File(folder.getRoot(), "wc-" + userName).getAbsolutePath(), Revision.HEAD, true);
    }

    @Test
    public void apacheServesARepositoryToItsUsersOnly() throws Exception {
        home();
        UserDAO reader = user("apache-reader");
        user("apache-stranger");
        RepositoryDAO repo = new RepositoryDAO();
        repo.setName("served");
        repo.setDavLocation("served");
        RepositoryService.createRepository(admin, "addingNew", repo, true, null, null);
        RepoPermissionDAO permission = new RepoPermissionDAO(reader, "served", false);
        permission.setAuthzPermission("rw");
        RepositoryService.updateRepositoryPermissions(admin, repo,
                Collections.singletonMap(permission.getName(), permission));
        String url = "http://localhost:" + BackupPaths.getApachePort() + "/served/";

        assertTrue(ApacheServerControl.start(admin));
        assertTrue(ApacheServerControl.isRunning());
        checkout("apache-reader", url);
        assertTrue(new File(folder.getRoot(), "wc-apache-reader/trunk").isDirectory());
        try {
            checkout("apache-stranger", url);
            fail("a user without access checked out the repository");
        } catch (ClientException e) {
            // refused
        }
        assertTrue(ApacheServerControl.stop(admin));
        assertFalse(ApacheServerControl.isRunning());
    }
}
