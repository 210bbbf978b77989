package com.dalbetra.ubersvn.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tigris.subversion.javahl.Revision;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

import com.dalbetra.ubersvn.dao.RepoAdminResultDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;

/**
 * A repository dumped through the log stream loads back through the file adapter.
 */
public class RepositoryAdministratorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RepositoryDAO repository(String name) {
        RepositoryDAO repo = new RepositoryDAO();
        repo.setDavLocation(name);
        repo.setLocationOnDisk(new File(folder.getRoot(), "repositories/" + name).getAbsolutePath());
        return repo;
    }

    @Test
    public void dumpedRepositoryLoadsIntoANewOne() throws Exception {
        System.setProperty("ubersvn.home", folder.getRoot().getAbsolutePath());
        BackupPaths.initialize();
        RepositoryDAO source = repository("source");
        RepositoryAdministrator.createRepository(source, true);
        String dumpFile = new File(folder.getRoot(), "source.dump").getAbsolutePath();

        RepoAdminResultDAO dumped = RepositoryAdministrator.dumpRepository(source, dumpFile, Revision.getInstance(0),
                Revision.HEAD, false, false);
        RepoAdminResultDAO loaded = RepositoryAdministrator.loadDumpFile(repository("copy"), dumpFile);

        assertFalse(dumped.getErrorMessage(), dumped.isErrorOccured());
        assertFalse(loaded.getErrorMessage(), loaded.isErrorOccured());
        FSRepositoryFactory.setup();
        SVNRepository copy = SVNRepositoryFactory.create(SVNURL.fromFile(new File(folder.getRoot(), "repositories/copy")));
        assertEquals(1, copy.getLatestRevision());
        assertEquals(SVNNodeKind.DIR, copy.checkPath("trunk", 1));
        assertEquals(SVNNodeKind.DIR, copy.checkPath("branches", 1));
    }
}
