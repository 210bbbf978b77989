package com.dalbetra.ubersvn.services.graph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.entities.RepositorySizeHistoryEntity;
import com.dalbetra.ubersvn.persistence.RepositoryEntityDAO;
import com.dalbetra.ubersvn.persistence.TestDatabase;

import java.io.File;
import java.math.BigInteger;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The graph thread records the size of each repository on disk and keeps its size graph.
 */
public class RepoGraphThreadTest {

    private static final byte[] PNG_SIGNATURE = { (byte) 0x89, 'P', 'N', 'G' };

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @Test
    public void threadRecordsTheSizeAndDrawsTheGraph() throws Exception {
        File location = folder.newFolder("graph-repo");
        FileUtils.writeByteArrayToFile(new File(location, "db/revs/0"), new byte[12345]);
        RepositoryEntity repo = new RepositoryEntity();
        repo.setName("graph-repo");
        repo.setDavLocation("graph-repo");
        repo.setLocationOnDisk(location.getAbsolutePath());
        RepositoryEntityDAO.getInstance().createRepository(repo);

        RepoGraphThread thread = new RepoGraphThread("RepoGraphThread");
        thread.start();
        RepositoryEntity stored = RepositoryEntityDAO.getInstance().getRepoWithSizeHistories("graph-repo");
        for (int i = 0; i < 100 && stored.getSizeHistories().isEmpty(); i++) {
            Thread.sleep(100);
            stored = RepositoryEntityDAO.getInstance().getRepoWithSizeHistories("graph-repo");
        }
        thread.shutdown();
        thread.interrupt();
        thread.join(5000);

        assertEquals(1, stored.getSizeHistories().size());
        RepositorySizeHistoryEntity size = stored.getSizeHistories().iterator().next();
        assertEquals(BigInteger.valueOf(12345), size.getSizeInBytes());
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(stored.getSizeGraphImage(), 4));
        assertArrayEquals(PNG_SIGNATURE, Arrays.copyOf(RepoGraphThread.generateSizeGraph("graph-repo"), 4));
        assertFalse(thread.isAlive());
    }
}
