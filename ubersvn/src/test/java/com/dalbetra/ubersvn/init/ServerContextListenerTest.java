package com.dalbetra.ubersvn.init;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.PermissionService;
import com.dalbetra.ubersvn.admin.QuicklinkService;
import com.dalbetra.ubersvn.admin.TeamService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.dao.PermissionDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The server's start on a new home and again on the same home, and its stop.
 */
public class ServerContextListenerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Threads every start runs. */
    private static final List<String> THREADS = Arrays.asList("AuditThread", "CommitThread",
            "TwitterListenerThread", "RepoGraphThread", "read-thread", "UmpPollerThread");

    private final ServletContextEvent event = new ServletContextEvent((ServletContext) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { ServletContext.class }, (proxy, method, args) -> null));

    private static Set<String> runningThreads() {
        Set<String> names = new HashSet<String>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive()) {
                names.add(thread.getName());
            }
        }
        return names;
    }

    /** Stops the server and waits until its threads have ended. */
    private void stop(ServerContextListener listener, File home) throws Exception {
        listener.contextDestroyed(event);
        for (int i = 0; i < 100 && runningThreads().stream().anyMatch(THREADS::contains); i++) {
            Thread.sleep(100);
        }
        Set<String> running = runningThreads();
        for (String name : THREADS) {
            assertFalse(name + " still runs", running.contains(name));
        }
        assertFalse(running.contains("update-check-processor"));
        String db = FileUtils.readFileToString(new File(home, "ubersvn-db/ubersvn-db.properties"),
                StandardCharsets.ISO_8859_1);
        assertTrue("the database was closed cleanly", db.contains("modified=no"));
    }

    @Test
    public void startsOnANewHomeAndAgainOnTheSameHome() throws Exception {
        File home = folder.getRoot();
        System.setProperty("ubersvn.home", home.getAbsolutePath());
        File temp = new File(home, "tomcat/temp");
        temp.mkdirs();
        System.setProperty("java.io.tmpdir", temp.getAbsolutePath());

        ServerContextListener listener = new ServerContextListener();
        listener.contextInitialized(event);
        assertTrue(new File(home, "ubersvn-db/ubersvn-db.properties").isFile());
        assertTrue(runningThreads().containsAll(THREADS));
        assertTrue(TeamService.teamExists("Everyone"));
        assertEquals(8, QuicklinkService.getQuicklinks().size());
        Set<String> permissions = new HashSet<String>();
        for (PermissionDAO permission : PermissionService.listPermissions(UserDAO.getSystemUser())) {
            permissions.add(permission.getName());
        }
        assertEquals(new HashSet<String>(Arrays.asList("GlobalRepoAdmin", "GlobalUserTeamAdmin", "SystemAdmin",
                "Purchaser")), permissions);
        assertTrue(new File(BackupPaths.getRepositoriesPath(), "repository/format").isFile());
        assertTrue(BackupPaths.isInitialized());

        UserDAO user = new UserDAO();
        user.setUserName("carol");
        user.setPassword("secret");
        user.setSystemAdmin(true);
        UserManager.createUser(UserDAO.getSystemUser(), user, false);
        assertFalse(UserManager.getUserByName("carol").isPurchaser());
        stop(listener, home);

        listener = new ServerContextListener();
        listener.contextInitialized(event);
        assertTrue("kept, and every user may buy apps", UserManager.getUserByName("carol").isPurchaser());
        assertEquals(8, QuicklinkService.getQuicklinks().size());
        assertEquals(4, PermissionService.listPermissions(UserDAO.getSystemUser()).size());
        assertTrue(runningThreads().containsAll(THREADS));
        assertTrue("update checks run once the home is set up", runningThreads().contains("update-check-processor"));
        stop(listener, home);
    }
}
