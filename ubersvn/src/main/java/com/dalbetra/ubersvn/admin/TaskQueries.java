package com.dalbetra.ubersvn.admin;

import com.dalbetra.ubersvn.dao.RepositoryDAO;
import com.dalbetra.ubersvn.dao.TaskDAO;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * The administration tasks of a repository, read from the message logs that {@link RepositoryAdministrator}
 * writes into the logs directory. A verification log is named {@code verify-<dav location>-<time>-Messages.log};
 * the task completed when the log records a verified revision and failed when it records none. Tasks run at
 * once when an administrator starts them, so none is ever scheduled.
 */
public class TaskQueries {

    private static final Logger logger = Logger.getLogger(TaskQueries.class.getPackage().getName());

    private static final String COMPLETED = "Completed";
    private static final String FAILED = "Failed";

    /** Time format in the names of the verification logs. */
    private static final String LOG_TIME_FORMAT = "dd-MM-yyyy_HH-mm-ss";

    private static final String LOG_SUFFIX = "-Messages.log";

    public static ArrayList<TaskDAO> allTasks(RepositoryDAO repository) {
        return tasks(repository, null);
    }

    public static ArrayList<TaskDAO> completedTasks(RepositoryDAO repository) {
        return tasks(repository, COMPLETED);
    }

    public static ArrayList<TaskDAO> failedTasks(RepositoryDAO repository) {
        return tasks(repository, FAILED);
    }

    public static ArrayList<TaskDAO> scheduledTasks(RepositoryDAO repository) {
        return new ArrayList<TaskDAO>();
    }

    /**
     * @param status the status to keep, null for every task
     * @return the repository's tasks, newest first
     */
    private static ArrayList<TaskDAO> tasks(RepositoryDAO repository, String status) {
        ArrayList<TaskDAO> tasks = new ArrayList<TaskDAO>();
        String prefix = "verify-" + repository.getDavLocation() + "-";
        File[] logs = new File(BackupPaths.getLogsDirectory()).listFiles();
        if (logs == null) {
            return tasks;
        }
        Arrays.sort(logs, Comparator.comparingLong(File::lastModified).reversed());
        for (File log : logs) {
            String name = log.getName();
            if (!name.startsWith(prefix) || !name.endsWith(LOG_SUFFIX)) {
                continue;
            }
            Date time;
            try {
                time = new SimpleDateFormat(LOG_TIME_FORMAT).parse(
                        name.substring(prefix.length(), name.length() - LOG_SUFFIX.length()));
            } catch (ParseException e) {
                // another repository whose location starts with this one's
                continue;
            }
            TaskDAO task = new TaskDAO();
            task.setTaskType("Verify");
            task.setStatus(verifiedRevision(log) ? COMPLETED : FAILED);
            task.setExecuted(true);
            task.setExecutionTime(task.getDateFormat().format(time));
            task.setExecutedTime(task.getDateFormat().format(new Date(log.lastModified())));
            if (status == null || status.equals(task.getStatus())) {
                tasks.add(task);
            }
        }
        return tasks;
    }

    private static boolean verifiedRevision(File log) {
        try {
            return FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("Verified revision");
        } catch (IOException e) {
            logger.error("Could not read " + log + ": " + e.getMessage());
            return false;
        }
    }
}
