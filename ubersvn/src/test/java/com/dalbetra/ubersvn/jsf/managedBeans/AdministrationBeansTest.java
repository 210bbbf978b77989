package com.dalbetra.ubersvn.jsf.managedBeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.QuicklinkService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.UsersTestSetup;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.dao.FileWrapperDAO;
import com.dalbetra.ubersvn.dao.QuicklinkDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.UserRepository;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.faces.component.UIComponent;
import javax.faces.component.UIViewRoot;
import javax.faces.context.FacesContext;
import javax.faces.validator.ValidatorException;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Rules of the administration pages: the dashboard has at most eight quick links (the preferences page
 * offers to add one only below eight), the default LDAP URL is refused while it is the example text, and
 * the alternative authz file moved to a new path keeps its rules, the logs page opens without log files, and
 * the backups table shows one page at a time.
 */
public class AdministrationBeansTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Map<String, Object> session = new HashMap<String, Object>();

    private static int admins = 0;

    @Before
    public void signInAnAdministrator() throws Exception {
        UsersTestSetup.start(folder.getRoot());
        UserDAO system = UserDAO.getSystemUser();
        QuicklinkService.clearQuicklinks(system);
        for (int i = 1; i <= 8; i++) {
            QuicklinkService.saveQuicklink(system, new QuicklinkDAO("Link " + i, "http://link" + i + ".example.org/"), false);
        }
        UserDAO admin = UsersTestSetup.newUser("admin" + (++admins), "secret");
        admin.setSystemAdmin(true);
        UserManager.createUser(system, admin, false);
        new TestFacesContext(session).open();
        LoginBean login = new LoginBean();
        login.updateUser(UserManager.getUserById(UserRepository.getInstance().findUserByName(admin.getUserName()).getId()));
        session.put("login", login);
    }

    @After
    public void signOut() {
        TestFacesContext.clear();
    }

    private static List<String> names(List<QuicklinkDAO> quicklinks) {
        List<String> names = new ArrayList<String>();
        for (QuicklinkDAO quicklink : quicklinks) {
            names.add(quicklink.getName());
        }
        return names;
    }

    @Test
    public void theAlternativeAuthzFileMovedOnTheApachePageKeepsItsRules() throws Exception {
        String rules = "[/]\nalice = rw\n* =\n";
        FileUtils.writeStringToFile(new File(BackupPaths.getAlternativeAuthzFilePath()), rules, StandardCharsets.UTF_8);
        File moved = new File(folder.getRoot(), "moved.authz");
        AdministrationManagedBean bean = new AdministrationManagedBean();
        bean.setApacheAltAuthzFile(moved.getPath());
        bean.saveApacheServerSettings();

        assertEquals(moved.getPath(), BackupPaths.getAlternativeAuthzFilePath());
        assertEquals(rules, FileUtils.readFileToString(moved, StandardCharsets.UTF_8));
    }

    @Test
    public void quickLinksAreCappedAtEight() throws Exception {
        AdministrationManagedBean bean = new AdministrationManagedBean();
        assertEquals(8, bean.getQuicklinks().size());
        assertTrue(bean.isQuicklinksMaxReached());

        bean.getQuicklinks().remove(0);
        assertFalse(bean.isQuicklinksMaxReached());
        // what the page's Add button does: the new link joins the list, and a blank one is offered
        bean.getQuicklink().setName("Build server");
        bean.getQuicklink().setLink("http://build.example.org/");
        bean.getQuicklinks().add(bean.getQuicklink());
        bean.quicklinkReInit();
        assertTrue(bean.isQuicklinksMaxReached());

        bean.saveUberPrefSettings();
        assertEquals(names(bean.getQuicklinks()), names(QuicklinkService.getQuicklinks()));
        assertEquals("Build server", QuicklinkService.getQuicklinks().get(7).getName());
    }

    @Test
    public void theLdapUrlIsRefusedWhileItIsTheExampleText() throws Exception {
        AdministrationManagedBean bean = new AdministrationManagedBean();
        bean.validateLDAPUrl(FacesContext.getCurrentInstance(), null,
                "ldap://ldap.example.org:389/dc=example,dc=org?uid?sub?(objectClass=*)");
        try {
            bean.validateLDAPUrl(FacesContext.getCurrentInstance(), null,
                    "enter in the form : LDAP://host:port/basedn?attribute?scope?filter");
            fail("the example text was taken as the LDAP URL");
        } catch (ValidatorException e) {
            assertEquals(Messages.getMessage("ldapUrlMatchesDefault"), e.getFacesMessage().getSummary());
        }
    }

    @Test
    public void theLogsPageOpensWithoutLogFiles() throws Exception {
        File logs = new File(BackupPaths.getLogsDirectory());
        assertEquals(0, logs.list().length);
        assertTrue(new LogsManagedBean().getLogFiles().isEmpty());
        FileUtils.deleteDirectory(logs);
        assertTrue(new LogsManagedBean().getLogFiles().isEmpty());
    }

    @Test
    public void theBackupsTableShowsOnePageAtATime() throws Exception {
        for (int i = 0; i < 12; i++) {
            FileUtils.touch(new File(BackupPaths.getBackupDirectory(), "backup" + i + ".zip"));
        }
        // a view that does not hold the restore table yet
        new TestFacesContext(session) {
            @Override
            public UIViewRoot getViewRoot() {
                return new UIViewRoot() {
                    @Override
                    public UIComponent findComponent(String expr) {
                        return null;
                    }
                };
            }
        }.open();
        AdministrationBackupManagedBean bean = new AdministrationBackupManagedBean();

        List<FileWrapperDAO> first = bean.getLazyBackupsModel().load(0, 10, null, null, null);
        List<FileWrapperDAO> second = bean.getLazyBackupsModel().load(10, 10, null, null, null);
        assertEquals(10, first.size());
        assertEquals(2, second.size());
        assertFalse(first.contains(second.get(0)) || first.contains(second.get(1)));
        assertEquals(12, bean.getLazyBackupsModel().getRowCount());
    }
}
