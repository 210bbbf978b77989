package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalbetra.ubersvn.admin.exceptions.LoginFailedException;
import com.dalbetra.ubersvn.admin.exceptions.PasswordResetException;
import com.dalbetra.ubersvn.admin.exceptions.UserDeletePermissionException;
import com.dalbetra.ubersvn.dao.ConfigurationsDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.UserEntity;
import com.dalbetra.ubersvn.persistence.TeamQueryFacade;
import com.dalbetra.ubersvn.persistence.UserRepository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;

/**
 * Logging in, creating, updating and deleting users, and the forgotten-password flow.
 */
public class UserManagerTest {

    @ClassRule
    public static TemporaryFolder home = new TemporaryFolder();

    @Rule
    public GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP.dynamicPort());

    private static final UserDAO admin = UserDAO.getSystemUser();

    @BeforeClass
    public static void startServer() throws Exception {
        UsersTestSetup.start(home.getRoot());
    }

    private static String read(String path) throws Exception {
        return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
    }

    @Test
    public void loginSucceedsOnlyWithTheRightPassword() throws Exception {
        UserManager.createUser(admin, UsersTestSetup.newUser("ann", "s3cret"), false);

        UserDAO user = UserManager.authenticate("ann", "s3cret");
        assertEquals("ann", user.getUserName());
        assertNotNull(UserRepository.getInstance().findUserByName("ann").getDateLastLogin());
        for (String[] wrong : new String[][] { { "ann", "wrong" }, { "ann", "" }, { "nobody", "s3cret" } }) {
            try {
                UserManager.authenticate(wrong[0], wrong[1]);
                fail("logged in with " + wrong[0] + "/" + wrong[1]);
            } catch (LoginFailedException expected) {
            }
        }
    }

    @Test
    public void createdUserIsInEveryoneAndInThePasswordAndAuthzFiles() throws Exception {
        UserDAO bob = UsersTestSetup.newUser("bob", "pw-bob");
        bob.setSystemAdmin(true);
        UserManager.createUser(admin, bob, false);

        assertTrue(TeamQueryFacade.getInstance().findTeamByName("Everyone").getUsers()
                .contains(UserRepository.getInstance().findUserByName("bob")));
        assertTrue(read(BackupPaths.getPasswordFilePath()).contains("bob:$apr1$"));
        assertTrue(read(BackupPaths.getAuthzFilePath()).matches("(?s).*Admin_User_Group = [^\\n]*bob.*"));
        assertTrue(UserManager.getUserByName("bob").isSystemAdmin());
        assertTrue(UserManager.isConfigured());
    }

    @Test
    public void aTakenUserNameIsRefused() throws Exception {
        UserManager.createUser(admin, UsersTestSetup.newUser("dup", "x"), false);
        try {
            UserManager.createUser(admin, UsersTestSetup.newUser("dup", "y"), false);
            fail("created a second dup");
        } catch (PasswordResetException e) {
            assertEquals("Username already in use.", e.getMessage());
        }
    }

    @Test
    public void updateStoresProfilePermissionsAndPassword() throws Exception {
        UserManager.createUser(admin, UsersTestSetup.newUser("carl", "old"), false);
        UserDAO carl = UserManager.getUserByName("carl");
        carl.setRealName("Carl Changed");
        carl.setPurchaser(true);
        carl.setPassword("new");
        UserManager.updateUser(admin, carl);

        UserDAO stored = UserManager.authenticate("carl", "new");
        assertEquals("Carl Changed", stored.getRealName());
        assertTrue(stored.isPurchaser());
        assertFalse(stored.isSystemAdmin());
    }

    @Test
    public void deleteRemovesTheUserButNotOnesOwnAccount() throws Exception {
        UserManager.createUser(admin, UsersTestSetup.newUser("dora", "pw"), false);
        try {
            UserManager.deleteUser(UserManager.getUserByName("dora"), "dora");
            fail("deleted own account");
        } catch (UserDeletePermissionException expected) {
        }

        UserManager.deleteUser(admin, "dora");

        assertFalse(UserManager.userExists("dora"));
        assertFalse(read(BackupPaths.getPasswordFilePath()).contains("dora:"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedPinBeforeItExpires() throws Exception {
        Map<String, Object> settings = new HashMap<String, Object>();
        settings.put(ConfigurationsDAO.EMAIL_ENABLED, true);
        settings.put(ConfigurationsDAO.SMTP_HOST, "localhost");
        settings.put(ConfigurationsDAO.SMTP_PORT, String.valueOf(smtp.getSmtp().getPort()));
        settings.put(ConfigurationsDAO.SMTP_FROM_ADDRESS, "ubersvn@example.org");
        BackupPaths.saveConfigurations(admin, settings);
        UserManager.createUser(admin, UsersTestSetup.newUser("eve", "forgotten"), false);

        UserManager.requestPasswordReset("eve");
        assertTrue(smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = smtp.getReceivedMessages()[0];
        assertEquals("eve@example.org", mail.getAllRecipients()[0].toString());
        Matcher pin = Pattern.compile("PIN to reset your uberSVN password is (\\d{6})").matcher(mail.getContent().toString());
        assertTrue(pin.find());

        assertRefused("eve", "000000".equals(pin.group(1)) ? "111111" : "000000", "n1", "n1", "PinIncorrect");
        assertRefused("eve", pin.group(1), "n1", "n2", "PasswordsDoNotMatch");
        UserEntity eve = UserRepository.getInstance().findUserByName("eve");
        Timestamp validUntil = eve.getPinExpiry();
        eve.setPinExpiry(new Timestamp(System.currentTimeMillis() - 1000));
        UserRepository.getInstance().updateUser(eve);
        assertRefused("eve", pin.group(1), "n1", "n1", "PinExpired");
        eve.setPinExpiry(validUntil);
        UserRepository.getInstance().updateUser(eve);

        UserManager.resetPassword("eve", pin.group(1), "n1", "n1");

        assertEquals("eve", UserManager.authenticate("eve", "n1").getUserName());
        assertRefused("eve", pin.group(1), "n3", "n3", "PinIncorrect");
    }

    private static void assertRefused(String user, String pin, String password, String confirm, String reason)
            throws Exception {
        try {
            UserManager.resetPassword(user, pin, password, confirm);
            fail("reset accepted, expected " + reason);
        } catch (PasswordResetException e) {
            assertEquals(reason, e.getMessage());
        }
    }
}
