package com.dalbetra.ubersvn.services.jenkins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.admin.jenkins.JenkinsPoller;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.JenkinsDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.persistence.RepositoryEntityDAO;
import com.dalbetra.ubersvn.persistence.TestDatabase;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;
import com.dalbetra.ubersvn.stubs.jenkins.JenkinsServer;
import com.sun.net.httpserver.HttpServer;

/**
 * A repository's Jenkins jobs, against the Jenkins stand-in.
 */
public class JenkinsManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final UserDAO admin = UserDAO.getSystemUser();
    private HttpServer jenkins;
    private String jenkinsUrl;
    private RepositoryDAO repository;

    @BeforeClass
    public static void startDatabase() {
        TestDatabase.start();
    }

    @Before
    public void startJenkinsAndMakeRepository() throws Exception {
        jenkins = JenkinsServer.start(0);
        jenkinsUrl = "http://localhost:" + jenkins.getAddress().getPort() + "/jenkins";
        File home = folder.getRoot();
        FileUtils.writeStringToFile(new File(home, "conf/ubersvn.properties"), "Jenkins\\ URL=" + jenkinsUrl + "\n",
                StandardCharsets.ISO_8859_1);
        System.setProperty("ubersvn.home", home.getAbsolutePath());
        BackupPaths.initialize();

        String name = "jobs" + System.nanoTime();
        RepositoryEntity entity = new RepositoryEntity();
        entity.setName(name);
        entity.setDavLocation(name);
        entity.setLocationOnDisk(new File(home, "repositories/" + name).getPath());
        RepositoryEntityDAO.getInstance().createRepository(entity);
        repository = new RepositoryDAO(entity);
    }

    @After
    public void stopJenkins() {
        jenkins.stop(0);
    }

    @Test
    public void jobsAreCreatedCopiedBuiltDisabledEnabledAndDeleted() throws Exception {
        JenkinsManager.createJob(admin, job("build"), repository, null);
        JenkinsManager.createJob(admin, job("build-copy"), repository, "build");
        postConfig("other", "http://elsewhere.example.org/svn/other", "true");
        assertEquals("notbuilt", jobs().get("build").getStatus());
        assertEquals("[build, build-copy]", jobs().keySet().toString());

        JenkinsManager.buildJob(admin, job("build"), repository);
        assertEquals("blue", jobs().get("build").getStatus());
        assertNotEquals("N/A", jobs().get("build").getLastBuildTimestamp());

        JenkinsManager.disableJob(admin, job("build"), repository);
        assertEquals("disabled", jobs().get("build").getStatus());
        try {
            JenkinsManager.buildJob(admin, job("build"), repository);
            fail("a disabled job does not build");
        } catch (JenkinsException e) {
            // refused
        }
        JenkinsManager.enableJob(admin, job("build"), repository);
        assertEquals("blue", jobs().get("build").getStatus());

        JenkinsManager.deleteJob(admin, job("build-copy"), repository);
        assertFalse(jobs().containsKey("build-copy"));
    }

    @Test
    public void thePollerRecordsThePollTimeAndTheFailedJobOfTheRepository() throws Exception {
        postConfig("failing", repository.getRepoURL() + "/trunk", "exit 1");
        JenkinsManager.buildJob(admin, job("failing"), repository);
        Constants.jenkinsLastPollTime = "";

        JenkinsPoller poller = new JenkinsPoller("JenkinsPollerTest");
        poller.start();
        for (int i = 0; i < 100 && Constants.jenkinsLastPollTime.isEmpty(); i++) {
            Thread.sleep(100);
        }
        poller.shutdown();
        poller.interrupt();

        assertFalse(Constants.jenkinsLastPollTime.isEmpty());
        assertEquals("red", JenkinsManager.loadJobs(repository.getId()).get(0).getStatus());
    }

    // ---------------------------------------------------------------------

    private static JenkinsDAO job(String name) {
        JenkinsDAO job = new JenkinsDAO();
        job.setName(name);
        return job;
    }

    /** The repository's jobs by name, asked from Jenkins. */
    private Map<String, JenkinsDAO> jobs() {
        JenkinsManager.refreshJobs(repository.getId());
        Map<String, JenkinsDAO> jobs = new TreeMap<String, JenkinsDAO>();
        for (JenkinsDAO job : JenkinsManager.loadJobs(repository.getId())) {
            jobs.put(job.getName(), job);
        }
        return jobs;
    }

    /** Creates a job straight in Jenkins, checking out the remote and running the command. */
    private void postConfig(String name, String remote, String command) throws Exception {
        String config = "<project><scm class=\"hudson.scm.SubversionSCM\"><locations>"
                + "<hudson.scm.SubversionSCM_-ModuleLocation><remote>" + remote + "</remote>"
                + "</hudson.scm.SubversionSCM_-ModuleLocation></locations></scm><builders><hudson.tasks.Shell>"
                + "<command>" + command + "</command></hudson.tasks.Shell></builders></project>";
        HttpURLConnection connection = (HttpURLConnection) new URL(jenkinsUrl + "/createItem?name=" + name)
                .openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        OutputStream out = connection.getOutputStream();
        out.write(config.getBytes(StandardCharsets.UTF_8));
        out.close();
        assertEquals(200, connection.getResponseCode());
    }
}
