package com.dalbetra.ubersvn.services.jenkins;

import com.dalbetra.ubersvn.admin.BackupPaths;
import com.dalbetra.ubersvn.common.AccessChecker;
import com.dalbetra.ubersvn.common.UserException;
import com.dalbetra.ubersvn.constants.Constants;
import com.dalbetra.ubersvn.dao.JenkinsDAO;
import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.UserDAO;
import com.dalbetra.ubersvn.entities.RepositoryEntity;
import com.dalbetra.ubersvn.persistence.RepositoryEntityDAO;
import com.dalbetra.ubersvn.persistence.exceptions.JenkinsException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The Jenkins jobs of each repository, over Jenkins' HTTP API at {@code BackupPaths.getJenkinsUrl()}.
 * A job belongs to a repository when its Subversion location ({@code <remote>} in its config.xml) is
 * the repository's URL or a path below it. The jobs of each repository are kept from the last poll
 * ({@link #refreshJobs()}, run by the Jenkins poller) for the pages to show.
 */
public class JenkinsManager {

    private static final Logger logger = Logger.getLogger(JenkinsManager.class.getPackage().getName());

    private static final int TIMEOUT_MILLIS = 10000;

    private static final Pattern REMOTE = Pattern.compile("<remote>(.*?)</remote>", Pattern.DOTALL);

    /** The jobs of each repository by repository id, from the last poll. */
    private static final Map<Integer, List<JenkinsDAO>> jobsByRepository =
            new ConcurrentHashMap<Integer, List<JenkinsDAO>>();

    /** A job as Jenkins lists it, with the Subversion locations of its configuration. */
    private static class Job {
        JenkinsDAO dao;
        List<String> remotes = new ArrayList<String>();
    }

    // ------------------------------------------------------------------ reading

    /**
     * @param repositoryId the repository's id
     * @return its jobs from the last poll; asked from Jenkins when the repository was not polled yet, empty
     *         when Jenkins cannot be reached
     */
    public static List<JenkinsDAO> loadJobs(int repositoryId) {
        List<JenkinsDAO> jobs = jobsByRepository.get(repositoryId);
        if (jobs == null) {
            refreshJobs(repositoryId);
            jobs = jobsByRepository.get(repositoryId);
        }
        return (jobs == null) ? new ArrayList<JenkinsDAO>() : new ArrayList<JenkinsDAO>(jobs);
    }

    /**
     * Polls Jenkins for the jobs of every repository and records the time in
     * {@code Constants.jenkinsLastPollTime}. When Jenkins cannot be reached the jobs of the last poll stay.
     */
    public static void refreshJobs() {
        try {
            List<Job> jobs = fetchJobs();
            for (RepositoryEntity repository : RepositoryEntityDAO.getInstance().getAllRepositoriesForRepoBrowser()) {
                jobsByRepository.put(repository.getId(), jobsOf(new RepositoryDAO(repository), jobs));
            }
            Constants.jenkinsLastPollTime = new SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(new Date());
        } catch (IOException | JenkinsException e) {
            logger.warn("Could not poll Jenkins: " + e.getMessage());
        }
    }

    /**
     * Asks Jenkins again for the jobs of one repository.
     */
    public static void refreshJobs(int repositoryId) {
        try {
            RepositoryEntity repository = RepositoryEntityDAO.getInstance().getRepoById(repositoryId);
            if (repository == null) {
                jobsByRepository.remove(repositoryId);
            } else {
                jobsByRepository.put(repositoryId, jobsOf(new RepositoryDAO(repository), fetchJobs()));
            }
        } catch (IOException | JenkinsException e) {
            logger.warn("Could not read the Jenkins jobs of repository " + repositoryId + ": " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ actions

    /**
     * Creates a job that builds the repository, or a copy of another job.
     *
     * @param job the new job; its name is used
     * @param repository the repository it builds
     * @param copyJobName the job to copy, or null or empty for a new job
     * @throws UserException if there is no acting user
     * @throws JenkinsException if Jenkins cannot be reached or refuses
     */
    public static void createJob(UserDAO user, JenkinsDAO job, RepositoryDAO repository, String copyJobName)
            throws UserException, JenkinsException {
        UUID auditId = begin(user, "createJob", job.getName(), repository.getName(), copyJobName);
        String query = "createItem?name=" + encode(job.getName());
        if (copyJobName != null && !copyJobName.isEmpty()) {
            finish(auditId, post(query + "&mode=copy&from=" + encode(copyJobName), null));
        } else {
            finish(auditId, post(query, newJobConfig(repository)));
        }
    }

    /** Deletes the job. @throws JenkinsException if Jenkins cannot be reached or refuses */
    public static void deleteJob(UserDAO user, JenkinsDAO job, RepositoryDAO repository)
            throws UserException, JenkinsException {
        jobAction(user, job, repository, "doDelete");
    }

    /** Enables the job. @throws JenkinsException if Jenkins cannot be reached or refuses */
    public static void enableJob(UserDAO user, JenkinsDAO job, RepositoryDAO repository)
            throws UserException, JenkinsException {
        jobAction(user, job, repository, "enable");
    }

    /** Disables the job. @throws JenkinsException if Jenkins cannot be reached or refuses */
    public static void disableJob(UserDAO user, JenkinsDAO job, RepositoryDAO repository)
            throws UserException, JenkinsException {
        jobAction(user, job, repository, "disable");
    }

    /** Starts a build of the job. @throws JenkinsException if Jenkins cannot be reached or refuses */
    public static void buildJob(UserDAO user, JenkinsDAO job, RepositoryDAO repository)
            throws UserException, JenkinsException {
        jobAction(user, job, repository, "build");
    }

    private static void jobAction(UserDAO user, JenkinsDAO job, RepositoryDAO repository, String action)
            throws UserException, JenkinsException {
        UUID auditId = begin(user, action + "Job", job.getName(), repository == null ? null : repository.getName());
        finish(auditId, post("job/" + encode(job.getName()) + "/" + action, null));
    }

    private static UUID begin(UserDAO user, String action, Object... details) throws UserException {
        if (user == null) {
            throw new UserException("No user to " + action);
        }
        return AccessChecker.begin(user, action, details);
    }

    /** Records the outcome of a call; a failed one is thrown. */
    private static void finish(UUID auditId, String failure) throws JenkinsException {
        AccessChecker.finish(auditId, failure == null, failure);
        if (failure != null) {
            throw new JenkinsException(failure);
        }
    }

    // ------------------------------------------------------------------ Jenkins HTTP API

    /** A freestyle job that checks the repository out. */
    private static String newJobConfig(RepositoryDAO repository) {
        return "<?xml version='1.1' encoding='UTF-8'?>\n<project>\n"
                + "  <description>Builds " + escapeXml(repository.getName()) + "</description>\n"
                + "  <scm class=\"hudson.scm.SubversionSCM\">\n    <locations>\n"
                + "      <hudson.scm.SubversionSCM_-ModuleLocation>\n"
                + "        <remote>" + escapeXml(repository.getRepoURL()) + "</remote>\n"
                + "        <local>.</local>\n"
                + "      </hudson.scm.SubversionSCM_-ModuleLocation>\n    </locations>\n  </scm>\n"
                + "  <disabled>false</disabled>\n  <builders/>\n  <publishers/>\n  <buildWrappers/>\n</project>\n";
    }

    /** Every job with its status, last build and Subversion locations. */
    private static List<Job> fetchJobs() throws IOException {
        JsonObject list = JsonParser.parseString(get("api/json?tree=jobs%5Bname,color,lastBuild%5Btimestamp%5D%5D"))
                .getAsJsonObject();
        List<Job> jobs = new ArrayList<Job>();
        for (JsonElement element : list.getAsJsonArray("jobs")) {
            JsonObject json = element.getAsJsonObject();
            Job job = new Job();
            job.dao = new JenkinsDAO();
            job.dao.setName(json.get("name").getAsString());
            JsonElement color = json.get("color");
            job.dao.setStatus(color == null || color.isJsonNull() ? "" : color.getAsString());
            JsonElement lastBuild = json.get("lastBuild");
            if (lastBuild != null && lastBuild.isJsonObject()) {
                job.dao.setLastBuildTimestamp(new SimpleDateFormat("dd MMM yyyy HH:mm:ss").format(
                        new Date(lastBuild.getAsJsonObject().get("timestamp").getAsLong())));
            }
            Matcher m = REMOTE.matcher(get("job/" + encode(job.dao.getName()) + "/config.xml"));
            while (m.find()) {
                job.remotes.add(stripSlash(unescapeXml(m.group(1).trim())));
            }
            jobs.add(job);
        }
        return jobs;
    }

    private static List<JenkinsDAO> jobsOf(RepositoryDAO repository, List<Job> jobs) {
        String url = stripSlash(repository.getRepoURL());
        List<JenkinsDAO> result = new ArrayList<JenkinsDAO>();
        for (Job job : jobs) {
            for (String remote : job.remotes) {
                if (remote.equals(url) || remote.startsWith(url + "/")) {
                    result.add(job.dao);
                    break;
                }
            }
        }
        return result;
    }

    private static String get(String path) throws IOException {
        HttpURLConnection connection = open(path);
        int status = connection.getResponseCode();
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("Jenkins answered HTTP " + status + " to " + path);
        }
        return read(connection.getInputStream());
    }

    /**
     * @param body the XML to post, or null
     * @return null when Jenkins took the call, else why not
     */
    private static String post(String path, String body) {
        try {
            HttpURLConnection connection = open(path);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/xml; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            if (body != null) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            out.close();
            int status = connection.getResponseCode();
            if (status / 100 == 2 || status / 100 == 3) {
                return null;
            }
            InputStream error = connection.getErrorStream();
            return "Jenkins answered HTTP " + status + (error == null ? "" : ": " + read(error).trim());
        } catch (IOException e) {
            return "Jenkins cannot be reached: " + e.getMessage();
        }
    }

    private static HttpURLConnection open(String path) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(stripSlash(BackupPaths.getJenkinsUrl()) + "/" + path)
                .openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        connection.setInstanceFollowRedirects(false);
        return connection;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toString("UTF-8");
    }

    private static String encode(String name) {
        return URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static String stripSlash(String text) {
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    private static String escapeXml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescapeXml(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }
}
