package com.dalbetra.ubersvn.jsf.validators;

import static org.junit.Assert.fail;

import com.dalbetra.ubersvn.admin.TeamService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.UsersTestSetup;
import com.dalbetra.ubersvn.dao.TeamDAO;
import com.dalbetra.ubersvn.dao.UserDAO;

import javax.faces.validator.ValidatorException;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A new user or team name must be free and hold none of the reserved characters.
 */
public class UserTeamUniquenessTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    private final UserTeamUniqueness validator = new UserTeamUniqueness();

    @BeforeClass
    public static void startServer() throws Exception {
        UsersTestSetup.start(home.getRoot());
        UserManager.createUser(UserDAO.getSystemUser(), UsersTestSetup.newUser("takenuser", "pw"), false);
        TeamDAO team = new TeamDAO();
        team.setName("takenteam");
        TeamService.createTeam(UserDAO.getSystemUser(), team);
    }

    @Test
    public void takenNamesAndReservedCharactersAreRejected() {
        for (String name : new String[] { "takenuser", "takenteam", "a;b", "a.b", "a&b", "a'b" }) {
            try {
                validator.validate(null, null, name);
                fail(name + " accepted");
            } catch (ValidatorException expected) {
            }
        }
    }

    @Test
    public void aFreeNameIsAccepted() {
        validator.validate(null, null, "free_name-1");
    }
}
