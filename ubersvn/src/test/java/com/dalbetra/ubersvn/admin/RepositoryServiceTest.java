package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.persistence.RepositoryEntityDAO;
import com.dalbetra.ubersvn.persistence.TestDatabase;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tigris.subversion.javahl.Revision;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Repositories of each kind are created on disk, registered in the database and named in the authz file, and
 * deleted from disk again.
 */
public class RepositoryServiceTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final UserDAO admin = UserDAO.getSystemUser();

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @Before
    public void newHome() throws Exception {
        System.setProperty("ubersvn.home", folder.getRoot().getAbsolutePath());
        BackupPaths.initialize();
    }

    private static RepositoryDAO repository(String name) {
        RepositoryDAO repo = new RepositoryDAO();
        repo.setName(name);
        repo.setDavLocation(name);
        return repo;
    }

    /** Creates a repository of the given kind and checks it is on disk, in the database and in the authz file. */
    private RepositoryDAO create(String name, String option, String existingPath, String dumpFile) throws Exception {
        RepositoryService.createRepository(admin, option, repository(name), true, existingPath, dumpFile);
        RepositoryDAO stored = RepositoryService.getRepositoryByName(name);
        assertEquals(new File(BackupPaths.getRepositoriesPath(), name).getAbsolutePath(), stored.getLocationOnDisk());
        assertTrue(new File(stored.getLocationOnDisk(), "format").isFile());
        assertTrue(new File(stored.getLocationOnDisk(), "hooks/post-commit").canExecute());
        String authz = FileUtils.readFileToString(new File(BackupPaths.getAuthzFilePath()), StandardCharsets.UTF_8);
        assertTrue(authz, authz.contains("[" + name + ":/]"));
        return stored;
    }

    private static SVNRepository open(RepositoryDAO repo) throws Exception {
        FSRepositoryFactory.setup();
        return SVNRepositoryFactory.create(SVNURL.fromFile(new File(repo.getLocationOnDisk())));
    }

    @Test
    public void newRepositoryGetsTheLayout() throws Exception {
        RepositoryDAO repo = create("svc-new", "addingNew", null, null);

        assertEquals(SVNNodeKind.DIR, open(repo).checkPath("trunk", 1));
        assertEquals(SVNNodeKind.DIR, open(repo).checkPath("tags", 1));
    }

    @Test
    public void existingRepositoryIsCopiedIn() throws Exception {
        RepositoryDAO source = new RepositoryDAO();
        source.setLocationOnDisk(new File(folder.getRoot(), "elsewhere/existing").getAbsolutePath());
        RepositoryAdministrator.createRepository(source, true);

        RepositoryDAO repo = create("svc-existing", "addingExisting", source.getLocationOnDisk(), null);

        assertEquals(SVNNodeKind.DIR, open(repo).checkPath("branches", -1));
    }

    @Test
    public void dumpFileIsLoaded() throws Exception {
        RepositoryDAO source = create("svc-dump-source", "addingNew", null, null);
        String dumpFile = new File(folder.getRoot(), "source.dump").getAbsolutePath();
        RepositoryAdministrator.dumpRepository(source, dumpFile, Revision.getInstance(0), Revision.HEAD, false, false);

        RepositoryDAO repo = create("svc-dump", "importingDump", null, dumpFile);

        assertEquals(1, open(repo).getLatestRevision());
        assertEquals(SVNNodeKind.DIR, open(repo).checkPath("trunk", 1));
    }

    @Test
    public void deletedRepositoryLeavesDiskAndDatabase() throws Exception {
        RepositoryDAO repo = create("svc-delete", "addingNew", null, null);

        RepositoryService.deleteRepository(admin, repo, true);

        assertFalse(new File(repo.getLocationOnDisk()).exists());
        assertTrue(RepositoryEntityDAO.getInstance().isRepoLocationAvailable(repo.getLocationOnDisk()));
    }

    @Test(expected = JenkinsException.class)
    public void deletedRepositoryIsNotFound() throws Exception {
        RepositoryDAO repo = create("svc-gone", "addingNew", null, null);
        RepositoryService.deleteRepository(admin, repo, true);

        RepositoryService.getRepositoryById(repo.getId());
    }
}
