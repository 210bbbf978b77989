package com.dalbetra.ubersvn.jsf.managedBeans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.RepositoryAdministrator;
import com.dalbetra.ubersvn.admin.RepositoryService;
import com.dalbetra.ubersvn.admin.UserManager;
import com.dalbetra.ubersvn.admin.UsersTestSetup;
import com.dalbetra.ubersvn.common.Messages;
import com.dalbetra.ubersvn.dao.RepoPermissionDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;


import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.primefaces.component.fileupload.FileUpload;
import org.primefaces.event.FileUploadEvent;
import org.primefaces.model.UploadedFile;
import org.tigris.subversion.javahl.Revision;

/**
 * The repository beans on requests as the pages send them: the add-repository wizard's
 * choices and error paths, the access page's {@code PERM__<name>} fields and their save on a repository removed meanwhile,
 * verify and the size of a missing folder.
 */
public class RepositoryScreensTest {

    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private TestFacesContext page;

    @BeforeClass
    public static void users() throws Exception {
        UsersTestSetup.start(folder.newFolder("home"));
        UserDAO admin = UsersTestSetup.newUser("admin", "adminpw");
        admin.setSystemAdmin(true);
        admin.setGlobalRepoAdmin(true);
        UserManager.createUser(UserDAO.getSystemUser(), admin, false);
        for (String name : new String[] { "alice", "bob", "carol" }) {
            UserManager.createUser(UserDAO.getSystemUser(), UsersTestSetup.newUser(name, name + "pw"), false);
        }
    }

    /** A request of the signed-in administrator. */
    @Before
    public void signIn() {
        page = new TestFacesContext(new HashMap<String, Object>()).open();
        CredentialsManagedBean credentials = new CredentialsManagedBean();
        credentials.setUsername("admin");
        credentials.setPassword("adminpw");
        page.attributes.put("credentialsManagedBean", credentials);
        LoginBean login = new LoginBean();
        login.login();
        page.session.put("login", login);
    }

    @After
    public void release() {
        page.release();
    }

    /** Step 1 with a name and location, then step 2 (a new view) with the chosen option as a multipart form. */
    private String addRepository(String name, String option, Step2 step2) throws Exception {
        AddRepositoryWizardManagedBean step1 = new AddRepositoryWizardManagedBean();
        step1.getRepo().setName(name);
        step1.getRepo().setDavLocation(name);
        assertEquals("/views/platform/repository/addRepositoryStep2?faces-redirect=true", step1.addRepositoryStep1Next());

        AddRepositoryWizardManagedBean wizard = new AddRepositoryWizardManagedBean();
        step2.fill(wizard);
        page.multipart("createRepositoryOptions", option);
        return wizard.addRepositoryStep2Next();
    }

    private interface Step2 {
        void fill(AddRepositoryWizardManagedBean wizard) throws Exception;
    }

    private static UploadedFile uploaded(final File file) {
        return (UploadedFile) Proxy.newProxyInstance(UploadedFile.class.getClassLoader(),
                new Class<?>[] { UploadedFile.class }, (proxy, method, args) -> method.getName().equals("getInputstream")
                        ? new FileInputStream(file) : file.getName());
    }

    private static long youngest(String name) throws Exception {
        File current = new File(RepositoryService.getRepositoryByName(name).getLocationOnDisk(), "db/current");
        return Long.parseLong(FileUtils.readFileToString(current, StandardCharsets.UTF_8).trim().split(" ")[0]);
    }

    private static boolean registered(String name) {
        try {
            RepositoryService.getRepositoryByName(name);
            return true;
        } catch (JenkinsException e) {
            return false;
        }
    }

    @Test
    public void newRepositoryWithoutLayoutGoesOnToItsPermissions() throws Exception {
        String outcome = addRepository("plain", "addingNew", wizard -> wizard.setCreateStructure(false));

        assertEquals("/views/platform/repository/repositoryPermissions.jsf?faces-redirect=true", outcome);
        assertEquals(0, youngest("plain"));
        assertEquals("plain", page.session.get("selectedRepo"));
        assertEquals("", page.session.get("repoToCreate"));
        assertTrue(page.shows(Messages.getMessage("repoCreated", "plain")));
    }

    @Test
    public void uploadedDumpIsLoaded() throws Exception {
        addRepository("dumped-source", "addingNew", wizard -> { });
        File dump = folder.newFile("source.dump");
        RepositoryAdministrator.dumpRepository(RepositoryService.getRepositoryByName("dumped-source"),
                dump.getAbsolutePath(), Revision.getInstance(0), Revision.HEAD, false, false);

        String outcome = addRepository("uploaded", "importingDumpUpload", wizard ->
                wizard.handleDumpFileUpload(new FileUploadEvent(new FileUpload(), uploaded(dump))));

        assertEquals("/views/platform/repository/repositoryPermissions.jsf?faces-redirect=true", outcome);
        assertEquals(1, youngest("uploaded"));
    }

    @Test
    public void missingNameIsNotCreated() throws Exception {
        String outcome = addRepository("", "addingNew", wizard -> { });

        assertEquals("/views/platform/repository/addRepositoryStep2?faces-redirect=true", outcome);
        assertTrue(page.messages(), page.shows("could not be created"));
    }

    @Test
    public void existingNameIsNotCreatedAgain() throws Exception {
        addRepository("twice", "addingNew", wizard -> { });
        RepositoryDAO first = RepositoryService.getRepositoryByName("twice");

        String outcome = addRepository("twice", "addingNew", wizard -> wizard.setCreateStructure(false));

        assertEquals("/views/platform/repository/addRepositoryStep2?faces-redirect=true", outcome);
        assertTrue(page.messages(), page.shows("could not be created"));
        assertEquals(first.getLocationOnDisk(), RepositoryService.getRepositoryByName("twice").getLocationOnDisk());
        assertEquals(1, youngest("twice"));
    }

    @Test
    public void uploadThatIsNotADumpIsRefused() throws Exception {
        File text = folder.newFile("notes.txt");
        FileUtils.writeStringToFile(text, "not a dump\n", StandardCharsets.UTF_8);

        String outcome = addRepository("from-text", "importingDumpUpload", wizard ->
                wizard.handleDumpFileUpload(new FileUploadEvent(new FileUpload(), uploaded(text))));

        assertEquals("", outcome);
        assertTrue(page.shows(Messages.getMessage("InvalidDumpFileFormat")));
        assertTrue(page.shows(Messages.getMessage("repoNotCreatedDumpNotValid")));
        assertFalse(registered("from-text"));
    }

    @Test
    public void dumpPathThatIsNotADumpIsNotCreated() throws Exception {
        File text = folder.newFile("other.txt");
        FileUtils.writeStringToFile(text, "not a dump either\n", StandardCharsets.UTF_8);

        String outcome = addRepository("from-path", "importingDumpPath", wizard ->
                wizard.setDumpFilePath(text.getAbsolutePath()));

        assertEquals("/views/platform/repository/viewRepositories?faces-redirect=true", outcome);
        assertTrue(page.shows(Messages.getMessage("repoCreationError", "from-path")));
        assertFalse(registered("from-path"));
        assertFalse(new File(BackupPaths.getRepositoriesPath(), "from-path").exists());
    }

    @Test
    public void verifyOfAllRevisionsAfterARangeTakesThemAll() throws Exception {
        addRepository("verified", "addingNew", wizard -> { });
        RepositoryAdministrationManagedBean settings = new RepositoryAdministrationManagedBean();
        settings.setRevisionEntryType("revision");
        settings.setStartRevisionNumber("0");
        settings.setEndRevisionNumber("5");
        settings.verifyRepository();
        assertTrue(settings.isVerifyError());

        settings.setRevisionEntryType("all");
        settings.verifyRepository();
        assertFalse(settings.getVerifyErrorMessage(), settings.isVerifyError());
    }

    @Test
    public void repositoryWhoseFolderWasRemovedIsListedWithoutASize() throws Exception {
        addRepository("vanished", "addingNew", wizard -> { });
        FileUtils.deleteDirectory(new File(RepositoryService.getRepositoryByName("vanished").getLocationOnDisk()));

        assertEquals("", RepositoryService.getRepositoryByName("vanished").getSize());
    }

    @Test
    public void permissionFieldsBecomeReadReadWriteAndAdministrator() throws Exception {
        addRepository("shared", "addingNew", wizard -> { });
        RepositoryPermissionsManagedBean access = new RepositoryPermissionsManagedBean();
        for (String name : new String[] { "alice", "bob", "carol" }) {
            access.setPermissionNameToAdd(name);
            access.addPermission();
        }
        page.parameters.put("PERM__alice", "r");
        page.parameters.put("PERM__bob", "rw");
        page.parameters.put("PERM__carol", "admin");
        page.parameters.put("PERM__Everyone", "r");

        access.savePermissions();

        Map<String, RepoPermissionDAO> saved = RepositoryService.getRepositoryByNameForUser("shared", "admin")
                .getRepoPermissionsMap();
        assertEquals("r", saved.get("alice").getAuthzPermission());
        assertEquals("rw", saved.get("bob").getAuthzPermission());
        assertEquals("rw", saved.get("carol").getAuthzPermission());
        assertEquals("r", saved.get("Everyone").getAuthzPermission());
        assertFalse(saved.get("alice").isDelegatedRepoAdmin());
        assertFalse(saved.get("bob").isDelegatedRepoAdmin());
        assertTrue(saved.get("carol").isDelegatedRepoAdmin());
        String authz = FileUtils.readFileToString(new File(BackupPaths.getAuthzFilePath()), StandardCharsets.UTF_8);
        assertTrue(authz, authz.contains("RO__shared = alice"));

        page.parameters.put("PERM__carol", "rw");
        access.savePermissions();

        assertFalse(RepositoryService.getRepositoryByNameForUser("shared", "admin").getRepoPermissionsMap()
                .get("carol").isDelegatedRepoAdmin());
    }

    @Test
    public void permissionsOfARepositoryRemovedMeanwhileAreNotShownAsSaved() throws Exception {
        addRepository("removed", "addingNew", wizard -> { });
        RepositoryPermissionsManagedBean access = new RepositoryPermissionsManagedBean();
        access.setPermissionNameToAdd("alice");
        access.addPermission();
        RepositoryService.deleteRepository(UserDAO.getSystemUser(), RepositoryService.getRepositoryByName("removed"), false);
        page.parameters.put("PERM__alice", "admin");

        access.savePermissions();

        assertTrue(page.messages(), page.shows(Messages.getMessage("repoPermissionsNotSaved")));
        assertFalse(registered("removed"));
    }
}
