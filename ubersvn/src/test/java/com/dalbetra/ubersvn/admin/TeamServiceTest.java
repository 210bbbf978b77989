package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalbetra.ubersvn.admin.exception.AuthzException;
import com.dalbetra.ubersvn.admin.exceptions.TeamCountException;
import com.dalbetra.ubersvn.dao.QuicklinkDAO;
import com.dalbetra.ubersvn.dao.RepoPermissionDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.TeamDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Teams and the other administration records kept in the database: quick links. The authz file keeps a team's
 * members apart from a repository of the same name, and a team change tells when that file cannot be written.
 */
public class TeamServiceTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private static final UserDAO admin = UserDAO.getSystemUser();

    @BeforeClass
    public static void startServer() throws Exception {
        UsersTestSetup.start(home.getRoot());
    }

    @Test
    public void teamIsCreatedWithAMemberAndDeleted() throws Exception {
        UserManager.createUser(admin, UsersTestSetup.newUser("tina", "pw"), false);
        TeamDAO team = new TeamDAO();
        team.setName("Builders");
        team.setDescription("Build team");
        TeamService.createTeam(admin, team);
        TeamDAO created = TeamService.getTeam("Builders");
        TeamService.addUserToTeam(admin, "Builders", created.getId(), "tina");
        assertTrue(UserManager.getTeamAccessKeys(UserManager.getUserByName("tina").getId())
                .contains("TEAM__" + created.getId()));

        TeamService.deleteTeam(admin, created);

        assertFalse(TeamService.teamExists("Builders"));
        assertTrue(UserManager.userExists("tina"));
    }

    @Test
    public void quicklinksAreReplacedAndKeepTheirOrder() throws Exception {
        QuicklinkService.saveQuicklink(admin, new QuicklinkDAO("Old", "http://old.example"), true);
        QuicklinkService.clearQuicklinks(admin);
        QuicklinkService.saveQuicklink(admin, new QuicklinkDAO("Second", "/ubersvn/b.jsf"), true);
        QuicklinkService.saveQuicklink(admin, new QuicklinkDAO("First", "http://a.example"), false);

        List<QuicklinkDAO> links = QuicklinkService.getQuicklinks();
        assertEquals(2, links.size());
        assertEquals("Second", links.get(0).getName());
        assertEquals("http://a.example", links.get(1).getLink());
    }

    @Test
    public void aTeamAndARepositoryOfTheSameNameKeepTheirOwnMembers() throws Exception {
        UserManager.createUser(admin, UsersTestSetup.newUser("twin-ted", "pw"), false);
        UserManager.createUser(admin, UsersTestSetup.newUser("twin-carol", "pw"), false);
        TeamDAO team = new TeamDAO();
        team.setName("twins");
        TeamService.createTeam(admin, team);
        TeamService.addUserToTeam(admin, "twins", team.getId(), "twin-ted");
        for (String name : new String[] { "twins", "twins-other" }) {
            RepositoryDAO repo = new RepositoryDAO();
            repo.setName(name);
            repo.setDavLocation(name);
            RepositoryService.createRepository(admin, "addingNew", repo, false, null, null);
        }
        RepositoryDAO twins = RepositoryService.getRepositoryByName("twins");
        RepoPermissionDAO carol = new RepoPermissionDAO(UserManager.getUserByName("twin-carol"), "twins", false);
        carol.setAuthzPermission("rw");
        twins.getRepoPermissionsMap().put("twin-carol", carol);
        RepositoryService.updateRepositoryPermissions(admin, twins, twins.getRepoPermissionsMap());
        RepositoryService.addTeamToRepository(admin, RepositoryService.getRepositoryByName("twins-other"),
                TeamService.getTeam("twins"));

        for (String line : FileUtils.readLines(new File(BackupPaths.getAuthzFilePath()), StandardCharsets.UTF_8)) {
            assertFalse(line, line.contains("twin-ted") && line.contains("twin-carol"));
        }
    }

    @Test
    public void aTeamChangeFailsWhenTheAuthzFileCannotBeWritten() throws Exception {
        File authz = new File(BackupPaths.getAuthzFilePath());
        authz.delete();
        assertTrue(authz.mkdir());
        TeamDAO team = new TeamDAO();
        team.setName("Unwritten");
        try {
            TeamService.createTeam(admin, team);
            fail("the authz file was not written");
        } catch (TeamCountException e) {
            assertTrue(e.getCause() instanceof AuthzException);
        } finally {
            authz.delete();
        }
    }
}
