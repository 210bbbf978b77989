package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dalbetra.ubersvn.dao.RepoAdminResultDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.TaskDAO;
import com.dalbetra.ubersvn.persistence.TestDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tigris.subversion.javahl.Revision;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * The administration tasks of a repository (verify, dump, load, hotcopy) and their message logs.
 */
public class RepositoryAdministrationTasksTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RepositoryDAO source;

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @Before
    public void sourceRepository() throws Exception {
        System.setProperty("ubersvn.home", folder.getRoot().getAbsolutePath());
        BackupPaths.initialize();
        source = repository("tasks-source");
        RepositoryAdministrator.createRepository(source, true);
    }

    private RepositoryDAO repository(String name) {
        RepositoryDAO repo = new RepositoryDAO();
        repo.setName(name);
        repo.setDavLocation(name);
        repo.setLocationOnDisk(new File(BackupPaths.getRepositoriesPath(), name).getAbsolutePath());
        return repo;
    }

    private static SVNRepository open(String location) throws Exception {
        FSRepositoryFactory.setup();
        return SVNRepositoryFactory.create(SVNURL.fromFile(new File(location)));
    }

    private static String log(String name) throws Exception {
        return FileUtils.readFileToString(new File(BackupPaths.getLogsDirectory(), name), StandardCharsets.UTF_8);
    }

    private String dump() throws Exception {
        String dumpFile = new File(folder.getRoot(), "source.dump").getAbsolutePath();
        RepoAdminResultDAO result = RepositoryAdministrator.dumpRepository(source, dumpFile, Revision.getInstance(0),
                Revision.HEAD, false, true);
        assertFalse(result.getErrorMessage(), result.isErrorOccured());
        return dumpFile;
    }

    @Test
    public void verifyIsLoggedAndListedAsCompletedTask() throws Exception {
        RepoAdminResultDAO result = RepositoryAdministrator.verifyRepository(source, Revision.START, Revision.HEAD);

        assertFalse(result.getErrorMessage(), result.isErrorOccured());
        List<TaskDAO> tasks = TaskQueries.completedTasks(source);
        assertEquals(1, tasks.size());
        assertEquals("Verify", tasks.get(0).getTaskType());
        assertEquals(1, TaskQueries.allTasks(source).size());
        assertTrue(TaskQueries.failedTasks(source).isEmpty());
        assertTrue(TaskQueries.scheduledTasks(source).isEmpty());
    }

    @Test
    public void dumpWritesTheDataAndItsLog() throws Exception {
        String dumpFile = dump();

        assertTrue(FileUtils.readFileToString(new File(dumpFile), StandardCharsets.UTF_8)
                .startsWith("SVN-fs-dump-format-version"));
        assertTrue(log("source.dump-Dump-Messages.log").contains("Dumped revision 1"));
    }

    @Test
    public void loadTakesTheUuidOfTheDumpOnlyWhenForced() throws Exception {
        String dumpFile = dump();
        RepositoryDAO forced = repository("tasks-forced");
        RepositoryDAO ignored = repository("tasks-ignored");
        RepositoryAdministrator.createRepository(forced, false);
        RepositoryAdministrator.createRepository(ignored, false);

        RepoAdminResultDAO result = RepositoryAdministrator.loadRepository(forced, dumpFile, false, true);
        RepositoryAdministrator.loadRepository(ignored, dumpFile, true, false);

        assertFalse(result.getErrorMessage(), result.isErrorOccured());
        String uuid = open(source.getLocationOnDisk()).getRepositoryUUID(true);
        assertEquals(uuid, open(forced.getLocationOnDisk()).getRepositoryUUID(true));
        assertNotEquals(uuid, open(ignored.getLocationOnDisk()).getRepositoryUUID(true));
        assertEquals(1, open(ignored.getLocationOnDisk()).getLatestRevision());
        assertTrue(log("source.dump-Load-Messages.log").contains("Committed revision 1"));
    }

    @Test
    public void hotcopyIsACopyRegisteredInTheDatabase() throws Exception {
        RepoAdminResultDAO result = RepositoryAdministrator.hotcopyRepository(source, "tasks-hotcopy",
                BackupPaths.getRepositoriesPath(), false);

        assertFalse(result.getErrorMessage(), result.isErrorOccured());
        String copy = new File(BackupPaths.getRepositoriesPath(), "tasks-hotcopy").getAbsolutePath();
        assertEquals(1, open(copy).getLatestRevision());
        assertEquals(copy, RepositoryService.getRepositoryByName("tasks-hotcopy").getLocationOnDisk());
    }
}
