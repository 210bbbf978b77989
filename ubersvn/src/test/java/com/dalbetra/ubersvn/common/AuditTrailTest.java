package com.dalbetra.ubersvn.common;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.persistence.TestDatabase;
import com.dalbetra.ubersvn.persistence.UserRepository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Audit records of user actions and refused accesses reach the audit log.
 */
public class AuditTrailTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AuditReceiver receiver;

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @Before
    public void startReceiver() throws Exception {
        System.setProperty("ubersvn.home", folder.getRoot().getAbsolutePath());
        BackupPaths.initialize();
        receiver = new AuditReceiver("AuditThread", new AccessChecker().createQueue());
        receiver.start();
    }

    @After
    public void stopReceiver() throws Exception {
        receiver.shutdown();
        receiver.interrupt();
        receiver.join(5000);
    }

    private static UserDAO user(String name, int id) {
        UserDAO user = new UserDAO();
        user.setUserName(name);
        user.setId(id);
        return user;
    }

    /** Waits until the audit log holds every text given. */
    private void assertLogged(String... texts) throws Exception {
        File log = new File(BackupPaths.getLogsDirectory(), "audit.log");
        long end = System.currentTimeMillis() + 10000;
        String content = "";
        while (System.currentTimeMillis() < end) {
            content = log.exists() ? FileUtils.readFileToString(log, StandardCharsets.UTF_8) : "";
            boolean all = true;
            for (String text : texts) {
                all &= content.contains(text);
            }
            if (all) {
                return;
            }
            Thread.sleep(50);
        }
        fail("audit log lacks one of the records: " + content);
    }

    @Test
    public void startAndEndOfAnActionReachTheAuditLog() throws Exception {
        UUID id = AccessChecker.begin(user("jane", 1), "createTeam", "Developers");
        AccessChecker.finish(id, false, "team exists");

        assertLogged("START " + id + " user=jane action=createTeam details=[Developers]",
                "END " + id + " success=false message=team exists");
    }

    @Test
    public void onlyKnownUsersGetAccessAndRefusalsAreLogged() throws Exception {
        UserEntity entity = new UserEntity();
        entity.setUserName("audit-known");
        entity.setPassword("secret");
        entity = UserRepository.getInstance().createUser(entity);

        AccessChecker.checkAccess(user("audit-known", entity.getId()), "registerUser");
        for (UserDAO refused : new UserDAO[] { null, user("audit-unknown", entity.getId() + 1000) }) {
            try {
                AccessChecker.checkAccess(refused, "subscribeToProduct");
                fail("access granted to " + refused);
            } catch (ServiceException e) {
                // refused
            }
        }
        assertLogged("DENIED user=null action=subscribeToProduct", "DENIED user=audit-unknown action=subscribeToProduct");
    }
}
