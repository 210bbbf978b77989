package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.dao.TeamDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.TestDatabase;
import com.dalbetra.ubersvn.persistence.exceptions.LocationException;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * At the first start the default repository is created with its layout, open to the team Everyone.
 */
public class DefaultRepositoryCreatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @Test
    public void defaultRepositoryIsReadWriteForEveryone() throws Exception {
        System.setProperty("ubersvn.home", folder.getRoot().getAbsolutePath());
        BackupPaths.initialize();
        try {
            TeamService.getTeam("Everyone");
        } catch (LocationException e) {
            TeamDAO everyone = new TeamDAO();
            everyone.setName("Everyone");
            TeamService.createTeam(UserDAO.getSystemUser(), everyone);
        }

        DefaultRepositoryCreator.createDefault();

        assertTrue(new File(BackupPaths.getRepositoriesPath(), "repository/format").isFile());
        String authz = FileUtils.readFileToString(new File(BackupPaths.getAuthzFilePath()), StandardCharsets.UTF_8);
        assertTrue(authz, authz.contains("[repository:/]") && authz.contains("@TEAM__RW__Everyone = rw"));
    }
}
