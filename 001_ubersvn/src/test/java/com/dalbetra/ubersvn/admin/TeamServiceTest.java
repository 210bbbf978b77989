/*
 * Tests team and quick link administration, with the system user as the actor, after
 * UsersTestSetup has prepared a temporary home and the database once for the class. A team gains a
 * member whose team access keys then include a key built from the team id, and deleting the team
 * leaves the member's account in place. Quick links are cleared, saved again and read back in the
 * order they were saved.
 */
package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.dao.QuicklinkDAO;
import com.dalbetra.ubersvn.dao.TeamDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Teams and the other administration records kept in the database: quick links.
 */
public class TeamServiceTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    /**
     * The system user is the acting administrator in each service call of this class.
     */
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
        // Deleting the team must not delete its member.
        assertTrue(UserManager.userExists("tina"));
    }

    @Test
    public void quicklinksAreReplacedAndKeepTheirOrder() throws Exception {
        QuicklinkService.addQuicklink(admin, new QuicklinkDAO("Old", "http://old.example"), true);
        // Clearing removes the link added just before, so the count of two below covers only the
        // links saved after the clear.
        QuicklinkService.clearQuicklinks(admin);
        QuicklinkService.saveQuicklink(admin, new QuicklinkDAO("Second", "/ubersvn/b.jsf"), true);
        QuicklinkService.saveQuicklink(admin, new QuicklinkDAO("First", "http://a.example"), false);

        List<QuicklinkDAO> links = QuicklinkService.getQuicklinks();
        assertEquals(2, links.size());
        // Links come back in the order they were saved, not sorted by name: "Second" was saved
        // first.
        assertEquals("Second", links.get(0).getName());
        assertEquals("http://a.example", links.get(1).getLink());
    }
}
