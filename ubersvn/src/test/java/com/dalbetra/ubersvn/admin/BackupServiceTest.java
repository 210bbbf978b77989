package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.persistence.TestDatabase;
import com.dalbetra.ubersvn.persistence.UserRepository;

import java.io.File;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A backup holds the database and the configuration: restoring it brings back what was changed since.
 */
public class BackupServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final UserDAO admin = UserDAO.getSystemUser();

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @Test
    public void restoreBringsBackADeletedUserAndTheSettings() throws Exception {
        System.setProperty("ubersvn.home", folder.getRoot().getAbsolutePath());
        BackupPaths.initialize();
        UserEntity user = new UserEntity();
        user.setUserName("backed-up");
        user.setRealName("Backed Up \u00e9");
        user.setPassword("{SHA}secret");
        user = UserRepository.getInstance().createUser(user);
        BackupPaths.saveConfigurations(admin, Collections.singletonMap(ConfigurationsDAO.UBER_PORT, "9090"));

        BackupService.createBackup(admin, "ubersvn-test", BackupPaths.getBackupDirectory());
        UserRepository.getInstance().deleteUser(user.getId());
        BackupPaths.saveConfigurations(admin, Collections.singletonMap(ConfigurationsDAO.UBER_PORT, "9191"));
        File backup = BackupService.listBackups().get(0);
        BackupService.restoreBackup(backup.getPath(), admin);

        assertEquals(new File(BackupPaths.getBackupDirectory(), "ubersvn-test.zip"), backup);
        assertEquals("Backed Up \u00e9", UserRepository.getInstance().getUserByName("backed-up").getRealName());
        assertEquals("9090", BackupPaths.getCommitHookPort());
        assertFalse(Constants.backupInProgress || Constants.restoreInProgress);
    }
}
